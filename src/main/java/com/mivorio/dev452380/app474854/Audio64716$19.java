package com.mivorio.dev452380.app474854;

import android.widget.Toast;

final class Audio64716$19 implements Runnable {

    final Audio64716 outer;


    Audio64716$19(Audio64716 audio64716) {
        this.outer = audio64716;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
