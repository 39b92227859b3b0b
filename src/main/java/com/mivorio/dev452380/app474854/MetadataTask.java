/*
 * Opens a MediaMetadataRetriever on an asset descriptor in doInBackground and gives the
 * TrackInfoTask base either a TrackMetadata or the RuntimeException it hit as its Object result.
 * The retriever is released and the descriptor closed on both paths. read and release are static,
 * so other code can use them with its own retriever.
 */
package com.mivorio.dev452380.app474854;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** Reads artist, album and genre of an asset file. execute(fd); the fd is closed afterwards. */
final class MetadataTask extends TrackInfoTask<AssetFileDescriptor> {

    MetadataTask(TrackInfoTask.TrackInfoListener listener) {
        super(listener);
    }

    MetadataTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return read(retriever);
        } catch (RuntimeException e) {
            // The failure is returned as the result instead of thrown, so it leaves the background
            // thread as a value.
            return e;
        } finally {
            // Runs on success and on failure alike.
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    static TrackMetadata read(MediaMetadataRetriever retriever) {
        // extractMetadata gives null for a missing tag, so any of the three fields can be null.
        return new TrackMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // release is wrapped because it declares IOException; the failure is only printed.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
