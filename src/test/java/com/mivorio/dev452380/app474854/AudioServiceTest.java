/*
 * Exercises AudioService through the paths a screen or the system uses. setUp records each state,
 * position, text, track and error broadcast into heard as a short string. The helpers build
 * playlists, send intents and run the main looper past a track's end. The tests compare those
 * strings and the service's getters after each step.
 */
package com.mivorio.dev452380.app474854;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AudioService as a service: its intents, bound calls, broadcasts and track ends. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Action, extra and broadcast names are these prefixes plus a suffix; heard keeps only the
     * broadcast suffix.
     */
    private static final String ACTION = "com.mivorio.dev452380.app474854.audio.action.";
    private static final String EXTRA = "com.mivorio.dev452380.app474854.extra.";
    private static final String BROADCAST = "com.mivorio.dev452380.app474854.broadcast.";
    /**
     * The Radio screen's class name doubles as its playlist id; the bad-URL test uses it so the
     * open screen treats the playlist as its own.
     */
    private static final String SCREEN_ID = Audio64718.class.getName();

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private AudioService service;
    private String server;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        service = TestHost.service(AudioService.class);
        server = app.getString(R.string.media_server);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Takes the first extra present, in this order, so a line reads like
                // "STATE_CHANGED:Paused", "POSITION_CHANGED:1000" or a bare "TRACK_CHANGED".
                String extra = intent.getStringExtra(EXTRA + "STATE");
                if (extra == null) extra = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
                if (extra == null) extra = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                if (extra == null && intent.hasExtra(EXTRA + "SEEK_POSITION")) {
                    // SEEK_POSITION is an int, so its presence is checked with hasExtra rather
                    // than by null.
                    extra = "" + intent.getIntExtra(EXTRA + "SEEK_POSITION", -1);
                }
                heard.add(intent.getAction().substring(BROADCAST.length()) + (extra != null ? ":" + extra : ""));
            }
        }, filter);
    }

    private Playlist playlist(String id, String... files) {
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "T" + i;
            // Titles run T0, T1 and so on; entries starting with http are typed url and all others
            // asset.
            types[i] = files[i].startsWith("http") ? "url" : "asset";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Test");
        return builder.addTracks(files, titles, titles, types).build();
    }

    private void send(String action, int index) throws Exception {
        app.startService(new Intent(ACTION + action, null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", index));
        // Settling after each intent lets the checks that follow see its effects.
        TestHost.settle();
    }

    /** Plays the current track to its end (the host's media info says 3000 ms). */
    private void endTrack() throws Exception {
        // 3001 ms is one past the 3000 ms length, so the current track reaches its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3001));
        TestHost.settle();
    }

    private void waitFor(final AudioService.PlayerState state) throws Exception {
        TestHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.getState() == state;
            }
        });
    }

    // AudioService as a user meets it on a screen: asset then URL track, pause/resume, seek, next/prev, stop.
    @Test
    public void screenPlaysPausesResumesSeeksSkipsAndStops() throws Exception {
        Audio64718 screen = Robolectric.buildActivity(Audio64718.class).setup().get();
        TestHost.settle();
        TextView title = (TextView) screen.findViewById(R.id.track_title);

        // The first row is an asset and plays locally, so it is not streaming and has a known 3000
        // ms duration.
        screen.onTrackSelected(0);
        waitFor(AudioService.PlayerState.Playing);
        assertEquals("Radio chime", title.getText().toString());
        assertEquals("Radio chime", service.getCurrentItem().title);
        assertFalse(service.isStreaming());
        assertEquals(3000, service.getDuration());

        SeekBar seek = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is driven with fromUser true, as a drag would be; the seek shows up in
        // getPosition and as the last broadcast.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 1000, true);
        TestHost.settle();
        assertEquals(1000, service.getPosition());
        assertEquals("POSITION_CHANGED:1000", heard.get(heard.size() - 1));

        heard.clear();
        screen.findViewById(R.id.pause).performClick();
        TestHost.settle();
        assertTrue(service.isPaused());
        screen.findViewById(R.id.play).performClick();
        TestHost.settle();
        assertTrue(service.isPlaying());
        // Resuming continues from the paused position; up to 100 ms may pass before the check.
        assertTrue(service.getPosition() >= 1000 && service.getPosition() < 1100);
        assertEquals("[STATE_CHANGED:Paused, STATE_CHANGED:Playing]", heard.toString());

        heard.clear();
        screen.onTrackSelected(1);
        waitFor(AudioService.PlayerState.Playing);
        // A track change broadcasts Preparing, then the new track, then its title, and Playing
        // only once it is prepared.
        assertEquals("[STATE_CHANGED:Preparing, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED:Remote tone, "
                + "STATE_CHANGED:Playing]", heard.toString());
        assertEquals("Remote tone", title.getText().toString());
        assertTrue(service.isStreaming());

        screen.findViewById(R.id.next).performClick();
        waitFor(AudioService.PlayerState.Playing);
        assertEquals("Radio live", service.getTrackTitle());
        // The live entry reports -1 as its duration.
        assertEquals(-1, service.getDuration());
        screen.findViewById(R.id.prev).performClick();
        waitFor(AudioService.PlayerState.Playing);
        assertEquals("Remote tone", service.getTrackTitle());

        shadowOf(screen).clickMenuItem(R.id.stop);
        TestHost.settle();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertFalse(service.hasTrack());
        // After stop nothing is loaded, so the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    // End of a track by repeat mode and order; START with and without auto-start.
    @Test
    public void trackEndFollowsRepeatAndShuffle() throws Exception {
        Playlist list = playlist("test", "chime.wav", server + "/remote.wav", server + "/chime.wav");
        service.setPlaylist(list);
        service.setAutoStart(false);
        // With auto-start off, START alone leaves the player stopped; with it on, START plays from
        // index 0.
        send("START", -1);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        service.setAutoStart(true);
        send("START", -1);
        assertEquals(0, service.getPlaylist().currentIndex());
        assertTrue(service.isPlaying());
        service.setAutoStart(false);

        // OFF: the next track, then stop after the last.
        send("PLAY", 1);
        // From index 1 of 3, the first end moves to 2; the second end, with repeat off, stops the
        // player and unloads the track.
        endTrack();
        assertEquals(2, list.currentIndex());
        assertTrue(service.isPlaying());
        endTrack();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertFalse(service.hasTrack());

        // ONE_TRACK repeats the track; a user's NEXT still moves on.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 0);
        endTrack();
        assertEquals(0, list.currentIndex());
        assertTrue(service.isPlaying());
        send("NEXT", -1);
        assertEquals(1, list.currentIndex());

        // ALL_TRACKS wraps at the end, and PREVIOUS wraps at the start.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // From the last index 2, ALL_TRACKS moves on to 0, and PREVIOUS from 0 wraps back to 2.
        send("PLAY", 2);
        endTrack();
        assertEquals(0, list.currentIndex());
        assertTrue(service.isPlaying());
        send("PREVIOUS", -1);
        assertEquals(2, list.currentIndex());

        // SHUFFLE: the shuffled order visits every track once, then wraps to the first.
        list.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        send("PLAY", 1);
        // The shuffle comes after PLAY starts track 1; three ends over three tracks visit all of
        // them and come back to 1.
        list.shuffle();
        Set<Integer> visited = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            visited.add(list.currentIndex());
            endTrack();
            assertTrue(service.isPlaying());
        }
        assertEquals(3, visited.size());
        assertEquals(1, list.currentIndex());
        // The service's current item must be the playlist's item at that index, not just share the
        // index.
        assertEquals(list.getItem(1).uri, service.getCurrentItem().uri);
    }

    // A bad URL reports ERROR after Stopped, and the screen shows the message as its title.
    @Test
    public void badUrlGivesErrorShownByTheScreen() throws Exception {
        Audio64718 screen = Robolectric.buildActivity(Audio64718.class).setup().get();
        TestHost.settle();
        // The SCREEN_ID ties this playlist to the open screen, which is why the screen shows the
        // error as its title.
        service.setPlaylist(playlist(SCREEN_ID, server + "/missing.wav"));
        heard.clear();
        send("PLAY", 0);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        // ERROR is the last broadcast, after Stopped, and its message is built from the track
        // title T0.
        assertEquals("ERROR:Unable to play T0", heard.get(heard.size() - 1));
        assertTrue(heard.contains("STATE_CHANGED:Stopped"));
        assertEquals("Unable to play T0",
                ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    // The deferred PLAY loads the playlist through the manager, then plays; a later load of the
    // same playlist replaces the playing list and keeps the current track.
    @Test
    public void deferredPlayLoadsThroughTheManagerAndLoadsRefresh() throws Exception {
        String file = "Audio64718_playlist.json";
        new Playlist.PlaylistLoader(playlist(SCREEN_ID, "chime.wav", server + "/remote.wav")).save(app, file);
        // The load intent rides inside PLAY as a PendingIntent, so the service runs the manager's
        // load itself before it can play index 1.
        Intent load = Audio64718_PlaylistManager.createLoadIntent(app, file);
        Intent play = new Intent(ACTION + "PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", SCREEN_ID)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio64718_PlaylistManager.getPrefix())
                .putExtra(EXTRA + "TITLE", "Waiting tone")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        PendingIntent.getService(app, 2, play, 0).send();
        waitFor(AudioService.PlayerState.Playing);
        // The TITLE extra is announced first, before the playlist has loaded.
        assertEquals("NOW_PLAYING_TEXT_CHANGED:Waiting tone", heard.get(0));
        Playlist loaded = service.getPlaylist();
        assertEquals(SCREEN_ID, loaded.playlistId);
        assertEquals(server + "/remote.wav", service.getCurrentItem().uri);

        // The same playlist saved again with another order; its load refreshes the service.
        new Playlist.PlaylistLoader(playlist(SCREEN_ID, server + "/remote.wav", server + "/chime.wav", "chime.wav"))
                .save(app, file);
        // Running the load again replaces the playing list. The playing remote.wav now sits at
        // index 0, and the Playing state carries over.
        app.startService(load);
        TestHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.getPlaylist().size() == 3;
            }
        });
        assertEquals(0, service.getPlaylist().currentIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getPlaylist().playerState);
        endTrack();
        // The end moves from index 0 to 1, so the new order is the one in use.
        assertEquals(1, service.getPlaylist().currentIndex());

        // An expansion's seed (no tracks) and another playlist leave the playing list alone.
        Playlist playing = service.getPlaylist();
        // An empty seed with the same id, and a list with another id, both leave the playing list
        // in place.
        AudioService.onPlaylistExpanded(playlist(SCREEN_ID));
        AudioService.onPlaylistExpanded(playlist("other", "chime.wav"));
        TestHost.settle();
        assertSame(playing, service.getPlaylist());
        Playlist expanded = playlist(SCREEN_ID, "chime.wav", server + "/chime.wav");
        AudioService.onPlaylistExpanded(expanded);
        TestHost.settle();
        assertSame(expanded, service.getPlaylist());
        // The playing server chime.wav sits at index 1 of the expanded list, so the current track
        // keeps its place in the new list.
        assertEquals(1, expanded.currentIndex());
    }
}
