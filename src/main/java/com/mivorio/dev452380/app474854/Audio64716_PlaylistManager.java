/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, driven by the LOAD,
 * EXPAND and SAVE actions that onHandleIntent dispatches. Each step writes a PlaylistStatus both
 * to the status field and to private SharedPreferences, so other components can poll progress
 * through readStatus and the is... helpers. Results go out as local broadcasts, and the current
 * playlist is kept in a static field that EXPAND reads and replaces and SAVE writes out, so EXPAND
 * and SAVE need an earlier successful LOAD or a setLoadedPlaylist call. CANCEL is caught in
 * onStartCommand on the main thread, which marks the running loader and expander cancelled.
 */
package com.mivorio.dev452380.app474854;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio64716_PlaylistManager extends IntentService
{
  private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
  private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
  private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

  static final String FILENAME_EXTRA = "com.mivorio.dev452380.app474854.PlaylistManager.extra.FILENAME";
  static final String MAXAGE_EXTRA = "com.mivorio.dev452380.app474854.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev452380.app474854.PlaylistManager.extra.PLAYLIST_ID";

  static final String FILES_RES_ID_EXTRA = "com.mivorio.dev452380.app474854.PlaylistManager.extra.FILES_RES_ID";
  static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev452380.app474854.PlaylistManager.extra.TITLES_RES_ID";
  static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev452380.app474854.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev452380.app474854.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev452380.app474854.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  static final String PLAYLIST_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  static final String PLAYLIST_NOT_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  static final String PLAYLIST_EXPANDED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  static final String PLAYLIST_SAVED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  static final String ERROR_BROADCAST = getActionPrefix() + "broadcast.ERROR";

  static final String STATUS_EXTRA = "com.mivorio.dev452380.app474854.PlaylistManager.extra.STATUS";
  /**
   * One day, 86,400,000 ms, used only when a LOAD intent has no MAXAGE_EXTRA; createLoadIntent
   * always sets 0 instead, which turns the age check off.
   */
  private static final long MAXAGE_DEFAULT = 1000 * 60 * 60 * 24;

  private static final String STATUS_KEY = "STATUS";

  private LocalBroadcastManager broadcaster;

  private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.mivorio.dev452380.app474854.Audio64716.PlaylistManager";
  /**
   * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
   * read and cancel them on the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile boolean cancelled;
  /**
   * Static, so the playlist outlives this service instance and is shared by later intents and by
   * callers of getLoadedPlaylist.
   */
  private static Playlist loadedPlaylist;
  /**
   * Mirrors the last status written by setStatus; the broadcasts read it for STATUS_EXTRA and
   * onDestroy reads it to avoid cancelling a save.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio64716_PlaylistManager()
  {
    super("Audio64716_PlaylistManager");
  }

  /**
   * A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio64716_PlaylistManager.class);
    intent.putExtra(FILENAME_EXTRA, filename);
    intent.putExtra(MAXAGE_EXTRA, 0L);
    return intent;
  }

  /**
   * Returns the playlist only when the load finished without cancel or failure and passed the age
   * check; otherwise it returns null after writing the reason as status. For example, with a max
   * age of 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds the limit and the
   * result is STALE. A timestamp later than now gives a negative age, which is also STALE.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    loader = new Playlist.PlaylistLoader();

    Playlist playlist = null;

    if( loader != null )
    {
      PlaylistStatus loadStatus = null;

      try
      {
        // The time is taken before load(), so the age is measured from the moment loading started.
        long now = System.currentTimeMillis();

        loader.load(this, filename);

        if( ! loader.isCancelled() && ! loader.hasFailed() )
        {
          long age = now - loader.timestamp;
          if( maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs) )
          {
            loadStatus = PlaylistStatus.STALE;
          }
          else
          {
            playlist = loader.getPlaylist(this);
            setStatus(this, PlaylistStatus.FRESH);
            // AudioService is notified before onHandleIntent sends the loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if( loader.hasFailed() )
        {
          loadStatus = PlaylistStatus.ERROR_LOADING;
        }
      }
      catch( FileNotFoundException fnfe )
      {
        loadStatus = PlaylistStatus.NOT_FOUND;
      }
      catch( IOException e )
      {
        e.printStackTrace();
        loadStatus = PlaylistStatus.ERROR_LOADING;
      }

      // Null here means either success, or that the loader reported cancelled. In the second case
      // no status is written, and the caller reports the cancel.
      if( loadStatus != null )
      {
        setStatus(this, loadStatus);
      }
    }

    return playlist;
  }

  public static String getActionPrefix()
  {
    return "com.mivorio.dev452380.app474854.Audio64716.PlaylistManager.";
  }

  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  /**
   * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if the
   * stored text does not match a constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = context.getSharedPreferences(Audio64716_PlaylistManager.PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);

    if( prefs != null && prefs.contains(STATUS_KEY) )
    {
      status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  /**
   * These helpers read the preferences rather than the field, so any component with a context can
   * query them without a reference to the service.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return( readStatus(context) == PlaylistStatus.EXPANDING );
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    // Every broadcast helper sends through this, so it must be set before any intent is handled.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader that is saving is left alone, so destroying the service does not mark an
    // in-progress save cancelled; the expander is cancelled in every case.
    if( status != PlaylistStatus.SAVING )
    {
      if( loader != null && (loader.isPending() || loader.isRunning()) )
      {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    if( expander != null && (expander.isRunning() || expander.isPending()) )
    {
      expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * @param intent
   * Work to perform in background
   */

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String filename;
    int filesRessId;
    int titlesRessId;
    int descriptionsRessId;
    int trackTypesRessId;

    if( intent != null )
    {
      final String action = intent.getAction();
      if( ACTION_LOAD.equals(action) )
      {
        // LOADING is stored first so isLoadingOrExpanding is true for the whole load.
        setStatus(this, PlaylistStatus.LOADING);

        filename = intent.getStringExtra(FILENAME_EXTRA);
        long maxAgeMillisecs = intent.getLongExtra(MAXAGE_EXTRA, MAXAGE_DEFAULT);

        // A null or empty name fails at once with ERROR_LOADING and no load is attempted.
        if( filename == null || "".equals(filename) )
        {
          setStatus(this, PlaylistStatus.ERROR_LOADING);
          broadcastError(this, filename, null);
          return;
        }

        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

        // A cancel may show up as the flag set by onStartCommand or as the loader or expander
        // state, so all three are checked.
        if( ! cancelled && (loader == null || ! loader.isCancelled() ) && (expander == null || ! expander.isCancelled()) )
        {
          if( playlist != null )
          {
            broadcastPlaylistLoaded(this, filename, playlist);
          }
          else
          {
            // loadPlaylist has already stored STALE, NOT_FOUND or ERROR_LOADING, and that name
            // travels in STATUS_EXTRA.
            broadcastPlaylistNotLoaded(this, filename);
          }
        }
        else
        {
          setStatus(this, PlaylistStatus.CANCELLED_LOADING);
          broadcastError(this, filename, null);
        }
      }
      else if( ACTION_EXPAND.equals(action) )
      {
        // EXPAND works on the static playlist, so it fails with ERROR_EXPANDING when nothing was
        // loaded or set.
        setStatus(this, PlaylistStatus.EXPANDING);

        Playlist playlist = getLoadedPlaylist();
        if( playlist == null )
        {
          setStatus(this, PlaylistStatus.ERROR_EXPANDING);
          broadcastError(this, null, null);
          return;
        }

        String playlistId = playlist.id;
        filesRessId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
        titlesRessId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
        descriptionsRessId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
        trackTypesRessId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
        filename = intent.getStringExtra(FILENAME_EXTRA);

        // A null filename passes this test because "".equals(null) is false; savePlaylist then
        // rejects it and reports ERROR_SAVING.
        boolean saveAfterExpanding = false;
        if( ! "".equals(filename) )
        {
          saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
        }

        Playlist expandedPlaylist = null;

        // The flag is checked once before building; a cancel arriving during addTracks is caught
        // through the expander state below.
        if( cancelled )
        {
          setStatus(this, PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(this, null, playlistId);
          return;
        }
        else if( playlist != null )
        {
          Resources res = getResources();
          if( res != null )
          {
            // The builder takes the id and title, and the next lines copy the rest of the metadata
            // so only the tracks differ.
            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

            if( expander != null )
            {
              String[] fileUrls = res.getStringArray(filesRessId);
              String[] titles = res.getStringArray(titlesRessId);
              String[] descriptions = res.getStringArray(descriptionsRessId);
              String[] trackTypes = res.getStringArray(trackTypesRessId);

              expander.description = playlist.description;
              expander.imagePath = playlist.imagePath;
              expander.author = playlist.author;
              expander.link = playlist.link;

              // The four resource arrays are passed side by side to addTracks, one entry per
              // track.
              expandedPlaylist = expander.addTracks(fileUrls, titles, descriptions, trackTypes).build();
            }
          }
        }

        // The expander is checked before the result, so a cancelled expansion is never published,
        // even if addTracks() returned a playlist.
        if( this.expander != null && this.expander.isCancelled() )
        {
          setStatus(this, PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(this, null, playlistId);
        }
        else if( expandedPlaylist != null )
        {
          setStatus(this, PlaylistStatus.EXPANDED);

          if( expandedPlaylist != null )
          {
            AudioService.onPlaylistExpanded(expandedPlaylist);

            // The expanded playlist replaces the static one, so a later SAVE writes the expanded
            // version.
            Audio64716_PlaylistManager.setLoadedPlaylist(expandedPlaylist);

            broadcastPlaylistExpanded(this, expandedPlaylist.id);

            if( saveAfterExpanding )
            {
              // Saving moves the status on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
              savePlaylist(expandedPlaylist, filename);
            }
          }
        }
        else
        {
          // Reached when getResources returned null or build produced no playlist.
          setStatus(this, PlaylistStatus.ERROR_EXPANDING);
          broadcastError(this, null, playlistId);
        }
      }
      else if( ACTION_SAVE.equals(action) )
      {
        // A SAVE with no loaded playlist ends in ERROR_SAVING through savePlaylist.
        setStatus(this, PlaylistStatus.SAVING);

        Playlist playlist = Audio64716_PlaylistManager.getLoadedPlaylist();
        filename = intent.getStringExtra(FILENAME_EXTRA);

        savePlaylist(playlist, filename);
      }
      else if( ACTION_CANCEL.equals(action) )
      {
        // cancelling is handled in onStartCommand
      }

    }
  }

  /**
   * Fails with ERROR_SAVING and an error broadcast carrying the filename when the playlist is
   * null, the name is null or empty, or save throws IOException; every success returns before that
   * tail.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if( playlist != null && filename != null && ! "".equals(filename) )
    {
      setStatus(this, PlaylistStatus.SAVING);
      // The field is replaced, so a later CANCEL marks this saving loader, while onDestroy skips
      // it because the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if( loader == null )
      {
        return;
      }
      try
      {
        loader.save(this, filename);
        setStatus(this, PlaylistStatus.SAVED);
        broadcastPlaylistSaved(this, filename);
        return;
      }
      catch( IOException e )
      {
        e.printStackTrace();
      }
    }

    setStatus(this, PlaylistStatus.ERROR_SAVING);
    broadcastError(this, filename, null);
  }

  /**
   * Runs on the main thread as each intent arrives, so CANCEL takes effect while earlier work is
   * still running instead of waiting in the queue. The intent is still passed to super and queued,
   * where onHandleIntent ignores it. The cancelled flag stays true for the rest of this instance.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if( intent != null )
    {
      final String action = intent.getAction();
      if( ACTION_CANCEL.equals(action) )
      {
        cancelled = true;
        if( loader != null )
        {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if( expander != null )
        {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * The field and the preferences are written together so in-process readers and readStatus agree.
   */
  private static void setStatus(Audio64716_PlaylistManager manager, PlaylistStatus newStatus)
  {
    manager.status = newStatus;
    manager.saveStatus(STATUS_KEY, newStatus);
  }

  /**
   * Stores the playlist in the static field before sending, so receivers can fetch it with
   * getLoadedPlaylist; a null playlist sends nothing.
   */
  private static void broadcastPlaylistLoaded(Audio64716_PlaylistManager manager, String filename, Playlist loadedPlaylist)
  {
    if( loadedPlaylist != null )
    {
      Intent intent = new Intent();
      intent.setAction(PLAYLIST_LOADED_BROADCAST);
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      Audio64716_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
      intent.putExtra(FILENAME_EXTRA, filename);
      intent.putExtra(PLAYLIST_ID_EXTRA, loadedPlaylist.id);
      manager.broadcaster.sendBroadcast(intent);
    }
  }

  private static void broadcastPlaylistNotLoaded(Audio64716_PlaylistManager manager, String filename)
  {
    Intent intent = new Intent();
    intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(STATUS_EXTRA, manager.status.name());
    intent.putExtra(FILENAME_EXTRA, filename);
    manager.broadcaster.sendBroadcast(intent);
  }

  private static void broadcastPlaylistExpanded(Audio64716_PlaylistManager manager, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
    manager.broadcaster.sendBroadcast(intent);
  }

  private static void broadcastPlaylistSaved(Audio64716_PlaylistManager manager, String filename)
  {
    Intent intent = new Intent();
    intent.setAction(PLAYLIST_SAVED_BROADCAST);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(FILENAME_EXTRA, filename);
    manager.broadcaster.sendBroadcast(intent);
  }

  /**
   * The filename and id extras are added only when non-null, so receivers must allow for either
   * being absent.
   */
  private static void broadcastError(Audio64716_PlaylistManager manager, String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(ERROR_BROADCAST);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(STATUS_EXTRA, manager.status.name());

    if( filename != null )
    {
      intent.putExtra(FILENAME_EXTRA, filename);
    }
    if( playlistId != null )
    {
      intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
    }
    manager.broadcaster.sendBroadcast(intent);
  }

  /**
   * commit() writes synchronously, so readStatus on any thread sees the new value once setStatus
   * returns.
   */
  private void saveStatus(String key, PlaylistStatus value)
  {
    SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
    if( prefs != null )
    {
      SharedPreferences.Editor editor = prefs.edit();
      if( editor != null )
      {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

}
