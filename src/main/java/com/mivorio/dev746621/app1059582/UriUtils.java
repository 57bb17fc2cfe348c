package com.mivorio.dev746621.app1059582;

import android.net.Uri;

/** Tests and display forms of the links that the web screens route. */
final class UriUtils {
    private static final int MAX_DISPLAY_LENGTH = 50;

    private UriUtils() {
    }

    /** The app's own links: mivorio://&lt;Screen&gt;/&lt;page&gt;. */
    static boolean isInternalLink(Uri uri) {
        return "mivorio".equalsIgnoreCase(uri.getScheme());
    }

    /** A tel: link as the dialer takes it, with the number alone. */
    static Uri toDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        while (number.startsWith("/")) {
            number = number.substring(1);
        }
        return Uri.fromParts("tel", number, null);
    }

    /** Local content that the WebView loads itself. */
    static boolean isLoadableInWebView(Uri uri) {
        String scheme = uri.getScheme();
        return "file".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme) || "data".equalsIgnoreCase(scheme)
                || "javascript".equalsIgnoreCase(scheme) || "content".equalsIgnoreCase(scheme);
    }

    static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    static String shortenForDisplay(String text) {
        return text.length() <= MAX_DISPLAY_LENGTH ? text : text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }
}
