/*
 * An activity shows a playlist in a RecyclerView, binds to AudioService to play a tapped row, and
 * offers a context-menu lookup of track info. On create it either asks its playlist manager
 * service to load a saved expansion, or builds the playlist straight from the track arrays. When
 * the manager broadcasts NOT_LOADED, it expands the tracks afresh; on other manager broadcasts it
 * shows the manager's static playlist. The info lookup runs through managed dialogs: the menu item
 * sets pendingItem and shows the progress dialog, whose preparation starts a task or posts a
 * runnable, and every result removes that dialog before showing the details dialog.
 */
package com.mivorio.dev452380.app474854;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.IOException;

/**
 * Lists its playlist, plays a tapped row through AudioService and shows track info through its
 * nested listeners and runnables. An expandable playlist is loaded and expanded by
 * Audio64716_PlaylistManager.
 * Audio64717 is the same screen with its own resources, manager and callbacks.
 */
public class Audio64716 extends MivorioActivity implements PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    /**
     * Prefix for every extra sent to the playlist manager; each key is this plus a name such as
     * FILENAME, so the manager must read the same keys.
     */
    private static final String EXTRA = "com.mivorio.dev452380.app474854.PlaylistManager.extra.";

    // The screen's own parts; Audio64717 sets its own in its constructor.
    int titleRes = R.string.Audio64716_activity_title;
    /**
     * Order matters: index 0 is files, 1 titles, 2 descriptions, 3 track types, as read by
     * isExpandable, withTracks and the EXPAND extras.
     */
    int[] trackArrays = {R.array.Audio64716_track_files, R.array.Audio64716_track_titles,
            R.array.Audio64716_track_descriptions, R.array.Audio64716_track_types};
    int rowLayoutRes = R.layout.audio_list_row_audio64716;
    String playlistName = "Audio64716/playlist_1";
    String playlistFile = "Audio64716_playlist.json";
    Class<?> managerClass = Audio64716_PlaylistManager.class;
    /**
     * Prefix of the manager's actions and broadcasts; onCreate appends action.LOAD and the
     * broadcast names to it, so it must match what the manager sends.
     */
    String managerPrefix = Audio64716_PlaylistManager.getActionPrefix();

    // The uri of a live stream whose status page failed (set by StatusListener); not fetched again.
    volatile String lastBadHtml;
    // Filled by MetadataCallback, FallbackRunnable and showShoutcastInfo for dialog 2.
    String dialogTrackTitle;
    String dialogArtist;
    String dialogAlbum;
    String dialogGenre;
    String dialogComment;
    String dialogDescription;
    /**
     * Set to true on every path that shows dialog 2.
     */
    boolean trackDialogPending;

    /**
     * Message text for dialog 2, built by updateTrackDetails and read only when onCreateDialog
     * builds that dialog.
     */
    private String trackDetails;
    /**
     * The track chosen for info; onPrepareDialog reads it and refreshTrackState clears it once a
     * result arrives.
     */
    private AudioItem pendingItem;
    /**
     * The running lookup, kept so onDestroy can cancel it; hideProgress drops it when a result
     * arrives.
     */
    private AsyncTask<?, ?, ?> infoTask;

    /**
     * The playlist shown in the adapter; onTrackSelected hands it to the service, and the info
     * lookup reads its items and folder.
     */
    private Playlist playlist;
    private AudioService audioService;
    private RecyclerView recyclerView;
    /**
     * Made on the thread that constructs the activity, the main thread, so posted runnables run on
     * the main looper after the current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * audioService stays null until the bind completes and again after a disconnect, so
     * onTrackSelected ignores taps in those windows.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; any other binder fails this cast.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No fresh saved file: the tracks are expanded again. LOADED and EXPANDED are shown.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else {
                // getManagerPlaylist is overridden per subclass, so each screen shows its own
                // manager's static playlist.
                showPlaylist(getManagerPlaylist());
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(titleRes);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // BIND_AUTO_CREATE creates the service if it is not running; the START action travels in
        // the bind intent.
        bindService(new Intent("com.mivorio.dev452380.app474854.audio.action.START", null, this,
                AudioService.class), connection, Context.BIND_AUTO_CREATE);
        // The receiver is registered before the LOAD request is started, so the manager cannot
        // reply before anyone listens.
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
        // Lets broadcasts that carry CATEGORY_DEFAULT match; a category on the intent that the
        // filter lacks would block delivery.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        if (Playlist.isExpandable(this, trackArrays[3], trackArrays[0])) {
            // The saved expansion is used while it is less than 24 hours old.
            Intent load = new Intent(managerPrefix + "action.LOAD", null, this, managerClass);
            load.putExtra(EXTRA + "FILENAME", playlistFile);
            load.putExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            startService(load);
        } else {
            // Tracks that are not expandable are built and shown at once, with no manager service
            // or broadcast involved.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.name = playlistName;
            // The id is the runtime class name, so Audio64717 gets its own id without overriding
            // anything.
            builder.playlistId = getClass().getName();
            showPlaylist(builder.withTracks(this, trackArrays[0], trackArrays[1], trackArrays[2], trackArrays[3])
                    .build());
        }
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled, with interruption allowed, before the receiver and
        // the service binding are released.
        if (infoTask != null) {
            infoTask.cancel(true);
        }
        // Matches the registration in onCreate, so no manager broadcast reaches this screen after
        // it is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(connection);
        super.onDestroy();
    }

    /**
     * Called when the manager reports that no usable saved file exists.
     */
    private void expandPlaylist() {
        // The manager expands the tracks of the arrays into this empty seed and saves the result.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = playlistName;
        builder.playlistId = getClass().getName();
        // The seed is stored in the manager before EXPAND is started, so it is in place when the
        // request runs.
        setManagerPlaylist(builder.build());
        Intent intent = new Intent(managerPrefix + "action.EXPAND", null, this, managerClass);
        intent.putExtra(EXTRA + "FILES_RES_ID", trackArrays[0]);
        intent.putExtra(EXTRA + "TITLES_RES_ID", trackArrays[1]);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", trackArrays[2]);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackArrays[3]);
        intent.putExtra(EXTRA + "FILENAME", playlistFile);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * This method and setManagerPlaylist are the only ways the receiver and expandPlaylist reach
     * the manager, which lets Audio64717 swap in its own manager.
     */
    Playlist getManagerPlaylist() {
        return Audio64716_PlaylistManager.getLoadedPlaylist();
    }

    void setManagerPlaylist(Playlist seed) {
        Audio64716_PlaylistManager.setLoadedPlaylist(seed);
    }

    /**
     * These four factories let Audio64717 return its own callback classes; onPrepareDialog never
     * builds the nested classes directly.
     */
    RemoteInfoTask.ResultListener statusListener(AudioItem item) {
        return new StatusListener(this, item);
    }

    InfoCallback infoCallback(AudioItem item) {
        return new MetadataCallback(this, item);
    }

    Runnable fallback(AudioItem item) {
        return new FallbackRunnable(this, item);
    }

    Runnable failure() {
        return new FailureRunnable(this);
    }

    /**
     * Each call makes a new adapter that replaces any earlier one; the same playlist is then used
     * for playback and for info lookups.
     */
    private void showPlaylist(Playlist p) {
        playlist = p;
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, p, rowLayoutRes));
    }

    @Override
    public void onTrackSelected(int index) {
        // Taps before the service binds, or with a negative index, do nothing. The service gets
        // the shown playlist on every tap, so the index refers to the list the user sees.
        if (audioService != null && index >= 0) {
            audioService.setPlaylist(playlist);
            Intent intent = new Intent("com.mivorio.dev452380.app474854.audio.action.PLAY", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev452380.app474854.extra.TRACK_INDEX", index);
            startService(intent);
        }
    }

    @Override
    public void populateContextMenu(ContextMenu menu, int index) {
        // The track index is stored as the menu item's id, which onContextItemSelected reads back.
        menu.add(Audio64715.CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only items of the track-info group are handled here; all others get the default
        // handling.
        if (item.getGroupId() != Audio64715.CONTEXT_MENU_TRACK_INFO) {
            return super.onContextItemSelected(item);
        }
        // Preparing dialog 3 starts the lookup for pendingItem.
        pendingItem = playlist.getItem(item.getItemId());
        showDialog(Audio64715.DLG_GETTING_TRACK_INFO);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once and then reused, so trackDetails is read only at this
        // point.
        if (id == Audio64715.DLG_TRACK_DETAILS) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setMessage(trackDetails)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == Audio64715.DLG_GETTING_TRACK_INFO) {
            // Only the dialog is built here; the lookup itself starts in onPrepareDialog, which
            // runs on every show.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == Audio64715.DLG_GETTING_TRACK_INFO) {
            // Results that would remove dialog 3 are posted, because it is still being shown here.
            AudioItem item = pendingItem;
            if (item == null) {
                // Dialog 3 restored without its lookup, e.g. after a rotation.
                handler.post(failure());
            } else if (item.source.isLive()) {
                // A live stream whose status page failed before is not fetched again.
                if (item.uri.equals(lastBadHtml)) {
                    handler.post(fallback(item));
                } else {
                    infoTask = new RemoteInfoTask(statusListener(item)).execute(item.uri);
                }
            } else if (item.isAsset()) {
                try {
                    infoTask = new MetadataTask(infoCallback(item))
                            .execute(getAssets().openFd(playlist.folder + "/" + item.uri));
                } catch (IOException e) {
                    // If openFd fails, no task exists to call back, so the failure toast is posted
                    // instead.
                    handler.post(failure());
                }
            } else {
                // Any other item is read by StreamInfoTask straight from its uri.
                infoTask = new StreamInfoTask(infoCallback(item)).execute(item.uri);
            }
        }
    }

    /**
     * Only drops the task reference; the caller removes the progress dialog itself.
     */
    void hideProgress() {
        infoTask = null;
    }

    /**
     * Clears pendingItem, so a progress dialog restored without a new selection takes the failure
     * path in onPrepareDialog.
     */
    void refreshTrackState() {
        pendingItem = null;
    }

    /**
     * Sets the text of dialog 2 from the non-empty dialog fields, one per line. Dialog 2 is removed,
     * so the next showDialog(2) builds it with this text.
     */
    void updateTrackDetails() {
        removeDialog(Audio64715.DLG_TRACK_DETAILS);
        trackDetails = "";
        // Example: title Song, artist empty, album Live and the rest null give Song, a newline,
        // then Live; empty and null fields leave no blank line.
        for (String line : new String[]{dialogTrackTitle, dialogArtist, dialogAlbum, dialogGenre,
                dialogComment, dialogDescription}) {
            if (line != null && line.length() > 0) {
                trackDetails += (trackDetails.length() > 0 ? "\n" : "") + line;
            }
        }
    }

    /**
     * Shows a live stream's status in dialog 2: the station name under the title, and the status
     * lines in the comment slot. ShoutcastInfo.empty() shows the item alone.
     */
    void showShoutcastInfo(final AudioItem item, final ShoutcastInfo info) {
        // All of the work runs in this posted runnable on the main looper, so the caller may be a
        // task callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(Audio64715.DLG_GETTING_TRACK_INFO);
                hideProgress();
                refreshTrackState();
                dialogTrackTitle = item.title;
                dialogComment = "";
                // The comparison is by reference, so only the very instance empty() returns skips
                // the status lines.
                if (info != ShoutcastInfo.empty()) {
                    if (info.getName().length() > 0) {
                        // For example, title Radio and station name Station A give Radio, a blank
                        // line, then Station A.
                        dialogTrackTitle += "\n\n" + info.getName();
                    }
                    // online works as a flag: any non-zero value shows the online text.
                    dialogComment = getString(info.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + "\n"
                            + getString(R.string.metadata_current_listeners, info.currentListeners,
                                    info.uniqueListeners) + "\n"
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + "\n"
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + "\n"
                            + getString(R.string.metadata_bitrate, info.bitrate);
                }
                // Artist, album and genre are blanked so values from an earlier file track do not
                // appear with the stream.
                dialogArtist = "";
                dialogAlbum = "";
                dialogGenre = "";
                dialogDescription = item.description;
                updateTrackDetails();
                trackDialogPending = true;
                showDialog(Audio64715.DLG_TRACK_DETAILS);
            }
        });
    }

    /**
     * A static nested class with an explicit outer reference; because it is private, Audio64717
     * declares its own class of the same name.
     */
    private static final class StatusListener implements RemoteInfoTask.ResultListener {

        final Audio64716 outer;
        final AudioItem item;


        StatusListener(Audio64716 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onResult(ShoutcastInfo info) {
            // showShoutcastInfo does its own posting, so the result is forwarded directly.
            outer.showShoutcastInfo(item, info);
        }

        @Override
        public final void onError(String uri, int code) {
            // Only codes -3 and -1 keep the uri. Other failures are dropped.
            if (code == -3 || code == -1)
            {
                // lastBadHtml is volatile, so this write is visible to onPrepareDialog on the main
                // thread.
                outer.lastBadHtml = uri;
            }
        }
    }

    private static final class MetadataCallback implements InfoCallback {

        final Audio64716 outer;
        final AudioItem item;


        MetadataCallback(Audio64716 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onInfo(TrackMetadata metadata) {
            // Unlike the status path, this runs directly in the callback rather than through the
            // handler.
            outer.removeDialog(Audio64715.DLG_GETTING_TRACK_INFO);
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
            outer.showDialog(Audio64715.DLG_TRACK_DETAILS);
        }
    }

    /**
     * Posted by onPrepareDialog for a live uri equal to lastBadHtml, so no network request is made
     * for it.
     */
    private static final class FallbackRunnable implements Runnable {

        final Audio64716 outer;
        final AudioItem item;


        FallbackRunnable(Audio64716 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        /**
         * Fills the same dialog fields as the metadata callback, with every metadata field empty, then
         * shows dialog 2.
         */
        @Override
        public final void run() {
            outer.removeDialog(Audio64715.DLG_GETTING_TRACK_INFO);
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
            outer.showDialog(Audio64715.DLG_TRACK_DETAILS);
        }
    }

    /**
     * Posted when no lookup can start or finish; it leaves the dialog fields and pendingItem
     * untouched.
     */
    private static final class FailureRunnable implements Runnable {

        final Audio64716 outer;


        FailureRunnable(Audio64716 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            outer.removeDialog(Audio64715.DLG_GETTING_TRACK_INFO);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
