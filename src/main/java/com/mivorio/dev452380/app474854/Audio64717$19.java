package com.mivorio.dev452380.app474854;

import android.widget.Toast;

final class Audio64717$19 implements Runnable
{
  final Audio64717 audio;

  Audio64717$19(final Audio64717 a1) {
    this.audio = a1;
  }
  
  @Override
  public final void run() {
    // Removes dialog 3, then reports the failure in a long toast.
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
