package com.mivorio.dev452380.app474854;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for every transport button and passes itself to
 * PlaylistAdapter for row taps and row context menus, so onTrackSelected and populateContextMenu
 * receive adapter positions that are used directly as playlist indexes.
 */
public class Audio64715 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {
    /**
     * Both are created in onCreate. The layout manager is also what saveListPosition and
     * restoreListPosition use to record and restore the first fully visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Stored in the activity's private preferences rather than in the saved-state bundle, so the
     * scroll position outlives the activity and is applied each time refreshPlaylistView runs.
     */
    private static final String LIST_INDEX_KEY = "listIndex";

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. They carry the track
     * info dialog text, its scroll offset, the refresh-menu flags, the last failed live-stream uri
     * and the title text across recreation; TRACK_INFO_SCROLL_Y is written only while the details
     * dialog is showing and reads back as 0 otherwise.
     */
    public static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    public static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    public static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    public static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    public static final String TRACK_INFO_YEAR = "TrackInfoYear";
    public static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    public static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    public static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    public static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    public static final String START_PROGRESS_WHEN_ACTION_IS_READY = "StartProgressWhenActionReady";
    public static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    public static final String LAST_BAD_7_HTML = "LastBad7Html";
    public static final String STATUS_TEXT = "StatusText";
    public static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";

    /**
     * Context menu group ids; the item id of each entry carries the track index, which
     * onContextItemSelected reads back as ix. populateContextMenu adds only the track info,
     * ringtone, notification, alarm and share groups. The ringtone, notification and alarm values
     * also serve as pendingType and as the storage permission request code, so
     * onRequestPermissionsResult switches on the same constants.
     */
    public static final int CONTEXT_MENU_RINGTONE = 1;
    public static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    public static final int CONTEXT_MENU_ALARM_SOUND = 3;
    public static final int CONTEXT_MENU_SHARE = 4;
    public static final int CONTEXT_MENU_TRACK_INFO = 6;
    public static final int CONTEXT_MENU_DOWNLOAD_PLAY = 11;
    public static final int CONTEXT_MENU_DOWNLOAD = 12;
    public static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    public static final int CONTEXT_MENU_PLAY = 14;
    public static final int CONTEXT_MENU_PLAY_IN_BACKGROUND = 15;
    public static final int CONTEXT_MENU_PAUSE_PLAYBACK = 16;
    public static final int CONTEXT_MENU_STOP_PLAYBACK = 17;
    public static final int CONTEXT_MENU_RESTART_PLAYBACK = 18;
    public static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Ids for the managed dialogs. Showing DLG_GETTING_TRACK_INFO is what starts the info lookup,
     * inside onPrepareDialog; the result is then shown through DLG_TRACK_DETAILS.
     */
    public static final int DLG_TRACK_DETAILS = 2;
    public static final int DLG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private static boolean firstRun = true;

    /**
     * Static, so one helper serves every instance; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentHelper parentChecker = new MivorioActivity.ParentHelper();

    /**
     * Created and registered in onStart, unregistered and set back to null in onStop; a null field
     * means not registered, which keeps onStart from registering a second copy.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * View references found lazily with findViewById. onStop clears seekBar and titleView so they
     * are looked up again; updatePlayerUi re-fetches seekBar on every call.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * updatePlayPauseButtons keeps exactly one of these two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Content of the details dialog, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;

    /**
     * Text for the details dialog, filled by showTrackInfo and kept across recreation.
     * showTrackInfo sets artist, album and year to empty strings, so onPrepareDialog hides their
     * rows unless other values were restored from a bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;

    String trackInfoShoutcast;
    String trackInfoDescription;

    int trackInfoScrollY;

    /**
     * The text last given to the title view. Several paths compare it with the no_track string to
     * decide whether a title may be overwritten or blanked.
     */
    private String trackTitle;

    /**
     * pendingItem is the track whose info is being fetched; when it comes back non-null after
     * recreation, onCreate treats a lookup as running. It is cleared by showTrackInfo, by
     * cancelling the progress dialog and in onDestroy. infoTask is the running lookup, cancelled
     * on dialog cancel and in onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;

    /**
     * True from the moment showTrackInfo opens the details dialog until OK or cancel; it decides
     * whether onPrepareDialog fills the view and whether the scroll offset is saved.
     */
    boolean showingTrackInfo;

    /**
     * playlistExpandable says the tracks come through the playlist manager; refreshNeeded keeps
     * the refresh menu entry; progressWhenReady records that the refresh animation was requested
     * before that menu item existed, so onCreateOptionsMenu starts it.
     */
    private boolean playlistExpandable;

    private boolean refreshNeeded;
    private boolean progressWhenReady;

    private boolean autoPlayPending;

