package com.mivorio.dev452380.app474854;

final class Audio64717$16 implements ShoutcastInfoLoader.ResultListener
{
  final Audio64717 audio;
  final AudioItem item;

  Audio64717$16(final Audio64717 a1, final AudioItem a2) {
    this.audio = a1;
    this.item = a2;
  }
  
  @Override
  public final void onResult(final ShoutcastInfo info) {
    Audio64717.access$3300(this.audio, this.item, info);
  }
  
  @Override
  public final void onError(final String errorMsg, final int errorCode) {
    // Only error codes -3 and -1 record the message. All other codes are ignored.
    if (errorCode == -3 || errorCode == -1) {
      this.audio.errorMessage = errorMsg;
    }
  }
}
