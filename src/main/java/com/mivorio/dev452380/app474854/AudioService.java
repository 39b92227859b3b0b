/*
 * Plays a Playlist's items with one MediaPlayer at a time, driven by start intents built from the
 * action getters and by direct calls from bound screens. onStartCommand dispatches the actions.
 * play builds a fresh player for each track, and its prepared, completion and error listeners move
 * the state and step the playlist through advance. Every state change passes through setState,
 * which mirrors it into the playlist, starts or drops the foreground notification and broadcasts
 * it. A PLAY for a playlist the service does not hold goes through loadAndPlay, which waits for
 * the manager's broadcast.
 */
package com.mivorio.dev452380.app474854;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

/**
 * Plays the playlist set on it with MediaPlayer. The screens bind to it, send it the actions below
 * and follow its local broadcasts, which all carry CATEGORY_DEFAULT.
 */
public class AudioService extends Service {

    /**
     * Preparing covers the asynchronous prepare after play(); Stopped is both the start state and
     * the state after stop or fail.
     */
    enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.mivorio.dev452380.app474854.audio.action.";
    private static final String ACTION_START = ACTION_PREFIX + "START";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String EXTRA_PREFIX = "com.mivorio.dev452380.app474854.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev452380.app474854.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The same notification id on every startForeground call replaces the one notification instead
     * of adding another.
     */
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, for the static hooks. The managers call them on their worker threads,
     * so the hooks hand their work to the main thread.
     */
    private static AudioService instance;

    // The playlist a manager loaded last. A deferred PLAY takes it when PLAYLIST_LOADED arrives.
    private static volatile Playlist loadedPlaylist;

    // The screens always set this to 0; nothing else reads it.
    int playlistIndex;

    /**
     * Can be swapped by refreshPlaylist for a newer instance that matches it, so callers should
     * not keep their own reference across calls.
     */
    private Playlist playlist;
    /**
     * Set while a player exists for it and null after stop; its uri is what refreshPlaylist uses
     * to find the track again in a fresh playlist.
     */
    private AudioItem currentItem;
    /**
     * Null when stopped; a new MediaPlayer is made for every track, never reused.
     */
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private boolean autoStart;
    /**
     * Taken from the last PLAY intent and echoed on every state broadcast.
     */
    private int playerType;
    /**
     * At most one load wait is pending at a time.
     */
    private BroadcastReceiver loadReceiver;