    /**
     * Refresh menu item, present only when refreshNeeded was true while the menu was built; while
     * it is null the animation calls only set progressWhenReady.
     */
    private MenuItem refreshItem;

    private boolean retainingConfig;

    /**
     * Cancelled and cleared in onStop.
     */
    private Audio64715.CacheSyncTask cacheTask;

    private int toolbarColor;

    /**
     * Uri of the last live stream whose remote info lookup reported an error. isNewErrorHtml
     * compares against it, so the same stream is not looked up again and shows empty info instead;
     * it is kept in the saved-state bundle.
     */
    volatile String lastBadHtml;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast: its text is replaced and it is shown again, so quick mode
     * changes update a single message.
     */
    private Toast toast = null;

    /**
     * audioService is set when the binding connects and cleared only in onDestroy; a disconnect
     * clears serviceBound alone. playlist is this screen's list and may be swapped for the
     * service's own matching instance.
     */
    private AudioService audioService;
    private Playlist playlist;

    /**
     * Set through cacheConnection. Download and delete actions call cacheService directly when it
     * is set and otherwise send an intent to AudioCacheService.
     */
    private CacheConnection cacheHelper;
    private AudioCacheService cacheService;

    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    /**
     * onStart binds only when both are false; onStop unbinds when either is true and then clears
     * both. bindingInProgress is not cleared on connect, so it stays true until onStop.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    private boolean cacheBound;

    /**
     * Feature switches for the context menu and the share action; each gates both adding an entry
     * and handling it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean blinkHidden = false;

    /**
     * Created with the activity on the main thread; info lookup paths post dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed once,
     * either when the service connects or when refreshPlaylistView runs with the service present,
     * whichever comes first.
     */
    private int autoPlayTrack = -1;

    private int lastRotation = -1;

    /**
     * Resolved once in onCreate; used for the fallback "listening to" share text.
     */
    int appNameResId = -1;

    /**
     * A ringtone request held while permission dialogs or the settings screen are open; -1 means
     * nothing pending. The permission callbacks, the dialog cancel paths and the direct start path
     * reset both.
     */
    private int pendingType = -1;

    private int pendingTrack = -1;

    /**
     * Runs the setup that needs a live service: refresh the player UI, blink a paused time
     * display, reconcile playlists, run any pending autoplay and redraw the mode indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service object comes from the binder's reference and may be null, which is why
            // each later step checks audioService.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one gets this screen's list, positioned
                // at index 0 with auto start off so nothing begins playing.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When the service already holds a matching playlist, the screen adopts the
                    // service's instance and gives it to the adapter, so rows show the service's
                    // current index and state. A non-matching service playlist is left alone, and
                    // the screen then counts as not playing its own list.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playlistIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A specific index from the intent wins over autoPlayPending; both are cleared
                // after use so the autoplay happens once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService is kept; only the flag changes, which keeps onStop from unbinding
            // again.
            serviceBound = false;
        }
    };

    /**
     * On connect it points the cache service at audio_cache.dat and merges Audio64715_cache.dat
     * into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio64715_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Each run flips the elapsed-time label between visible and invisible. It is started when this
     * playlist is paused and stopped by resetCurrentTimeView, which also leaves the label visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkHidden = !blinkHidden;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and elapsed label, then posts itself again after
     * 1000 ms only while the service reports playing, so the loop ends by itself on pause or stop.
     * A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The playlist object travels through the manager's static setLoadedPlaylist slot; the intent
     * carries only the SAVE action and the target file name.
     */
    private void savePlaylist() {
        Intent notifyIntent = new Intent("com.mivorio.dev452380.app474854.Audio64715.PlaylistManager.action.SAVE",
                null,
                this,
                Audio64715_PlaylistManager.class);

        notifyIntent.putExtra("com.mivorio.dev452380.app474854.PlaylistManager.extra.FILENAME",
                "Audio64715_playlist.json");
        Audio64715_PlaylistManager.setLoadedPlaylist(playlist);

        this.startService(notifyIntent);
    }

