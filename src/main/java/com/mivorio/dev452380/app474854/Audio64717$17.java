package com.mivorio.dev452380.app474854;

final class Audio64717$17 implements InfoCallback
{
  final Audio64717 audio;
  final AudioItem item;

  Audio64717$17(final Audio64717 a1, final AudioItem a2) {
    this.audio = a1;
    this.item = a2;
  }
  
  @Override
  public final void onInfo(final TrackMetadata info) {
    this.audio.removeDialog(3);
    audio.hideProgress();
    this.audio.dialogTrackTitle = this.item.title;
    // Without metadata, artist, album and genre are reset to empty strings. Comment is cleared in
    // both cases.
    if (info != null) {
      this.audio.dialogArtist = info.artist;
      this.audio.dialogAlbum = info.album;
      this.audio.dialogGenre = info.genre;
    }
    else {
      this.audio.dialogArtist = "";
      this.audio.dialogAlbum = "";
      this.audio.dialogGenre = "";
    }
    this.audio.dialogComment = "";
    this.audio.dialogDescription = this.item.description;
    audio.updateTrackDetails();
    // The loaded flag is set before dialog 2 is shown.
    this.audio.trackDialogPending = true;
    this.audio.refreshTrackState();
    this.audio.showDialog(2);
  }
}
