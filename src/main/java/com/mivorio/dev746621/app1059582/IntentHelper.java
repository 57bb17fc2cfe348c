package com.mivorio.dev746621.app1059582;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;

/** Starts what the links of the web screens name: another screen, another app or a browser. */
final class IntentHelper {
    static final String NAVIGATION_PAGE = "com.mivorio.dev746621.app1059582.NAVIGATION_PAGE";

    private IntentHelper() {
    }

    /**
     * Opens mivorio://&lt;Screen&gt;/&lt;page&gt; as that screen at that page. Answers false when the
     * screen is not one of the app's or can't be started.
     */
    static boolean openInternalLink(MivorioActivity activity, Uri uri) {
        String screen = uri.getHost();
        if (screen == null || !Arrays.asList(activity.getActivityClasses()).contains(screen)) {
            return false;
        }
        String page = uri.getEncodedPath() == null ? "" : uri.getEncodedPath();
        if (uri.getEncodedQuery() != null) {
            page += "?" + uri.getEncodedQuery();
        }
        if (uri.getEncodedFragment() != null) {
            page += "#" + uri.getEncodedFragment();
        }
        try {
            activity.startActivity(new Intent().setClassName(activity, activity.getPackageName() + "." + screen)
                    .putExtra(NAVIGATION_PAGE, page));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The intent that hands a link of the given scheme to another app. */
    static Intent createIntent(Uri uri, String scheme) {
        boolean message = "sms".equals(scheme) || "smsto".equals(scheme);
        return new Intent(message ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /** Opens the URL in another app; throws ActivityNotFoundException when none takes it. */
    static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