    /**
     * Builds an empty playlist carrying name, id and the current modes, puts it in the manager's
     * static slot, and passes the resource array ids from which the manager fills it;
     * SAVE_AFTER_EXPANDING asks it to write the result. The refresh animation started here is
     * stopped by PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent notifyIntent = new Intent("com.mivorio.dev452380.app474854.Audio64715.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio64715_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio64715/playlist_0";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio64715_PlaylistManager.setLoadedPlaylist(builder.build());

        notifyIntent.putExtra("com.mivorio.dev452380.app474854.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio64715_track_files);
        notifyIntent.putExtra("com.mivorio.dev452380.app474854.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio64715_track_titles);
        notifyIntent.putExtra("com.mivorio.dev452380.app474854.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio64715_track_descriptions);
        notifyIntent.putExtra("com.mivorio.dev452380.app474854.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio64715_track_types);
        notifyIntent.putExtra("com.mivorio.dev452380.app474854.PlaylistManager.extra.FILENAME",
                "Audio64715_playlist.json");
        notifyIntent.putExtra("com.mivorio.dev452380.app474854.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(notifyIntent);
        startRefreshAnimation();
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, on which
        // PlaylistManagerReceiver calls expandPlaylist.
        Intent notifyIntent = new Intent("com.mivorio.dev452380.app474854.Audio64715.PlaylistManager.action.LOAD",
                null,
                this,
                Audio64715_PlaylistManager.class);
        notifyIntent.putExtra("com.mivorio.dev452380.app474854.PlaylistManager.extra.FILENAME",
                "Audio64715_playlist.json");
        // Passed on as MAX_AGE_MILLISECS. Callers use one day or 0.
        notifyIntent.putExtra("com.mivorio.dev452380.app474854.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        this.startService(notifyIntent);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor,
            int contentColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(contentColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio64715_activity_title);

        // When the layout has the stub, the controls bar is inflated from music_controls; a null
        // result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout.
            // onToolbarSwatchReady finds them by R.id.music_controls only if that layout's root
            // uses that id.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only if not yet known and wired only if the layout has them; the
        // recycler view below is used without such a check.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getNameResId(this);
        }

        boolean trackInfoRunning;
        // With a saved state, a pending item means a lookup was running; trackInfoRunning together
        // with showingTrackInfo later shortens the playlist load age.
        if (savedInstanceState != null) {
            trackInfoRunning = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = trackInfoRunning;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                trackInfoRunning = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // Showing the restored title here lets updatePlayerUi keep it, because that method
            // replaces only a missing or no_track title.
            trackTitle = savedInstanceState.getString(STATUS_TEXT);
            if (trackTitle != null) {
                setTrackTitle(trackTitle);
            }

            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_IS_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoRunning = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the manager is already loading, no new load starts; its broadcast will deliver the
        // playlist. A fresh start works out expandability here while a recreated screen keeps its
        // saved flags, and an expansion in progress restarts the animation, deferred until the
        // menu exists.
        if (Audio64715_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio64715_track_types,
                                R.array.Audio64715_track_files);
            }
            if (Audio64715_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Expandable playlists are loaded from Audio64715_playlist.json through the manager;
            // any other playlist is built at once from the four track resource arrays and shown
            // immediately.
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio64715_track_types,
                            R.array.Audio64715_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A fresh launch passes DateUtils.DAY_IN_MILLIS. If the details dialog was showing
                // or a lookup was pending before recreation, 0 is passed instead.
                long maxAge = (!showingTrackInfo && !trackInfoRunning) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio64715/playlist_0";
                builder = builder.withTracks(
                        this,
                        R.array.Audio64715_track_files,
                        R.array.Audio64715_track_titles,
                        R.array.Audio64715_track_descriptions,
                        R.array.Audio64715_track_types);
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.playbackOrder = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, adLayout);

        WindowManager wmgr = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wmgr.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Colours come from the toolbar theme until onToolbarSwatchReady supplies a content
        // colour.
        applyThemeColors(-1);
    }

    /**
     * The text is stored even when the view is missing, so later comparisons against no_track
     * still see it.
     */
    private void setTrackTitle(String title) {
        trackTitle = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Rebuilds the transport bar from the service. Without a service, or when the service holds
     * another playlist, everything is reset to the no_track placeholder and rows are redrawn.
     * Otherwise the seek bar range is the track duration, position and total time are shown (-1 as
     * 0:00), the progress loop starts when playing, and a new seek listener is attached.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetCurrentTimeView();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // titleView is null right after playTrack, which forces the service title in;
                    // otherwise only a missing or placeholder title is replaced.
                    if ((titleView == null) || (trackTitle == null)
                            || trackTitle.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        // Only user drags seek, and only if the service still holds this playlist
                        // when the drag happens; the elapsed label follows the thumb either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The adapter is created on the first call and later only given the new playlist. Autoplay
     * runs only if the service is preparing, or paused on another playlist. Example: autoPlayTrack
     * 3 with the service stopped plays nothing, yet autoPlayTrack is reset to -1; autoPlayPending
     * is cleared the same way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio64715);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the row stored by saveListPosition, or row 0 if none was stored.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing()
                        || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing()
                        || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public void onTrackSelected(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        Audio64715.getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the index current in this playlist, hands the playlist to the service and sends the
     * play action with the index. An index the adapter cannot resolve stops after the selection
     * change, and without a service nothing is sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev452380.app474854.extra.TRACK_INDEX",
                    index);
            this.startService(intent);
            // Clearing titleView makes updatePlayerUi take the service's track title.
            titleView = null;
            // The service is started before binding, so its life is not tied to this binding;
            // binding only gives this screen a reference.
            if (!serviceBound) {
                bindingInProgress = true;
                this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        if (v.getId() == R.id.play) {
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            int pos = (playlist != null) ? playlist.currentIndex() : 0;
            intent.putExtra("com.mivorio.dev452380.app474854.extra.TRACK_INDEX", pos);
            intent.putExtra("com.mivorio.dev452380.app474854.extra.PLAYER_TYPE", 0);

            this.startService(intent);
            Audio64715.getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if (v.getId() == R.id.pause) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getPauseAction(),
                    null,
                    this,
                    audioService.getClass());
            this.startService(intent);
        } else if (v.getId() == R.id.stop) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());
            this.startService(intent);
        } else if (v.getId() == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass());
                this.startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (v.getId() == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                this.startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (v.getId() == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF. Both persist the choice and toast it.
            Playlist.PlaybackOrder order = getShuffleMode();
            if (order == Playlist.PlaybackOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (v.getId() == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Relays service broadcasts to the transport bar. Every broadcast is dropped unless the
     * service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev452380.app474854.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev452380.app474854.extra.STATE");
                intent.getIntExtra("com.mivorio.dev452380.app474854.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlayerState constant name; valueOf throws on any other
                // value.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState) {
                    // Preparing shows the service title and the pause button, stops blinking and
                    // zeroes the seek bar and elapsed time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetCurrentTimeView();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetCurrentTimeView();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Stopped zeroes the display; a real title is blanked to an empty string,
                    // while the no_track placeholder is left as is.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetCurrentTimeView();
                        if ((trackTitle != null) && !trackTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;

                }
                // Rows are redrawn after each state change so their state marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev452380.app474854.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev452380.app474854.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev452380.app474854.broadcast.NOW_PLAYING_TEXT_CHANGED".
                    equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev452380.app474854.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. Non-empty text becomes "" when the service
                // is stopped and a real title is on screen.
                if (text != null && text.length() != 0) {
                    if (audioService != null
                            && (audioService.getState() == AudioService.PlayerState.Stopped)
                            && (trackTitle != null)
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev452380.app474854.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev452380.app474854.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message changes nothing.
                String message = intent.getStringExtra("com.mivorio.dev452380.app474854.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Shared by the shuffle and repeat preferences; the file name is fixed, not derived from this
     * screen's name.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev452380.app474854.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Sets the order on this playlist and separately on the service's playlist, shuffling each
     * when the order is SHUFFLE. The service's list is not shuffled a second time when sameAs
     * reports it is the same as this playlist. The order is saved under PLAYLIST_MODE with commit
     * and toasted only for a non-empty message; menu choices pass null.
     */
    private void setShuffleMode(Playlist.PlaybackOrder order,
            String message) {
        if (playlist != null) {
            playlist.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                boolean shuffleServiceList;
                if (playlist != null) {
                    shuffleServiceList = !serviceList.sameAs(playlist);
                } else {
                    shuffleServiceList = true;
                }
                if (shuffleServiceList) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(order);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if ((message == null) || (message.length() <= 0)) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this,
                    "",
                    Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Sets the mode on the service, the playlist and the indicator, then stores it under
     * REPEAT_MODE; the same message rule as in setShuffleMode applies.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * A missing key reads as SEQUENTIAL, so the result is null only when no preferences object is
     * returned. A stored value that is not a PlaybackOrder name makes valueOf throw.
     */
    private Playlist.PlaybackOrder loadShufflePref() {
        Playlist.PlaybackOrder result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE",
                    Playlist.PlaybackOrder.SEQUENTIAL.name());
            result = Playlist.PlaybackOrder.valueOf(value);
        }
        return result;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(value);
        }
        return result;
    }

    /**
     * The stored preference wins; the playlist's order, then the service's, then SEQUENTIAL apply
     * only when nothing could be read.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder result = loadShufflePref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.playbackOrder;
            } else if (audioService != null) {
                result = audioService.getPlaybackOrder();
            } else {
                result = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatPref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * SEQUENTIAL resets the icon and uses the muted tint; SHUFFLE keeps the current icon and uses
     * the accent colour.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder order) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (order) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in the muted tint, ONE_TRACK the repeat-one icon in the accent
     * colour, and ALL_TRACKS the repeat icon with the accent colour applied last in SRC_IN mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(primary);
                    color = accentColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A playing service on another playlist still shows the play button on this screen.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the uri is non-null and differs from the last failed one. Example: after "a"
     * failed, "a" gives false and "b" gives true; null gives false.
     */
    private boolean isNewErrorHtml(String uri) {
        boolean result = false;
        if ((uri != null) && !uri.equals(lastBadHtml)) {
            result = true;
        }
        return result;
    }

    /**
     * Needs the cache service; an empty or null name counts as unavailable.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Points the service at the given playlist, carrying over the current track position.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service playlist the new list is handed over as is. If the service's list is a
        // different instance that does not match, the service is left unchanged. In the receivers
        // playlist already refers to newPlaylist when this runs, so the identity check compares
        // the service list with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.reset();
                if (!current.isSameInstance(playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // Example: if the service list's current index 4 holds the playing track,
                    // index 4 is applied to the new list; if index 4 held another track, the
                    // playing track is searched in the new list by item, then by uri, and found at
                    // 6, index 6 is used. An index the new list rejects leaves its current index
                    // unchanged.
                    int index = current.currentIndex();
                    if (index == -1
                            || !AudioItem.isSameTrack(current.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service had a playlist, including when
                // the identity check skipped the index transfer.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playlistIndex = 0;
        }
    }

    @Override
    public void populateContextMenu(final ContextMenu menu,
            final int index) {
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_TRACK_INFO, index, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(CONTEXT_MENU_RINGTONE, index, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, index, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_MENU_ALARM_SOUND, index, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE, index, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int ix = item.getItemId();
        // An item id of -1 carries no track index and goes to the superclass.
        if (ix == -1) {
            result = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                // Sharing builds the now-playing text for that track; a missing item or playlist
                // toasts an error instead of sending.
                case CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
                        int errorMessage = 0;
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(ix);
                            if (trackItem != null) {
                                String text = buildNowPlayingText(trackItem);
                                if (text.length() == 0) {
                                    String appName = AppInfo.getName(this, appNameResId);
                                    text = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                errorMessage = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorMessage = R.string.error_no_playlist;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                    result = true;
                    break;

                // Stop and pause act only when the service holds this playlist and the chosen row
                // is its current track.
                case CONTEXT_MENU_STOP_PLAYBACK:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrent = playlist.matches(audioService.getPlaylist());
                        isCurrent = isCurrent && playlist.isCurrentIndex(ix);
                        if (isCurrent) {
                            audioService.playlistIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    result = true;
                    break;

                case CONTEXT_MENU_PAUSE_PLAYBACK:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrent = playlist.matches(audioService.getPlaylist());
                        isCurrent = isCurrent && playlist.isCurrentIndex(ix);
                        if (isCurrent) {
                            audioService.playlistIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    result = true;
                    break;

                // Only remote, non-live tracks are queued; AUTOPLAY false means download without
                // playing.
                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(ix);
                        if (trackItem != null) {
                            if (trackItem.isRemote() && !trackItem.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.downloadItem(trackItem.uri);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.mivorio.dev452380.app474854.AudioCache.action.DOWNLOAD",
                                            null,
                                            Audio64715.this.getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev452380.app474854.extra.FROM_URI",
                                            trackItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev452380.app474854.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    result = true;
                    break;

                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem trackItem = playlist.getItem(ix);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    result = true;
                    break;

                // Downloads a remote, non-live track and plays it afterwards: the cache service
                // receives a PendingIntent for AudioService's PLAY action carrying the index,
                // playlist id, manager prefix and title, plus a nested PendingIntent that reloads
                // Audio64715_playlist.json. Fresh IdGenerator request codes keep the
                // PendingIntents apart, since ones differing only in extras are treated as the
                // same.
                case CONTEXT_MENU_DOWNLOAD_PLAY:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(ix);
                        if (trackItem != null) {
                            if (trackItem.isRemote() && !trackItem.source.isLive()) {
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String autoPlayTitle = trackItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev452380.app474854.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                playIntent.putExtra("com.mivorio.dev452380.app474854.extra.TRACK_INDEX",
                                        ix);
                                playIntent.putExtra(
                                        "com.mivorio.dev452380.app474854.extra.PLAYER_TYPE",
                                        0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev452380.app474854.extra.PLAYLIST_ID",
                                            currentPlaylist.playlistId);
                                }
                                playIntent.putExtra(
                                        "com.mivorio.dev452380.app474854.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio64715_PlaylistManager.getPrefix());
                                if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev452380.app474854.extra.TITLE",
                                            autoPlayTitle);
                                }
                                Intent loadIntent = Audio64715_PlaylistManager.buildLoadIntent(
                                        this,
                                        "Audio64715_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent.getService(
                                        this,
                                        IdGenerator.next(),
                                        loadIntent, 0);
                                playIntent.putExtra(
                                        "com.mivorio.dev452380.app474854.extra.PLAYLIST_LOAD_INTENT",
                                        loadPendingIntent);
                                PendingIntent playPendingIntent = PendingIntent.getService(this,
                                        requestCode,
                                        playIntent, 0);
                                if (playPendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.startDownload(trackItem.uri,
                                                false, true, playPendingIntent);
                                    } else {
                                        Intent cacheIntent = new Intent(
                                                "com.mivorio.dev452380.app474854.AudioCache.action.DOWNLOAD",
                                                null,
                                                Audio64715.this.getApplicationContext(),
                                                AudioCacheService.class);
                                        cacheIntent.putExtra(
                                                "com.mivorio.dev452380.app474854.extra.FROM_URI",
                                                trackItem.uri);
                                        cacheIntent.putExtra(
                                                "com.mivorio.dev452380.app474854.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra(
                                                "com.mivorio.dev452380.app474854.extra.AUTOPLAY_INTENT",
                                                playPendingIntent);
                                        startService(cacheIntent);
                                    }
                                    Audio64715.getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    result = true;
                    break;

                // Each sound type first needs write-settings access;
                // requestWriteSettingsPermission or setRingtoneWithPermission then carries it
                // through the storage permission.
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(CONTEXT_MENU_RINGTONE, ix);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, ix);
                        }
                    }
                    result = true;
                    break;

                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(CONTEXT_MENU_NOTIFICATION_SOUND, ix);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, ix);
                        }
                    }
                    result = true;
                    break;

                case CONTEXT_MENU_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(CONTEXT_MENU_ALARM_SOUND, ix);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND, ix);
                        }
                    }
                    result = true;
                    break;

                // Only records the item and shows the progress dialog; the lookup itself starts
                // when that dialog is prepared.
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(ix);
                        if (trackItem != null) {
                            pendingItem = trackItem;
                            showDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                    result = true;
                    break;

                // Restart seeks the current track to 0; in either branch the row's uri gets cache
                // priority 0 when the cache service is bound, and rows are redrawn after a change.
                case CONTEXT_MENU_RESTART_PLAYBACK:
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        boolean isCurrent = playlist.matches(audioService.getPlaylist());
                        isCurrent = isCurrent && playlist.isCurrentIndex(ix);
                        if (isCurrent) {
                            audioService.playlistIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String uri = playlist.getUri(ix);
                                cacheService.setItemPriority(uri, 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            String uri = playlist.getUri(ix);
                            cacheService.setItemPriority(uri, 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;

                // Both entries play the same way, through playTrack.
                case CONTEXT_MENU_PLAY:
                case CONTEXT_MENU_PLAY_IN_BACKGROUND:
                    playTrack(ix);
                    Audio64715.getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;

                case CONTEXT_MENU_DELETE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(ix);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(trackItem.uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev452380.app474854.AudioCache.action.DELETE",
                                        null,
                                        Audio64715.this.getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev452380.app474854.extra.FROM_URI",
                                        trackItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    result = true;
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;

            }
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaybackOrder order = getShuffleMode();
                int menuItemId = (order == Playlist.PlaybackOrder.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Playlist.PlaybackOrder shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(intent);
                }
                result = true;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.PlaybackOrder.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;

            case R.id.share:
                String messageText = "";
                // Without a loaded track the share text comes from the playlist's current item;
                // with one it is the service title plus the uri for url items. An empty result
                // falls back to the app name.
                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist != null) {
                        int ix = playlist.currentIndex();
                        if (ix != -1) {
                            AudioItem currentItem = playlist.currentItem();
                            messageText = buildNowPlayingText(currentItem);
                        }
                    }
                } else {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null
                            && (trackTitle.length() > 0)
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += currentItem.uri;
                    }
                }
                if (messageText.length() == 0) {
                    String appName = AppInfo.getName(Audio64715.this, appNameResId);
                    messageText = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(intent);
                result = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // The visible row is saved first so the list returns to it once the expanded playlist
            // is shown.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                Audio64715.getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * With no menu item yet, progressWhenReady is set so onCreateOptionsMenu starts the animation.
     */
    private void startRefreshAnimation() {
        boolean retry = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            retry = false;
        }
        progressWhenReady = retry;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    private void resetCurrentTimeView() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The gate used by most UI updates: true only with a service and a playlist that matches the
     * service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) and, with a playlist, its
     * player state and current index. restoreListPosition reads back the row.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putInt(LIST_INDEX_KEY, index);
        if (playlist != null) {
            String playerStateName = playlist.playerState.name();
            editor.putString("playerState", playerStateName);
            int currentTrack = playlist.currentIndex();
            editor.putInt("currentTrack", currentTrack);
        }
        editor.commit();
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        int index = prefs.getInt(LIST_INDEX_KEY, 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
        }
    }

    /**
     * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE disables
     * ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, adLayout);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONTEXT_MENU_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }
        pendingType = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio64715_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int messageResId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                messageResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                messageResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                messageResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));

        }
        return getString(messageResId);
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and telephony for the ringtone type. Each failure toasts a message, naming the sound type
     * where relevant; otherwise SetRingtoneService gets the item, the playlist folder and the
     * type.
     */
    private void startRingtoneService(int selectedTrack, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if ((playlist == null)) {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(selectedTrack)) {
            item = playlist.getItem(selectedTrack);
        }
        if (item == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        } else {
            if (item.source.isLive()) {
                String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } else {
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev452380.app474854.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev452380.app474854.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev452380.app474854.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    this.startService(intent);
                }
            }
        }
    }

    /**
     * Below Android M, write access to system settings needs no runtime check, so the result is
     * true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Remembers the request, then explains. OK opens the system write-settings page for this
     * package and onActivityResult continues; cancel or back clears the request.
     */
    private void requestWriteSettingsPermission(int type, int selectedTrack) {
        pendingType = type;
        pendingTrack = selectedTrack;
        String dialogMessage = getString(R.string.write_settings_permission_request);
        showPermissionDialog(dialogMessage,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = null;
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev452380.app474854"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingTrack != -1)) {
                    setRingtoneWithPermission(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the request, then checks storage permission. If it is missing, a rationale dialog or
     * a direct request follows, with the type as request code, and onRequestPermissionsResult
     * finishes. If granted, the sound is set at once and the request cleared.
     */
    private void setRingtoneWithPermission(int type, int selectedTrack) {
        pendingType = type;
        pendingTrack = selectedTrack;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String dialogMessage = getString(R.string.file_save_permission_request);
                showPermissionDialog(dialogMessage,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio64715.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:

                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case CONTEXT_MENU_RINGTONE:
                    startRingtoneService(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    startRingtoneService(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXT_MENU_ALARM_SOUND:
                    startRingtoneService(pendingTrack, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio64715_activity_title);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_IS_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, trackTitle);

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.mivorio.dev452380.app474854.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev452380.app474854.extra.PLAYER_TYPE", 0);
            this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app474854.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev452380.app474854.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev452380.app474854.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev452380.app474854.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev452380.app474854.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev452380.app474854.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev452380.app474854.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev452380.app474854.Audio64715.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev452380.app474854.Audio64715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev452380.app474854.Audio64715.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev452380.app474854.Audio64715.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev452380.app474854.Audio64715.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is written to Audio64715_playlist.json when the screen stops,
        // unless the manager reports it is already saving or expanding.
        if (playlistExpandable && !Audio64715_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindingInProgress) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DLG_TRACK_DETAILS:
                trackInfoView = LayoutInflater.from(Audio64715.this)
                        .inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DLG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;

        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DLG_TRACK_DETAILS:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        tv.setText(title);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DLG_GETTING_TRACK_INFO: {
                // Starts the lookup. Live streams use RemoteInfoTask unless the uri is the last
                // one that failed, in which case empty info is shown at once. Assets use
                // MetadataTask on the asset file; other items use StreamInfoTask.
                final AudioItem theItem = pendingItem;
                if (theItem != null) {
                    if (theItem.source.isLive()) {
                        if (isNewErrorHtml(theItem.uri)) {
                            pendingItem = theItem;
                            TrackInfoTask.TrackInfoListener listener =
                                    new TrackInfoTask.TrackInfoListener() {

                                        @Override
                                        public void shoutcastReceived(ShoutcastInfo info) {
                                            showTrackInfo(theItem, info);
                                        }

                                        @Override
                                        public void pageReceived(String pageContent) {

                                        }

                                        @Override
                                        public void error(Exception e) {
                                            // Recording the failed uri makes the next lookup of
                                            // the same stream skip the network.
                                            lastBadHtml = theItem.uri;
                                            showTrackInfo(theItem, ShoutcastInfo.empty());
                                        }
                                    };
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{theItem.uri});
                            return;
                        }
                        showTrackInfo(theItem, ShoutcastInfo.empty());
                        return;
                    }
                    pendingItem = theItem;
                    TrackInfoTask.TrackInfoListener listener = new TrackInfoTask.TrackInfoListener() {

                        @Override
                        public void shoutcastReceived(ShoutcastInfo info) {
                            showTrackInfo(theItem, info);
                        }

                        @Override
                        public void pageReceived(String pageContent) {

                        }

                        @Override
                        public void error(Exception e) {
                            showTrackInfo(theItem, ShoutcastInfo.empty());
                        }
                    };
                    if (theItem.isAsset()) {
                        MetadataTask metadataTask = new MetadataTask(listener);
                        infoTask = metadataTask;
                        try {
                            String fileName = theItem.uri;
                            String folder = playlist.folder;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; an empty
                            // or null folder opens "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            // An asset that cannot be opened still shows a details dialog with the
                            // item's title, posted to run after this prepare call.
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        showTrackInfo(theItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    StreamInfoTask streamTask = new StreamInfoTask(listener);
                    infoTask = streamTask;
                    streamTask.execute(new String[]{theItem.uri});
                    return;
                }
                // With no pending item the progress dialog is removed in a posted runnable, after
                // the current showDialog call completes.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * -1 means take the text colour of the toolbar theme as accent; if the theme attribute is
     * missing the previous accent stays. The tint is the theme's secondary colour derived from the
     * accent, or the accent itself without a theme. Buttons, title and times get the accent;
     * shuffle and repeat get the tint.
     */
    private void applyThemeColors(int contentColor) {
        int theme;

        if (contentColor == -1) {
            theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                contentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                accentColor = contentColor;
            }
        } else {
            accentColor = contentColor;
        }

        tintColor = accentColor;
        theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), accentColor);
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(tintColor,
                    PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(tintColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView time = (TextView) findViewById(R.id.time_total);
        if (time != null) {
            time.setTextColor(accentColor);
        }

    }

    /**
     * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)"; a url item then gets
     * a space and its uri appended. Without a title the uri alone is used. The result is wrapped
     * in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String text = item.title;
            if ((text != null) && (text.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
                trackText = text;
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    trackText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Clears the lookup state on the calling thread, then on the main thread removes the progress
     * dialog and fills the dialog fields. With station info the title gets the station name after
     * a blank line, and the station text lists status, current and unique listeners, peak, maximum
     * and bitrate, one per line; null info or ShoutcastInfo.empty() gives just the title.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DLG_GETTING_TRACK_INFO);
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        String title = item.title;
                        if (info.getName().length() > 0) {
                            trackInfoTitle = title + lineSep + lineSep + info.getName();
                        } else {
                            trackInfoTitle = title;
                        }
                        String online = getString(info.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        String current = getString(R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
                        String peak =
                                getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
                        String max =
                                getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
                        String bitrate = getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                        trackInfoShoutcast = online + lineSep +
                                current + lineSep +
                                peak + lineSep +
                                max + lineSep +
                                bitrate;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set empty here; the description comes from the
                    // item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_DETAILS);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev452380.app474854.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev452380.app474854.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Receives the manager's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED both install the
     * delivered playlist with the stored modes, sync it into the service and redraw; LOADED also
     * saves it and refreshes the player, EXPANDED stops the refresh animation. PLAYLIST_NOT_LOADED
     * starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev452380.app474854.Audio64715.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: true when the service exists and has either
                // no playlist or one matching the old list. Only then is the new list forced into
                // the service below, which also keeps audioService non-null there.
                boolean isThisPlaylist = true;
                if ((audioService == null)
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist))) {
                    isThisPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio64715_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (isThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev452380.app474854.Audio64715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev452380.app474854.Audio64715.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isThisPlaylist = true;
                if ((audioService == null)
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist))) {
                    isThisPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio64715_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev452380.app474854.Audio64715.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev452380.app474854.Audio64715.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect, stopping the animation.
                PlaylistStatus status;
                String statusString =
                        intent.getStringExtra("com.mivorio.dev452380.app474854.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entry for each track with the keep-cache and auto-download
     * preferences and with playback, returning whether anything changed so onPostExecute redraws
     * the rows. The activity field must be set before execution, and the loops stop early once
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio64715 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                boolean keepCache = CachePreferences.isKeepCache();
                boolean autoDownload = CachePreferences.isAutoDownload();
                if (activity.audioService != null) {
                    boolean isThisPlaylist = activity.playlist.matches(
                            activity.audioService.getPlaylist());
                    // Outside this playlist the current track is AudioItem.empty(), which
                    // item.matches compares each row against.
                    AudioItem currentTrack = isThisPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.matches(currentTrack);
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Pinned entries are unpinned unless the cache is kept and the
                                // file exists; downloaded unpinned entries become pinned under
                                // that condition and are reset to NONE otherwise.
                                if (cacheItem.pinned) {
                                    if (!(keepCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued remote non-live items start
                                // downloading; playing or streaming marks on any track other than
                                // the service's current one are reset to STOPPED.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.source.isLive()) {
                                        activity.cacheService.downloadItem(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) &&
                                        (!isThisPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isThisPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pin reconciliation runs; entries neither pinned
                    // nor downloaded are skipped.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (keepCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object rslt) {
            Boolean result = (Boolean) rslt;
            // The Boolean from doInBackground triggers a redraw only for a run that finished
            // uncancelled and changed something.
            if (!isCancelled() && result && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
