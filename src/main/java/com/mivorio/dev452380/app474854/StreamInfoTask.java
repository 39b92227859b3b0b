/*
 * Looks up a remote track's tags on the AsyncTask worker thread. The URL given to execute feeds a
 * MediaMetadataRetriever, MetadataTask.read turns it into the result, and
 * TrackInfoTask.onPostExecute delivers that result on the main thread.
 */
package com.mivorio.dev452380.app474854;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/** Reads artist, album and genre of a remote file. execute(uri). */
final class StreamInfoTask extends TrackInfoTask<String> {

    StreamInfoTask(TrackInfoTask.TrackInfoListener listener) {
        super(listener);
    }

    StreamInfoTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers form is the one that takes a URL; the plain String form takes a file path.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return MetadataTask.read(retriever);
        } catch (RuntimeException e) {
            // Returned rather than thrown, so onPostExecute can pass it to a TrackInfoListener's
            // error.
            return e;
        } finally {
            // Runs on both paths, so the retriever is released after a failure too.
            MetadataTask.release(retriever);
        }
    }
}
