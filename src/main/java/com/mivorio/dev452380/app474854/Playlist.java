/*
 * Holds one playlist's tracks, its current position and the rules for moving through them, and
 * also builds and stores such playlists. PlaylistBuilder gathers tracks from parallel string
 * arrays and fetches and unpacks remote playlist entries; build() then copies the tracks into a
 * new Playlist. PlaylistLoader writes a Playlist to a private JSON file and turns such a file back
 * into a Playlist. advance() and previous() step currentIndex along order(), which gives either
 * the natural index order or a cached shuffle. The builder and loader each carry a volatile
 * LoaderState, so another thread can cancel a run between steps.
 */
package com.mivorio.dev452380.app474854;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A list of tracks with a current index (-1 when none), a playback order and a repeat mode.
 */
public class Playlist {

    enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    // Entries of type "playlist" are expanded by the playlist manager, never by the activity.
    enum ExpansionMode { AUTOMATIC }

    // MANUAL is a user's next; TRACK_ENDED is the end of a track, which ONE_TRACK repeats.
    enum AdvanceReason { MANUAL, TRACK_ENDED }

    // id (managers) and playlistId (activities) hold the same value: the owner's class name.
    String id;
    String playlistId;
    String title;
    String description;
    String author;
    String imagePath;
    String link;
    /**
     * Default asset subfolder name. Neither build() nor the loader sets it, so it stays "audio".
     */
    String folder = "audio";
    PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * PlaylistAdapter reads this to choose the play or pause mark on the current row.
     */
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Indices into items in shuffled order. order() rebuilds it whenever its size no longer
     * matches items.
     */
    private List<Integer> shuffled = new ArrayList<Integer>();
    /**
     * setCurrentIndex keeps this at -1 or a valid index, and advance and previous only assign
     * values taken from order().
     */
    private int currentIndex = -1;

    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // True when any entry of the type array is exactly "playlist", which means addTracks would
        // fetch that entry over the network.
        for (String type : context.getResources().getStringArray(typesRes)) {
            if ("playlist".equals(type)) {
                return true;
            }
        }
        return false;
    }

    // Called before a playlist is handed to the service. Playlists share no static state, so
    // there is nothing to reset.
    static void reset() {
    }

    int size() {
        return items.size();
    }

    // Same playlist: the same id, whatever its tracks.
    boolean matches(Playlist other) {
        // TextUtils.equals treats two nulls as equal, so two playlists that both lack an id also
        // match.
        return other != null && TextUtils.equals(id, other.id);
    }

    // Same tracks in the same order.
    boolean sameAs(Playlist other) {
        // Different lengths fail at once. Otherwise each pair of tracks is compared with
        // AudioItem.matches, in index order.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    boolean isSameInstance(Playlist other) {
        // Checks reference identity, unlike matches (same id) and sameAs (same tracks).
        return this == other;
    }

    int currentIndex() {
        return currentIndex;
    }

    AudioItem currentItem() {
        // Null when no track is current, because getItem rejects -1.
        return getItem(currentIndex);
    }

    void setCurrentIndex(int index) {
        // An out-of-range index, for example 5 in a 3-track list, clears the current track to -1
        // instead of failing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    int indexOf(AudioItem item) {
        // Returns -1 when the item is absent; equality uses AudioItem's own equals.
        return items.indexOf(item);
    }

    int indexOf(String uri) {
        // If two tracks share a uri, the first one wins. A null uri matches a track whose uri is
        // null.
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    // Moves to the next track of the playback order. At the end OFF stops (-1), the others wrap.
    void advance(AdvanceReason reason) {
        // ONE_TRACK keeps the index only when a track has ended. A manual next falls through and
        // moves on, and with no current track, playback starts normally.
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && currentIndex != -1) {
            return;
        }
        List<Integer> order = order();
        // With no current track, indexOf gives -1, so pos becomes 0 and playback starts at the
        // first track of the order.
        int pos = order.indexOf(currentIndex) + 1;
        // Example with 3 tracks in order and current index 2: pos is 3. OFF gives -1, which stops
        // playback, while ALL_TRACKS, or ONE_TRACK on a manual next, wraps to 0.
        if (pos >= order.size()) {
            pos = (repeatMode == RepeatMode.OFF) ? -1 : 0;
        }
        // An empty list always ends at -1, and the isEmpty test stops order.get(0) from failing.
        currentIndex = (pos == -1 || order.isEmpty()) ? -1 : order.get(pos);
    }

    // Moves to the previous track of the playback order. At the start ALL_TRACKS wraps to the end.
    void previous() {
        List<Integer> order = order();
        // As in advance, a missing current index makes indexOf return -1, so pos is -2 here, which
        // counts as running off the start.
        int pos = order.indexOf(currentIndex) - 1;
        if (pos < 0) {
            // At the start only ALL_TRACKS wraps, for example to index 2 of 3. The other modes
            // stay on the first track of the order.
            pos = (repeatMode == RepeatMode.ALL_TRACKS) ? order.size() - 1 : 0;
        }
        // An empty order gives -1 before get could fail.
        currentIndex = order.isEmpty() ? -1 : order.get(pos);
    }

    // Makes a new shuffled order that starts with the current track.
    void shuffle() {
        // A new list is made, so an order that order() returned earlier is not changed under the
        // code holding it.
        shuffled = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            shuffled.add(i);
        }
        Collections.shuffle(shuffled);
        if (isValidIndex(currentIndex)) {
            // Example with 4 tracks, current index 2 and shuffle [3,2,0,1]: index 2 is at position
            // 1, and the swap gives [2,3,0,1]. The current track comes first and the rest stay
            // shuffled. With no valid current track, the shuffle is kept as it is.
            Collections.swap(shuffled, 0, shuffled.indexOf(currentIndex));
        }
    }

    private List<Integer> order() {
        if (playbackOrder == PlaybackOrder.SHUFFLE) {
            // Shuffles on first use, and again whenever the track count differs from the cached
            // order.
            if (shuffled.size() != items.size()) {
                shuffle();
            }
            return shuffled;
        }
        // The sequential order is rebuilt on every call as 0 to size-1.
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            int n;
            // read returns -1 at the end of the stream, which ends the loop. The stream is closed
            // even when reading fails. The bytes are decoded as UTF-8 all at once, so a multi-byte
            // character is never split at a buffer edge.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }

    /**
     * Builds a playlist from the four track arrays. Activities use PlaylistBuilder(Context) and
     * withTracks; managers use PlaylistBuilder(id, title) and addTracks, on a worker thread,
     * since entries of type "playlist" are fetched over HTTP and expanded into their tracks.
     */
    static class PlaylistBuilder {
        String name;
        String playlistId;
        ExpansionMode expansionMode;
        PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String description;
        String author;
        String imagePath;
        String link;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile, so a cancel() from another thread is seen by the loop in addTracks. It uses
         * the loader's state values.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        PlaylistBuilder(Context context) {
        }

        /**
         * id becomes both id and playlistId of the built playlist, and title becomes its title.
         */
        PlaylistBuilder(String id, String title) {
            playlistId = id;
            name = title;
        }

        PlaylistBuilder withTracks(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            // The four arrays are parallel: entry i of each describes one track. So titles,
            // descriptions and types must be at least as long as files.
            return addTracks(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
        }

        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A builder cancelled before it starts adds nothing and stays CANCELLED.
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            try {
                // Cancellation is checked between entries, so a fetch already under way finishes
                // first. The loop then stops and the state stays CANCELLED.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    if ("playlist".equals(types[i])) {
                        expand(files[i], titles[i], descriptions[i]);
                    } else {
                        // The type is upper-cased into a Source name, for example "url" becomes
                        // URL. A type with no matching constant makes valueOf throw
                        // IllegalArgumentException, which is not caught here.
                        items.add(new AudioItem(files[i], titles[i], descriptions[i],
                                AudioItem.Source.valueOf(types[i].toUpperCase(Locale.ROOT))));
                    }
                }
                // Only a build that is still running becomes FINISHED, so a cancel during the loop
                // is not overwritten.
                if (state == PlaylistLoader.LoaderState.RUNNING) {
                    state = PlaylistLoader.LoaderState.FINISHED;
                }
            } catch (IOException e) {
                e.printStackTrace();
                // One failed fetch fails the whole builder: later entries are skipped and build()
                // returns null.
                state = PlaylistLoader.LoaderState.FAILED;
            }
            return this;
        }

        /**
         * Fetches a remote .m3u file. Each line that is not a comment becomes a "url" track, or a
         * "live" one when its #EXTINF duration is -1; the #EXTINF title is used when there is one.
         */
        private void expand(String url, String title, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading each wait at most 15 seconds before throwing, and addTracks
            // turns that timeout into FAILED.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Any status other than 200 fails the expansion.
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                String trackTitle = null;
                boolean live = false;
                // Splitting on an optional \r handles both Windows and Unix line endings.
                for (String line : read(connection.getInputStream()).split("\r?\n")) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // For example, "#EXTINF:-1,News" makes the next URL line a LIVE track
                        // titled News, and "#EXTINF:215,Song" gives a URL track titled Song.
                        live = line.startsWith("#EXTINF:-1");
                        // The text after the first comma is the title. With no comma, the entry's
                        // own title is used.
                        trackTitle = (line.indexOf(',') >= 0) ? line.substring(line.indexOf(',') + 1) : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        items.add(new AudioItem(line, (trackTitle != null) ? trackTitle : title, description,
                                live ? AudioItem.Source.LIVE : AudioItem.Source.URL));
                        // Both values are reset, so an #EXTINF line applies only to the one URL
                        // line after it.
                        trackTitle = null;
                        live = false;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        // Null when cancelled or when an expansion failed.
        Playlist build() {
            if (state == PlaylistLoader.LoaderState.CANCELLED || state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            // The new playlist gets its own list of the builder's tracks, and its currentIndex
            // starts at -1.
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.playlistId = playlistId;
            playlist.title = name;
            playlist.description = description;
            playlist.author = author;
            playlist.imagePath = imagePath;
            playlist.link = link;
            playlist.playbackOrder = playbackOrder;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            return playlist;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files dir with a timestamp, and reads it back: load()
     * reads the file and its timestamp, getPlaylist() then gives the playlist.
     */
    static class PlaylistLoader {

        /**
         * States of a builder or loader run; build() returns null for CANCELLED and FAILED.
         */
        enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        volatile LoaderState state = LoaderState.PENDING;
        /**
         * Milliseconds since the epoch. save() sets it when writing, and load() reads it from the
         * file.
         */
        long timestamp;

        /**
         * Either given to the constructor for save(), or parsed from json the first time
         * getPlaylist() is called.
         */
        private Playlist playlist;
        private JSONObject json;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        void load(Context context, String file) throws IOException {
            // A loader that was cancelled before load() does no reading.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                // openFileInput reads from the app's private files dir. A missing file throws
                // FileNotFoundException, which is an IOException, so that case also ends FAILED.
                json = new JSONObject(read(context.openFileInput(file)));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // JSON errors, such as a missing timestamp, are rethrown as IOException, so
                // callers handle a single exception type.
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            if (state == LoaderState.RUNNING) {
                state = LoaderState.FINISHED;
            }
        }

        Playlist getPlaylist(Context context) throws IOException {
            // Parsed once and cached. With no loaded json and no playlist given to the
            // constructor, the result is null.
            if (playlist == null && json != null) {
                try {
                    Playlist result = new Playlist();
                    // The null fallback turns a missing key into null. This matches save(), where
                    // org.json drops any key whose value is null.
                    result.id = json.optString("id", null);
                    result.playlistId = result.id;
                    result.title = json.optString("title", null);
                    result.description = json.optString("description", null);
                    result.author = json.optString("author", null);
                    result.imagePath = json.optString("imagePath", null);
                    result.link = json.optString("link", null);
                    JSONArray tracks = json.getJSONArray("tracks");
                    for (int i = 0; i < tracks.length(); i++) {
                        JSONObject track = tracks.getJSONObject(i);
                        // uri and source are required, while title and description are optional.
                        // save() stores the source with name(), so valueOf reads it back exactly.
                        result.items.add(new AudioItem(track.getString("uri"), track.optString("title", null),
                                track.optString("description", null), AudioItem.Source.valueOf(track.getString("source"))));
                    }
                    // The playlist is cached only after every track has parsed, so a failure
                    // leaves no half-built playlist behind.
                    playlist = result;
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
            return playlist;
        }

        void save(Context context, String file) throws IOException {
            // Needs the playlist given to the constructor. The timestamp is taken before writing,
            // so it records when the save happened.
            state = LoaderState.RUNNING;
            timestamp = System.currentTimeMillis();
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name()));
                }
                JSONObject out = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("author", playlist.author).put("imagePath", playlist.imagePath)
                        .put("link", playlist.link).put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file with that name.
                OutputStream stream = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            state = LoaderState.FINISHED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
