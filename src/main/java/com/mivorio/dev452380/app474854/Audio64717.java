package com.mivorio.dev452380.app474854;

/**
 * The Audio64716 screen with its own title, arrays and row layout, its own
 * Audio64717_PlaylistManager and its own track-info callbacks Audio64717$16..$19.
 */
public class Audio64717 extends Audio64716 {

    public Audio64717() {
        titleRes = R.string.Audio64717_activity_title;
        trackArrays = new int[]{R.array.Audio64717_track_files, R.array.Audio64717_track_titles,
                R.array.Audio64717_track_descriptions, R.array.Audio64717_track_types};
        rowLayoutRes = R.layout.audio_list_row_audio64717;
        playlistName = "Audio64717/playlist_2";
        playlistFile = "Audio64717_playlist.json";
        managerClass = Audio64717_PlaylistManager.class;
        managerPrefix = Audio64717_PlaylistManager.getPackagePrefix();
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio64717_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist seed) {
        Audio64717_PlaylistManager.setCurrentPlaylist(seed);
    }

    @Override
    RemoteInfoTask.ResultListener statusListener(AudioItem item) {
        return new Audio64717$16(this, item);
    }

    @Override
    InfoCallback infoCallback(AudioItem item) {
        return new Audio64717$17(this, item);
    }

    @Override
    Runnable fallback(AudioItem item) {
        return new Audio64717$18(this, item);
    }

    @Override
    Runnable failure() {
        return new Audio64717$19(this);
    }
}
