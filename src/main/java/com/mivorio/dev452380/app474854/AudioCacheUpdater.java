/*
 * Handles one SET_DOWNLOADED request at a time on the IntentService worker thread. It takes the
 * registered map, or else reads the saved map or makes an empty one of default size, and registers
 * it. It then marks the key as downloaded with its file and writes the whole map back. Every
 * handled request ends in one local broadcast that repeats the request's extras.
 */
package com.mivorio.dev452380.app474854;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * SET_DOWNLOADED: records the downloaded file E.PATH of E.KEY in the cache map of
 * E.AUDIO_CACHE_FILENAME (registered or read from its file, then written back) and broadcasts
 * SAVED with all request extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT), CANCELLED when the file
 * is gone, or ERROR. Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions return without any reply broadcast.
        if (!AudioCacheService.ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev452380.app474854.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev452380.app474854.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev452380.app474854.extra.PATH");
        String action = "com.mivorio.dev452380.app474854.AudioCacheUpdater.broadcast.SAVED";
        try {
            // A null PATH extra makes new File throw NullPointerException, which the catch turns
            // into ERROR.
            if (new File(path).exists()) {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = getFileStreamPath(filename).exists() ? AudioCacheMap.read(this, filename)
                            : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    // The map is registered before it is changed, so later getCacheMap calls see
                    // the same object.
                    AudioCacheService.putCacheMap(filename, map);
                }
                map.setPath(key, path);
                map.setHasFile(key, true);
                // The status is set last, after the path and file flag, so a status listener that
                // reads the item sees both already updated.
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.write(this, filename);
            } else {
                action = "com.mivorio.dev452380.app474854.AudioCacheUpdater.broadcast.CANCELLED";
            }
        } catch (Exception e) {
            // Any exception, including a failed read or write, gives ERROR; by then the map may
            // already be registered and changed in memory.
            e.printStackTrace();
            action = "com.mivorio.dev452380.app474854.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
