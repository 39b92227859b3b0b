/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving it to a file. Each step
 * records a PlaylistStatus in a private SharedPreferences file, which the static status checks
 * read back without needing a running instance. Outcomes go out as local broadcasts carrying the
 * filename, playlist id or status name. The loaded or expanded playlist is kept in a static field
 * that later expand and save requests read. A cancel request is intercepted in onStartCommand,
 * where it sets a flag and cancels the active loader or builder so the handler reports a cancelled
 * status.
 */
package com.mivorio.dev452380.app474854;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio64718_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names use PREFIX, which getPrefix exposes. Extra keys use a separate
     * prefix that lacks the Audio64718 segment, so they cannot be built from getPrefix.
     */
    private static final String PREFIX = "com.mivorio.dev452380.app474854.Audio64718.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev452380.app474854.PlaylistManager.extra.";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Payloads: LOADED carries filename and playlist id, NOT_LOADED carries status name and
     * filename, EXPANDED carries playlist id, SAVED carries filename, and ERROR carries status
     * name plus the filename or playlist id when known.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    public static String getPrefix() { return PREFIX; }

    /**
     * Static, so it outlives any one service instance. A successful load or expansion sets it, and
     * EXPAND and SAVE read it, so EXPAND and SAVE depend on an earlier load.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * onHandleIntent writes this on the worker thread while onDestroy reads it on the main thread.
     * Being volatile makes those writes visible across threads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Reads the persisted value rather than the instance field and returns UNKNOWN when no status
     * has been stored yet. The preferences name must match the one in saveStatus. A stored name
     * that is no enum constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev452380.app474854.Audio64718.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }
    /**
     * Updates the field first, then persists it synchronously through commit.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus("STATUS", status);
    }

    private LocalBroadcastManager broadcaster;

    /**
     * Set on the main thread by a cancel request and never cleared here. Any LOAD or EXPAND that
     * this instance handles afterwards reports a cancelled status, while SAVE does not check it.
     */
    private volatile boolean cancelled;

    /**
     * Kept in a field so onStartCommand and onDestroy can mark the running load as cancelled.
     * savePlaylist reuses the same field for its save loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private boolean isLoading() {
        return (loader != null && (loader.isPending() || loader.isRunning()));
    }

    private volatile Playlist.PlaylistBuilder expander;
    private boolean isExpanding() {
        return (expander != null && (expander.isPending() || expander.isRunning()));
    }

    /**
     * These checks go by the persisted status, not by the loader and expander fields of a live
     * instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audio64718_PlaylistManager() {
        super("Audio64718_PlaylistManager");
    }

    /**
     * A maximum age of 0 switches off the staleness check in loadPlaylist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio64718_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns null on cancellation (status stays LOADING), on load failure (ERROR_LOADING), on a
     * stale file (STALE), on a missing file (NOT_FOUND) or on another IOException (ERROR_LOADING).
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {

        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;
        try {

            // Taken before loading, so the time spent loading does not count toward the file's
            // age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled()) {
                // return with null result if cancelled while loading
                return result;
            }
            if(loader.hasFailed()) {
                // return with null result if failed to load
                setStatus(PlaylistStatus.ERROR_LOADING);
                return result;
            }
            long fileAgeMillisecs = now - loader.timestamp;
            // A non-positive maximum disables the check. With a maximum of 86,400,000 ms and a
            // timestamp 90,000,000 ms old, the age exceeds the maximum and the file is treated as
            // STALE. A timestamp in the future gives a negative age and is also treated as stale.
            if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
                // Don't load a stale playlist
                setStatus(PlaylistStatus.STALE);
            } else {
                result = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told only about fresh playlists.
                AudioService.onPlaylistLoaded(result);
            }
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or an empty filename fails at once with ERROR_SAVING. The error
        // broadcast then carries the filename only when it is non-null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader field means a cancel during a save reaches this loader. onDestroy
        // skips marking it cancelled while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev452380.app474854.Audio64718.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null) return;
        prefsEditor.putString(key, status.name());
        prefsEditor.commit();
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status field, so callers set the failure status before calling this,
        // as every caller here does.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled. Every broadcast helper relies on it being set.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load still pending or running is marked cancelled, except during a save, which shares
        // the loader field.
        if (status != PlaylistStatus.SAVING && (isLoading())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (isExpanding()) expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before anything else, so isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day applies only when the extra is absent, and
                // createLoadIntent always supplies 0, which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation takes precedence over the result. This also counts an expander
                    // that an earlier EXPAND left in the cancelled state.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            currentPlaylist = playlist;
                            if (currentPlaylist != null) {
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                                broadcaster.sendBroadcast(playlistLoadedIntent);
                            }
                        } else {
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(playlistNotLoadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // get playlist
                final Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // An absent extra leaves id 0, for which getStringArray throws
                // Resources.NotFoundException, so callers must supply all four ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving. A null filename passes this check, and
                // savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new builder copies the id, title, description, link, author and
                            // image path from the current playlist, then receives the tracks from
                            // the four resource arrays.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.link = playlist.link;
                                expander.author = playlist.author;
                                expander.imagePath = playlist.imagePath;
                                expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // A builder cancelled from another thread wins even when build already returned a
                // playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (expandedPlaylist != null) {
                    // The status becomes EXPANDED before AudioService and the broadcast receivers
                    // see the result.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // From here on, SAVE and later EXPAND requests use the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        broadcaster.sendBroadcast(playlistExpandedIntent);
                    }
                    // Saving runs within the same request, so the status moves on from EXPANDED to
                    // SAVING, then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist this ends in ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so it can cancel work the worker
        // thread is busy with. The cancel intent is still passed to super and later reaches the
        // empty branch in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
