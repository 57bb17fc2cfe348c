package com.mivorio.dev746621.app1059582;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The audio cache switches, read from the app's default preferences. Until init() has been given
 * a Context, and for a switch never set, the defaults apply: caching on, downloads kept, no
 * prefetch.
 */
public final class CachePreferences {
    private static Context appContext;

    private CachePreferences() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** The application Context given to init(), or null before it. */
    static Context getContext() {
        return appContext;
    }

    public static boolean isCacheEnabled() {
        return get("cache_enabled", true);
    }

    public static boolean keepDownloads() {
        return get("cache_keep_downloads", true);
    }

    public static boolean prefetchEnabled() {
        return get("cache_prefetch", false);
    }

    private static boolean get(String key, boolean defaultValue) {
        Context context = appContext;
        if (context == null) {
            return defaultValue;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(key, defaultValue);
    }
}
