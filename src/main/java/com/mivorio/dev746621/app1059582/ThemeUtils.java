package com.mivorio.dev746621.app1059582;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours of the audio controls, taken from the theme (the toolbar's theme overlay in particular). */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource a reference attribute of the theme points to, e.g. R.attr.toolbar_theme; 0 if none. */
    static int getToolbarThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context getThemedContext(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The theme's foreground: its primary text colour (white on a dark toolbar). */
    static int getBaseColor(Context themed) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, Color.WHITE);
        }
        finally {
            a.recycle();
        }
    }

    /** The active colour dimmed by the theme's disabled alpha, for indicators that are off. */
    static int getInactiveColor(Context themed, int activeColor) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float disabledAlpha;
        try {
            disabledAlpha = a.getFloat(0, 0.5f);
        }
        finally {
            a.recycle();
        }
        int alpha = Math.round(Color.alpha(activeColor) * disabledAlpha);
        return Color.argb(alpha, Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }

    /** A colour attribute of the theme, e.g. R.attr.colorPrimary; black if the theme lacks it. */
    static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return Color.BLACK;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return ContextCompat.getColor(context, value.resourceId);
    }
}
