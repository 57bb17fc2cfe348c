/*
 * Shows web content in a WebView and routes the links a page opens to other apps or back into the
 * view. onCreate sets up the WebView with ChromeClient, which answers geolocation and
 * database-quota requests, and WebClient, which decides per URL whether the view loads it and
 * tracks page state. The start page comes from an intent extra naming a file under the assets,
 * else from saved state, else from a string resource. WebClient keeps currentUrl and loading up to
 * date, and the refresh item, the error dialog and the retry button read them. geoCallback and
 * geoOrigin carry a pending location prompt from ChromeClient to onRequestPermissionsResult.
 */
package com.mivorio.dev746621.app1059582;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

/**
 * The lifecycle methods pause and resume the WebView and cookie syncing, and webView is
 * null-checked in most of them because it is destroyed and cleared if the render process dies.
 */
public class Html159315 extends MivorioActivity {
    /**
     * Stays -1 until onCreate finds this class in the activity class array, and stays -1 if no
     * entry matches.
     */
    int activityIndex;
    private int lastIndex;
    /**
     * Holds the last non-blank URL seen in onPageStarted, and is null before any page starts;
     * refresh, the error check and retry all read it.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause, so the error dialog is only built while the activity is
     * in the foreground.
     */
    private boolean resumed;
    /**
     * Set by onPageStarted and cleared by onPageFinished, and checked when the menu is created
     * late.
     */
    private boolean loading;
    /**
     * When false, onCreate leaves WebView geolocation off and ChromeClient denies every prompt.
     */
    private boolean geolocationEnabled;
    /**
     * Drives all four zoom-related WebView settings in onCreate at once.
     */
    private boolean zoomEnabled;
    /**
     * Holds a location prompt waiting for a permission result, and is cleared once that result is
     * delivered.
     */
    private GeolocationPermissions.Callback geoCallback;
    private String geoOrigin;
    /**
     * When true, handleUrl keeps only URLs the WebView can load and sends the rest to a browser,
     * and sms links no longer get their own branch.
     */
    private boolean useExternalHandler;
    private static String[] locationPermissions;
    WebView webView;

    private static MivorioActivity.AdPolicy adPolicy;

    /**
     * Null until onCreateOptionsMenu runs, so every use of it is null-checked.
     */
    MenuItem refreshItem;

