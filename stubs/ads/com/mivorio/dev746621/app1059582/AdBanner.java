/*
 * Stand-in for the outside ad service's banner: the app has no ad network here, so it shows nothing.
 */
package com.mivorio.dev746621.app1059582;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdBanner {
    private AdBanner() {
    }

    /** Would load a banner into the layout (which may be null); shows none. */
    public static void load(Activity activity, LinearLayout layout, AdSettings.AdSize size) {
    }

    /** Would refresh the banners on return to a screen; there are none. */
    public static void refresh() {
    }
}
