/*
 * Gives the app-name string resource id and resolves any string resource id to its text through a
 * Context.
 */
package com.mivorio.dev452380.app474854;

import android.content.Context;

public class AppInfo {

    public static int getNameResId(Context context) {
        return R.string.app_name;
    }

    public static String getName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
