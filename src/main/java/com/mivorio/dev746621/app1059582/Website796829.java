/*
 * An Android activity that hosts one WebView and opens it on a bundled asset page named by the
 * start intent, on restored state, or on a URL from a string resource. PageClient decides per
 * navigation whether the WebView loads the URL or whether it goes to another app: internal links,
 * tel, sms, mailto, geo, market and vnd.youtube open through intents, and with externalLinks set
 * other non-loadable URLs open in the browser. pageUrl, lastUrl and isLoading are shared by the
 * clients, the options menu and the lifecycle methods: onPageStarted records the page, refresh and
 * the error dialog reload it, and the refresh item shows progress while loading. ChromeClient
 * answers page geolocation requests only after runtime location permission, keeping the WebView
 * callback pending until onRequestPermissionsResult answers it under request code 1.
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
import android.support.v4.content.ContextCompat;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website796829 extends MivorioActivity {
	WebView					webView;
	MenuItem				refreshItem;
	int						defaultMenuIndex      = -1;
	private int				lastError             = -1;
	/**
	 * When true, handleUrl sends URLs the WebView can't load to the browser, and the sms branch is
	 * skipped so sms links take that same external path.
	 */
	private boolean			externalLinks         = false;
	/**
	 * Set by onResume and cleared by onPause; handleLoadError shows its dialog only while this is
	 * true.
	 */
	private boolean			isResumed;
	/**
	 * True between onPageStarted and onPageFinished; onCreateOptionsMenu reads it to show progress
	 * on a menu built mid-load.
	 */
	private boolean			isLoading             = false;
	/**
	 * Last non-blank URL a page load started with; refresh and the retry button reload it, and
	 * handleLoadError reacts only to errors for this URL.
	 */
	private String			pageUrl;
	/**
	 * Gates both the WebView geolocation setting and whether ChromeClient grants location prompts
	 * at all.
	 */
	private boolean			geolocationEnabled    = false;
	/**
	 * Drives the zoom, overview and wide-viewport settings together in onCreate.
	 */
	private boolean			zoomEnabled           = true;
	/**
	 * Holds a WebView geolocation request while the runtime permission flow runs;
	 * onRequestPermissionsResult answers it and clears both fields.
	 */
	private GeolocationPermissions.Callback	pendingGeoCallback = null;
	private String							pendingGeoOrigin    = null;
	/**
	 * Both location permissions are requested together, with request code 1.
	 */
	private static String[] locationPermissions = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
	};
	private static AdPolicy adPolicy = new AdPolicy();

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTypeName() {
		return "Website";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Website796829_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		// Whether ads show is left to the shared AdPolicy, queried with this activity and the
		// fixed key "none".
		return adPolicy.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void attachAds() {
		super.attachAds();
		// Loads the banner into contentAdLayout after the base class has attached its own ads.
		AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdSize.DEFAULT);
	}

	/**
	 * Expands the refresh item's action view as a progress indicator; it does nothing until the
	 * options menu has been built.
	 */
	protected final void setRefreshing() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Website796829_activity_title);
		// The sync manager must exist before getInstance() is used in onResume, onPause and
		// onPageFinished.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);

		// Need to provide a WebChromeClient to receive any required JS runtime
		// messages like errors
		// and onJsAlert...
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		// Developer can override certain page opening behaviour using a
		// WebViewClient
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web databases live under the app's private data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode and third-party cookie settings are applied only on Lollipop and
		// later, where those APIs exist.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom stays available when enabled, but the on-screen zoom buttons are hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// A download is handed to any app that can view the URL with its MIME type; if none can,
		// the URL opens in the browser.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength) {
				Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
				downloadIntent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(downloadIntent);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openInBrowser(webView.getContext(), url);
				}
			}
		});
		String navigationPage = "";
		Intent startIntent = getIntent();
		if (startIntent != null) {
			navigationPage = startIntent.getStringExtra(IntentHelper.NAVIGATION_PAGE);
		}
		// getStringExtra gives null when the extra is absent, so both null and empty fall through
		// to the other sources.
		if (navigationPage != null && !navigationPage.equals("")) {
			String url = "file:///android_asset/Website796829" + navigationPage;
			webView.loadUrl(url);
		} else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Website796829_webview_content));
			}
		}
		// The banner is loaded here as well as in attachAds.
		AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdSize.DEFAULT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// A page may already be loading before the menu is built, so the refresh progress is shown
		// here to match onPageStarted.
		if (isLoading) {
			setRefreshing();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks WebView history; it is consumed only when the WebView exists and can go
		// back, otherwise default back handling runs. webView can be null after a renderer crash.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// pageUrl is preferred over reload() because after a load error the WebView shows
				// about:blank, and reload() would reload the blank page.
				if (pageUrl != null) {
					webView.loadUrl(pageUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		default:
			return super.onOptionsItemSelected(menuItem);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The WebView is paused through reflection, and cookie syncing stops while the activity is
		// in the background.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		isResumed = false;
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Code 1 matches the location requests made by ChromeClient. Location is granted only if
		// every result is granted, so an empty result array counts as denial. The final false
		// tells the WebView not to remember the decision.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {

			boolean permissionGranted = false;
			if (grantResults.length > 0) {
				permissionGranted = true;
				for (int grant : grantResults) {
					if (grant != PackageManager.PERMISSION_GRANTED) {
						permissionGranted = false;
						break;
					}
				}
			}
			pendingGeoCallback.invoke(pendingGeoOrigin, permissionGranted, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resumes the WebView and restarts cookie syncing, the reverse of onPause.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		isResumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Saved WebView history is restored in onCreate when no navigation page extra is
			// given.
			webView.saveState(outState);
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

	// Calls a no-argument WebView method by name, ignoring it if unavailable
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	/**
	 * WebViewClient whose lastUrl records the most recent URL handled or handed to another app, so
	 * a later about:blank navigation can be redirected back to it.
	 */
	private final class PageClient extends WebViewClient {
		String	lastUrl	= "";

		/**
		 * Only failures of the current page matter, so resource errors for other URLs are ignored.
		 * The page is replaced with about:blank, whose history onPageFinished then clears. The
		 * dialog is skipped when the activity is paused or finishing, so it never opens on a
		 * window that isn't showing.
		 */
		private void handleLoadError(final WebView view, final String url) {
			if (pageUrl != null && pageUrl.equals(url)) {
				view.loadUrl("about:blank");
				if (isResumed && !isFinishing()) {
					final android.support.v7.app.AlertDialog.Builder builder;
					builder = new android.support.v7.app.AlertDialog.Builder(Website796829.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							if (pageUrl != null) {
								view.loadUrl(pageUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		/**
		 * lastUrl is recorded before the attempt so an about:blank navigation can send this URI
		 * out again. Any exception becomes a toast and a false result.
		 */
		private boolean launchIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Returning true means the WebView must not load the URL; returning false lets it load.
		 * Checks run in order: internal links first, then each special scheme, then the
		 * externalLinks path, then plain in-WebView loading.
		 */
		private boolean handleUrl(final WebView view, final Uri uri) {

			final String scheme = uri.getScheme();
			final String url = uri.toString();
			// An internal link is always consumed, even when opening it failed and only a toast is
			// shown.
			if (UriUtils.isInternalLink(uri)) {
				if (!IntentHelper.openInternalLink(Website796829.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
							Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// tel links are turned into a dial URI and opened with ACTION_DIAL, which shows
				// the dialer without placing a call.
				final Uri phoneUri = UriUtils.toDialUri(uri);
				final Uri intentUri = IntentFactory.prepareUri(phoneUri, 5432);
				startIntentWithFallback(Intent.ACTION_DIAL, intentUri, R.string.dialer_not_available);
				return true;
			}

			// SMS
			else if (!Website796829.this.externalLinks
					&& ("sms".equals(scheme) || "smsto".equals(scheme))) {
				final Uri intentUri = IntentFactory.prepareUri(uri, 5432);
				launchIntent(intentUri, scheme);
				return true;
			}

			// Email
			else if ("mailto".equals(scheme)) {
				final Uri intentUri = IntentFactory.prepareUri(uri, 5418);
				startIntentWithFallback(Intent.ACTION_VIEW, intentUri, R.string.no_email_clients_configured);
				return true;
			}

			// Map
			else if ("geo".equals(scheme)) {
				final Uri intentUri = IntentFactory.prepareUri(uri, 5418);
				startIntentWithFallback(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_map_location);
				return true;
			}

			// Market
			else if ("market".equals(scheme)) {
				final Uri intentUri = IntentFactory.prepareUri(uri, 5432);
				startIntentWithFallback(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_market_link);
				return true;
			}

			// YouTube
			else if ("vnd.youtube".equals(scheme)) {
				final Uri intentUri = IntentFactory.prepareUri(uri, 5383);
				startIntentWithFallback(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_url);
				return true;
			} else if (Website796829.this.externalLinks) {
				Uri intentUri = null;
				String intentUrl = null;
				try {
					// See if we are excluded from intercepting this URI
					if (UriUtils.isLoadableInWebView(uri)) {
						lastUrl = url;
						return false;
					}
					intentUri = IntentFactory.toExternalUri(uri);
					intentUrl = intentUri.toString();
					try {
						IntentHelper.openInBrowser(view.getContext(), intentUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
								.show();
					}
					lastUrl = intentUrl;
					return true;
				} catch (Exception e) {
				}
				// Falling through here means an exception was raised. A loadable URI is consumed
				// with a toast. If conversion succeeded but opening failed, the converted URI is
				// toasted and recorded. Otherwise the original URI is toasted.
				if (UriUtils.isLoadableInWebView(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shortenForDisplay(UriUtils.toDisplayString(uri))),
							Toast.LENGTH_SHORT).show();
				} else if (intentUri != null) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT)
							.show();
					lastUrl = intentUrl;
					return true;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
							Toast.LENGTH_SHORT).show();
				}
				lastUrl = url;
				return true;
			} else {
				// The bundled webkit asset path loads directly and leaves lastUrl unchanged.
				if ("file:///android_asset/webkit/".equals(url)) {
					return false;
				}
				// about:blank is never loaded through here. If lastUrl used one of the handed-off
				// schemes, it is dispatched again through handleUrl; otherwise lastUrl is reloaded
				// in the WebView.
				if ("about:blank".equalsIgnoreCase(url)) {
					Uri lastUri = Uri.parse(this.lastUrl);
					if (lastUri != null) {
						String lastScheme = lastUri.getScheme();
						if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
								|| "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
								|| "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
							handleUrl(view, lastUri);
							return true;
						}
					}
					view.loadUrl(this.lastUrl);
					return true;
				}
				lastUrl = url;
				return false;
			}
		}

		/**
		 * Starts action on the URI and records it in lastUrl. An errorMessage of 0 suppresses the
		 * failure toast.
		 */
		private boolean startIntentWithFallback(final String action, final Uri uri, final int errorMessage) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessage != 0) {
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		@Override
		public final void onLoadResource(WebView view, String url) {

		}

		/**
		 * Stops the progress indicator and flushes cookies. Clearing history on about:blank leaves
		 * the back key nothing to return to after an error page.
		 */
		@Override
		public final void onPageFinished(WebView view, String url) {
			isLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();

			// Erase history if url is about:blank
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		/**
		 * about:blank is not recorded, so refresh and the retry button still target the real page.
		 */
		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {

			// Ignore about:blank
			if (!url.equals("about:blank")) {
				pageUrl = url;
			}
			isLoading = true;
			setRefreshing();
		}

		@Override
		public final void onReceivedError(final WebView view, final int errorCode, final String description,
				final String failingUrl) {
			handleLoadError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(final WebView view, final WebResourceRequest request,
				final WebResourceError error) {
			// This variant also reports sub-resource failures, which handleLoadError filters out
			// by comparing with pageUrl.
			handleLoadError(view, request.getUrl().toString());
		}

		/**
		 * After a renderer crash the WebView is destroyed and webView is nulled, so later code
		 * must null-check it. Returning true tells the system the crash was handled, so the app
		 * process is not killed.
		 */
		@Override
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// WebView has crashed... destroy it
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Same dispatch as the String overload, without its null or empty check.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {

			// A null or empty URL is consumed so the WebView never tries to load it.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}
	}

	/**
	 * WebChromeClient handling database quota growth and geolocation prompts.
	 */
	private final class ChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Each overflow grants twice the estimated size; for example, an estimate of 5 MB
			// yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin,
				final GeolocationPermissions.Callback callback) {
			// When both location permissions are already held, the origin is granted at once
			// without a dialog.
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Website796829.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(Website796829.this,
								Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
					return;
				}
				// The request stays pending until a dialog button, a cancel, or
				// onRequestPermissionsResult answers it.
				pendingGeoCallback = callback;
				pendingGeoOrigin = origin;
				// If a rationale should be shown, OK asks for the permissions, while Cancel or
				// dismissing the dialog denies the origin. Permission results arrive in
				// onRequestPermissionsResult.
				if (ActivityCompat.shouldShowRequestPermissionRationale(Website796829.this,
						Manifest.permission.ACCESS_FINE_LOCATION)
						|| ActivityCompat.shouldShowRequestPermissionRationale(Website796829.this,
								Manifest.permission.ACCESS_COARSE_LOCATION)) {
					String message = getString(R.string.location_permission_request);
					DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Website796829.this, locationPermissions, 1);
								break;
							default:
								break;
							}

						}
					};
					final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website796829.this);
					builder.setMessage(message);
					builder.setPositiveButton(android.R.string.ok, buttonListener);
					builder.setNegativeButton(android.R.string.cancel, buttonListener);
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						}
					});
					final android.support.v7.app.AlertDialog dialog = builder.create();
					dialog.show();
				} else {
					// No rationale is needed, so the system permission request runs directly with
					// code 1.
					ActivityCompat.requestPermissions(Website796829.this, locationPermissions, 1);
				}
			} else {
				// With geolocation disabled, every origin is denied without asking the user.
				callback.invoke(origin, false, false);
				return;
			}

		}
	}
}
