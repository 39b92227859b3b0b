/*
 * Reads three boolean cache settings from the default SharedPreferences through a static context.
 * Each getter reads on every call, so a changed setting takes effect at once. All of them need
 * init to have run, since the context is null before it.
 */
package com.mivorio.dev452380.app474854;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The cache settings, read from the app's default preferences. AudioCacheService.onCreate calls
 * init, and its context also gives AudioCacheMap the cache directory.
 */
public final class CachePreferences {
    static Context context;

    static void init(Context c) {
        // Keeps the application context rather than the caller's, so the static field holds on to
        // no activity.
        context = c.getApplicationContext();
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isCacheEnabled() {
        // Unset values default to caching on, keeping on and auto download off.
        return preferences().getBoolean("cache_enabled", true);
    }

    public static boolean isKeepCache() {
        return preferences().getBoolean("keep_cache", true);
    }

    public static boolean isAutoDownload() {
        return preferences().getBoolean("auto_download", false);
    }
}
