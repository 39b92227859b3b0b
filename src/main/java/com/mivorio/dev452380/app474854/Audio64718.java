/*
 * Runs a playlist screen: it builds or loads a playlist, shows it in a RecyclerView and controls
 * playback through a bound AudioService. The service reports back through local broadcasts, which
 * AudioServiceReceiver turns into seek bar, time label, title and play/pause button updates.
 * PlaylistManagerReceiver takes in playlists that Audio64718_PlaylistManager has loaded or
 * expanded, and passes them to the service through syncServicePlaylist. Context-menu actions set
 * ringtones, share, download through AudioCacheService and fetch track details for managed
 * dialogs; the ringtone path is held across permission prompts in pendingRequestCode and
 * pendingTrack. onStart binds the service and registers receivers, onStop undoes both and saves
 * the playlist, and shuffle and repeat modes persist in SharedPreferences.
 */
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
 * The activity is its own click listener for the player buttons and its own PlaylistAdapter
 * listener, so taps on a row arrive in onTrackSelected and long presses in populateContextMenu,
 * then onContextItemSelected.
 */
public class Audio64718 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it about this activity
     * with the key "material".
     */
    private static MivorioActivity.ParentHelper parentChecker = new MivorioActivity.ParentHelper();
    /**
     * Set only by onToolbarSwatchReady when it gets a primary color other than -1, and then
     * painted behind the music controls.
     */
    private int toolbarColor;

    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view is missing. Several
     * paths compare it with the no_track string to decide whether to overwrite or blank the title.
     * It is saved and restored under "StatusText".
     */
    private String statusText;
    /**
     * Null until serviceConnection's onServiceConnected runs and again after onDestroy, so every
     * use is guarded by a null check.
     */
    private AudioService audioService;
    /**
     * Filled by cacheServiceConnection. While it is null, the download and delete menu actions
     * fall back to starting AudioCacheService with an intent, and cancel and restart skip their
     * cache calls.
     */
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Obtained in onCreate. All three receivers are registered on it in onStart and unregistered
     * in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    private boolean cacheBound;

    /**
     * Inflated each time onCreateDialog builds DLG_TRACK_DETAILS. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the details dialog. It is restored from the bundle, applied through a
     * posted scrollTo once the description is set, and reset to 0 whenever new details are shown.
     */
    int trackInfoScrollY;
    /**
     * These strings are what onPrepareDialog shows; any that is null or empty hides its heading,
     * divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoGenre;
    String trackInfoComment;
    /**
     * Item whose details are being fetched. It is set before showDialog(DLG_GETTING_TRACK_INFO) so
     * that onPrepareDialog can start the fetch, saved as a parcelable across restarts, and cleared
     * when the fetch ends, fails or is cancelled.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running details fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live item's uri by isDifferentFromLastHtml; when they are equal, no remote
     * fetch starts and TrackInfoFallbackRunnable is posted instead. volatile makes a write from
     * any thread visible to main-thread reads.
     */
    volatile String lastBadHtml;

    /**
     * When true, the playlist comes from Audio64718_PlaylistManager through load, expand and save;
     * when false, onCreate builds it from resource arrays. onStop and onRestart act only when it
     * is true.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the playlist and the service are ready; it is
     * cleared after that attempt.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Found in onCreateOptionsMenu only when needRefreshAction is set, so it stays null otherwise
     * and showRefreshButton and hideRefreshButton check it first.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that came before the menu existed;
     * onCreateOptionsMenu carries it out once refreshMenuItem is known. It is saved in the
     * instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and saved across restarts.
     */
    private boolean needRefreshAction;

    /**
     * True while the details dialog is meant to be open. The dialog's OK and cancel clear it, and
     * on a restart it makes onCreate pass a maximum age of 0 to startPlaylistLoad.
     */
    boolean showingTrackInfo;
    /**
     * The playlist on screen. When it matches the service's playlist it is replaced by that
     * instance, so the activity and the service share current index and modes.
     */
    private Playlist playlist;
    private CacheConnection cacheConnection;
    /**
     * Looked up lazily and set to null in onStop. progressRunnable stops rescheduling itself once
     * this field is null.
     */
    private SeekBar seekBar;
    /**
     * View caches. titleView is set to null by playTrack and onStop, which makes the next
     * setTrackTitle look it up again and lets refreshPlayerControls rewrite the title.
     */
    private TextView currentTimeView, totalTimeView, titleView;
    private ImageButton playButton, pauseButton;
    /**
     * -1 until onCreate resolves it with AppInfo.getNameResId; share text uses it for the app-name
     * fallback.
     */
    int themeId = -1;

    /**
     * -1 means no ringtone request is waiting for a permission answer. The same holds for
     * pendingTrack.
     */
    private int pendingRequestCode = -1;
    private int pendingTrack = -1;

    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Created lazily and reused by showToast; each message sets new text on this one instance and
     * shows it again.
     */
    private Toast toast = null;

    /**
     * Both start at the same value until applyThemeColors derives them from the theme. activeColor
     * tints the playback controls and enabled mode icons; inactiveColor tints mode icons that are
     * off.
     */
    private int activeColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF;

    /**
     * Together with bindingInProgress, this stops onStart from binding twice and lets onStop
     * unbind even when the connection has not been made yet.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;

    // Whether menu options for setting ringtone, notification sound, or alarm are enabled
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    /**
     * Gates the share entry in the item context menu and its handler.
     */
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on each tick of blinkController's runnable. The time label is shown when the flag is
     * true and hidden when it is false, so the label alternates.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so it posts onto the thread that constructed it. The track-info
     * code uses it to run dialog changes.
     */
    private final Handler mainHandler = new Handler();

    private int displayRotation = -1;

    /**
     * Track index from the intent extra "AutoPlayTrack"; -1 means none. onServiceConnected or
     * refreshPlaylistView, whichever first has both the playlist and the service, consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for AudioService. On connect they refresh controls, reconcile the
     * activity's and the service's playlists and run any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands back its service through its service field, and get() may yield
            // null. Every later use of audioService in this callback is guarded for that case.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;

            // Controls are redrawn as soon as the service is known, before any playlist
            // reconciliation.
            refreshPlayerControls();
            isDebugEnabled();

            // A paused track on this playlist makes the elapsed time blink, as it does when a
            // Paused broadcast arrives.
            if(audioService != null && isCurrentPlaylistPlaying()) {
                AudioService.PlayerState state = audioService.getState();
                if (state == AudioService.PlayerState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }
            // With no playlist or an empty one, the service gets ours. If the service's playlist
            // matches ours, we adopt the service's instance so both sides share one object.
            // Otherwise the service keeps what it has. isCachingEnabled() returns false, so
            // autostart is switched off in both handled cases.
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    audioService.setAutoStart(isCachingEnabled());
                }
                else if(playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playlistIndex = 0;
                    audioService.setAutoStart(isCachingEnabled());
                    isCachingEnabled();
                    // The adapter is pointed at the service's instance so rows reflect the
                    // service's current index.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                isCachingEnabled();
                // An explicit track index wins over autoPlayFirst. Both are cleared so the
                // autoplay happens only once; for example, AutoPlayTrack 3 plays index 3 and
                // leaves autoPlayTrack at -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService. On connect they point the service at its current
     * cache file and have it merge and delete the activity-specific cache file; on disconnect they
     * clear the binding flag and the connection.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio64718_cache.dat");
            isCachingEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheConnection = null;
            isCachingEnabled();
        }
    };

    /**
     * Its runnable toggles the elapsed-time label on each tick. It is started when playback on
     * this playlist pauses; stopBlinkingStatus stops it and forces the label visible.
     */
    private BlinkController blinkController =
            new BlinkController(new Runnable() {
                @Override
                public void run() {
                    if(currentTimeView != null) {
                        if(blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Polls the service once a second while it plays. A position of -1 shows "0:00", and the
     * progress bar clamps the -1 to its minimum. The runnable reschedules itself only while
     * isPlaying() is true and seekBar is set, so pausing or onStop ends the loop.
     */
    private Runnable progressRunnable =
            new Runnable() {
                @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();

                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(formatTime(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            // Poll the position again in one second while playing
                            seekBar.postDelayed(Audio64718.this.progressRunnable, 1000L);
                        }
                        return;
                    }
                    isDebugEnabled();
                }
            }
        };

    /**
     * Reacts to playback broadcasts, but only while this activity's playlist is the one loaded in
     * the service; broadcasts about any other playlist return at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev452380.app474854.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev452380.app474854.extra.STATE");
                intent.getIntExtra("com.mivorio.dev452380.app474854.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the name of a PlayerState constant; a missing or unknown
                // value makes valueOf throw.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    // The seek bar is looked up again here because onStop may have cleared the
                    // field. The title is blanked unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinkingStatus();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the new track's title and the pause button at once and
                    // resets progress to zero before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);

                        stopBlinkingStatus();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // refreshPlayerControls sets the duration, position and total time and
                    // restarts the once-a-second poll for the playing track.
                    case Playing:
                        isPlayerControlsEnabled();
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinkingStatus();
                        break;

                        default: break;
                    }
                    // Every state change redraws the list so row-level play state follows the
                    // service.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev452380.app474854.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev452380.app474854.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        isDebugEnabled();
                    }
                } else if ("com.mivorio.dev452380.app474854.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    isNowPlayingEnabled();
                    String text = intent.getStringExtra("com.mivorio.dev452380.app474854.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                setTrackTitle(text);
            } else if ("com.mivorio.dev452380.app474854.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev452380.app474854.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a broadcast with no message changes
                // nothing.
                String text = intent.getStringExtra("com.mivorio.dev452380.app474854.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Handles replies from Audio64718_PlaylistManager: loaded and expanded playlists replace the
     * current one, a missing saved playlist triggers expansion, and an expansion error hides
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev452380.app474854.Audio64718.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because matches must compare the service's
                // playlist with the old one.
                boolean shouldSyncServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                // Modes are read before the swap so the loaded playlist takes the user's current
                // shuffle and repeat choices instead of its stored ones.
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getCurrentShuffleMode();
                Playlist loaded = Audio64718_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    // The service is synced before the view refreshes, and the result is saved
                    // back to the manager's file.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    savePlaylist();

                    if (shouldSyncServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                    isPlayerControlsEnabled();
                    refreshPlayerControls();
                    isDebugEnabled();

                    if (audioService != null) {
                        boolean isCurrent = isCurrentPlaylistPlaying();
                        if (isCurrent) {
                            AudioService.PlayerState state = audioService.getState();
                            if (state == AudioService.PlayerState.Paused) {
                                if (blinkController != null) {
                                    blinkController.start();
                                }
                            }
                        }
                    }
                    isCachingEnabled();
                }
            } else if ("com.mivorio.dev452380.app474854.Audio64718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the playlist is rebuilt from resources by
                // expansion.
                requestPlaylistExpand();
            } else if ("com.mivorio.dev452380.app474854.Audio64718.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded playlist, but without savePlaylist, because
                // requestPlaylistExpand asks the manager to save after expanding.
                boolean shouldSyncServicePlaylist = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getCurrentShuffleMode();
                Playlist loaded = Audio64718_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if (shouldSyncServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                    isCachingEnabled();
                }
                hideRefreshButton();
            } else if ("com.mivorio.dev452380.app474854.Audio64718.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev452380.app474854.Audio64718.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                // changes anything here, by collapsing the refresh progress.
                String stateStr = intent.getStringExtra("com.mivorio.dev452380.app474854.PlaylistManager.extra.STATUS");
                if (stateStr != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(stateStr);
                    switch (state) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev452380.app474854.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev452380.app474854.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the service's
     * current item in the background, and returns whether any record changed. owner must be set
     * before execute, because every field is read through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio64718 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean playlistChanged = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                // Both preferences are read once per run, so a change made during the run applies
                // only to the next one.
                boolean keepCache = CachePreferences.isKeepCache();
                boolean autoDownload = CachePreferences.isAutoDownload();
                if (owner.audioService != null) {
                    // Only when the service holds this playlist can an item be the current one;
                    // otherwise AudioItem.empty() is what each item is compared with.
                    boolean isCurrent = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (owner.audioCacheService.isCached(url)) {
                                boolean localFileExists;

                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                // A pinned item loses its pin when its file is gone or keepCache
                                // is off.
                                if (cacheItem.pinned) {
                                    localFileExists = keepCache && owner.cachedFileExists(cacheItem.fileName);

                                    if (!localFileExists) {
                                        owner.audioCacheService.setItemFlag(url, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    localFileExists = keepCache && owner.cachedFileExists(cacheItem.fileName);

                                    if (localFileExists) {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // With auto-download on, a queued item starts downloading only if
                                // it is remote and not a live source.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.source.isLive()) {
                                        owner.audioCacheService.downloadItem(item.uri);
                                    }
                                } else {
                                    // A PLAYING or STREAMING record on an item the service is not
                                    // on is left over from earlier playback, so it is set to
                                    // STOPPED.
                                    if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                        if (!isCurrent || !isCurrentItem) {
                                            owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                            playlistChanged = true;
                                        }
                                    }
                                }
                            }
                            // The rest of the loop applies only to the item the service is on in
                            // this playlist.
                            if (!isCurrent || !isCurrentItem) {
                                continue;
                            }

                            // The current item's record follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and unchanged otherwise.
                            if (owner.audioService.isPlaying()) {
                                owner.audioCacheService.setItemStatus(url,
                                        owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                playlistChanged = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                playlistChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only pinning is reconciled. Pinned items with files and
                    // items in any other state are skipped with continue, so only real pin or
                    // status changes set the flag.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.audioCacheService.isCached(url)) {
                                boolean localFileExists;

                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    localFileExists = keepCache && owner.cachedFileExists(cacheItem.fileName);

                                    if (localFileExists) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(url, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    localFileExists = keepCache && owner.cachedFileExists(cacheItem.fileName);

                                    if (localFileExists) {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                playlistChanged = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null && owner.audioCacheService == null) {  // Cache service not running
            }
            return playlistChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground. The list redraws only on a change,
            // when the task was not cancelled and while the list exists.
            boolean playlistChanged = ((Boolean)result).booleanValue();
            if (!isCancelled() && playlistChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private static boolean isPlayerControlsEnabled() {
        return true;
    }

    private static boolean isDebugEnabled() {
        return false;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    /**
     * Fixed switches for this activity. isCachingEnabled() returns false, so every
     * setAutoStart(isCachingEnabled()) call passes false.
     */
    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * Formats a position exactly as the service reports it; the unit and layout are
     * TimeFormatter's.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Yields "audio_event": "Audio" lowercased to "audio" plus "_event".
     */
    private static String buildAnalyticsEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio64718_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(Audio64718.this, "material");
    }

    /**
     * Names of the parent activities come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets up the controls and list, restores saved state, then either starts a playlist load,
     * builds the playlist from resources, or waits for a busy playlist manager. Binding and
     * receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio64718_activity_title);

        // Inflates the control bar into the stub; NO_ID lets the inflated root keep the id from
        // its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is null-checked because the inflated layout decides which controls exist;
        // all share this activity's onClick.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance, because later calls see a value other than -1.
        if (themeId == -1) {
            themeId = AppInfo.getNameResId(this);
        }

        // True when track info was shown or being fetched before a restart
        boolean restoringTrackInfo;
        // Keys here mirror onSaveInstanceState; a key renamed on one side alone would make the
        // restore read null or false.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A fetch that was in flight also counts as restoring, so the playlist load below is
            // not limited to one day.
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once rather than waiting for the service to connect.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // AutoPlayTrack defaults to -1, which means no autoplay.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // A manager that is idle lets the activity start work: an expandable playlist is loaded
        // from its saved JSON, and otherwise the playlist is built directly from the resource
        // arrays.
        if (!Audio64718_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio64718_track_types, R.array.Audio64718_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is passed as the maximum age of the saved playlist. When
                // track info is being restored, 0 is passed instead.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Builds the playlist from the files, titles, descriptions and types arrays, with
                // the user's saved shuffle and repeat modes and the class name as playlistId, as
                // requestPlaylistExpand also does.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio64718/playlist_3";
                Playlist.PlaylistBuilder tracksBuilder = builder.withTracks(this, R.array.Audio64718_track_files,
                        R.array.Audio64718_track_titles, R.array.Audio64718_track_descriptions,
                        R.array.Audio64718_track_types);
                tracksBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                tracksBuilder.playbackOrder = getCurrentShuffleMode();
                tracksBuilder.repeatMode = getCurrentRepeatMode();
                tracksBuilder.playlistId = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // With the manager still busy, a fresh start works out the flags here, while a restart
            // already has them from the bundle. Refresh progress is shown if an expansion is
            // running, and its broadcast will deliver the playlist.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio64718_track_types,
                        R.array.Audio64718_track_files);
            }
            if (Audio64718_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors derive colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED; setRingtoneFromItem refuses to
     * proceed otherwise.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * From API 23 the app needs the special write-settings grant checked by
     * Settings.System.canWrite; on older releases this always returns true.
     */
    private boolean canWriteSystemSettings() {
        boolean canWrite;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * First step of the ringtone flow on API 23 and above: the pending kind and track are stored,
     * and the user is asked to open the system write-settings screen. onActivityResult continues
     * the flow with the stored values, and a refusal or cancel clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, final int selectedTrack) {
        pendingRequestCode = requestCode;
        pendingTrack = selectedTrack;

        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int button)
                    {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app alone, so
                                // it has to match the app's package name.
                                intent.setData(Uri.parse("package:com.mivorio.dev452380.app474854"));
                                startActivityForResult(intent, Audio64715.REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                                break;
                            }
                        }
                    }
                };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrack = -1;
            }
        });
    }

    /**
     * The same listener handles both buttons and tells them apart by the button code; back or an
     * outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadInto(Audio64718.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the playlist manager to load the saved JSON, with maxAge as the oldest save it should
     * accept; PlaylistManagerReceiver handles the loaded or not-loaded reply.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev452380.app474854.Audio64718.PlaylistManager.action.LOAD", null, Audio64718.this, Audio64718_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app474854.PlaylistManager.extra.FILENAME", "Audio64718_playlist.json");
        intent.putExtra("com.mivorio.dev452380.app474854.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is written on every pause so that restoreListPosition can return to
        // it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Hands newPlaylist to the service while trying to keep the track the service is on. If the
     * service already has a playlist that is a different instance and does not match, the method
     * returns and the service keeps its own playlist. A service with no playlist simply receives
     * the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist
                    int index = servicePlaylist.currentIndex();
                    // The service's index is trusted only if it points at the item the service is
                    // playing. Otherwise the current item is looked up in the new list, first as
                    // an item, then by uri; for example, a track at index 4 before that sits at
                    // index 2 now gives 2.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's player state so rows show the right play
                // state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playlistIndex = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getCurrentShuffleMode());
        updateRepeatIcon(getCurrentRepeatMode());
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it active; SEQUENTIAL and any other value
     * reset the plain shuffle icon and tint it inactive.
     */
    private void updateShuffleIcon(Playlist.PlaybackOrder mode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);

        if(view != null) {
            switch(mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the order on the shown playlist, shuffling it when the order is SHUFFLE, then applies
     * the same order to the service's playlist, updates the icon, saves the choice under
     * PLAYLIST_MODE and shows the optional toast.
     */
    private void setShuffleMode(Playlist.PlaybackOrder mode, String toastMessage) {
        Playlist servicePlaylist;

        if(playlist != null) {
            playlist.playbackOrder = mode;
            if(mode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if(servicePlaylist != null) {

            // Shuffle the service's playlist only when it differs from the one shown
            servicePlaylist.playbackOrder = mode;

            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                // With no local playlist the service's list counts as different and is shuffled.
                boolean differentPlaylist = playlist != null ? !servicePlaylist.sameAs(playlist) : true;
                if (differentPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // Preserve shuffle mode for when user returns to this activity
        SharedPreferences prefs = getAppPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                // commit writes synchronously, so getSavedShuffleMode sees the new value right
                // away.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and the default case show the plain repeat icon tinted inactive; ONE_TRACK uses the
     * repeat-one icon and ALL_TRACKS the plain icon, both tinted active.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if(view != null) {
            switch(mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told first, then the shown playlist, the icon and the REPEAT_MODE preference,
     * so the next getCurrentRepeatMode returns this mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        // Preserve repeat mode for when user returns to this activity
        SharedPreferences prefs = getAppPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Null or empty messages are ignored, so callers can pass null to change a mode silently.
     */
    private void showToast(String msg) {
        if(msg != null && msg.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 asks for the toolbar theme's text color; if the theme attribute is missing,
     * activeColor keeps its previous value. inactiveColor starts equal to activeColor and becomes
     * the theme's secondary color for it when the theme is found. Playback buttons and time labels
     * then get activeColor, and mode icons inactiveColor.
     */
    private void applyThemeColors(int color) {
        if(color == -1) {
            int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if(id != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));

                activeColor = color;
            }
        }
        else {
            activeColor = color;
        }

        inactiveColor = activeColor;

        int id = ThemeUtils.getAttrResourceId(Audio64718.this, R.attr.toolbar_theme);

        if (id != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, id), activeColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if(view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if(view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView t = (TextView) findViewById(R.id.track_title);
        if(t != null) {
            t.setTextColor(activeColor);
        }

        t = (TextView) findViewById(R.id.time_current);
        if(t != null) {
            t.setTextColor(activeColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if(view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if(view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if(view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if(view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        t = (TextView) findViewById(R.id.time_total);
        if(t != null) {
            t.setTextColor(activeColor);
        }
    }

    /**
     * Saves what onCreate reads back under the same keys. The scroll offset is captured only while
     * the details dialog is showing, and the item being fetched is stored only when there is one.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The request code picks the sound kind: 1 for ringtone, 2 for notification, 3 for alarm.
     * selectedTrack carries the playlist index of the chosen track, taken from the
     * context menu item id.
     */
    private void setRingtoneWithPermission(int requestCode, int selectedTrack) {
        pendingRequestCode = requestCode;
        pendingTrack = selectedTrack;

        // Storage access is checked after write-settings access. When it is missing, the request
        // code that passes through the system prompt is the sound kind, so
        // onRequestPermissionsResult can pick the ringtone type.
        if(ContextCompat.checkSelfPermission(Audio64718.this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // When the system asks for a rationale, the app explains first and requests the
            // permission only after the user agrees; a refusal or cancel clears the pending
            // values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    Audio64718.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int button)
                            {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {

                                        // pendingRequestCode is read when the button is pressed,
                                        // which is the same value that was passed in.
                                        ActivityCompat.requestPermissions(Audio64718.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    default:
                                    {
                                        pendingRequestCode = -1;
                                        pendingTrack = -1;
                                        break;
                                    }
                                }
                            }
                        };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio64718.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With the permission already granted, the sound is set at once and the pending values
            // are cleared, because no callback will follow.
            switch(requestCode) {
                case Audio64715.CONTEXT_MENU_RINGTONE:
                    setRingtoneFromItem(selectedTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case Audio64715.CONTEXT_MENU_NOTIFICATION_SOUND:
                    setRingtoneFromItem(selectedTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case Audio64715.CONTEXT_MENU_ALARM_SOUND:
                    setRingtoneFromItem(selectedTrack, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Builds the managed dialogs; onPrepareDialog fills them each time they are shown. The
     * progress dialog's cancel stops the fetch and removes the dialog so the next showDialog
     * builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        ProgressDialog progressDialog;

        switch (id) {
            case Audio64715.DLG_TRACK_DETAILS:
                LayoutInflater inflater = LayoutInflater.from(Audio64718.this);
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState read from it after creation.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Audio64718.this)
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
                        })
                        .create();
                break;
            case Audio64715.DLG_GETTING_TRACK_INFO:
                dialog = progressDialog = new ProgressDialog(Audio64718.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(Audio64715.DLG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Builds share text from a track's metadata. Title "Song" with artist "A" and year "1999"
     * gives "Song (A, 1999)"; with only an album "B" it gives "Song (B)". URL items append their
     * uri, items without a title use their uri, and the result always goes through the
     * listening_to format.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        String name;

        if (item != null) {
            name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    name += " (";
                    if (haveArtist) {
                        name += artist;
                        if (haveAlbum) {
                            name += ", " + album;
                        }
                        if (haveYear) {
                            name += ", " + year;
                        }
                    } else if (haveAlbum) {
                        name += album;
                        if (haveYear) {
                            name += ", " + year;
                        }
                    } else if (haveYear) {
                        name += year;
                    }
                    name += ")";
                }
                text = name;

                if (item.isUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            } else if ((name = item.uri) != null && name.length() > 0) {
                text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Checks run in order: mounted storage, a playlist, a valid item, a source that is not live,
     * and, for ringtones only, a phone radio. The first failure shows a toast and stops; otherwise
     * SetRingtoneService gets the item, the playlist folder and the sound type.
     */
    private void setRingtoneFromItem(int index, int type) {
        Intent intent;

        AudioItem item = null;
        boolean done = false;

        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            done = true;
        }
        else if(playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            done = true;
        }
        else if (playlist != null) {
            if(playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                done = true;
            }
            else if (item != null) {
                if (item.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    done = true;
                } else {
                    // Devices without telephony can still set notification and alarm sounds; only
                    // the ringtone type is refused.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        done = true;
                    }
                }
            }
        }

        if (!done) {
            intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev452380.app474854.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev452380.app474854.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev452380.app474854.SetRingtoneService.RINGTONE_TYPE", type);

            startService(intent);
        }
    }

    /**
     * Menu entries come from populateContextMenu, where the group id selects the action and the
     * item id is the playlist index. An id of -1 and unknown groups go to the superclass; handled
     * groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;

        int itemId = menuItem.getItemId();

        if (itemId != -1) {
            boolean trackEvent = false;

            AudioItem item;

            int groupId = menuItem.getGroupId();
            switch (groupId) {
                case Audio64715.CONTEXT_MENU_RINGTONE:
                    // Each sound kind first needs write-settings access, then goes through the
                    // storage-permission step with the chosen index.
                    if(ringtoneEnabled) {
                        if(canWriteSystemSettings()) {
                            setRingtoneWithPermission(Audio64715.CONTEXT_MENU_RINGTONE, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(Audio64715.CONTEXT_MENU_RINGTONE, itemId);
                        }
                    }
                    break;

                case Audio64715.CONTEXT_MENU_NOTIFICATION_SOUND:
                    if(notificationEnabled) {
                        if(canWriteSystemSettings()) {
                            setRingtoneWithPermission(Audio64715.CONTEXT_MENU_NOTIFICATION_SOUND, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(Audio64715.CONTEXT_MENU_NOTIFICATION_SOUND, itemId);
                        }
                    }
                    break;

                case Audio64715.CONTEXT_MENU_ALARM_SOUND:
                    if(alarmEnabled) {
                        if(canWriteSystemSettings()) {
                            setRingtoneWithPermission(Audio64715.CONTEXT_MENU_ALARM_SOUND, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(Audio64715.CONTEXT_MENU_ALARM_SOUND, itemId);
                        }
                    }
                    break;

                // Shares describeTrack text for the chosen item, using the app name when that text
                // is empty; a missing playlist or item shows a toast instead.
                case Audio64715.CONTEXT_MENU_SHARE:
                    if(shareEnabled) {
                        intent = null;

                        if(playlist != null) {
                            if((item = playlist.getItem(itemId)) != null) {
                                String desc = describeTrack(item);
                                if (desc.length() == 0) {
                                    desc = getString(R.string.listening_to, AppInfo.getName(Audio64718.this, themeId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, desc);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Only the item is recorded here; onPrepareDialog for the progress dialog starts
                // the matching fetch.
                case Audio64715.CONTEXT_MENU_TRACK_INFO: {
                    if (playlist != null) {
                        if ((item = playlist.getItem(itemId)) != null) {
                            gettingTrackInfoItem = item;
                            showDialog(Audio64715.DLG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                // Only remote items that are not live can be downloaded. A PLAY intent for this
                // track, carrying the playlist id, the manager prefix, the title and a
                // PendingIntent that reloads the saved playlist, is wrapped as a PendingIntent
                // that the cache side receives along with the download request.
                case Audio64715.CONTEXT_MENU_DOWNLOAD_PLAY:
                    if (playlist != null) {
                        if((item = playlist.getItem(itemId)) != null && item.isRemote() && !item.source.isLive()) {
                            int requestId = IdGenerator.next();
                            Playlist p = playlist;
                            String itemTitle = item.title;
                            Intent play = new Intent("com.mivorio.dev452380.app474854.audio.action.PLAY", null, Audio64718.this, AudioService.class);

                            play.putExtra("com.mivorio.dev452380.app474854.extra.TRACK_INDEX", itemId);
                            play.putExtra("com.mivorio.dev452380.app474854.extra.PLAYER_TYPE", 0);
                            if (p != null) {
                                play.putExtra("com.mivorio.dev452380.app474854.extra.PLAYLIST_ID", p.playlistId);
                            }
                            play.putExtra("com.mivorio.dev452380.app474854.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio64718_PlaylistManager.getPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                play.putExtra("com.mivorio.dev452380.app474854.extra.TITLE", itemTitle);
                            }
                            Intent loadIntent = Audio64718_PlaylistManager.createLoadIntent(Audio64718.this, "Audio64718_playlist.json");
                            // Each PendingIntent gets its own IdGenerator value as request code.
                            PendingIntent load = PendingIntent.getService(Audio64718.this, IdGenerator.next(), loadIntent, 0);

                            play.putExtra("com.mivorio.dev452380.app474854.extra.PLAYLIST_LOAD_INTENT", load);

                            PendingIntent pintent = PendingIntent.getService(Audio64718.this, requestId, play, 0);

                            if (pintent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes as a DOWNLOAD intent to AudioCacheService with
                                // autoplay turned on.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item.uri, false, true, pintent);
                                } else {
                                    Intent cache = new Intent("com.mivorio.dev452380.app474854.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cache.putExtra("com.mivorio.dev452380.app474854.extra.FROM_URI", item.uri);
                                    cache.putExtra("com.mivorio.dev452380.app474854.extra.AUTOPLAY", true);
                                    cache.putExtra("com.mivorio.dev452380.app474854.extra.AUTOPLAY_INTENT", pintent);
                                    startService(cache);
                                }
                                trackEvent = true;
                            } else {
                                Toast.makeText(Audio64718.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Same conditions as download-and-play, but no play intent is attached and
                // autoplay is off.
                case Audio64715.CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        if((item = playlist.getItem(itemId)) != null && item.isRemote() && !item.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(item.uri);
                            } else {
                                Intent cache = new Intent("com.mivorio.dev452380.app474854.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cache.putExtra("com.mivorio.dev452380.app474854.extra.FROM_URI", item.uri);
                                cache.putExtra("com.mivorio.dev452380.app474854.extra.AUTOPLAY", false);
                                startService(cache);
                            }
                        }
                    }
                    break;

                case Audio64715.CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        if((item = playlist.getItem(itemId)) != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                // Both play entries start the chosen index through playTrack.
                case Audio64715.CONTEXT_MENU_PLAY:
                    // Fall through
                case Audio64715.CONTEXT_MENU_PLAY_IN_BACKGROUND:
                    // Click on button: play
                    playTrack(itemId);
                    trackEvent = true;
                    break;

                // Pauses only when the service holds this playlist and the chosen row is its
                // current track, so a long press on another row cannot pause what is playing.
                case Audio64715.CONTEXT_MENU_PAUSE_PLAYBACK:
                    // Click on button: pause
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId);

                        if (isCurrent) {
                            audioService.playlistIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, Audio64718.this, audioService.getClass()));
                        }
                    }
                    break;

                case Audio64715.CONTEXT_MENU_STOP_PLAYBACK:
                    // Click on button: stop
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId);

                        if (isCurrent) {
                            audioService.playlistIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, Audio64718.this, audioService.getClass()));
                        }
                    }
                    break;

                // For the current track the service seeks to 0 and the cache priority is reset;
                // for any other row only the priority is reset, and only when the cache service is
                // bound. The list redraws when something changed.
                case Audio64715.CONTEXT_MENU_RESTART_PLAYBACK:
                    // Click on button: cancel
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId);
                        boolean changed = false;

                        if (isCurrent) {
                            audioService.playlistIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemPriority(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemPriority(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when the service is not bound.
                case Audio64715.CONTEXT_MENU_DELETE:
                    if (playlist != null) {
                        if ((item = playlist.getItem(itemId)) != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item.uri);
                            } else {
                                Intent cache = new Intent("com.mivorio.dev452380.app474854.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cache.putExtra("com.mivorio.dev452380.app474854.extra.FROM_URI", item.uri);
                                startService(cache);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }

            if(trackEvent) {
                buildAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Shows share as an always-visible action when enabled, keeps refresh only when
     * needRefreshAction is set, and completes any pending request to show refresh progress now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes: shuffle_mode_off for SEQUENTIAL and
     * shuffle_mode_on otherwise, and repeat_mode_off unless the mode is ONE_TRACK or ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Reflect user shuffle mode setting in menu item
        MenuItem item;
        if((item = menu.findItem(R.id.shuffle_mode)) != null) {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null) {
                int itemId = getCurrentShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                if ((item = subMenu.findItem(itemId)) != null) {
                    item.setChecked(true);
                }
            }
        }

        // Reflect user repeat mode setting in menu item
        if((item = menu.findItem(R.id.repeat_mode)) != null) {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null) {
                int itemId = R.id.repeat_mode_off;

                switch(getCurrentRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                if ((item = subMenu.findItem(itemId)) != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that leave receivedResult false are passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Intent intent;

        int itemId = item.getItemId();

        boolean receivedResult = true;

        AudioItem currentItem;

        switch (itemId) {
            // This entry always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                receivedResult = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                receivedResult = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat modes can only be chosen while a playlist exists; otherwise the item goes
                // to the superclass.
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    receivedResult = false;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    receivedResult = false;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    receivedResult = false;
                }
                break;

            case R.id.stop:
                // Click on button: stop
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Prefers the service's track title, ignoring no_track, plus the uri for URL items.
            // Without a service track it describes the playlist's current item, and with neither
            // it falls back to the app name.
            case R.id.share: {
                String desc = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getTrackTitle();
                    if (currentTitle != null && currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track))) {
                        desc = getString(R.string.listening_to, currentTitle);
                    }
                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (desc.length() > 0) {
                            desc += " ";
                        }
                        desc += currentItem.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    currentItem = playlist.currentItem();
                    desc = describeTrack(currentItem);
                }
                if (desc.length() == 0) {
                    desc = getString(R.string.listening_to, AppInfo.getName(Audio64718.this, themeId));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, desc);
                startActivity(intent);
                break;
            }

            // The scroll position is saved before expansion replaces the playlist, so the list can
            // return to it after the swap.
            case R.id.refresh: {
                saveListPosition();

                requestPlaylistExpand();

                buildAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            default:
                receivedResult = false;
                break;
        }

        return receivedResult || super.onOptionsItemSelected(item);
    }

    /**
     * Negative indices from the adapter are ignored.
     */
    @Override
    public void onTrackSelected(int index) {
        if (index >= 0) {
            playTrack(index);

            buildAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry carries the action as its group id and the row index as its item id, which
     * onContextItemSelected relies on. Track info needs a real item, and the ringtone entry also
     * needs a phone radio.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int index) {
        if(playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);

            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(Audio64715.CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(Audio64715.CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(Audio64715.CONTEXT_MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(Audio64715.CONTEXT_MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(Audio64715.CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The playlist's current index moves even when the play request cannot be sent. The service
     * receives this playlist and a play intent for the index; if the service is not bound yet,
     * binding with the same intent follows and onServiceConnected refreshes the controls.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev452380.app474854.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes refreshPlayerControls write the new track's title.
            titleView = null;
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerControls();
        }
    }

    /**
     * The adapter is created once and afterwards only given the new playlist; the saved scroll
     * position is then restored. A pending autoplay runs only when the service is preparing, or
     * paused on a different playlist; otherwise it is dropped.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio64718));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if(playlist != null && audioService != null) {
            boolean isCurrent;

            if (autoPlayTrack >= 0) {
                isCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                isCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending, so the flags stay as they are.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Mode preferences live in a named private file, apart from the per-activity file used for the
     * list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev452380.app474854.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Defaults to OFF when nothing is saved; a stored name that is not a RepeatMode constant makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }


    /**
     * Defaults to SEQUENTIAL when nothing is saved; an unknown stored name makes valueOf throw.
     */
    private Playlist.PlaybackOrder getSavedShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        return prefs != null
                ? Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()))
                : null;
    }

    /**
     * The saved preference wins. The playlist's and then the service's order, and finally
     * SEQUENTIAL, are used only when the preferences object is null.
     */
    private Playlist.PlaybackOrder getCurrentShuffleMode() {
        Playlist.PlaybackOrder mode = getSavedShuffleMode();

        if(mode == null) {
            if (playlist != null) {
                mode = playlist.playbackOrder;
            } else {
                if (audioService != null) {
                    mode = audioService.getPlaybackOrder();
                } else {
                    mode = Playlist.PlaybackOrder.SEQUENTIAL;
                }
            }
        }

        return mode;
    }


    /**
     * Same order of sources as getCurrentShuffleMode: saved value, then playlist, then service,
     * then OFF.
     */
    private Playlist.RepeatMode getCurrentRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();

        if(mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * True when the service holds a playlist matching ours, whether or not it is actually playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Gives the manager an empty playlist that already has the name, modes and id, then sends the
     * resource array ids and the file name to expand from, asking it to save after expanding.
     * Refresh progress shows until EXPANDED or ERROR arrives.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev452380.app474854.Audio64718.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio64718_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio64718.this);

        builder.name = "Audio64718/playlist_3";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.playbackOrder = getCurrentShuffleMode();
        builder.repeatMode = getCurrentRepeatMode();
        builder.playlistId = getClass().getName();

        Audio64718_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev452380.app474854.PlaylistManager.extra.FILES_RES_ID", R.array.Audio64718_track_files);
        intent.putExtra("com.mivorio.dev452380.app474854.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio64718_track_titles);
        intent.putExtra("com.mivorio.dev452380.app474854.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio64718_track_descriptions);
        intent.putExtra("com.mivorio.dev452380.app474854.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio64718_track_types);
        intent.putExtra("com.mivorio.dev452380.app474854.PlaylistManager.extra.FILENAME", "Audio64718_playlist.json");
        intent.putExtra("com.mivorio.dev452380.app474854.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshButton();
    }

    /**
     * Returning from the write-settings screen resumes the ringtone flow only if access is now
     * granted and both pending values are set; otherwise the pending values are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch(requestCode) {
            case Audio64715.REQUEST_CODE_WRITE_SETTINGS:
                if(canWriteSystemSettings()) {
                    if(pendingRequestCode != -1 && pendingTrack != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrack);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Requests 1 to 3 come from setRingtoneWithPermission. pendingTrack still holds the
     * chosen playlist index at this point.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case Audio64715.CONTEXT_MENU_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case Audio64715.CONTEXT_MENU_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case Audio64715.CONTEXT_MENU_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Pending values are cleared after any result, whether granted, denied or passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    /**
     * Fills the details fields for a stream. Unless info is null or the very instance returned by
     * ShoutcastInfo.empty(), a non-empty station name is put under the title after a blank line,
     * and five lines are built: status, listeners, peak, maximum and bitrate. Artist, album and
     * year are cleared, and the description comes from the item.
     */
    private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getName().length() > 0
                    ? item.title + separator + separator + info.getName() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The task fields are cleared at once; the dialog swap from progress to details runs on
     * mainHandler, with the scroll reset to the top.
     */
    private void showShoutcastInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Audio64715.DLG_GETTING_TRACK_INFO);
                    setShoutcastTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Audio64715.DLG_TRACK_DETAILS);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Lets other classes in this package clear the running fetch.
     */
    static void clearTrackInfoCallbacks(Audio64718 activity) {
        activity.trackInfoTask = null;
    }

    /**
     * Lets other classes in this package clear the item being looked up.
     */
    static void releaseTrackInfoLookup(Audio64718 activity) {
        activity.gettingTrackInfoItem = null;
    }

    /**
     * Resets what the metadata paths do not fill, as showShoutcastInfo does for streams.
     */
    static void prepareTrackInfoDialog(Audio64718 activity) {
        activity.trackInfoShoutcast = "";
        activity.trackInfoYear = "";
        activity.trackInfoScrollY = 0;
    }

    /**
     * Package-level entry point into showShoutcastInfo for other classes.
     */
    static void handleShoutcastInfo(Audio64718 activity, AudioItem item, ShoutcastInfo info) {
        activity.showShoutcastInfo(item, info);
    }

    /**
     * For the details dialog, each section's heading, divider and text are shown when its string
     * is non-empty and set to GONE otherwise, and an empty title falls back to track_has_no_title.
     * For the progress dialog, the fetch for gettingTrackInfoItem starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView text;
        View heading;
        View line;

        super.onPrepareDialog(id, dialog);

        if (id == Audio64715.DLG_TRACK_DETAILS) {
            if (showingTrackInfo && trackInfoView != null) {
                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        text.setText(getString(R.string.track_has_no_title));
                    } else {
                        text.setText(trackInfoTitle);
                    }
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Display the year, separator, and data label only when there is metadata
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Posted so the scroll runs after the new text is laid out;
                        // trackInfoScrollY is read when the post runs.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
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
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == Audio64715.DLG_GETTING_TRACK_INFO) {
            // Live sources use RemoteInfoTask unless their uri matches lastBadHtml; assets use
            // MetadataTask on a file descriptor; any other item uses StreamInfoTask.
            final AudioItem item = gettingTrackInfoItem;

            if (item != null) {
                if (item.source.isLive()) {
                    boolean differentFromLast = isDifferentFromLastHtml(item.uri);
                    if (differentFromLast) {
                        gettingTrackInfoItem = item;
                        RemoteInfoTask task = new RemoteInfoTask(new TrackInfoResultListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        mainHandler.post(new TrackInfoFallbackRunnable(this, item));
                    }
                } else {
                    gettingTrackInfoItem = item;
                    if (item.isAsset()) {
                        MetadataTask task = new MetadataTask(new TrackInfoCallback(this, item));
                        trackInfoTask = task;

                        try {
                            String path = item.uri;
                            String folder = playlist.folder;
                            // The asset path is the folder and uri joined by "/": folder "music"
                            // and uri "a.mp3" give "music/a.mp3", while a null or empty folder
                            // leaves "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // When the asset cannot be opened, the fetch state is cleared and
                            // TrackInfoErrorRunnable is posted instead of running a task.
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new TrackInfoErrorRunnable(this));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(new TrackInfoCallback(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (mainHandler != null) {
                // With no item to fetch, the progress dialog is removed through the handler, not
                // inside this callback.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(Audio64715.DLG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * The label is found lazily so calls made before the view exists or after onStop still work.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * The label is forced visible, since a blink may have stopped while it was hidden. Nothing
     * happens if the label was never found.
     */
    private void stopBlinkingStatus() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * False for a null uri, and for the uri stored in lastBadHtml.
     */
    private boolean isDifferentFromLastHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the
     * service resolves the name to a path, which must exist on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE means no
     * radio.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Callers pass only the three RingtoneManager types handled here; any other value throws.
     */
    private String getRingtoneTypeName(int type) {
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }

    /**
     * The manager reads the playlist from its static current slot, so the slot is set before the
     * SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev452380.app474854.Audio64718.PlaylistManager.action.SAVE", null, Audio64718.this, Audio64718_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev452380.app474854.PlaylistManager.extra.FILENAME", "Audio64718_playlist.json");
        Audio64718_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A primary color of -1 leaves the control bar background unchanged; the accent color goes to
     * applyThemeColors, where -1 again means derive colors from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if(primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
            if(v != null) {
                v.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Looks up the seek bar again each time. While the service holds this playlist and has a
     * track, it sets the maximum, position, total time and, if needed, the title, and starts
     * polling when playing. The user-drag listener is installed either way. Otherwise the controls
     * reset to a disabled "0:00" state showing no_track.
     */
    private void refreshPlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            String timeStr;

            if(audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title replaces the current one only when the view was reset,
                    // nothing is set, or the title reads no_track, so error or now-playing text is
                    // not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeStr = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTimeText(timeStr);

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar v) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar v) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar v, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while this playlist is the
                        // service's; programmatic setProgress calls arrive with fromUser false.
                        if (fromUser && audioService != null) {

                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinkingStatus();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so later comparisons see the latest
     * title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Exactly one of play and pause is visible; pause needs both a playing service and this
     * playlist in it.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isCurrentPlaylistPlaying();

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the per-activity preferences that saveListPosition writes, defaulting to the top row.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible. The playlist's player
     * state name and current index are saved with it.
     */
    private void saveListPosition() {
        if(layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view; before the menu exists, the request is remembered
     * and onCreateOptionsMenu carries it out.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a finished refresh is not shown as
     * still running later.
     */
    private void hideRefreshButton() {
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Only expandable playlists react: an EXPANDED status expands again from resources, and a
     * SAVED status reloads the JSON if it is at most one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onRestart();

            PlaylistStatus status = Audio64718_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds AudioService with a START intent unless a binding exists or is under way, and
     * registers each receiver once; onStop sets them back to null so the next start registers them
     * again. The controls are then refreshed from whatever state is known.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.mivorio.dev452380.app474854.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev452380.app474854.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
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
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app474854.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev452380.app474854.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app474854.Audio64718.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev452380.app474854.Audio64718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev452380.app474854.Audio64718.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev452380.app474854.Audio64718.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev452380.app474854.Audio64718.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlayerControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, and unregisters every receiver. Clearing seekBar also ends any pending
     * progress polling, and titleView is looked up again on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio64718_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind that has not connected yet, since onStart set
        // bindingInProgress when it asked.
        if(serviceBound || bindingInProgress)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    /**
     * The fetch is cancelled before the activity goes, and the service reference is dropped.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Play sends the playlist's current index, or 0 without a playlist. Previous and next go to
     * the service while it holds this playlist; otherwise they only move the local selection.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int viewId = view.getId();

            switch(viewId) {
                case R.id.play:
                    // Click on button: play
                    if(audioService != null) {
                        // The service receives this playlist before the play request, so the index
                        // refers to this list.
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, Audio64718.this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev452380.app474854.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                        intent.putExtra("com.mivorio.dev452380.app474854.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        buildAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    // Click on button: pause
                    if(audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, Audio64718.this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    // Click on button: stop
                    if(audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, Audio64718.this, audioService.getClass()));
                    }
                    break;

                case R.id.prev:
                    // Click on button: previous
                    if(isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getPrevAction(), null, Audio64718.this, audioService.getClass()));
                    } else if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    // Click on button: next
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null, Audio64718.this, audioService.getClass()));
                    } else if (playlist != null) {
                        // With no service on this playlist, advancing only moves the highlighted
                        // row; MANUAL is the advance reason given.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Click on button: shuffle mode
                    // Swap the shuffle mode when the shuffle button is clicked.
                    Playlist.PlaybackOrder mode = getCurrentShuffleMode();
                    if (mode == Playlist.PlaybackOrder.SEQUENTIAL) {
                        setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Click on button: repeat mode
                    Playlist.RepeatMode repeat = getCurrentRepeatMode();

                    switch(repeat) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }

                    break;
            }
        }
    }
}