    /**
     * Stores the playlist first, so a loadAndPlay receiver that reads loadedPlaylist on
     * PLAYLIST_LOADED finds it; then it also refreshes the playlist in play if that one matches.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        loadedPlaylist = loaded;
        refreshPlaylist(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        refreshPlaylist(expanded);
    }

    /**
     * When the service plays another instance of the same playlist, it takes the given one, which
     * has the newer items, and keeps its current track. A playlist without tracks (the seed of an
     * expansion) is ignored.
     */
    private static void refreshPlaylist(final Playlist fresh) {
        // Posted to the main looper so the swap does not race play and setState, which run there;
        // reading instance inside the runnable skips a service already destroyed.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // The swap happens only for a non-empty playlist that matches the one in play but
                // is another object.
                if (service == null || fresh == null || fresh.size() == 0 || service.playlist == null
                        || service.playlist == fresh || !service.playlist.matches(fresh)) {
                    return;
                }
                if (service.currentItem != null) {
                    // The current track keeps its place by uri: if "b.mp3" was at index 1 and sits
                    // at index 3 in fresh, fresh's current index becomes 3, so next and previous
                    // go on from it.
                    fresh.setCurrentIndex(fresh.indexOf(service.currentItem.uri));
                }
                // Copies the live state so the new instance reports what the old one did.
                fresh.playerState = service.state;
                service.playlist = fresh;
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Target for the static hooks; onDestroy clears it only while it still points here.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands the client a ServiceBinder over this service, through which screens call
        // the methods below directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as no action and falls through to the return.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_START.equals(action)) {
            // Only with auto-start on, a playlist held and nothing running, so a repeated START
            // does not restart a track; Math.max turns a negative current index into the first
            // track.
            if (autoStart && playlist != null && state == PlayerState.Stopped) {
                play(Math.max(playlist.currentIndex(), 0));
            }
        } else if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            // -1 when the extra is missing.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Loading is chosen only when both the id and the load intent came and the held
            // playlist is absent or has another id; otherwise the PLAY acts on the held playlist.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                loadAndPlay(playlistId, index, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                        intent.getStringExtra(EXTRA_TITLE), loadIntent);
            } else if (state == PlayerState.Paused && playlist != null
                    && (index < 0 || AudioItem.isSameTrack(currentItem, playlist.getItem(index)))) {
                // Play on the paused track resumes it.
                player.start();
                // Resuming keeps the same player and its position.
                setState(PlayerState.Playing);
            } else if (playlist != null) {
                // Any other PLAY, including one while Playing, starts the given track on a new
                // player; a missing index (-1) plays the first track.
                play(Math.max(index, 0));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE is ignored in any state but Playing, including Preparing.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            // stop releases the player and broadcasts Stopped before stopSelf ends the started
            // service.
            stop();
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // The playlist moves its own index back; play then stops if that index gives no
                // item.
                playlist.previous();
                play(playlist.currentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            advance(Playlist.AdvanceReason.MANUAL);
        }
        // The system does not recreate the service after the process is killed, so playback never
        // resumes on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The receiver is dropped here so no late PLAYLIST_LOADED reaches a destroyed service.
        releasePlayer();
        unregisterLoadReceiver();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * The service does not hold the requested playlist: it fires the manager's LOAD intent and
     * plays the track once the manager broadcasts PLAYLIST_LOADED for that playlist.
     */
    private void loadAndPlay(final String playlistId, final int index, String managerPrefix,
            String title, PendingIntent loadIntent) {
        // Dropping any older wait first means only the latest requested playlist starts once
        // loaded.
        unregisterLoadReceiver();
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Playlist loaded = loadedPlaylist;
                // Every PLAYLIST_LOADED from that manager lands here; one for another playlist id
                // leaves the receiver waiting.
                if (loaded != null && playlistId.equals(loaded.playlistId)) {
                    unregisterLoadReceiver();
                    setPlaylist(loaded);
                    play(Math.max(index, 0));
                }
            }
        };
        // With prefix "p." the action is "p.broadcast.PLAYLIST_LOADED"; the added category lets a
        // broadcast that carries CATEGORY_DEFAULT still match.
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(loadReceiver, filter);
        if (title != null) {
            // Shows the title while the playlist loads, before any track exists.
            sendNowPlayingText(title);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            unregisterLoadReceiver();
            // A cancelled PendingIntent ends the wait and reports the error under the title, or
            // the id when there is no title.
            fail(title != null ? title : playlistId);
        }
    }

    private void unregisterLoadReceiver() {
        if (loadReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
    }

    private void play(int index) {
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        // No playlist, or an index that gives no item, ends playback; this is how advance stops at
        // the playlist's end.
        if (item == null) {
            stop();
            return;
        }
        // The old player goes first, so only one player exists at a time.
        releasePlayer();
        // The index is set before preparing, so the playlist and the broadcasts below already
        // point at the new track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                setState(PlayerState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                advance(Playlist.AdvanceReason.TRACK_ENDED);
            }
        });
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would advance past the failed track.
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail(getTrackTitle());
                return true;
            }
        });
        // setState leaves the foreground state alone in Preparing, so moving between tracks does
        // not drop the notification.
        setState(PlayerState.Preparing);
        send(new Intent(BROADCAST_TRACK_CHANGED));
        sendNowPlayingText(getTrackTitle());
        try {
            if (item.isAsset()) {
                // Assets lie in the playlist's folder, as the screens open them.
                String folder = playlist.folder;
                // Folder "music" and uri "a.mp3" give "music/a.mp3"; an empty folder uses the uri
                // as is.
                String path = !TextUtils.isEmpty(folder) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Prepares in the background; onPrepared then starts playback and sets Playing.
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure to open the asset or set the source ends in fail, which stops and
            // reports the title.
            fail(getTrackTitle());
        }
    }

    // Moves on by the playlist's order and repeat mode; the end of the playlist stops.
    private void advance(Playlist.AdvanceReason reason) {
        if (playlist != null) {
            // The playlist picks the next index from its order and repeat mode; play then stops if
            // that index holds no track.
            playlist.advance(reason);
            play(playlist.currentIndex());
        }
    }

    private void stop() {
        releasePlayer();
        // Clearing the track makes hasTrack false and getTrackTitle return "".
        currentItem = null;
        setState(PlayerState.Stopped);
    }

    // Stops, then reports the error after the Stopped state, so the screen keeps the message.
    private void fail(String what) {
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        // The message is R.string.unable_to_play filled with the track title, or with its uri when
        // the title is empty.
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, what));
        send(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist so its holders see the same state as the service.
            playlist.playerState = newState;
        }
        if (newState == PlayerState.Playing) {
            // The notification is rebuilt on every Playing, so it shows the current title.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState != PlayerState.Preparing) {
            // Paused and Stopped remove the notification; Preparing keeps whatever is shown.
            stopForeground(true);
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        // Sent as the enum name, such as "Paused".
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(intent);
    }

    private void sendNowPlayingText(String text) {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private Notification buildNotification() {
        // From Android O on, a notification needs a channel; it is named after the app label and
        // has low importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getApplicationInfo().loadLabel(getPackageManager()),
                            NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTrackTitle())
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null && playlist.playlistId != null) {
            // The playlist id is the class name of the screen that owns the playlist.
            Intent intent = new Intent().setClassName(this, playlist.playlistId)
                    .putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT makes each build replace the earlier pending
            // intent's extras rather than add another.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    PlayerState getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    // With auto-start on, a START intent plays the playlist's current track.
    void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    // In ms; -1 when unknown.
    int getPosition() {
        // Only Playing and Paused are asked, since the player is prepared only in those states.
        return (state == PlayerState.Playing || state == PlayerState.Paused) ? player.getCurrentPosition() : -1;
    }

    // In ms; -1 when unknown, as for a live stream.
    int getDuration() {
        // A live item always gives -1, even while it plays.
        return ((state == PlayerState.Playing || state == PlayerState.Paused) && !currentItem.source.isLive())
                ? player.getDuration() : -1;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isPreparing() {
        return state == PlayerState.Preparing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    // Playing from the network rather than from an asset.
    boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    boolean hasTrack() {
        return currentItem != null;
    }

    String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        // An untitled item shows its uri, such as "a.mp3".
        return !TextUtils.isEmpty(currentItem.title) ? currentItem.title : currentItem.uri;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    void seekTo(int position) {
        // Ignored unless Playing or Paused; the broadcast carries the requested position in ms,
        // not one read back from the player.
        if (state == PlayerState.Playing || state == PlayerState.Paused) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            send(intent);
        }
    }

    String getPlayAction() {
        // The action getters let screens build the start intents that onStartCommand dispatches
        // on.
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    Playlist.PlaybackOrder getPlaybackOrder() {
        // Without a playlist these report the defaults, SEQUENTIAL and OFF.
        return (playlist != null) ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        // Ignored without a playlist; the new mode applies from the next advance.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }
}
