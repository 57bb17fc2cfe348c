/*
 * Shows bundled HTML pages, or a page named by a string resource, in a WebView with JavaScript,
 * DOM storage, cookies, zoom settings and an ad banner. Each navigation passes through
 * shouldOverrideUrlLoading into handleUrl, which sends phone, mail, map, store and similar schemes
 * to other apps through intents and lets the WebView load everything else. Two URLs are shared:
 * currentUrl, taken from onPageStarted, drives refresh and error handling, while lastUrl, set by
 * handleUrl and its helpers, is replayed when about:blank is requested. Geolocation prompts park
 * their callback until onRequestPermissionsResult answers request code 1. Pause and resume forward
 * to the WebView and start or stop cookie syncing.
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
import android.view.MenuInflater;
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

public class Html159316 extends MivorioActivity
{
	/**
	 * Both permissions are requested together under request code 1, and the prompt is allowed only
	 * if every one of them is granted.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	/**
	 * Static, so one policy object serves every instance; shouldShowAds asks it with the key
	 * "none".
	 */
	private static AdPolicy adPolicy = new AdPolicy();

	/**
	 * True between onResume and onPause; handleLoadError shows its dialog only while this is true.
	 */
	private boolean resumed;
	WebView webView;
	MenuItem refreshItem;

	/**
	 * Last URL the WebView started loading, other than about:blank; refresh and the error Retry
	 * button reload it, and handleLoadError compares failures against it.
	 */
	private String currentUrl;

	int unusedIndex = -1;
	private int unusedCounter = -1;
	/**
	 * With its value false, sms and smsto links go to launchExternalIntent, and the
	 * external-browser block in handleUrl is skipped.
	 */
	private boolean useExternalHandler = false;

	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
	 * built mid-load still shows the loading indicator.
	 */
	private boolean pageLoading = false;
	/**
	 * While false, setGeolocationEnabled is never called and every geolocation prompt is answered
	 * with a denial.
	 */
	private boolean geolocationEnabled = false;

	/**
	 * Drives built-in zoom, zoom support, overview mode and wide viewport together.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Hold a WebView geolocation request while the runtime permission flow runs;
	 * onRequestPermissionsResult answers and clears them.
	 */
	private GeolocationPermissions.Callback pendingCallback = null;
	private String pendingOrigin = null;

	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it; a
	 * missing method or a failed call is swallowed, and nothing happens once webView has been set
	 * to null.
	 */
	private void invokeWebViewMethod(String name)
	{
		if (webView != null)
		{
			try
			{
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			}
			catch (NoSuchMethodException e)
			{
			}
			catch (IllegalAccessException e)
			{
			}
			catch (InvocationTargetException e)
			{
			}
		}
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTypeName()
	{
		return "HTML Archive";
	}

	@Override
	final protected String getActivityTitle() {
		return getString(R.string.Html159316_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		return adPolicy.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void attachAds()
	{
		super.attachAds();
		AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdSize.DEFAULT);
	}

	/**
	 * The expanded refresh action view serves as the loading indicator; before the menu exists
	 * this does nothing, and onCreateOptionsMenu catches up from pageLoading.
	 */
	protected final void setRefreshing()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html159316_activity_title);

		// The CookieSyncManager.getInstance calls in onResume, onPause and onPageFinished need
		// this instance to exist first.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new WebClient());
		webView.getSettings().setJavaScriptEnabled(true);

		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Built from the package name, so a package "a.b" gives "/data/data/a.b/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and third-party cookie settings are applied only from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom stays available without the on-screen zoom buttons.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);

		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed to any app that can view the URL with its MIME type; if none
		// exists, the URL opens in a browser instead.
		webView.setDownloadListener(new DownloadListener()
		{
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(i);
				}
				catch (ActivityNotFoundException anfe)
				{
					IntentHelper.openInBrowser(webView.getContext(), url);
				}
			}
		});

		String page = "";
		Intent intent = getIntent();
		if (intent != null)
			page = intent.getStringExtra(IntentHelper.NAVIGATION_PAGE);

		if (page != null && !page.equals(""))
		{
			String url = "file:///android_asset/Html159316" + page;
			webView.loadUrl(url);
		}
		else if (savedInstanceState != null)
		{
			webView.restoreState(savedInstanceState);
		}
		else
		{
			webView.loadUrl(getString(R.string.Html159316_webview_content));
		}

		AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdSize.DEFAULT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so that setRefreshing and onPageFinished can expand and collapse it later.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading)
		{
			setRefreshing();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first steps through WebView history; only when there is none, or the WebView was
		// destroyed, does the default handling run.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.refresh:
			if (webView != null)
			{
				// currentUrl is preferred over reload because after a load error the WebView shows
				// about:blank, and reload would only repeat that blank page.
				if (currentUrl != null)
				{
					webView.loadUrl(currentUrl);
				}
				else
				{
					webView.reload();
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Only request code 1 with a parked geolocation callback is handled here; any other result
		// goes to the superclass.
		if (requestCode == 1 && pendingCallback != null && pendingOrigin != null)
		{
			// If request is cancelled, the result arrays are empty.
			boolean allGranted = true;
			// allGranted stays true only for a non-empty array where every entry is granted, so
			// [GRANTED, DENIED] gives false.
			if (grantResults.length > 0)
			{
				for (int result : grantResults)
				{
					if (result != PackageManager.PERMISSION_GRANTED)
					{
						allGranted = false;
						break;
					}
				}
			}
			else
			{
				allGranted = false;
			}

			// The third argument false stops the WebView from remembering the answer, so the
			// origin will prompt again on its next request.
			pendingCallback.invoke(pendingOrigin, allGranted, false);
			// Cleared so that a later permission result cannot answer a stale request.
			pendingCallback = null;
			pendingOrigin = null;
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Writes into the same bundle that onCreate passes to restoreState when no navigation page
		// is given.
		if (webView != null)
			webView.saveState(outState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	private final class ChromeClient extends WebChromeClient
	{
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
			long newQuota = estimatedSize * 2;
			quotaUpdater.updateQuota(newQuota);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			if (geolocationEnabled)
			{
				// Both fine and coarse location must already be granted for an immediate allow.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html159316.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& android.support.v4.content.ContextCompat.checkSelfPermission(Html159316.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					callback.invoke(origin, true, false);
				}
				else
				{
					// Save callback data for later
					pendingCallback = callback;
					pendingOrigin = origin;

					// Ask for the permissions
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Html159316.this, Manifest.permission.ACCESS_FINE_LOCATION)
							&& !ActivityCompat.shouldShowRequestPermissionRationale(Html159316.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						ActivityCompat.requestPermissions(Html159316.this, locationPermissions, 1);
					}
					else
					{
						// The user has already denied the permission once, so we need to ask again
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// OK leads to onRequestPermissionsResult through a new request;
								// Cancel denies the parked request at once.
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html159316.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingCallback.invoke(pendingOrigin, false, false);
									break;
								}
							}
						};

						DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								// Dismissing the dialog by back or outside touch also denies the
								// request.
								pendingCallback.invoke(pendingOrigin, false, false);
							}
						};

						new android.support.v7.app.AlertDialog.Builder(Html159316.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(onCancel).create().show();
					}
				}
			}
			else
			{
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class WebClient extends WebViewClient
	{
		/**
		 * URL most recently handled by handleUrl, startIntent or launchExternalIntent; read when
		 * about:blank is requested.
		 */
		String lastUrl = "";

		/**
		 * Reacts only when the failing URL is the main page in currentUrl, so failed images or
		 * scripts are ignored. The page is replaced by about:blank, and the dialog appears only
		 * while the activity is resumed and not finishing.
		 */
		private void handleLoadError(final WebView view, String url)
		{
			if (currentUrl != null && currentUrl.equals(url))
			{
				view.loadUrl("about:blank");

				if (resumed && !isFinishing())
				{
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html159316.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							if (currentUrl != null)
							{
								// currentUrl still holds the failed page here, because
								// onPageStarted does not store about:blank.
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		/**
		 * Records the URI before trying, builds the intent through IntentHelper, and on any
		 * exception shows a toast and returns false.
		 */
		private boolean launchExternalIntent(Uri uri, String scheme)
		{
			lastUrl = uri.toString();
			try
			{
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Returns true when the URL was handled here and the WebView must not load it, false to
		 * let the WebView load it. The checks run in order: internal links, the listed schemes,
		 * the external-browser block, then the about:blank case.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();

			String url = uri.toString();
			if (UriUtils.isInternalLink(uri))
			{
				// The link counts as handled even when opening fails; the user gets a toast
				// instead.
				boolean handled = IntentHelper.openInternalLink(Html159316.this, uri);
				if (!handled)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme))
			{
				// ACTION_DIAL opens the dialer with the number filled in, without placing the
				// call.
				startIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}

			if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				launchExternalIntent(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			}

			if ("mailto".equals(scheme))
			{
				startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme))
			{
				startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme))
			{
				startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme))
			{
				startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// Every path in this block returns, so no later check runs while it is active; only
			// WebView-loadable URIs return false.
			if (useExternalHandler)
			{
				Uri processedUri = null;

				try
				{
					if (UriUtils.isLoadableInWebView(uri))
					{
						lastUrl = url;
						return false;
					}

					processedUri = IntentFactory.toExternalUri(uri);
					url = processedUri.toString();
					try
					{
						IntentHelper.openInBrowser(view.getContext(), url);
					}
					catch (ActivityNotFoundException anfe)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
					return true;
				}
				catch (Exception e)
				{
				}

				// Reached only when the try block above threw.
				if (UriUtils.isLoadableInWebView(uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shortenForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					lastUrl = url;
					return true;
				}

				if (processedUri != null)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(processedUri)), Toast.LENGTH_SHORT).show();
					lastUrl = url;
					return true;
				}

				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				lastUrl = url;
				return true;
			}

			if ("file:///android_asset/webkit/".equals(url))
			{
				return false;
			}

			// When about:blank is requested, a lastUrl with one of the listed schemes is
			// dispatched again, so "tel:123" opens the dialer once more; any other lastUrl is
			// loaded in the WebView.
			if ("about:blank".equalsIgnoreCase(url))
			{
				Uri lastUri = Uri.parse(lastUrl);
				boolean redispatch = false;
				if (lastUri != null)
				{
					String lastScheme = lastUri.getScheme();
					if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme)
							|| "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme))
					{
						redispatch = true;
					}
				}

				if (redispatch)
				{
					handleUrl(view, lastUri);
					return true;
				}
				else
				{
					view.loadUrl(lastUrl);
					return true;
				}
			}
			// Ordinary URLs are recorded and returned as false so the WebView loads them itself.
			lastUrl = url;
			return false;
		}

		/**
		 * Records the URI, then starts the intent; on failure a toast appears unless toastStringId
		 * is 0, and false is returned.
		 */
		private boolean startIntent(String action, Uri uri, int toastStringId)
		{
			lastUrl = uri.toString();
			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				if (toastStringId != 0)
				{
					Toast.makeText(getApplicationContext(), toastStringId, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		@Override
		public final void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public final void onPageFinished(WebView view, String url)
		{
			// Ends the loading state, collapses the indicator and syncs cookies.
			pageLoading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

			CookieSyncManager.getInstance().sync();

			if (url.equals("about:blank"))
			{
				// Clears the back list when the blank error page loads, so canGoBack is false
				// afterwards and back leaves the activity.
				view.clearHistory();
			}
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Skipping about:blank keeps refresh and Retry pointed at the real page.
			if (!url.equals("about:blank"))
			{
				currentUrl = url;
			}
			pageLoading = true;
			setRefreshing();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// Older error callback; both variants go through handleLoadError, which filters by
			// currentUrl.
			handleLoadError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			handleLoadError(view, request.getUrl().toString());
		}

		@Override
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			// Destroys and drops the WebView; the null checks in invokeWebViewMethod, onKeyDown,
			// refresh and onSaveInstanceState guard against it afterwards.
			if (webView != null)
			{
				webView.destroy();
				webView = null;
			}
			return true; // Don't kill the app
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			// Newer callback that passes the request URI directly to handleUrl.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, String url)
		{
			// A null or empty URL is consumed so the WebView does not load it, and lastUrl takes
			// that value.
			if (url == null || url.equals(""))
			{
				lastUrl = url;
				return true;
			}

			return handleUrl(view, Uri.parse(url));
		}
	}
}
