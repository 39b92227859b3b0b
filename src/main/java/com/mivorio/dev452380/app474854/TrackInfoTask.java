/*
 * Shared base of the background track-info lookups. Subclasses return an info object or an
 * Exception from doInBackground. onPostExecute then sorts that result according to the kind of
 * listener passed in at construction.
 */
package com.mivorio.dev452380.app474854;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups. The result of doInBackground is the info that was found, or the
 * Exception that stopped the lookup. Listeners are called on the main thread, and not at all once
 * the task is cancelled.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    interface TrackInfoListener {
        void shoutcastReceived(ShoutcastInfo info);

        void pageReceived(String page);

        void error(Exception e);
    }

    // A TrackInfoListener, an InfoCallback or a RemoteInfoTask.ResultListener.
    final Object listener;

    TrackInfoTask(Object listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Object result) {
        // Only TrackInfoListener and InfoCallback are handled here; for any other listener object
        // this method does nothing. An InfoCallback gets null for an Exception or for any result
        // that is not TrackMetadata, so a failure reaches it only as null.
        if (listener instanceof TrackInfoListener) {
            TrackInfoListener l = (TrackInfoListener) listener;
            // A TrackInfoListener hears failures through error and everything else through
            // shoutcastReceived; pageReceived is never called from this method.
            if (result instanceof Exception) {
                l.error((Exception) result);
            } else {
                // Metadata has no place in the shoutcast form, so it ends as the empty info.
                l.shoutcastReceived(result instanceof ShoutcastInfo ? (ShoutcastInfo) result : ShoutcastInfo.empty());
            }
        } else if (listener instanceof InfoCallback) {
            ((InfoCallback) listener).onInfo(result instanceof TrackMetadata ? (TrackMetadata) result : null);
        }
    }
}
