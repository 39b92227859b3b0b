/*
 * Shows the details dialog from the item alone: title and description come from the item, and
 * artist, album, genre and comment are blanked so values from an earlier lookup do not remain.
 */
package com.mivorio.dev452380.app474854;

final class TrackInfoFallbackRunnable implements Runnable {
	final AudioItem item;
    final Audio64718 activity;

	TrackInfoFallbackRunnable(Audio64718 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio64715.DLG_GETTING_TRACK_INFO);
		Audio64718.clearTrackInfoCallbacks(activity);
		Audio64718.releaseTrackInfoLookup(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoGenre = "";
		activity.trackInfoComment = "";
		activity.trackInfoDescription = item.description;
		// Every field is set before the dialog is prepared.
		Audio64718.prepareTrackInfoDialog(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(Audio64715.DLG_TRACK_DETAILS);
	}
}
