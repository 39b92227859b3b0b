/*
 * Runs one download at a time on the IntentService worker thread: onHandleIntent reads the request
 * extras, downloadFile fetches the file while holding a Wi-Fi lock, and each stage goes out as a
 * local broadcast carrying the request's extras. Cancel intents are handled on the main thread in
 * onStartCommand, which checks them against the volatile fromUri and timestamp of the running
 * request and sets the cancelled flags that the worker and the ProgressListener read.
 */
package com.mivorio.dev452380.app474854;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Written on the main thread by cancel handling or onDestroy and read on the worker thread
     * after a download, hence volatile; fromUri and timestamp flow the other way.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;
    LocalBroadcastManager broadcaster;
    ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Broadcasts progress for one request and reports cancellation back to the download code
     * through the return value of onProgress.
     */
    final class ProgressListener implements DownloadUtils.Listener {
        private String fromUri;
        private Intent intent;
        private long totalBytes;
        boolean cancelled;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long bytes) {
            if(!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, bytes, totalBytes, intent);
            }
            // Once the flag is set, no more progress is broadcast and true is returned to the
            // caller.
            return cancelled;
        }

        // Bytes between progress updates: 5% of the total, but no less than 2 MB
        @Override
        public final int getProgressInterval() {
            // Example: a 100 MB total gives 5,242,880 bytes, about 5 MB; 10 MB gives 524,288, so
            // the 2,097,152-byte floor applies, as it also does while the total is still 0.
            return Math.max((int) (0.05d * totalBytes), 2 * 1024 * 1024);
        }
    }

    /**
     * Returns the target file on success or when an existing file is kept, and null when either
     * argument is null or an IOException occurs, in which case an error broadcast has already been
     * sent.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if(fromUri == null || toPath == null) {
            return null;
        }

        File targetFile = new File(toPath);
        // A directory target gets a file name guessed from the URI and the file is created inside
        // that directory.
        if(targetFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if(filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            targetFile = new File(targetFile, filename);
        }
        // With overwrite off, an existing file is returned as it is, without downloading or
        // broadcasting DOWNLOADING.
        if(!overwrite && targetFile.exists()) {
            return targetFile;
        }
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if(wifiLock != null) {
                // Not reference-counted, so the single release in finally frees it; a failed
                // acquire is only logged and the download still runs.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                }
                catch(UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            broadcastDownloading(fromUri, targetFile.getAbsolutePath(), intent);
            // The listener gets its own copy of the request intent and is kept in a field so that
            // cancel handling can flag it.
            progressListener = new ProgressListener(fromUri, new Intent(intent));
            DownloadUtils.download(fromUri, targetFile, acceptHeader, unacceptableMimeTypes, progressListener);
            return targetFile;
        }
        catch(IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
        }
        finally {
            if(wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(FileDownloader.this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            // This runs before the intent is queued, so a cancel can take effect while
            // onHandleIntent is busy with a download.
            if(action != null && action.equals("com.mivorio.dev452380.app474854.FileDownloader.action.CANCEL")) {
                String cancelUri = intent.getStringExtra("com.mivorio.dev452380.app474854.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.mivorio.dev452380.app474854.extra.TIMESTAMP", 0);
                // A zero timestamp on either side skips the check; otherwise the cancel must be no
                // older than the running request. Example: running at 100, a cancel at 90 is
                // ignored, while one at 100 or later applies.
                boolean timeStampOk = (cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp);
                // A null URI cancels whatever is running, an empty URI never matches, and any
                // other URI must equal the running request's URI.
                if(cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && timeStampOk)) {
                    cancelled = true;
                    if(progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }

        // Every intent, CANCEL included, is still queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Flags any download still running, so its listener stops broadcasting and reports the
        // cancellation.
        cancelled = true;
        if(progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Queued cancel intents also arrive here and are ignored.
        if ("com.mivorio.dev452380.app474854.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // handled in onStartCommand
            return;
        }
        fromUri = intent.getStringExtra("com.mivorio.dev452380.app474854.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev452380.app474854.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev452380.app474854.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev452380.app474854.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev452380.app474854.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev452380.app474854.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri,getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation wins over a returned file. A null file without cancellation needs nothing
        // more here, because downloadFile has already broadcast the error.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        }
        else if(file != null) {
            broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
        }
    }

    /**
     * Each broadcast first copies the caller's extras and then sets FROM_URI and its own values,
     * which override any caller extras of the same name, so receivers can match the event to their
     * request.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev452380.app474854.FileDownloader.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null) {
            localIntent.putExtras(intent);
        }
        localIntent.putExtra("com.mivorio.dev452380.app474854.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.mivorio.dev452380.app474854.extra.ERROR_MESSAGE", errorMessage);
        broadcaster.sendBroadcast(localIntent);
    }
    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev452380.app474854.FileDownloader.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null) {
            localIntent.putExtras(intent);
        }
        localIntent.putExtra("com.mivorio.dev452380.app474854.extra.FROM_URI", fromUri);
        broadcaster.sendBroadcast(localIntent);
    }
    private void broadcastDownloading(String fromUri, String path, Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev452380.app474854.FileDownloader.broadcast.DOWNLOADING");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null) {
            localIntent.putExtras(intent.getExtras());
        }
        localIntent.putExtra("com.mivorio.dev452380.app474854.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.mivorio.dev452380.app474854.extra.TO_PATH", path);
        broadcaster.sendBroadcast(localIntent);
    }
    private void broadcastDownloaded(String fromUri, String path, Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev452380.app474854.FileDownloader.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null) {
            localIntent.putExtras(intent.getExtras());
        }
        localIntent.putExtra("com.mivorio.dev452380.app474854.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.mivorio.dev452380.app474854.extra.TO_PATH", path);
        broadcaster.sendBroadcast(localIntent);
    }
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev452380.app474854.FileDownloader.broadcast.PROGRESS");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null) {
            localIntent.putExtras(intent.getExtras());
        }
        localIntent.putExtra("com.mivorio.dev452380.app474854.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.mivorio.dev452380.app474854.extra.PROGRESS_BYTES", progressBytes);
        localIntent.putExtra("com.mivorio.dev452380.app474854.extra.TOTAL_BYTES", totalBytes);
        broadcaster.sendBroadcast(localIntent);
    }
}
