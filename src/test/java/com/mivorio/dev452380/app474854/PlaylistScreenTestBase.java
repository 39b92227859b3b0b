/*
 * Shared tests for the playlist screens. A subclass supplies the activity class and the row
 * titles. Each test opens the screen through a Robolectric controller and waits for its rows and
 * for the service's playlist. It then drives the screen by clicks, menu selections and seek-bar
 * events, asserting on views, toasts, preferences and the AudioService state. open builds the
 * controller and calls awaitRows; click, tapRow, selectMenuItem and awaitState each end with
 * TestHost.settle. controller and screen are replaced on every open and recreate, so the helpers
 * read whichever activity is current.
 */
package com.mivorio.dev452380.app474854;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What both playlist screens do, run as a user would: through the rows, the music_controls
 * buttons, the action bar's options menu, the context menu and the host's service intents.
 * Each subclass names its screen and the tracks it should show.
 */
public abstract class PlaylistScreenTestBase {
    /**
     * The preferences file where the screens store PLAYLIST_MODE and REPEAT_MODE; prefs() reads
     * it.
     */
    static final String PREFS = "com.mivorio.dev452380.app474854.AudioActivity";

    /**
     * Kept so a test can run lifecycle steps on the same activity; after recreate, screen must be
     * fetched again from it.
     */
    ActivityController<? extends AppCompatActivity> controller;
    AppCompatActivity screen;

    /**
     * The activity under test, used both for the launch intent and for building the controller.
     */
    abstract Class<? extends AppCompatActivity> screenClass();

    /** The row titles the screen should show once it is open. */
    abstract List<String> titles();

    @Before
    public void setUp() throws Exception {
        TestHost.start();
    }

    // ---- the tests ----

