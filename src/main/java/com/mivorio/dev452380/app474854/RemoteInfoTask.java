/*
 * Fetches the status page of the server behind a live stream and turns it into a ShoutcastInfo.
 * doInBackground returns either the parsed info or the exception it caught, as a single Object.
 * onPostExecute sorts the two cases: a ResultListener gets onResult or onError, and any other
 * listener gets the superclass's handling.
 */
package com.mivorio.dev452380.app474854;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads the SHOUTcast status page 7.html of a live stream's server. execute(uri) with the stream uri. */
final class RemoteInfoTask extends TrackInfoTask<String> {

    interface ResultListener {
        void onResult(ShoutcastInfo info);

        /** code -1: the page could not be fetched; -3: it is not a valid 7.html. */
        void onError(String uri, int code);
    }

    private String uri;

    RemoteInfoTask(TrackInfoTask.TrackInfoListener listener) {
        super(listener);
    }

    RemoteInfoTask(ResultListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... params) {
        // Kept so that onError can name the stream that failed.
        uri = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uri);
            // Only the host and port are kept from the stream URI. A URI with no port gives -1,
            // which URL treats as the default HTTP port 80.
            connection = (HttpURLConnection) new URL("http", stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // SHOUTcast v1 servers answer 7.html only to browser-like agents; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int n;
            // The page is one short line; the cap stops a server that sends a stream instead.
            while (page.length() < 8192 && (n = reader.read(buffer)) > 0) {
                page.append(buffer, 0, n);
            }
            reader.close();
            return ShoutcastInfo.parse(page.toString());
        } catch (Exception e) {
            // An IOException means the fetch failed, anything else a bad page.
            return e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (!(listener instanceof ResultListener)) {
            super.onPostExecute(result);
            return;
        }
        ResultListener l = (ResultListener) listener;
        if (result instanceof ShoutcastInfo) {
            l.onResult((ShoutcastInfo) result);
        } else {
            // An error still ends with onResult(empty), so the listener always gets exactly one
            // onResult.
            l.onError(uri, result instanceof IOException ? -1 : -3);
            l.onResult(ShoutcastInfo.empty());
        }
    }
}
