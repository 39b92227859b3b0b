/*
 * A second playlist screen reuses all of Audio64716's behaviour and only swaps the data it works
 * on. Its constructor overwrites the inherited fields after Audio64716's field initializers have
 * run and before onCreate reads them, so onCreate, expandPlaylist and the receiver use these
 * values. The overridden hooks send playlist storage to Audio64717_PlaylistManager's static
 * playlist. They also hand onPrepareDialog this class's own listener and runnables, which fill the
 * same inherited dialog fields and show the same dialogs.
 */
package com.mivorio.dev452380.app474854;

import android.widget.Toast;

/**
 * The Audio64716 screen with its own title, arrays and row layout, its own
 * Audio64717_PlaylistManager and its own track-info callbacks.
 */
public class Audio64717 extends Audio64716 {

    /**
     * The arrays keep the order files, titles, descriptions, types, because Audio64716 reads them
     * by index.
     */
    public Audio64717() {
        titleRes = R.string.Audio64717_activity_title;
        trackArrays = new int[]{R.array.Audio64717_track_files, R.array.Audio64717_track_titles,
                R.array.Audio64717_track_descriptions, R.array.Audio64717_track_types};
        rowLayoutRes = R.layout.audio_list_row_audio64717;
        playlistName = "Audio64717/playlist_2";
        playlistFile = "Audio64717_playlist.json";
        managerClass = Audio64717_PlaylistManager.class;
        // Replaces the prefix the superclass initializer already took from
        // Audio64716_PlaylistManager; onCreate builds its receiver filter from this value.
        managerPrefix = Audio64717_PlaylistManager.getPackagePrefix();
    }

    /**
     * Used by the inherited receiver and expandPlaylist, so LOADED and EXPANDED show this
     * manager's playlist.
     */
    @Override
    Playlist getManagerPlaylist() {
        return Audio64717_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist seed) {
        Audio64717_PlaylistManager.setCurrentPlaylist(seed);
    }

    /**
     * Audio64716's nested classes are private and not visible here, so this class declares its own
     * classes of the same names and returns them from these factories.
     */
    @Override
    RemoteInfoTask.ResultListener statusListener(AudioItem item) {
        return new StatusListener(this, item);
    }

    @Override
    InfoCallback infoCallback(AudioItem item) {
        return new MetadataCallback(this, item);
    }

    @Override
    Runnable fallback(AudioItem item) {
        return new FallbackRunnable(this, item);
    }

    @Override
    Runnable failure() {
        return new FailureRunnable(this);
    }

    /**
     * Forwards results to the inherited showShoutcastInfo, which posts its work to the main
     * looper.
     */
    private static final class StatusListener implements RemoteInfoTask.ResultListener
    {
      final Audio64717 audio;
      final AudioItem item;

      StatusListener(final Audio64717 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
      }

      @Override
      public final void onResult(final ShoutcastInfo info) {
        this.audio.showShoutcastInfo(this.item, info);
      }

      @Override
      public final void onError(final String uri, final int code) {
        // Only error codes -3 and -1 record the uri. All other codes are ignored.
        if (code == -3 || code == -1) {
          // The superclass's onPrepareDialog reads this field and shows the fallback for the uri
          // from then on.
          this.audio.lastBadHtml = uri;
        }
      }
    }

    /**
     * Runs unposted in the task callback; it fills the inherited dialog fields, then shows dialog
     * 2.
     */
    private static final class MetadataCallback implements InfoCallback
    {
      final Audio64717 audio;
      final AudioItem item;

      MetadataCallback(final Audio64717 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
      }

      @Override
      public final void onInfo(final TrackMetadata info) {
        this.audio.removeDialog(Audio64715.DLG_GETTING_TRACK_INFO);
        audio.hideProgress();
        this.audio.dialogTrackTitle = this.item.title;
        // Without metadata, artist, album and genre are reset to empty strings. Comment is cleared in
        // both cases.
        if (info != null) {
          this.audio.dialogArtist = info.artist;
          this.audio.dialogAlbum = info.album;
          this.audio.dialogGenre = info.genre;
        }
        else {
          this.audio.dialogArtist = "";
          this.audio.dialogAlbum = "";
          this.audio.dialogGenre = "";
        }
        this.audio.dialogComment = "";
        this.audio.dialogDescription = this.item.description;
        audio.updateTrackDetails();
        // The loaded flag is set before dialog 2 is shown.
        this.audio.trackDialogPending = true;
        this.audio.refreshTrackState();
        this.audio.showDialog(Audio64715.DLG_TRACK_DETAILS);
      }
    }

    /**
     * Posted for a live uri that failed before; it never reads metadata.
     */
    private static final class FallbackRunnable implements Runnable
    {
      final Audio64717 audio;
      final AudioItem item;

      FallbackRunnable(final Audio64717 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
      }

      @Override
      public final void run() {
        // Same reset as the no-metadata callback, but refreshTrackState runs before the fields are set.
        this.audio.removeDialog(Audio64715.DLG_GETTING_TRACK_INFO);
        audio.hideProgress();
        this.audio.refreshTrackState();
        this.audio.dialogTrackTitle = this.item.title;
        this.audio.dialogArtist = "";
        this.audio.dialogAlbum = "";
        this.audio.dialogGenre = "";
        this.audio.dialogComment = "";
        this.audio.dialogDescription = this.item.description;
        audio.updateTrackDetails();
        this.audio.trackDialogPending = true;
        this.audio.showDialog(Audio64715.DLG_TRACK_DETAILS);
      }
    }

    /**
     * Posted when the lookup cannot start; it leaves pendingItem and the dialog fields as they
     * are.
     */
    private static final class FailureRunnable implements Runnable
    {
      final Audio64717 audio;

      FailureRunnable(final Audio64717 audio) {
        this.audio = audio;
      }

      @Override
      public final void run() {
        // Removes dialog 3, then reports the failure in a long toast.
        this.audio.removeDialog(Audio64715.DLG_GETTING_TRACK_INFO);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
    }
}
