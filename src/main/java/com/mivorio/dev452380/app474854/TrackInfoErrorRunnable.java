/*
 * Removes the progress dialog and shows the unable-to-get-track-info message as a long toast.
 */
package com.mivorio.dev452380.app474854;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio64718 activity;

	TrackInfoErrorRunnable(Audio64718 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio64715.DLG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
