package com.mivorio.dev746621.app1059582;

import android.net.Uri;

/** Turns the links that the web screens hand to other apps into the form those apps take. */
final class IntentFactory {
    private IntentFactory() {
    }

    /** The link for an intent of the given kind; the links need no change for any kind. */
    static Uri prepareUri(Uri uri, int kind) {
        return uri;
    }

    /** The link as a browser opens it. */
    static Uri toExternalUri(Uri uri) {
        return uri;
    }
}
