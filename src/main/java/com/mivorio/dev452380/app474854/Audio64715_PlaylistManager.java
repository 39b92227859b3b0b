/*
 * Runs playlist work in the background as an IntentService, with three queued actions: load a
 * playlist file, expand the loaded playlist with tracks from string-array resources, and save a
 * playlist to a file. Each step records its progress in a volatile field and in SharedPreferences,
 * so other components can poll it through readStatus, isLoading, isExpanding and isSaving. Results
 * are announced as local broadcasts. The most recent playlist lives in a static field that EXPAND
 * reads and SAVE writes out, so expanding or saving only has an effect after a LOAD or
 * setLoadedPlaylist has filled it. A CANCEL intent is handled at once in onStartCommand on the
 * main thread, not through the queue.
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

public class Audio64715_PlaylistManager extends IntentService {
    /**
     * Also used as the SharedPreferences file name, so renaming it makes statuses stored under the
     * old name unreadable.
     */
    private static final String BASE_NAME = "com.mivorio.dev452380.app474854.Audio64715.PlaylistManager";
    private static final String PREFIX = BASE_NAME + ".";

    // Extras use a prefix without the component name
    private static final String EXTRA_PREFIX = "com.mivorio.dev452380.app474854.PlaylistManager.extra.";

    /**
     * Only one key is used, so the preferences hold just the most recent status, overwritten on
     * every transition.
     */
    private static final String STATUS_KEY = "STATUS";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Built from PREFIX, which getPrefix exposes, so outside receivers can match these action
     * strings.
     */
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onHandleIntent runs on the IntentService worker thread, while
     * onStartCommand and onDestroy read and write this state on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never reset, so once set every later queued action on this
     * instance that checks it reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader from the latest load or save, so a cancel or destroy can mark whichever one
     * is running as cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static so the playlist outlives a single service instance; LOAD and EXPAND replace it, and
     * SAVE writes it out.
     */
    private static Playlist loadedPlaylist;

    /**
     * Builds an intent to load a playlist
     * @param context   context of the caller
     * @param filename  the name of the file to load
     * @return          the load intent
     */
    static Intent buildLoadIntent(
            Context context,
            String filename
    ) {
        // Explicit intent aimed at this service, with the action that onHandleIntent switches on.
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audio64715_PlaylistManager.class
        );

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero turns off the staleness check in loadPlaylist, which applies only when
        // the value is positive, and overrides the one-day default read in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return intent;
    }

    /**
     * Loads a playlist
     * @param filename          The name of the file
     * @param maxAgeMillisecs   If positive, the playlist is only used when it is younger than this many milliseconds
     * @return 					Object containing the deserialized playlist data
     */
    private Playlist loadPlaylist(
            String filename,
            long maxAgeMillisecs
    ) {
        Playlist result = null;

        playlistFile = new Playlist.PlaylistLoader();

        if(playlistFile != null) {

            try {

                // Time is taken before loading, so the age is measured from the start of the load.
                long currentTimeMillis = System.currentTimeMillis();

                playlistFile.load(this, filename);

                // A loader that was cancelled but did not fail sets no status here, leaving
                // LOADING; onHandleIntent then sees the cancellation and reports
                // CANCELLED_LOADING.
                if(!playlistFile.isCancelled() && !playlistFile.hasFailed()) {

                    long age = currentTimeMillis - playlistFile.timestamp;

                    // Example: maxAge is a day (86400000) and the file timestamp is two days old,
                    // so age is 172800000 and the result is STALE with a null result. A timestamp
                    // in the future gives a negative age, which also counts as stale.
                    if(maxAgeMillisecs > 0 &&
                            (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if(playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    // Prefix of the actions and broadcasts of this service
    public static String getPrefix() {
       return PREFIX;
    }

    /**
     * Saves the passed status in shared prefs with the given key
     */
    private void saveStatus(String key, PlaylistStatus status) {

        // Same file and mode that readStatus opens, which is how status written by the worker
        // becomes visible to callers.
        SharedPreferences prefs = getSharedPreferences(BASE_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call right after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }
    /**
     * Sets the status for this instance and remembers it in prefs
     * @param stat   the new status of the playlist
     */
    private void setStatus(PlaylistStatus stat) {
        // The field and the stored value are updated together, so broadcasts that copy the status
        // match what readStatus reports.
        status = stat;
        saveStatus(STATUS_KEY, status);
    }
    /**
     * Reads the status from shared prefs
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                BASE_NAME,
                Context.MODE_PRIVATE
        );

        // With no stored status yet, UNKNOWN is returned.
        if(prefs != null && prefs.contains(STATUS_KEY)) {
            readStatus = PlaylistStatus.valueOf(
                    prefs.getString(STATUS_KEY, readStatus.name())
            );
        }

        return readStatus;
    }

    // Sets the loaded playlist from outside
    static void setLoadedPlaylist(Playlist playlist) {
        Audio64715_PlaylistManager.loadedPlaylist = playlist;
    }

    // Returns the currently loaded playlist
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Broadcast an error message
     * @param filename      Name of file associated with error, if any (maybe null)
     * @param playlistId    Id of playlist associated with error, if any (maybe null)
     */
    private void broadcastError(String filename, String playlistId) {
        // The current status goes into the broadcast so receivers can tell which failure or
        // cancellation occurred.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast a playlist saved message
     * @param filename      Name of the saved file
     */
    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * EXPANDING also counts as loading, so callers waiting for a load keep waiting through an
     * expand.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus pfStatus = readStatus(contextWrapper);
        return (pfStatus == PlaylistStatus.LOADING
                || pfStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus pfStatus = readStatus(contextWrapper);
        return (pfStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, because an expand may end in a save when the save-after
     * flag is set.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus pfStatus = readStatus(contextWrapper);
        return (pfStatus == PlaylistStatus.SAVING
                || pfStatus == PlaylistStatus.EXPANDING);
    }

    public Audio64715_PlaylistManager() {
        // Names the worker thread that IntentService creates to run onHandleIntent.
        super("Audio64715_PlaylistManager");
    }

    @Override
    public void onCreate() {
        // The broadcast manager must exist before any intent is handled, because every action
        // broadcasts through it.
        super.onCreate();
        // Get a handle to the singleton broadcast manager for this application.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader that is saving is not marked cancelled, so a save in progress is left to
        // finish; a load in progress is marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Stops an expand that is still pending or running when the service is torn down.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Nothing to do without an intent; status stays as it was.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            // LOADING is stored before the filename is checked, so pollers see a load in progress
            // from the start.
            setStatus(PlaylistStatus.LOADING);

            String xmlFilename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is missing the default is one day; intents from buildLoadIntent
            // always carry zero instead.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);

            // Null or empty filename fails at once with ERROR_LOADING, and the error broadcast
            // goes out without a filename extra.
            if (xmlFilename == null || "".equals(xmlFilename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(xmlFilename, null);
                return;
            }

            Playlist playlist = loadPlaylist(xmlFilename, maxAgeMillisecs);

            // If cancelled then send a cancelled message and we're done
            if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                // Cancellation is checked before the result, so a playlist loaded just before a
                // cancel is neither kept nor announced as loaded.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(xmlFilename, null);
                return;
            }

            // A non-null playlist only comes from a FRESH load in loadPlaylist.
            if(playlist != null) {

                // Retain the loaded playlist
                loadedPlaylist = playlist;

                // Send a message to broadcast to notify others
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, xmlFilename);
                // Receivers get the id, not the playlist; they fetch the object via
                // getLoadedPlaylist.
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);

            } else {
                // Send a message to broadcast - without a playlist id, since nothing was loaded
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status says why nothing was loaded, for example STALE, NOT_FOUND or
                // ERROR_LOADING as set in loadPlaylist.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, xmlFilename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

        } else if(ACTION_EXPAND.equals(action)) {

            // EXPANDING makes isLoading, isExpanding and isSaving all return true until the expand
            // ends.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist expandedPlaylist = null;

            // Read once into a local so the rest of the expand uses the same playlist even if the
            // static field changes.
            Playlist sourcePlaylist = loadedPlaylist;

            if(sourcePlaylist != null) {

                String playlistId = sourcePlaylist.id;

                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null filename passes this test, so saveAfter then depends only on the boolean
                // extra, and savePlaylist reports ERROR_SAVING for the missing name.
                boolean saveAfter = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // If cancelled then send a cancelled message
                if(cancelled) {
                    // A cancel that arrived before the expand started stops it here, before any
                    // resources are read.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if(sourcePlaylist != null) {

                    Resources resources = getResources();

                    if(resources != null) {

                        // The builder starts from the source playlist's id and title, so the
                        // expanded playlist keeps the same id.
                        expander = new Playlist.PlaylistBuilder(
                                sourcePlaylist.id,
                                sourcePlaylist.title
                        );

                        if(expander != null) {

                            // The four arrays are read from the resource ids in the intent;
                            // addTracks receives them all together.
                            String[] urlsFromAsset = resources.getStringArray(filesResId);

                            String[] titlesFromAsset = resources.getStringArray(titlesResId);

                            String[] descriptionsFromAsset = resources.getStringArray(descriptionsResId);

                            String[] trackTypesFromAsset = resources.getStringArray(trackTypesResId);

                            // The remaining metadata is copied from the source, so only the track
                            // list differs in the result.
                            expander.description = sourcePlaylist.description;
                            expander.author = sourcePlaylist.author;

                            expander.imagePath = sourcePlaylist.imagePath;
                            expander.link = sourcePlaylist.link;

                            expandedPlaylist = expander.addTracks(
                                    urlsFromAsset,
                                    titlesFromAsset,
                                    descriptionsFromAsset,
                                    trackTypesFromAsset
                            )
                                    .build();
                        }
                    }
                }

                // If cancelled then send a cancelled message and we're done
                if(expander != null && expander.isCancelled()) {
                    // A cancel delivered while the builder ran is reported even if build returned
                    // a playlist.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if(expandedPlaylist != null) {
                    // AudioService is notified before the broadcast and before the static playlist
                    // is replaced.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Set the expanded playlist as the loaded one
                    if(expandedPlaylist != null) {

                        // Send a message to broadcast to notify others
                        Intent broadcastIntent = new Intent();
                        // The expanded playlist replaces the stored one before the broadcast is
                        // sent, so a receiver calling getLoadedPlaylist gets the expanded version.
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Retain the loaded playlist
                        loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if(saveAfter) {
                        // The save runs on the same worker thread right after the expand, moving
                        // the status from EXPANDED through SAVING to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // No loaded playlist: the error broadcast carries neither a filename nor a
                // playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if(ACTION_SAVE.equals(action)) {

            // SAVING is set before the save starts, so onDestroy will not mark the loader used for
            // saving as cancelled.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves the static playlist; if nothing is loaded, savePlaylist reports ERROR_SAVING.
            savePlaylist(loadedPlaylist, filename);
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // Save the playlist to the given file
        if(playlist != null) {

            // A null or empty filename skips the save and falls through to the error path below.
            if(filename != null && !"".equals(filename)) {

                setStatus(PlaylistStatus.SAVING);

                // Stored in the shared field so onDestroy and a cancel can see the loader, which
                // now wraps the playlist being written.
                playlistFile = new Playlist.PlaylistLoader(playlist);

                if(playlistFile == null) {
                    return;
                }

                try {

                    playlistFile.save(this, filename);

                    // SAVED is recorded only after save returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);

                    broadcastSaved(filename);

                    return;

                } catch (IOException e){
                    e.printStackTrace();
                }
            }
        }

        // If we got here, there was an error
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Reached when the playlist is null, the filename is null or empty, or save threw an
        // IOException.
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(
            Intent intent,
            int flags,
            int startId
    ) {

        if(intent != null) {
            String action = intent.getAction();
            // Cancel is handled here on the main thread so it takes effect while a queued action
            // is still running on the worker.
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels any loader or builder still
                // marked pending or running.
                stopSelf();
            }
        }

        // The base class queues every intent, including CANCEL, which onHandleIntent matches to no
        // branch and ignores.
        return super.onStartCommand(
                intent,
                flags,
                startId
        );
    }
}
