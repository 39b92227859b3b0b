/*
 * Runs each load request on the IntentService worker thread, one at a time, and answers every
 * request with exactly one local broadcast. The map is registered only when the read succeeds. The
 * reply carries the filename so listeners can match it to their request.
 */
package com.mivorio.dev452380.app474854;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache map file E.FILENAME, registers the map with AudioCacheService.putCacheMap and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR, echoing E.MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action = "com.mivorio.dev452380.app474854.AudioCacheLoader.broadcast.LOADED";
        try {
            // read runs before putCacheMap, so any failure leaves the registered maps unchanged.
            // FileNotFoundException is caught first, so a missing file reports FILE_NOT_FOUND
            // rather than ERROR.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
        } catch (FileNotFoundException e) {
            action = "com.mivorio.dev452380.app474854.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (Exception e) {
            e.printStackTrace();
            action = "com.mivorio.dev452380.app474854.AudioCacheLoader.broadcast.ERROR";
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // MERGE_AND_DELETE defaults to false when the request lacks it.
        reply.putExtra("com.mivorio.dev452380.app474854.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev452380.app474854.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
