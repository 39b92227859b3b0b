/*
 * Keeps the host side of the Robolectric tests in static state: a media server created once and
 * reused, a map holding one instance of each service class, and a MediaPlayer media-info provider.
 * start must run before each test, since it clears the services, drops the LocalBroadcastManager
 * singleton and binds a new AudioService. runUntil is the loop tests poll through: it idles the
 * main looper and passes each started-service intent to the cached instance until a condition
 * holds. settle is runUntil with a condition that waits on time only.
 */
package com.mivorio.dev452380.app474854;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.BindException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests: what Android itself would do. It runs the stand-in media server,
 * creates each service once, binds the screens to AudioService, hands it the intents the app starts, and gives MediaPlayer
 * media info for every data source (a source with "missing" in it has none, so it fails).
 */
final class TestHost {
    /**
     * Created once and kept, since its port stays bound between tests; later starts only reset
     * statusPage.
     */
    static MediaServer server;
    /**
     * One instance per service class; cleared in start, so each test gets new services.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();

    private TestHost() {
    }

    /** Call from @Before: a fresh host for each test. */
    static void start() throws IOException {
        // Cleared before the binding below, so the AudioService bound in this test is a new one.
        services.clear();
        if (server == null) {
            try {
                server = new MediaServer(RuntimeEnvironment.getApplication().getString(R.string.media_server));
            } catch (BindException e) {
                // A port already in use is rethrown as an IllegalStateException that names the
                // resource it came from.
                throw new IllegalStateException("port of R.string.media_server is taken", e);
            }
        }
        // A page one test set, as TrackInfoTest does, must not carry over to the next.
        server.statusPage = null;
        // LocalBroadcastManager is a process-wide singleton: drop the one holding earlier tests' receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Every data source gets a 3000 ms duration and no preparation delay; only a source with
        // "missing" in it gets null.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // The private dataSource field holds the key the source was built from, a URL or,
                // for a file descriptor, the string a transform made, such as TrackInfoTest's
                // asset@ keys.
                String uri = ReflectionHelpers.getField(source, "dataSource");
                return uri.contains("missing") ? null : new ShadowMediaPlayer.MediaInfo(3000, 0);
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        // Binding hands out the IBinder of the cached AudioService, so a screen's bindService
        // reaches the same instance service(AudioService.class) returns.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // create runs onCreate once; later calls return the same instance until start clears
            // the map.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Idles the main looper and hands every started service its intent, until cond holds (10 s at most). */
    static void runUntil(Callable<Boolean> cond) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A wall-clock deadline 10 s ahead.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // getNextStartedService removes each intent it returns, so the inner loop drains the
            // queue, including starts made by the services it runs.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                Class<?> type = Class.forName(started.getComponent().getClassName());
                // Every intent is delivered with flags 0 and start id 1.
                service(type.asSubclass(Service.class)).onStartCommand(started, 0, 1);
                // Each delivery may post work or start further services, so the looper is idled
                // before the next one.
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The condition is tested after the queue is drained, so it sees the services'
            // effects.
            if (cond.call()) {
                return;
            }
            // The deadline is checked only after the condition, so a condition already true never
            // times out.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The pause lets work on other threads, such as the media server's, move on between
            // polls.
            Thread.sleep(20);
        }
    }

    /** Runs the host until nothing more happens for a short while. */
    static void settle() throws Exception {
        // Runs for 300 ms whatever happens, well inside runUntil's 10 s limit.
        final long until = System.currentTimeMillis() + 300;
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() > until;
            }
        });
    }
}
