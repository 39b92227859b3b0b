/*
 * Reads values out of a context's theme. A style id found through getAttrResourceId can be laid
 * over a context with getThemedContext, and colours are then read from the wrapped context through
 * the private getColor.
 */
package com.mivorio.dev452380.app474854;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups for colouring the player controls like the toolbar.
 */
public class ThemeUtils {

    /**
     * The resource an attribute points at, such as the style in R.attr.toolbar_theme, or 0.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows attribute references through to the final resource; an
        // attribute the theme cannot resolve gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The context with the given style laid over its theme.
     */
    public static Context getThemedContext(Context context, int style) {
        return new ContextThemeWrapper(context, style);
    }

    public static int getTextColor(Context context) {
        // White is used when the theme has no primary text colour.
        return getColor(context, android.R.attr.textColorPrimary, Color.WHITE);
    }

    public static int getSecondaryColor(Context context, int fallbackColor) {
        return getColor(context, android.R.attr.textColorSecondary, fallbackColor);
    }

    public static int getAttrColor(Context context, int attr) {
        // A fallback of 0 is a fully transparent colour, so a missing attribute gives nothing
        // visible.
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallbackColor) {
        // TypedArray.getColor also resolves colour state lists, taking their default colour.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, fallbackColor);
        // The TypedArray is handed back to the system here, so it must not be read after this
        // line.
        a.recycle();
        return color;
    }
}
