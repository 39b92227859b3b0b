/*
 * Checks the track info dialog on four screens. A test opens a screen and waits for its rows,
 * long-presses a row and picks Track info, which must show progress dialog 3, then details waits
 * for details dialog 2 and joins its visible sections with newlines. setUp registers metadata for
 * the chime asset and for remote.wav, and keys asset descriptors by offset so the app's own
 * descriptors match. Other tests cover a bad status page, cancelling while a custom executor holds
 * the lookup's task, and an asset that fails to open. The last two tests reach Audio64716 and
 * Audio64717 from HomeActivity.
 */
package com.mivorio.dev452380.app474854;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Track info on Audio64715 and Audio64718, and the Audio64716 and Audio64717 screens. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Expected verbatim in the live track's info while the server's statusPage is null; a garbage
     * page gives none of these lines.
     */
    private static final String FIVE_LINES = "Status: online\nListeners: 3 (2 unique)\nPeak listeners: 9\n"
            + "Maximum listeners: 100\nBitrate: 128 kbps";

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        // An asset's data source is (FileDescriptor, offset, length); Robolectric keys it by the fd object,
        // which the app opens itself, so the key here is the offset alone.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                // Two descriptors for the same asset share an offset, so the app's descriptor and
                // the one opened below both give "asset@" plus that offset.
                return "asset@" + offset;
            }
        });
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("audio/chime.wav");
        DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        // Offset and length are read before close; only the DataSource key built from them is
        // kept.
        fd.close();
        // The asset gets an artist and an album but no year, so the year section stays hidden.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Chime Maker");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bells");
        // remote.wav on the media server gets an artist only, so its info has no album line.
        ShadowMediaMetadataRetriever.addMetadata(RuntimeEnvironment.getApplication().getString(R.string.media_server)
                + "/remote.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
    }

    @Test
    public void audio64715ShowsTrackInfo() throws Exception {
        Audio64715 screen = open(Audio64715.class, 5);
        // 15's lookups report through TrackInfoListener, which has no place for metadata.
        assertEquals("Morning chime\nA short chime", info(screen, 0));
        assertEquals("Remote tone\nA tone from the media server", info(screen, 1));
        // The empty line is a visible section whose text is empty, between the title and the
        // status sections.
        assertEquals("Live radio\n\nMorning Show, Part 1\n" + FIVE_LINES + "\nA live stream", info(screen, 2));
    }

    @Test
    public void audio64718ShowsTrackInfo() throws Exception {
        Audio64718 screen = open(Audio64718.class, 3);
        // On this screen the asset's artist and album appear, unlike on Audio64715.
        assertEquals("Radio chime\nChime Maker\nBells\nA short chime", info(screen, 0));
        assertEquals("Remote tone\nTone Maker\nA tone from the media server", info(screen, 1));
        assertEquals("Radio live\n\nMorning Show, Part 1\n" + FIVE_LINES + "\nA live stream", info(screen, 2));
    }

    @Test
    public void badStatusPageGivesNoLinesAndIsNotFetchedAgain() throws Exception {
        for (Activity screen : new Activity[]{open(Audio64715.class, 5), open(Audio64718.class, 3)}) {
            // Set after the screen is open, so only the lookup sees the bad page.
            TestHost.server.statusPage = "garbage";
            String title = item(screen, 2).title;
            // With no usable page only the title and the description remain.
            assertEquals(title + "\nA live stream", info(screen, 2));
            // The server answers again, but the stream is remembered as bad.
            TestHost.server.statusPage = null;
            // The page is back to null yet the result is the same, so the bad stream was not
            // fetched again.
            assertEquals(title + "\nA live stream", info(screen, 2));
        }
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
        final List<Runnable> held = new ArrayList<Runnable>();
        // The executor keeps each AsyncTask's runnable instead of running it, so the test decides
        // when the lookup runs.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                held.add(command);
            }
        });
        for (Activity screen : new Activity[]{open(Audio64715.class, 5), open(Audio64718.class, 3)}) {
            held.clear();
            chooseTrackInfo(screen, 2);
            // Exactly one task per Track info choice.
            assertEquals(1, held.size());
            // Cancelling the progress dialog before the held task runs makes the lookup finish
            // after the cancel; neither dialog may be left.
            shadowOf(screen).getDialogById(3).cancel();
            held.get(0).run();
            TestHost.settle();
            assertNull(shadowOf(screen).getDialogById(2));
            assertNull(shadowOf(screen).getDialogById(3));
            // The next try builds the progress dialog again and looks up afresh.
            held.clear();
            chooseTrackInfo(screen, 2);
            // The second try's task is run at once, so its details must show the full status
            // lines.
            held.get(0).run();
            assertTrue(details(screen).contains(FIVE_LINES));
        }
    }

    @Test
    public void failedAssetOpenToastsOn64718() throws Exception {
        Audio64718 screen = open(Audio64718.class, 3);
        // Row 0 is the asset; a name with "missing" in it makes the lookup's open fail.
        item(screen, 0).uri = "missing.wav";
        chooseTrackInfo(screen, 0);
        TestHost.settle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The progress dialog is gone and no details dialog was made.
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
    }

    @Test
    public void audio64716Screen() throws Exception {
        checkSmallScreen(Audio64716.class, R.string.Audio64716_activity_title, "Evening");
    }

    @Test
    public void audio64717Screen() throws Exception {
        checkSmallScreen(Audio64717.class, R.string.Audio64717_activity_title, "Night");
    }

    /** 16 and 17: open from home, list through the manager (LOAD, NOT_FOUND, EXPAND), play a tap, track info. */
    private void checkSmallScreen(Class<? extends Activity> type, int titleRes, String name) throws Exception {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // HomeActivity's content view holds the list of screens as its first child.
        ListView list = (ListView) ((android.view.ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        String title = home.getString(titleRes);
        int position = 0;
        // Linear search by title; a title not in the list runs past the adapter and throws.
        while (!title.equals(list.getAdapter().getItem(position).toString())) {
            position++;
        }
        shadowOf(list).performItemClick(position);
        // The screen is built from the intent home started, so it gets the same extras a real
        // launch would.
        final Activity screen = Robolectric.buildActivity(type, shadowOf(home).getNextStartedActivity()).setup().get();
        // asset, live, and the two tracks of the server's list.m3u
        rows(screen, 4);
        // Position 2 is the first track from the server's list.
        assertEquals("Server tone", item(screen, 2).title);

        // Tapping row 3 starts playback on the AudioService that TestHost bound, which is the
        // instance polled below.
        row(screen, 3).performClick();
        final AudioService service = TestHost.service(AudioService.class);
        TestHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.isPlaying();
            }
        });
        assertEquals("Server radio", service.getTrackTitle());

        // Row 1 is the live track and row 0 the asset, here with the screen's own name in each
        // title.
        assertEquals(name + " radio\n\nMorning Show, Part 1\n" + FIVE_LINES + "\nA live stream", info(screen, 1));
        assertEquals(name + " chime\nChime Maker\nBells\nA short chime", info(screen, 0));

        item(screen, 0).uri = "missing.wav";
        // Reset so a toast from an earlier step cannot satisfy the check below.
        ShadowToast.reset();
        chooseTrackInfo(screen, 0);
        TestHost.settle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    private static <T extends Activity> T open(Class<T> type, int count) throws Exception {
        T screen = Robolectric.buildActivity(type).setup().get();
        rows(screen, count);
        return screen;
    }

    private static void rows(final Activity screen, final int count) throws Exception {
        final RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        TestHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The last row must also be attached, since row looks views up with
                // findViewByPosition, which gives null for a row not laid out.
                return recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == count
                        && recycler.getLayoutManager().findViewByPosition(count - 1) != null;
            }
        });
    }

    private static View row(Activity screen, int index) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(index);
    }

    private static AudioItem item(Activity screen, int index) {
        // Tests change fields of the returned item and expect the screen's next lookup to use
        // them.
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(index);
    }

    /** Long-presses the row and picks Track info from the context menu that opens. */
    private static void chooseTrackInfo(Activity screen, int index) {
        assertTrue(row(screen, index).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        String label = screen.getString(R.string.audio_context_menu_track_info);
        int position = 0;
        // Same linear search as in checkSmallScreen, over the menu's labels.
        while (!label.equals(menu.getListView().getAdapter().getItem(position).toString())) {
            position++;
        }
        shadowOf(menu).clickOnItem(position);
        // The progress dialog must show at once, before the lookup runs.
        assertTrue(shadowOf(screen).getDialogById(3).isShowing());
    }

    /** Track info on a row, then the details dialog's text, closed with OK. */
    private static String info(Activity screen, int index) throws Exception {
        chooseTrackInfo(screen, index);
        String text = details(screen);
        ((android.support.v7.app.AlertDialog) shadowOf(screen).getDialogById(2)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.settle();
        return text;
    }

    /** Waits for details dialog 2 and returns its visible text, one section a line. */
    private static String details(final Activity screen) throws Exception {
        TestHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = shadowOf(screen).getDialogById(2);
                return dialog != null && dialog.isShowing();
            }
        });
        Dialog dialog = shadowOf(screen).getDialogById(2);
        // These two screens show a plain message dialog, so their text is the message view as it
        // is.
        if (screen instanceof Audio64716 || screen instanceof Audio64717) {
            return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        }
        // Android prepares the dialog on every showDialog; Robolectric only when it creates it.
        Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class);
        prepare.setAccessible(true);
        // Invoked with id 2, so the views hold this lookup's result and not the one the dialog was
        // created with.
        prepare.invoke(screen, 2, dialog);
        StringBuilder text = new StringBuilder();
        // Sections in display order; a hidden one adds nothing, while a visible empty one adds an
        // empty line.
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                text.append(text.length() > 0 ? "\n" : "").append(view.getText());
            }
        }
        // An empty result means no section was visible, which fails the test.
        assertFalse(text.length() == 0);
        return text.toString();
    }
}
