/*
 * Receives the metadata lookup result for one audio item: it removes the progress dialog, copies
 * the item's title and description and the metadata fields onto the activity, prepares the details
 * dialog and shows it.
 */
package com.mivorio.dev452380.app474854;

final class TrackInfoCallback implements InfoCallback {
	final AudioItem item;
    final Audio64718 activity;

	TrackInfoCallback(Audio64718 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackMetadata metadata) {
		activity.removeDialog(Audio64715.DLG_GETTING_TRACK_INFO);
		Audio64718.clearTrackInfoCallbacks(activity);
		activity.trackInfoTitle = item.title;
		// With no metadata, artist, album and genre are blanked so values from an earlier lookup
		// do not remain.
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoGenre = metadata.genre;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoGenre = "";
		}
		activity.trackInfoComment = "";
		activity.trackInfoDescription = item.description;
		Audio64718.prepareTrackInfoDialog(activity);
		activity.showingTrackInfo = true;
		Audio64718.releaseTrackInfoLookup(activity);
		activity.showDialog(Audio64715.DLG_TRACK_DETAILS);
	}
}
