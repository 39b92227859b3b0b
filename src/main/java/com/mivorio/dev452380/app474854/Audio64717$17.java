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
    Audio64717.access$5300(audio);
    this.audio.itemKey = this.item.key;
    // Without metadata, artist, album and genre are reset to empty strings. Lyrics are cleared in
    // both cases.
    if (info != null) {
      this.audio.artist = info.artist;
      this.audio.album = info.album;
      this.audio.genre = info.genre;
    }
    else {
      this.audio.artist = "";
      this.audio.album = "";
      this.audio.genre = "";
    }
    this.audio.lyrics = "";
    this.audio.image = this.item.image;
    Audio64717.access$5100(audio);
    // The loaded flag is set before dialog 2 is shown.
    this.audio.infoLoaded = true;
    Audio64717.access$5500(this.audio);
    this.audio.showDialog(2);
  }
}
