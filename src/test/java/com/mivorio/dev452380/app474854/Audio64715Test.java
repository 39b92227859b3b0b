/*
 * Checks the Morning Sounds screen through the shared playlist-screen base. screenClass and titles
 * tell the base which activity to open and which rows to expect. The refresh test follows the
 * saved playlist file and the manager's stored status through one refresh.
 */
package com.mivorio.dev452380.app474854;

import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The Morning Sounds screen: its playlist has a remote .m3u entry, so it opens through
 * Audio64715_PlaylistManager (LOAD, NOT_FOUND, EXPAND over the stand-in server) and offers Refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio64715Test extends PlaylistScreenTestBase {

    @Override
    Class<? extends AppCompatActivity> screenClass() {
        return Audio64715.class;
    }

    // The last two come from the server's list.m3u.
    @Override
    List<String> titles() {
        return list("Morning chime", "Remote tone", "Live radio", "Server tone", "Server radio");
    }

    @Test
    public void refreshExpandsThenSavesWithTheSpinner() throws Exception {
        open();
        awaitStatus(PlaylistStatus.SAVED);
        // Deleting the saved file proves it existed, and lets its reappearance show that Refresh
        // saved again rather than the first open.
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Audio64715_playlist.json");
        assertTrue(saved.delete());

        MenuItem refresh = findItem(menu(), R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(menu().performIdentifierAction(R.id.refresh, 0));
        // The expanded action view is the spinner shown while the refresh runs; it must collapse
        // once the status is back at SAVED and the main looper has settled.
        assertTrue(refresh.isActionViewExpanded());
        awaitStatus(PlaylistStatus.SAVED);
        TestHost.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(saved.exists());
        assertEquals(titles(), rowTitles());
    }

    void awaitStatus(final PlaylistStatus status) throws Exception {
        TestHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polled by TestHost.runUntil until the status stored by the manager equals the
                // one wanted.
                return Audio64715_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()) == status;
            }
        });
    }
}
