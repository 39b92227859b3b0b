package com.mivorio.dev452380.app474854;

final class Audio64717$16 implements RemoteInfoTask.ResultListener
{
  final Audio64717 audio;
  final AudioItem item;

  Audio64717$16(final Audio64717 a1, final AudioItem a2) {
    this.audio = a1;
    this.item = a2;
  }
  
  @Override
  public final void onResult(final ShoutcastInfo info) {
    this.audio.showShoutcastInfo(this.item, info);
  }
  
  @Override
  public final void onError(final String errorMsg, final int errorCode) {
    // Only error codes -3 and -1 record the message. All other codes are ignored.
    if (errorCode == -3 || errorCode == -1) {
      this.audio.infoErrorMessage = errorMsg;
    }
  }
}