    /**
     * Invokes a public no-argument WebView method by name, so lifecycle calls compile regardless
     * of the SDK in use. Every reflection failure is swallowed, and nothing happens once webView
     * is null.
     */
    private void callWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(this.webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }

        }
    }


    @Override
    public final String[] getActivityClasses() {
        // Same array that onCreate searches to work out activityIndex.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected final String getActivityTypeName() {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Html159315_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adPolicy.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.webview_main);
    }

    @Override
    public final void afterCreate() {
        super.afterCreate();
    }

    /**
     * Expanding the action view shows the refresh item as busy, and onPageFinished collapses it;
     * before the menu exists this does nothing and onCreateOptionsMenu applies it later.
     */
    protected final void setRefreshing() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.activityIndex == -1) {
            // Find the position of this activity among the configured activity classes.
            String[] activityClasses = this.getResources().getStringArray(R.array.activity_000_classes);
            String className = this.getClass().getName();
            String packagePrefix = this.getPackageName() + ".";

            int foundIndex = -1;
            // The match needs the app package name plus "." plus the entry to equal the class's
            // full name. With package name "a.b" and entry "Html159315", only a class named
            // "a.b.Html159315" matches, and the first match wins.
            for (int index = 0, len = activityClasses.length; index < len; index++) {
                String entry = activityClasses[index];
                if (className.equals(packagePrefix + entry)) {
                    foundIndex = index;
                    break;
                }
            }

            this.activityIndex = foundIndex;
        }

        this.setActivityTitle(R.string.Html159315_activity_title);
        // Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
        // onPageFinished.
        CookieSyncManager.createInstance(this);

        this.webView = (WebView) this.findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new Html159315.ChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        this.webView.setWebViewClient(new Html159315.WebClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Only has an effect on older WebViews; newer ones manage the database location
        // themselves.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");

        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies need API 21, so older devices keep the
        // defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Built-in zoom is on while the on-screen buttons are hidden, so with zoomEnabled users
        // zoom by pinching alone.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads go to whatever app handles the URL and MIME type, and fall back to a browser
        // when no such app exists.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {
                Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
                downloadIntent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    Html159315.this.startActivity(downloadIntent);
                } catch (ActivityNotFoundException unused) {
                    IntentHelper.openInBrowser(Html159315.this.webView.getContext(), url);
                }
            }
        });
        String navigationPage = "";
        Intent initialIntent = this.getIntent();
        if (initialIntent != null) {
            // getStringExtra returns null when the extra is absent, so the check below covers both
            // null and empty.
            navigationPage = initialIntent.getStringExtra(IntentHelper.NAVIGATION_PAGE);
        }

        if (navigationPage != null && !navigationPage.equals("")) {
            String fullUrl = "file:///android_asset/Html159315" + navigationPage;
            this.webView.loadUrl(fullUrl);
        } else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(this.getString(R.string.Html159315_webview_content));
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // If a page is already loading when the menu is built, the busy state missed by
        // setRefreshing is applied here.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            this.setRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Web history is walked back first, and the activity handles
        // the key only when there is none left.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            // Consuming the key here keeps the activity open while page history remains.
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        } else {
            if (this.webView != null) {
                // Reloads the last real URL rather than the current one, so after an error has
                // swapped in about:blank, refresh goes back to the failed page.
                if (this.currentUrl != null) {
                    this.webView.loadUrl(this.currentUrl);
                } else {
                    this.webView.reload();
                }
            }

            return true;
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // The WebView is paused before cookie syncing stops, and resumed is cleared so no error
        // dialog appears while in the background.
        this.callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        boolean permitted = true;
        // Request code 1 matches both requestPermissions calls in ChromeClient. Location is
        // granted only if every result is granted. An empty result array, as from an
        // interrupted request, counts as denied.
        if (requestCode == 1 && this.geoCallback != null && this.geoOrigin != null) {
            if (grantResults.length > 0) {
                int count = grantResults.length;

                int result;
                for (int index = 0; index < count; ++index) {
                    result = grantResults[index];
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        permitted = false;
                        break;
                    }
                }
            } else {
                permitted = false;
            }

            // The last argument false means the decision is not remembered, so the page may prompt
            // again later, and the pending prompt is cleared so a later result cannot answer it
            // twice.
            this.geoCallback.invoke(this.geoOrigin, permitted, false);
            this.geoCallback = null;
            this.geoOrigin = null;
        } else {
            // Any other request code or a result with no pending prompt is left to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onPause in reverse order, with the superclass resumed first.
        this.callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            // Writes the WebView back list into the bundle that onCreate restores when no intent
            // extra is given.
            this.webView.saveState(outState);
        }

    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    static {
        adPolicy = new AdPolicy();
        // Both fine and coarse are requested together and must both be granted for the prompt to
        // succeed.
        locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    }

    public Html159315() {
        // activityIndex -1 makes onCreate look up the index, and zoom starts enabled while
        // geolocation starts disabled.
        this.activityIndex = -1;
        this.lastIndex = -1;
        this.useExternalHandler = false;
        this.loading = false;
        this.geolocationEnabled = false;
        this.zoomEnabled = true;
        this.geoCallback = null;
        this.geoOrigin = null;
    }

    /**
     * Handles the database quota and geolocation prompts for the WebView that onCreate attaches it
     * to.
     */
    private final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                                  long estimatedSize, long totalQuotaUsed,
                                                  WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the estimate: a page asking for 5,000,000 bytes is allowed 10,000,000.
            quotaUpdater.updateQuota(2L * estimatedSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (Html159315.this.geolocationEnabled) {
                // With both permissions already held, the
                // origin is granted at once and not retained.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html159315.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Html159315.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // The prompt is stored before any request is made, because
                // onRequestPermissionsResult and the dialog listeners answer through these fields.
                Html159315.this.geoCallback = callback;
                Html159315.this.geoOrigin = origin;
                // When the system asks for no explanation, the request goes straight out;
                // otherwise the explanatory dialog below is shown first.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Html159315.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(Html159315.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(Html159315.this, Html159315.locationPermissions, 1);
                    return;
                }
                String message = Html159315.this.getString(R.string.location_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            // The negative button denies the page, and the positive button goes on to
                            // the system request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                geoCallback.invoke(geoOrigin, false, false);
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Html159315.this, Html159315.locationPermissions, 1);
                                return;
                            default:
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog without a button denies the page just as Cancel
                        // does.
                        geoCallback.invoke(geoOrigin, false, false);
                    }
                };
                (new android.support.v7.app.AlertDialog.Builder(Html159315.this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
                return;
            }

            // Reached only when geolocation is disabled, so the page is always refused.
            callback.invoke(origin, false, false);
        }
    }

    /**
     * Chooses per URL whether the WebView loads it, keeps the load flags and refresh item in step,
     * and turns failed page loads into a retry dialog.
     */
    private final class WebClient extends WebViewClient {
        /**
         * Last URL routed or handed to another app; handleUrl reads it when about:blank comes back
         * to the view.
         */
        String lastUrl;

        private WebClient() {
            this.lastUrl = "";
        }


        /**
         * Only a failure of currentUrl, the page itself, counts, so a failed image or script with
         * another URL is ignored. The page is replaced by about:blank, and since onPageStarted
         * never stores about:blank, Retry reloads the page that failed.
         */
        private void showErrorDialogIfFailed(final WebView view, String failedUrl) {
            if (Html159315.this.currentUrl != null && Html159315.this.currentUrl.equals(failedUrl)) {
                view.loadUrl("about:blank");
                // Skips the dialog when the activity is paused or closing, as a dialog cannot be
                // shown then.
                if (Html159315.this.resumed && !Html159315.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html159315.this);
                    builder.setTitle("No Internet connection");

                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int i) {
                            if (Html159315.this.currentUrl != null) {
                                view.loadUrl(Html159315.this.currentUrl);
                            }

                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }

            }
        }

        private boolean launchExternalIntent(Uri uri, String scheme) {
            // Recorded before starting the activity so the about:blank branch of handleUrl can
            // send this link out again.
            this.lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                Html159315.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Html159315.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }


        /**
         * Returns true when the WebView must not load the URL itself, and false when it should.
         * App links are checked first. tel always goes to the dialer, and sms/smsto go out only
         * when useExternalHandler is off.
         */
        private boolean handleUrl(WebView view, Uri fullUri) {
            Uri externalUri = null;
            String scheme = fullUri.getScheme();
            String url = fullUri.toString();
            String externalUrl = null;
            // App-internal links are checked before any scheme, and the view never loads them,
            // even when opening fails.
            if (UriUtils.isInternalLink(fullUri)) {
                boolean success = IntentHelper.openInternalLink(Html159315.this, fullUri);
                if (!success) {
                    Toast.makeText(Html159315.this.getApplicationContext(), Html159315.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fullUri)), Toast.LENGTH_SHORT).show();
                }

                this.lastUrl = fullUri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // The dial intent is built from a rewritten URI, and launchIntentWithFallback
                // shows the dialer toast if no app can take it.
                this.launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(fullUri), 5432), R.string.dialer_not_available);
                return true;
            }


            if (!Html159315.this.useExternalHandler) {
                if ("sms".equals(scheme) || "smsto".equals(scheme)) {
                    this.launchExternalIntent(IntentFactory.prepareUri(fullUri, 5432), scheme);
                    return true;
                }
            }

            // Each of these schemes goes to an ACTION_VIEW intent through launchIntentWithFallback
            // and is always consumed, with a scheme-specific toast on failure.
            if ("mailto".equals(scheme)) {
                this.launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(fullUri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                this.launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(fullUri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                this.launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(fullUri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                this.launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(fullUri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            if (Html159315.this.useExternalHandler) {
                try {
                    // URLs the WebView can load stay inside it; any other scheme is converted and
                    // opened in a browser.
                    if (UriUtils.isLoadableInWebView(fullUri)) {
                        this.lastUrl = url;
                        return false;
                    }

                    externalUri = IntentFactory.toExternalUri(fullUri);
                    externalUrl = externalUri.toString();
                    try {
                        IntentHelper.openInBrowser(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Html159315.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    this.lastUrl = externalUrl;
                    return true;
                } catch (Exception e) {
                    if (UriUtils.isLoadableInWebView(fullUri)) {
                        Toast.makeText(Html159315.this.getApplicationContext(), Html159315.this.getString(R.string.failed_to_open_url, UriUtils.shortenForDisplay(UriUtils.toDisplayString(fullUri))), Toast.LENGTH_SHORT).show();
                    } else if (externalUri != null) {
                        Toast.makeText(Html159315.this.getApplicationContext(), Html159315.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = externalUrl;
                        return true;
                    } else {
                        Toast.makeText(Html159315.this.getApplicationContext(), Html159315.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fullUri)), Toast.LENGTH_SHORT).show();
                    }

                    this.lastUrl = url;
                    return true;
                }
            }

            // This asset URL always loads in the WebView itself.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }

            // For example, after a tel link, lastUrl holds the dial URI, so a return to
            // about:blank re-runs the dial intent instead of loading a blank page.
            if ("about:blank".equalsIgnoreCase(url)) {
                // Returning from an external link: re-open it or reload the last page.
                Uri lastUri = Uri.parse(this.lastUrl);
                boolean redispatch = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        redispatch = true;
                    }

                    if (redispatch) {
                        this.handleUrl(view, lastUri);
                        return true;
                    }
                }

                // For a lastUrl with any other scheme, the WebView is pointed back at that URL.
                view.loadUrl(this.lastUrl);
                return true;
            } else {
                // Every URL not handled above is recorded and loaded by the WebView.
                this.lastUrl = url;
                return false;
            }
        }

        /**
         * A fallbackError of 0 shows no toast, and the false result is ignored by every caller in
         * handleUrl.
         */
        private boolean launchIntentWithFallback(final String action, final Uri uri, final int fallbackError) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                Html159315.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if (fallbackError != 0) {
                    Toast.makeText(Html159315.this.getApplicationContext(), fallbackError, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            Html159315.this.loading = false;
            if (Html159315.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Html159315.this.refreshItem);
            }

            // Cookies are flushed after each finished page so they survive a process restart.
            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                // Clearing history after the blank error page leaves no back entries, so the back
                // key then reaches the activity.
                view.clearHistory();
            }

        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that currentUrl keeps pointing at the real page for
            // refresh and retry.
            if (!url.equals("about:blank")) {
                Html159315.this.currentUrl = url;
            }

            Html159315.this.loading = true;
            Html159315.this.setRefreshing();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            this.showErrorDialogIfFailed(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // This form reports subresource failures too; the URL match in showErrorDialogIfFailed
            // filters them out.
            String failingUrl = request.getUrl().toString();
            this.showErrorDialogIfFailed(view, failingUrl);
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroying and clearing webView makes the null checks in the lifecycle, key, refresh
            // and save methods skip it, and returning true keeps the app process alive after the
            // renderer dies.
            if (Html159315.this.webView != null) {
                Html159315.this.webView.destroy();
                Html159315.this.webView = null;
            }

            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both override forms go through handleUrl, so routing is the same on every API level.
            return this.handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded and blocked, so the view does not load it.
            if (url != null && !url.equals("")) {
                Uri fullUri = Uri.parse(url);
                return this.handleUrl(view, fullUri);
            } else {
                this.lastUrl = url;
                return true;
            }
        }
    }
}
