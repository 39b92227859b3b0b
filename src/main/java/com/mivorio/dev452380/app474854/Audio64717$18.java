package com.mivorio.dev452380.app474854;

final class Audio64717$18 implements Runnable
{
  final Audio64717 audio;
  final AudioItem item;

  Audio64717$18(final Audio64717 a1, final AudioItem a2) {
    this.audio = a1;
    this.item = a2;
  }
  
  @Override
  public final void run() {
    // Same reset as the no-metadata callback, but refreshTrackState runs before the fields are set.
    this.audio.removeDialog(3);
    audio.hideProgress();
    this.audio.refreshTrackState();
    this.audio.dialogTrackTitle = this.item.title;
    this.audio.dialogArtist = "";
    this.audio.dialogAlbum = "";
    this.audio.dialogGenre = "";
    this.audio.dialogComment = "";
    this.audio.dialogDescription = this.item.description;
    audio.updateTrackDetails();
    this.audio.trackDialogPending = true;
    this.audio.showDialog(2);
  }
}
