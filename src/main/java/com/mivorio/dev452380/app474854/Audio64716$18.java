package com.mivorio.dev452380.app474854;

final class Audio64716$18 implements Runnable {

    final Audio64716 outer;
	final AudioItem item;


    Audio64716$18(Audio64716 audio64716, AudioItem item) {
        this.outer = audio64716;
        this.item = item;
    }

    /**
     * Fills the same dialog fields as the metadata callback, with every metadata field empty, then
     * shows dialog 2.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.hideProgress();
        outer.refreshTrackState();
        outer.dialogTrackTitle = item.title;
        outer.dialogArtist = "";
        outer.dialogAlbum = "";
        outer.dialogGenre = "";
        outer.dialogComment = "";
        outer.dialogDescription = item.description;
        outer.updateTrackDetails();
        outer.trackDialogPending = true;
        outer.showDialog(2);
    }
}
