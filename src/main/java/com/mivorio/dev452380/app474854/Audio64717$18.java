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
    // Same reset as the no-metadata callback, but access$5500 runs before the fields are set.
    this.audio.removeDialog(3);
    Audio64717.access$5300(audio);
    Audio64717.access$5500(this.audio);
    this.audio.itemKey = this.item.key;
    this.audio.artist = "";
    this.audio.album = "";
    this.audio.genre = "";
    this.audio.lyrics = "";
    this.audio.image = this.item.image;
    Audio64717.access$5100(audio);
    this.audio.infoLoaded = true;
    this.audio.showDialog(2);
  }
}
