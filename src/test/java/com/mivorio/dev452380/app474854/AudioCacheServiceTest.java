/*
 * Drives AudioCacheService and FileDownloader only through intents, the binder and their
 * broadcasts. setUp records every cache and downloader broadcast into received, counts autoplay
 * requests in played, and starts a local HTTP server that trickles chime.wav out. Each test starts
 * commands, waits with await for a broadcast, then checks the cache map, the files on disk and the
 * recorded extras. tearDown unregisters the receiver, destroys the service and stops the HTTP
 * server.
 */
package com.mivorio.dev452380.app474854;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cache service through its intents and binder, against the stand-in media server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix that every action and extra name below is built from; FD and AC add the
     * downloader's and the cache's broadcast namespaces.
     */
    private static final String P = "com.mivorio.dev452380.app474854.";
    private static final String FD = P + "FileDownloader.broadcast.";
    private static final String AC = P + "AudioCache.broadcast.";

    /**
     * Filled from receivers and from the HTTP handler thread while the test thread reads them, so
     * both lists are synchronized.
     */
    private final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());
    private final List<String> accepts = Collections.synchronizedList(new ArrayList<String>());
    private Application app;
    private BroadcastReceiver receiver;
    private AudioCacheService service;
    private HttpServer slow;
    private String slowUri;
    /**
     * Counts deliveries of the test.PLAY broadcast that an autoplay PendingIntent sends.
     */
    private int played;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        app = RuntimeEnvironment.getApplication();
        // Fetched from TestHost and unwrapped through its binder, so the tests call the service's
        // methods directly.
        service = bind(TestHost.service(AudioCacheService.class));
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {FD + "DOWNLOADING", FD + "PROGRESS", FD + "DOWNLOADED", FD + "CANCELLED",
                FD + "ERROR", AC + "DOWNLOADING", AC + "DOWNLOADED", AC + "DELETED", AC + "SAVED", AC + "LOADED", AC + "ALREADY_IN_CACHE",
                AC + "ERROR", P + "AudioCacheUpdater.broadcast.SAVED"}) {
            filter.addAction(a);
        }
        // An incoming intent that carries categories matches only a filter holding all of them, so
        // DEFAULT is added for broadcasts sent with that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The play request a screen hands over with AUTOPLAY_INTENT.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                played++;
            }
        }, new IntentFilter("test.PLAY"));
        // A server that streams the track slowly, so a download can be cancelled or outrun.
        final byte[] audio = Files.readAllBytes(Paths.get("src/main/assets/audio/chime.wav"));
        // Port 0 lets the system pick a free port, which slowUri reads back below.
        slow = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        slow.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                try {
                    accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
                    exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                    exchange.sendResponseHeaders(200, audio.length);
                    OutputStream out = exchange.getResponseBody();
                    // Writes 500-byte chunks with 100 ms pauses, so the 4044-byte file goes out in
                    // 9 writes over about 0.9 s. That is long enough to switch cache files or
                    // cancel in the middle of a download.
                    for (int i = 0; i < audio.length; i += 500) {
                        out.write(audio, i, Math.min(500, audio.length - i));
                        out.flush();
                        Thread.sleep(100);
                    }
                    out.close();
                } catch (Exception e) {
                    exchange.close();
                }
            }
        });
        slow.start();
        slowUri = "http://localhost:" + slow.getAddress().getPort() + "/slow.wav";
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test, so the receivers leave with it.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        service.onDestroy();
        slow.stop(0);
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind(AudioCacheService s) {
        // onBind returns the service's ServiceBinder, and get() on its service field yields the
        // running instance; the unchecked cast assumes that instance is an AudioCacheService.
        return ((ServiceBinder<AudioCacheService>) s.onBind(new Intent(app, AudioCacheService.class))).service.get();
    }

    private Intent command(String action, String uri) {
        // Explicit intent for one cache action, naming the track by EXTRA_FROM_URI.
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
    }

    private int count(String action) {
        int n = 0;
        // Iterating a synchronized list needs the list's own lock held; add takes the same lock.
        synchronized (received) {
            for (Intent i : received) {
                n += action.equals(i.getAction()) ? 1 : 0;
            }
        }
        return n;
    }

    private Intent last(String action) {
        synchronized (received) {
            // Scans from the end, so the newest matching broadcast wins.
            for (int i = received.size() - 1; i >= 0; i--) {
                if (action.equals(received.get(i).getAction())) {
                    return received.get(i);
                }
            }
        }
        return null;
    }

    private void await(final String action) throws Exception {
        TestHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Any earlier broadcast of the action satisfies this, so a test clears received
                // when an action may come again.
                return count(action) > 0;
            }
        });
    }

    private void awaitGone(final File file) throws Exception {
        TestHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !file.exists();
            }
        });
    }

    @Test
    public void downloadsRemoteTrackWithAutoplayThenDeletesIt() throws Exception {
        String uri = app.getString(R.string.media_server) + "/remote.wav";
        PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // With AUTOPLAY and its PendingIntent, the service sends test.PLAY once the file is in
        // place, and played counts that.
        app.startService(command("DOWNLOAD", uri).putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, play));
        await(AC + "DOWNLOADED");
        TestHost.settle();
        for (String a : new String[] {FD + "DOWNLOADING", FD + "PROGRESS", FD + "DOWNLOADED", AC + "DOWNLOADING"}) {
            // Exactly one of each is expected for this file, including a single PROGRESS
            // broadcast.
            assertEquals(a, 1, count(a));
        }
        // TOTAL_BYTES matches the 4044-byte length that is also checked on disk below.
        assertEquals(4044L, last(FD + "PROGRESS").getLongExtra(P + "extra.TOTAL_BYTES", 0));
        File file = new File(last(AC + "DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertEquals(4044, file.length());
        assertEquals(file.getPath(), service.getFilePath(uri));
        assertTrue(service.hasFile(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        assertEquals(1, played);

        // A second request finds the file in the cache and leaves the foreground again.
        app.startService(command("DOWNLOAD", uri));
        await(AC + "ALREADY_IN_CACHE");
        assertTrue(shadowOf(service).isForegroundStopped());

        app.startService(command("DELETE", uri));
        await(AC + "DELETED");
        assertFalse(file.exists());
        assertFalse(service.hasFile(uri));
        // The DELETED broadcast names the track by its URI, not by the file path.
        assertEquals(uri, last(AC + "DELETED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    public void savedCacheLoadsBackInANewService() throws Exception {
        String key = app.getString(R.string.media_server) + "/remote.wav";
        // The item's state, flag and priority 7 are set directly, so the save and load round trip
        // can be checked field by field.
        service.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
        service.setItemFlag(key, true);
        service.setItemPriority(key, 7);
        app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "kept.dat"));
        await(AC + "SAVED");
        assertTrue(app.getFileStreamPath("kept.dat").exists());

        // The app's process ends: the service goes, and so does the static registry of maps.
        service.onDestroy();
        // Clearing the registry entry makes the new service read kept.dat from disk instead of
        // finding the map still in memory.
        AudioCacheService.putCacheMap("kept.dat", null);
        service = bind(Robolectric.buildService(AudioCacheService.class).create().get());
        // Before the load, the fresh service knows nothing of the key.
        assertFalse(service.isCached(key));
        // onStartCommand is called on the new instance itself, the same one the assertions below
        // read from.
        service.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "kept.dat"), 0, 1);
        await(AC + "LOADED");
        assertTrue(service.hasFile(key));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(key).state);
        assertEquals(7, service.getItem(key).priority);
    }

    @Test
    public void updaterRecordsDownloadOfPreviousCacheFileAndMergeTakesItBack() throws Exception {
        // The download is recorded against the file that is current when it is requested.
        // Switching to two.dat while the slow download runs leaves the finished item for the
        // updater to save into one.dat.
        service.setCurrentFile("one.dat");
        PendingIntent play = PendingIntent.getBroadcast(app, 2, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(command("DOWNLOAD", slowUri).putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, play));
        await(AC + "DOWNLOADING");
        service.setCurrentFile("two.dat");
        await(AC + "DOWNLOADED");
        assertEquals(1, count(P + "AudioCacheUpdater.broadcast.SAVED"));
        File file = new File(last(AC + "DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(4044, file.length());
        // The finished track went into one.dat, not into the current two.dat map, so the service
        // does not list it.
        assertFalse(service.isCached(slowUri));
        assertEquals(1, played);

        // mergeCache reads one.dat back into the current map, and afterwards the file is removed,
        // which awaitGone waits for.
        service.mergeCache("one.dat");
        await(AC + "LOADED");
        assertTrue(service.hasFile(slowUri));
        assertEquals(file.getPath(), service.getFilePath(slowUri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(slowUri).state);
        awaitGone(app.getFileStreamPath("one.dat"));
    }

    @Test
    public void htmlPageIsRefusedAndCancelStopsDownload() throws Exception {
        String page = app.getString(R.string.media_server) + "/page.html";
        app.startService(command("DOWNLOAD", page));
        await(AC + "ERROR");
        // The refusal names the text/html content type in EXTRA_FILE, and no file is left behind.
        assertTrue(last(AC + "ERROR").getStringExtra(AudioCacheService.EXTRA_FILE).contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(page).state);
        assertFalse(new File(service.getFilePath(page)).exists());

        // Cleared so the page download's broadcasts cannot satisfy the awaits below, and so
        // CANCELLED is counted from zero.
        received.clear();
        app.startService(command("DOWNLOAD", slowUri));
        await(AC + "DOWNLOADING");
        service.cancelDownload(slowUri);
        // This first CANCELLED answers the cancel request itself, after which the downloader stops
        // itself.
        await(FD + "CANCELLED");
        // The host's part: the downloader stopped itself, so Android destroys it (its queue goes with it).
        FileDownloader downloader = TestHost.service(FileDownloader.class);
        assertTrue(shadowOf(downloader).isStoppedBySelf());
        downloader.onDestroy();
        // The running download ends with a second CANCELLED and drops its partial file.
        TestHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count(FD + "CANCELLED") == 2;
            }
        });
        TestHost.settle();
        // The first request the slow server saw is this download, since the page was fetched from
        // the media server; it asked for audio only.
        assertEquals("audio/*", accepts.get(0));
        // Neither layer reports a finished download after the cancel, and the partial file is
        // gone.
        assertEquals(0, count(FD + "DOWNLOADED") + count(AC + "DOWNLOADED"));
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(slowUri).state);
        assertFalse(new File(service.getFilePath(slowUri)).exists());
    }

    @Test
    public void cancelIntentsAreNotQueuedAsDownloads() throws Exception {
        // One for a download that is not running, and one with no extras, which cancels whatever runs.
        app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, slowUri));
        app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class));
        // At least one CANCELLED comes back. Settling then lets any queued work finish before the
        // check that neither intent was run as a download and failed.
        await(FD + "CANCELLED");
        TestHost.settle();
        assertEquals(0, count(FD + "ERROR"));
    }
}
