/*
 * Handles save requests one at a time on the IntentService worker thread and sends exactly one
 * local broadcast per request, carrying the filename. The map must already be registered with
 * AudioCacheService; this service never reads the file and never creates a map.
 */
package com.mivorio.dev452380.app474854;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under E.FILENAME (AudioCacheService.getCacheMap) to that file and
 * broadcasts SAVED, CANCELLED (no map registered any more) or ERROR. Started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once when the service is created, before any request is handled; it uses
        // notification id 1 on channel audio_cache, while AudioCacheUpdater uses id 2.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = "com.mivorio.dev452380.app474854.AudioCacheSaver.broadcast.SAVED";
        if (map == null) {
            action = "com.mivorio.dev452380.app474854.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                // Only an IOException turns the reply into ERROR.
                map.write(this, filename);
            } catch (IOException e) {
                e.printStackTrace();
                action = "com.mivorio.dev452380.app474854.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
