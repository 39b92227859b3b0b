/*
 * Exercises the four playlist manager services as the screens use them. Each request is an Intent
 * whose action and extras are named after the screen; the service is started with it, and the test
 * collects the local broadcasts it sends back. listen registers a receiver for one screen's five
 * broadcast actions, feeding the shared received list. run clears that list, starts the service,
 * waits for enough broadcasts and checks their order. The Audio64715 test steps through missing,
 * expanded and saved, fresh, stale, error and cancelled, each step relying on the file or status
 * the previous one left; the other three share roundTrip.
 */
package com.mivorio.dev452380.app474854;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The four playlist managers, driven through their own intents as the screens send them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every action, extra and preference name is this prefix plus a screen name, so these strings
     * must match the names the managers use.
     */
    private static final String PKG = "com.mivorio.dev452380.app474854.";
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * One day in milliseconds, sent as the maximum age of a saved file; the stale case backdates
     * the timestamp by this plus one hour.
     */
    private static final long DAY = 86400000L;

    /**
     * Filled by every receiver listen registers and cleared at the start of each run. Receivers
     * are never unregistered, so within one test all registered screens' broadcasts land here.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void audio64715ManagerLoadsExpandsSavesAndReportsErrors() throws Exception {
        String file = "Audio64715_playlist.json";
        listen("Audio64715");

        // Before any save there is no file, so the load reports PLAYLIST_NOT_LOADED with
        // NOT_FOUND, both in the broadcast and in what readStatus returns.
        Intent got = run(load("Audio64715", Audio64715_PlaylistManager.class, file), "PLAYLIST_NOT_LOADED").get(0);
        assertEquals("NOT_FOUND", got.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio64715_PlaylistManager.readStatus(app));

        // Refresh: the screen's empty seed, expanded from the arrays (its "playlist" entry over HTTP), then saved.
        Audio64715_PlaylistManager.setLoadedPlaylist(seed("Audio64715"));
        // The service gets its own seed, so the assertSame below shows that it was handed the
        // expanded playlist.
        TestHost.service(AudioService.class).setPlaylist(seed("Audio64715"));
        List<Intent> all = run(expand("Audio64715", Audio64715_PlaylistManager.class, file), "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED");
        // The first broadcast, PLAYLIST_EXPANDED, names the playlist by the screen's fully
        // qualified class name.
        assertEquals(Audio64715.class.getName(), all.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, Audio64715_PlaylistManager.readStatus(app));
        Playlist expanded = Audio64715_PlaylistManager.getLoadedPlaylist();
        // The service, playing this playlist, takes the expanded one.
        assertSame(expanded, TestHost.service(AudioService.class).getPlaylist());
        String server = app.getString(R.string.media_server);
        // Expected URIs in order: item 0 is an asset given by bare name, and the rest are prefixed
        // with the media_server string. The remote file and the live stream each appear twice.
        String[] uris = {"chime.wav", server + "/remote.wav", server + "/live", server + "/remote.wav", server + "/live"};
        assertEquals(uris.length, expanded.size());
        for (int i = 0; i < uris.length; i++) {
            assertEquals(uris[i], expanded.getUri(i));
        }
        assertEquals("Server radio", expanded.getItem(4).title);
        // Item 4 must be a live source, item 3 a URL and item 0 an asset; the load below checks
        // that these kinds survive the trip through the file.
        assertTrue(expanded.getItem(4).source.isLive() && expanded.getItem(3).isUrl() && expanded.getItem(0).isAsset());

        // A later start within 24 h loads the same tracks from the file.
        Audio64715_PlaylistManager.setLoadedPlaylist(null);
        got = run(load("Audio64715", Audio64715_PlaylistManager.class, file), "PLAYLIST_LOADED").get(0);
        assertEquals(Audio64715.class.getName(), got.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio64715_PlaylistManager.getLoadedPlaylist();
        assertTrue(loaded.sameAs(expanded));
        assertEquals("Server radio", loaded.getItem(4).title);
        assertTrue(loaded.getItem(4).source.isLive() && loaded.getItem(0).isAsset());
        assertEquals(PlaylistStatus.FRESH, Audio64715_PlaylistManager.readStatus(app));

        // A file saved 25 h ago is stale.
        File saved = app.getFileStreamPath(file);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // Backdating by DAY plus 3600000 ms, 25 h in all, against the 24 h MAX_AGE makes the file
        // stale, so the load sends PLAYLIST_NOT_LOADED with STALE instead of PLAYLIST_LOADED.
        json.put("timestamp", System.currentTimeMillis() - DAY - 3600000L);
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        got = run(load("Audio64715", Audio64715_PlaylistManager.class, file), "PLAYLIST_NOT_LOADED").get(0);
        assertEquals("STALE", got.getStringExtra(EXTRA + "STATUS"));

        // An empty file name makes the load fail with ERROR and ERROR_LOADING rather than
        // NOT_FOUND.
        got = run(load("Audio64715", Audio64715_PlaylistManager.class, ""), "ERROR").get(0);
        assertEquals("ERROR_LOADING", got.getStringExtra(EXTRA + "STATUS"));

        // CANCEL is taken on the main thread; the load and expand queued behind it report cancellation.
        app.startService(new Intent(PKG + "Audio64715.PlaylistManager.action.CANCEL", null, app,
                Audio64715_PlaylistManager.class));
        // Only one CANCEL is sent, yet both the load here and the expand after it report
        // cancellation, so the cancelled state outlasts a single request.
        got = run(load("Audio64715", Audio64715_PlaylistManager.class, file), "ERROR").get(0);
        assertEquals("CANCELLED_LOADING", got.getStringExtra(EXTRA + "STATUS"));
        got = run(expand("Audio64715", Audio64715_PlaylistManager.class, file), "ERROR").get(0);
        assertEquals("CANCELLED_EXPANDING", got.getStringExtra(EXTRA + "STATUS"));
        // The last status written is the expand's, so the preferences hold CANCELLED_EXPANDING.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio64715_PlaylistManager.readStatus(app));
    }

    @Test
    public void audio64716ManagerRoundTrip() throws Exception {
        Audio64716_PlaylistManager.setLoadedPlaylist(seed("Audio64716"));
        // Audio64716 expands to four tracks. Its manager exposes the playlist through
        // getLoadedPlaylist, while the 64717 and 64718 managers use getCurrentPlaylist, so each
        // test hands roundTrip its own getter.
        roundTrip("Audio64716", Audio64716_PlaylistManager.class, 4, new Callable<Playlist>() {
            @Override
            public Playlist call() {
                return Audio64716_PlaylistManager.getLoadedPlaylist();
            }
        });
    }

    @Test
    public void audio64717ManagerRoundTrip() throws Exception {
        Audio64717_PlaylistManager.setCurrentPlaylist(seed("Audio64717"));
        roundTrip("Audio64717", Audio64717_PlaylistManager.class, 4, new Callable<Playlist>() {
            @Override
            public Playlist call() {
                return Audio64717_PlaylistManager.getCurrentPlaylist();
            }
        });
    }

    @Test
    public void audio64718ManagerRoundTrip() throws Exception {
        Audio64718_PlaylistManager.setCurrentPlaylist(seed("Audio64718"));
        // Audio64718 expands to three tracks, the same count HomeActivityTest sees in that
        // screen's recycler.
        roundTrip("Audio64718", Audio64718_PlaylistManager.class, 3, new Callable<Playlist>() {
            @Override
            public Playlist call() {
                return Audio64718_PlaylistManager.getCurrentPlaylist();
            }
        });
    }

    /** EXPAND and SAVE, then LOAD of the fresh file gives the same tracks; the status follows in the preferences. */
    private void roundTrip(String screen, Class<?> manager, int tracks, Callable<Playlist> current) throws Exception {
        String file = screen + "_playlist.json";
        listen(screen);
        // The service gets its own seed, so assertSame below proves the manager passed it the
        // expanded playlist.
        TestHost.service(AudioService.class).setPlaylist(seed(screen));
        run(expand(screen, manager, file), "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        // The status is read back as the stored string under STATUS: SAVED after the expand, FRESH
        // after a load within MAX_AGE.
        assertEquals("SAVED", status(screen));
        Playlist expanded = current.call();
        assertSame(expanded, TestHost.service(AudioService.class).getPlaylist());
        assertEquals(tracks, expanded.size());
        Intent got = run(load(screen, manager, file), "PLAYLIST_LOADED").get(0);
        assertEquals(PKG + screen, got.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("FRESH", status(screen));
        // The load must build a new Playlist, not reuse the expanded instance, yet with the same
        // tracks.
        assertTrue(current.call() != expanded && current.call().sameAs(expanded));
    }

    private String status(String screen) {
        // Each manager keeps its own preferences file, PKG + screen + ".PlaylistManager"; this
        // returns null if the manager never wrote a status.
        return app.getSharedPreferences(PKG + screen + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
    }

    // The empty seed a screen hands its manager before EXPAND.
    private Playlist seed(String screen) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = screen + "/playlist_0";
        builder.playlistId = PKG + screen;
        return builder.build();
    }

    /**
     * LOAD needs only the file name and MAX_AGE_MILLISECS; with DAY, a file older than 24 h is
     * reported STALE.
     */
    private Intent load(String screen, Class<?> manager, String file) {
        Intent intent = new Intent(PKG + screen + ".PlaylistManager.action.LOAD", null, app, manager);
        intent.putExtra(EXTRA + "FILENAME", file);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY);
        return intent;
    }

    private Intent expand(String screen, Class<?> manager, String file) {
        Intent intent = new Intent(PKG + screen + ".PlaylistManager.action.EXPAND", null, app, manager);
        android.content.res.Resources res = app.getResources();
        // Pairs of extra key and array suffix. For Audio64715, FILES_RES_ID gets the id of the
        // array Audio64715_track_files, and likewise for titles, descriptions and types.
        // getIdentifier gives 0 for a missing array, and 0 is sent as is.
        String[] parts = {"FILES", "files", "TITLES", "titles", "DESCRIPTIONS", "descriptions", "TRACK_TYPES", "types"};
        for (int i = 0; i < parts.length; i += 2) {
            intent.putExtra(EXTRA + parts[i] + "_RES_ID",
                    res.getIdentifier(screen + "_track_" + parts[i + 1], "array", app.getPackageName()));
        }
        intent.putExtra(EXTRA + "FILENAME", file);
        // SAVE_AFTER_EXPANDING makes one request produce both PLAYLIST_EXPANDED and
        // PLAYLIST_SAVED, which run then expects in that order.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private void listen(String screen) {
        IntentFilter filter = new IntentFilter();
        // All five actions are registered, so an unexpected result is caught by run's action check
        // rather than never arriving.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PKG + screen + ".PlaylistManager.broadcast." + b);
        }
        // An intent matches only if every category it carries is in the filter, so this admits
        // broadcasts sent with CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Starts the manager with the request and waits for the given broadcasts, in order (first ones). */
    private List<Intent> run(Intent request, String... broadcasts) throws Exception {
        // Cleared first so that index 0 onward refers only to this request's broadcasts.
        received.clear();
        app.startService(request);
        final int count = broadcasts.length;
        // The condition counts broadcasts only; which actions arrived is checked after.
        TestHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return received.size() >= count;
            }
        });
        // Settling after the wait may add broadcasts beyond count; only the first count are
        // checked, but all of them are returned.
        TestHost.settle();
        for (int i = 0; i < count; i++) {
            // Actions are matched by suffix, so the screen part of the name is not checked here.
            assertTrue(received.get(i).getAction(), received.get(i).getAction().endsWith(".broadcast." + broadcasts[i]));
        }
        return new ArrayList<Intent>(received);
    }
}
