/*
 * Checks Playlist's navigation rules and AudioItem parceling against the three tracks defined by
 * Audio64718's resource arrays. Each test builds a fresh playlist through build, so state from one
 * test never reaches the other. The first test walks one playlist through OFF, ONE_TRACK,
 * ALL_TRACKS and then shuffle, and each stage relies on the index and mode the stage before it
 * left. The second test checks isExpandable on two screens' arrays, then round-trips every item
 * through a Parcel and checks the kind of each track's source.
 */
package com.mivorio.dev452380.app474854;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The playlist rules that playing, next/prev, shuffle and repeat, and the ringtone extras rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Robolectric's application is both the Context for the builder and the owner of the resource
     * arrays read below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    // Audio64718's tracks (asset, url, live), built as the screen builds them.
    private Playlist build() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The id is set on the builder before withTracks, so the built playlist carries it.
        builder.playlistId = Audio64718.class.getName();
        // The four arrays are read in parallel, so entry i of each makes track i; the asserts rely
        // on index 0 being an asset, 1 a URL and 2 a live stream.
        return builder.withTracks(app, R.array.Audio64718_track_files, R.array.Audio64718_track_titles,
                R.array.Audio64718_track_descriptions, R.array.Audio64718_track_types).build();
    }

    @Test
    public void advancesAndStepsBackByRepeatModeAndPlaybackOrder() {
        Playlist p = build();
        // Every index check below assumes exactly three tracks, 0 to 2.
        assertEquals(3, p.size());

        // OFF: a track's end moves on and the end of the list stops; prev at the start stays.
        p.setCurrentIndex(1);
        p.advance(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(2, p.currentIndex());
        p.advance(Playlist.AdvanceReason.TRACK_ENDED);
        // With repeat OFF, the end of the last track leaves no current track, reported as -1.
        assertEquals(-1, p.currentIndex());
        p.setCurrentIndex(0);
        p.previous();
        assertEquals(0, p.currentIndex());

        // ONE_TRACK: a track's end repeats it, next moves on and wraps.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(2);
        p.advance(Playlist.AdvanceReason.TRACK_ENDED);
        // In the same mode, TRACK_ENDED keeps index 2 while MANUAL wraps from 2 to 0, so the
        // reason decides the step as well as the mode.
        assertEquals(2, p.currentIndex());
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.currentIndex());

        // ALL_TRACKS: the end wraps to the start, prev at the start wraps to the end.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        p.advance(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(0, p.currentIndex());
        p.previous();
        // From 0 in ALL_TRACKS, previous wraps to 2, and a second previous steps back normally to
        // 1.
        assertEquals(2, p.currentIndex());
        p.previous();
        assertEquals(1, p.currentIndex());

        // SHUFFLE: a new order starts at the current track and plays each track once; prev goes back.
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        p.setCurrentIndex(1);
        // setCurrentIndex comes before shuffle, so the new order starts at track 1.
        p.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        played.add(p.currentIndex());
        p.advance(Playlist.AdvanceReason.MANUAL);
        int second = p.currentIndex();
        played.add(second);
        p.advance(Playlist.AdvanceReason.TRACK_ENDED);
        played.add(p.currentIndex());
        // Three distinct indices in three steps means no track came twice before the order was
        // used up.
        assertEquals(3, played.size());
        p.previous();
        // previous returns to the second track of the shuffled order, not to the neighbouring
        // index in list order.
        assertEquals(second, p.currentIndex());
        p.advance(Playlist.AdvanceReason.TRACK_ENDED);
        p.advance(Playlist.AdvanceReason.TRACK_ENDED);
        // From the second shuffled track, one end reaches the third and the next gives -1.
        assertEquals(-1, p.currentIndex());
    }

    @Test
    public void expandableArraysAndTrackSourcesSurviveAParcel() {
        // The two screens' type and file arrays are expected to give opposite answers.
        assertTrue(Playlist.isExpandable(app, R.array.Audio64715_track_types, R.array.Audio64715_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio64718_track_types, R.array.Audio64718_track_files));

        // SetRingtoneService and a screen's saved state carry an AudioItem as a Parcelable.
        Playlist p = build();
        assertTrue(p.getItem(0).isAsset() && !p.getItem(0).isRemote());
        for (int i = 0; i < p.size(); i++) {
            AudioItem item = p.getItem(i);
            // The artist is set after the playlist is built, so the copy must carry a value that
            // did not come from the arrays.
            item.artist = "Artist " + i;
            Parcel parcel = Parcel.obtain();
            parcel.writeParcelable(item, 0);
            // Rewinds the parcel so readParcelable starts at the data just written rather than
            // past it.
            parcel.setDataPosition(0);
            // The class loader lets readParcelable load AudioItem, whose class name was written
            // into the parcel.
            AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
            parcel.recycle();
            // matches is checked together with the field-by-field comparisons, source included.
            assertTrue(copy.matches(item));
            assertEquals(item.title, copy.title);
            assertEquals(item.description, copy.description);
            assertEquals(item.artist, copy.artist);
            assertEquals(item.source, copy.source);
        }
        assertTrue(p.getItem(1).isUrl() && p.getItem(1).isRemote());
        // Remote covers both the URL track and the live one, while isUrl is true only for the URL
        // track.
        assertTrue(p.getItem(2).source.isLive() && p.getItem(2).isRemote() && !p.getItem(2).isUrl());
    }
}