    @Test
    public void showsItsTracks() throws Exception {
        open();
        assertEquals(titles(), rowTitles());
        // Before any track is chosen, the title shows no_track and the play button is visible.
        assertEquals(getString(R.string.no_track), text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playsATappedRowAndFollowsTheService() throws Exception {
        open();
        tapRow(0);
        awaitState(AudioService.PlayerState.Playing);
        assertEquals(titles().get(0), text(R.id.track_title));
        // The first track lasts 3 s, so the total reads 0:03 and the seek bar's maximum is 3000.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(3000, seekBar().getMax());
        assertButtons(true);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_state).getVisibility());

        click(R.id.pause);
        awaitState(AudioService.PlayerState.Paused);
        assertButtons(false);
        // While paused the current time blinks every 500 ms.
        View time = screen.findViewById(R.id.time_current);
        // idleFor advances the main looper's clock: the first 500 ms hides the time and the next
        // 500 ms shows it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.play);
        awaitState(AudioService.PlayerState.Playing);
        assertButtons(true);
        // After resuming, 1500 ms (three blink periods) must leave the time visible, so the
        // blinking has stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, time.getVisibility());

        // The user drags the seek bar to 1.5 s.
        shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 1500, true);
        TestHost.settle();
        assertTrue(service().getPosition() >= 1500);
        assertEquals(1500, seekBar().getProgress());
        // 1500 ms shows as 0:01, so seconds are truncated, not rounded.
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.next);
        awaitState(AudioService.PlayerState.Playing);
        assertEquals(titles().get(1), text(R.id.track_title));
        // Next moves the service's playlist to index 1, and prev brings the title back to row 0.
        assertEquals(1, service().getPlaylist().currentIndex());
        click(R.id.prev);
        awaitState(AudioService.PlayerState.Playing);
        assertEquals(titles().get(0), text(R.id.track_title));

        selectMenuItem(R.id.stop);
        awaitState(AudioService.PlayerState.Stopped);
        assertButtons(false);
        // After stop the title is an empty string, not no_track, and the time and progress reset
        // to zero.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, seekBar().getProgress());

        selectMenuItem(R.id.goto_current_track);
        // With nothing current, goto_current_track shows the no_current_track toast.
        assertEquals(getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatChangeTheModeAndKeepIt() throws Exception {
        open();
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // The starting filter is kept to show that shuffle changes it and that turning shuffle off
        // restores it exactly.
        ColorFilter off = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertNotEquals(off, shuffle.getColorFilter());
        assertEquals(getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service().getPlaybackOrder());
        click(R.id.indicator_shuffle);
        assertEquals(getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(off, shuffle.getColorFilter());

        // Each tap moves repeat one step through ONE_TRACK, ALL_TRACKS and OFF, starting from OFF.
        // Only ONE_TRACK shows the repeat-one icon.
        String[] repeatToasts = {getString(R.string.repeating_current_song),
                getString(R.string.repeating_all_songs), getString(R.string.repeat_is_off)};
        String[] repeatModes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(repeatToasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(repeatModes[i], prefs().getString("REPEAT_MODE", null));
            assertEquals(repeatModes[i], service().getRepeatMode().name());
            assertEquals(i == 0 ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp,
                    shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }

        // The menu route must write the same preference keys as the indicator taps.
        selectMenuItem(R.id.shuffle_mode_on);
        selectMenuItem(R.id.repeat_mode_all);
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        // The submenus show the stored modes the next time the menu opens.
        screen.onPrepareOptionsMenu(menu());
        assertTrue(findItem(menu(), R.id.shuffle_mode_on).isChecked());
        assertTrue(findItem(menu(), R.id.repeat_mode_all).isChecked());

        // A screen opened later starts with the stored modes.
        controller.pause().stop().destroy();
        // open replaces controller and screen, so the checks below read the new activity's service
        // settings.
        open();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service().getPlaybackOrder());
    }

    @Test
    public void sharesFromTheOptionsAndContextMenus() throws Exception {
        open();
        selectMenuItem(R.id.share);
        // With no track playing, the share text is listening_to formatted with app_name.
        assertEquals(getString(R.string.listening_to, getString(R.string.app_name)), sharedText());

        tapRow(1);
        awaitState(AudioService.PlayerState.Playing);
        String remote = RuntimeEnvironment.getApplication().getString(R.string.media_server) + "/remote.wav";
        selectMenuItem(R.id.share);
        // With row 1 playing, the share text is its title followed by the remote.wav URL under
        // media_server.
        assertEquals("Listening to " + titles().get(1) + " " + remote, sharedText());

        // Long press on the first row, then Share in its context menu.
        assertTrue(row(0).performLongClick());
        // The context menu appears as an AlertDialog. Its share entry is found by label, so its
        // position in the menu may change.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(menu);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            entries.add(menu.getListView().getAdapter().getItem(i).toString());
        }
        shadowOf(menu).clickOnItem(entries.indexOf(getString(R.string.audio_context_menu_share)));
        TestHost.settle();
        assertEquals("Listening to " + titles().get(0), sharedText());
    }

    @Test
    public void upReturnsHome() throws Exception {
        open();
        ActionBar bar = screen.getSupportActionBar();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Selecting android.R.id.home must both start HomeActivity and finish the screen.
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void comesBackAfterRotationWithItsState() throws Exception {
        open();
        click(R.id.indicator_repeat);
        tapRow(1);
        awaitState(AudioService.PlayerState.Playing);
        click(R.id.pause);
        awaitState(AudioService.PlayerState.Paused);

        // +land switches to landscape, so recreate rebuilds the activity as a rotation would;
        // screen is then fetched again from controller.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        screen = controller.get();
        awaitRows();
        assertEquals(titles(), rowTitles());
        assertEquals(titles().get(1), text(R.id.track_title));
        assertButtons(false);
        // After recreation, the paused track (row 1), the repeat mode from one tap (ONE_TRACK) and
        // the blinking time all come back.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        // The new screen still drives the same paused track.
        click(R.id.play);
        awaitState(AudioService.PlayerState.Playing);
        assertEquals(1, service().getPlaylist().currentIndex());
        assertButtons(true);
    }

    // ---- the user's hands ----

    void open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screenClass());
        // setup takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(screenClass(), intent).setup();
        screen = controller.get();
        awaitRows();
    }

    void awaitRows() throws Exception {
        TestHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Ready only when the adapter exists, holds exactly as many rows as titles() and
                // the service has a playlist; the playback tests rely on the last of these.
                return recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == titles().size()
                        && service().getPlaylist() != null;
            }
        });
    }

    RecyclerView recycler() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    View row(int position) {
        RecyclerView recycler = recycler();
        // The recycler is measured and laid out at a fixed 480 by 1600 before each lookup so that
        // rows get view holders. A row that does not fit in that height has none, and .itemView
        // then throws a NullPointerException.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    List<String> rowTitles() {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < recycler().getAdapter().getItemCount(); i++) {
            result.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        return result;
    }

    void tapRow(int position) throws Exception {
        // performClick returns true only if a click listener ran, so a row that ignores taps fails
        // here.
        assertTrue(row(position).performClick());
        TestHost.settle();
    }

    void click(int id) throws Exception {
        assertTrue(screen.findViewById(id).performClick());
        TestHost.settle();
    }

    Menu menu() {
        // The action bar's Toolbar sits somewhere under the decor view, so it is found by
        // searching.
        Toolbar toolbar = findToolbar(screen.getWindow().getDecorView());
        assertNotNull(toolbar);
        return toolbar.getMenu();
    }

    /**
     * Depth-first in child order; the first Toolbar found wins, and null means none.
     */
    static Toolbar findToolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Toolbar found = findToolbar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static MenuItem findItem(Menu menu, int id) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == id) {
                return item;
            }
            // findItem recurses into submenus; on a hit the submenu is searched twice, once to
            // test and once to return the item.
            if (item.hasSubMenu() && findItem(item.getSubMenu(), id) != null) {
                return findItem(item.getSubMenu(), id);
            }
        }
        return null;
    }

    /** Picks an item of the action bar's menu or one of its submenus, as a tap would. */
    void selectMenuItem(int id) throws Exception {
        Menu menu = menu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // owner is the menu that holds the id: the top menu, or the submenu of a top-level
            // item. Unlike findItem, deeper levels are not searched.
            Menu owner = item.getItemId() == id ? menu
                    : (item.hasSubMenu() && item.getSubMenu().findItem(id) != null) ? item.getSubMenu() : null;
            if (owner != null) {
                // The shuffle entries report false on purpose, so super sees them too.
                owner.performIdentifierAction(id, 0);
                TestHost.settle();
                return;
            }
        }
        // An id found neither in the toolbar menu nor in a first-level submenu fails the test.
        throw new AssertionError("no menu item " + id);
    }

    void awaitState(final AudioService.PlayerState state) throws Exception {
        TestHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compared by identity, which is exact for enum constants.
                return service().getState() == state;
            }
        });
        TestHost.settle();
    }

    void assertButtons(boolean playing) {
        // Play and pause exclude each other: the one that does not apply is GONE, not INVISIBLE.
        assertEquals(playing ? View.GONE : View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    String sharedText() {
        // Each call consumes the next started activity, which must be a plain-text ACTION_SEND.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertNotNull(sent);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    SeekBar seekBar() {
        return (SeekBar) screen.findViewById(R.id.seekbar);
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String getString(int id, Object... args) {
        // Formats with args through the application's resources, so it works without a screen.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static AudioService service() {
        // Every service-state assertion goes through the instance TestHost holds for AudioService.
        return TestHost.service(AudioService.class);
    }

    static List<String> list(String... items) {
        // Lets a subclass write titles() as list("a", "b"); the fixed-size list compares equal by
        // elements.
        return Arrays.asList(items);
    }
}
