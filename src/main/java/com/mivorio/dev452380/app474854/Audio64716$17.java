package com.mivorio.dev452380.app474854;

final class Audio64716$17 implements InfoCallback {

    final Audio64716 outer;
	final AudioItem item;


    Audio64716$17(Audio64716 audio64716, AudioItem item) {
        this.outer = audio64716;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackMetadata metadata) {
        outer.removeDialog(3);
        outer.hideProgress();
        // Null metadata blanks artist, album and genre, so values from an earlier track never
        // show. The comment is always cleared.
        outer.dialogTrackTitle = item.title;
        if (metadata != null)
        {
            outer.dialogArtist = metadata.artist;
            outer.dialogAlbum = metadata.album;
            outer.dialogGenre = metadata.genre;
        } else
        {
            outer.dialogArtist = "";
            outer.dialogAlbum = "";
            outer.dialogGenre = "";
        }
        outer.dialogComment = "";
        outer.dialogDescription = item.description;
        outer.updateTrackDetails();
        // The pending flag is set before refreshTrackState and showDialog run.
        outer.trackDialogPending = true;
        outer.refreshTrackState();
        outer.showDialog(2);
    }
}
