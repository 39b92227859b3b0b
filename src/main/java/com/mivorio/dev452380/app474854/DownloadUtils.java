/*
 * Streams one HTTP resource into a file through HttpURLConnection and keeps a Listener informed of
 * size and progress, with a way to stop. The MIME check runs on the response headers before any
 * byte is written. Removing the target also covers a cancel that comes at the very last progress
 * report.
 */
package com.mivorio.dev452380.app474854;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

public final class DownloadUtils {

    public interface Listener {
        void setTotalBytes(long totalBytes);
        /** Returns true to cancel the download. */
        boolean onProgress(long bytes);
        /** Bytes between onProgress calls. */
        int getProgressInterval();
    }

    /**
     * Copies uri into target, refusing a response whose MIME type is unacceptable. onProgress is
     * called every getProgressInterval() bytes and at the end; a cancel, like an error, deletes the
     * partial file.
     */
    public static void download(String uri, File target, String acceptHeader, Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                // Must be set before getContentType, which opens the connection; request
                // properties cannot be changed after that.
                connection.setRequestProperty("Accept", acceptHeader);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type + " from " + uri);
            }
            // HttpURLConnection gives -1 when the response has no length.
            listener.setTotalBytes(connection.getContentLength());
            int interval = listener.getProgressInterval();
            InputStream in = connection.getInputStream();
            boolean complete = false;
            try (OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                boolean cancelled = false;
                int n;
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // With an interval of 65536 and full 8192-byte reads, the first report comes
                    // after 8 reads; a 100000-byte body then gets its final report at 100000 from
                    // the check after the loop.
                    if (bytes - reported >= interval) {
                        reported = bytes;
                        // The loop stops before the next read once the listener asks to cancel.
                        cancelled = listener.onProgress(bytes);
                    }
                }
                if (!cancelled && reported < bytes) {
                    cancelled = listener.onProgress(bytes);
                }
                // Stays false when the copy throws, so the finally deletes the partial file on
                // errors as well as on cancels.
                complete = !cancelled;
            } finally {
                if (!complete) {
                    target.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
