/*
 * Shows one web page screen in a WebView. On launch it loads a bundled asset page named by the
 * launching intent or, with no page name, a configured start URL; when relaunched with saved state
 * and no page name, it restores that state instead. onCreate configures the WebView and attaches
 * two inner clients: CustomWebViewClient routes each navigation either to the WebView or to an
 * outside app by URI scheme, and turns load errors on the current page into a retry dialog, while
 * CustomWebChromeClient answers database quota and geolocation prompts. The activity and its
 * clients share currentUrl, pageLoading and refreshItem, so the refresh spinner and the refresh
 * action follow whichever page last started loading. A geolocation prompt that needs runtime
 * permission parks its callback in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult answers it under request code 1.
 */
package com.talrodex.music.insurance;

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

public class Custompage854699 extends AndromoActivity {

	/**
	 * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
	 * rely on onCreate having run first.
	 */
	WebView webView;
	/**
	 * Null until onCreateOptionsMenu builds the menu, which is why every use checks it; while a
	 * page loads, its action view is a progress layout.
	 */
	MenuItem refreshItem;
	/**
	 * URL of the last page whose load started, never about:blank; refresh and Retry reload it, and
	 * load errors are reported only when their URL equals it.
	 */
	private String currentUrl;

	/**
	 * -1 means the theme has not been resolved yet; onCreate then fills it from ThemeHelper.
	 */
	int themeId = -1;

	private int pendingValue = -1;
	/**
	 * When true, non-web URIs that match none of the listed schemes are resolved and opened
	 * outside the app; sms and smsto links go through openIntentUri only when it is false.
	 */
	private boolean handleIntentUrls = true;
	/**
	 * True between onPageStarted and onPageFinished, so a menu created mid-load can start its
	 * spinner at once.
	 */
	private boolean pageLoading = false;
	/**
	 * Both the WebView setting in onCreate and the geolocation prompt handler read this; while it
	 * is false, every page request for location is refused.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch for built-in zoom, zoom support, overview mode and wide viewport together.
	 */
	private boolean zoomEnabled = true;

	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	/**
	 * Requested together under request code 1, the code onRequestPermissionsResult matches on.
	 */
	private static String locationPermissions[] = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

	/** Help to make sure this activity is actually visible in navigation. */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();


	/**
	 * Does nothing before the menu exists; onPageFinished undoes it by setting the action view
	 * back to null.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage854699_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set theme ID
		if (themeId == -1) themeId = ThemeHelper.getThemeId(this);

		// Set activity title
		setToolbarTitle(R.string.Custompage854699_activity_title);

		// Set up cookie syncing
		CookieSyncManager.createInstance(this);

		// The WebView gets its clients and settings here, before any load is started further down
		// in this method.
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new CustomWebChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);

		webView.setWebViewClient(new CustomWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Directory for web databases, built under the app's private data directory from the
		// package name.
		String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
		//noinspection deprecation
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);
		// From API 21, mixed content compatibility lets HTTPS pages load some HTTP subresources,
		// and third-party cookies, off by default there, are turned on.
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (android.os.Build.VERSION.SDK_INT > 7) {
			//noinspection deprecation
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Set zoom level
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom still works when zoomEnabled is true, but no on-screen zoom buttons are
		// drawn.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Set download handler
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Hands the download to any app that can view its MIME type, for example a PDF
				// viewer for a PDF link; only when none exists does it fall back to opening the
				// URL.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					// No app for the MIME type, so open the URL instead
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		// Determine which page to load
		String pageName = "";
		Intent intent = getIntent();
		// getStringExtra returns null when the extra is absent, so the check below treats null and
		// empty alike.
		if (intent != null)
			pageName = intent.getStringExtra("com.talrodex.music.insurance.NAVIGATION_PAGE");

		// Either load web page or restore state
		if (pageName == null || pageName.equals((""))) {
			// Restore saved state if there is one
			if (savedInstanceState != null)
				webView.restoreState(savedInstanceState);
			else
				webView.loadUrl(getString(R.string.Custompage854699_webview_content));
		} else {
			String baseUrl = "file:///android_asset/" + "Custompage854699";
			webView.loadUrl(baseUrl + pageName);
		}

		// onDelayedAdLoad repeats this same ad load into the same layout.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * getMethod is called with no parameter types, so only public no-argument methods are found; a
	 * missing method or an exception thrown inside it is ignored, and nothing happens while
	 * webView is null.
	 */
	private void invokeWebViewMethod(String methodName) {
		// This function will safely invoke any WebView method by name.
		// Useful for methods that don't exist on older devices.
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException ignored) {
			} catch (IllegalAccessException ignored) {
			} catch (InvocationTargetException ignored) {
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// onPageStarted may have fired while refreshItem was still null, so a load already in
		// progress starts its spinner here.
		if (pageLoading)
			startRefreshAnimation();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history first; only once there is no page to go back to
		// does the activity handle the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case R.id.refresh:
				if (webView != null) {
					// Loads currentUrl instead of reloading, because after an error the WebView
					// shows about:blank and a plain reload would only reload that.
					if (currentUrl != null)
						webView.loadUrl(currentUrl);
					else
						webView.reload();
				}
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The WebView is paused and cookie syncing stopped; onResume restarts both in the same
		// order.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 1 with a waiting prompt is answered here; any other result goes to the
		// superclass.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			// Granted only if every requested permission was granted
			boolean granted = false;
			// An empty result array, as when the request is interrupted, leaves the answer as
			// denied.
			if (grantResults.length > 0) {
				granted = true;
				for (int result : grantResults)
					if (result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
			}

			// The final false asks the WebView not to remember the decision; clearing both fields
			// afterwards means a later result with code 1 but no waiting prompt goes to the
			// superclass.
			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the back and forward list into the bundle; onCreate restores it only when no page
		// name was passed.
		webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Decides where each navigation goes and tracks page loading, and it remembers the last
	 * handled URL so an about:blank navigation can repeat it.
	 */
	private final class CustomWebViewClient extends WebViewClient {

		/**
		 * Last URL handled by handleUrlLoading or by the two intent helpers, including
		 * custom-scheme URIs that never load in the WebView.
		 */
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);

			// Flushes cookies once each page finishes, along with clearing the refresh spinner.
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank"))
				// Clear history so that about:blank isn't retained in history
				view.clearHistory();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Skipping about:blank keeps the real page in currentUrl after the offline dialog
			// blanks the view, so Retry and refresh can return to it.
			if (!url.equals("about:blank"))
				currentUrl = url;
			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Both error callbacks send the failing URL to showOfflineDialog, the older one for
			// earlier API levels.
			showOfflineDialog(view, failingUrl);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			// This overload can also fire for failed subresources such as images;
			// showOfflineDialog ignores those because their URL differs from currentUrl.
			showOfflineDialog(view, request.getUrl().toString());
		}

		private void showOfflineDialog(final WebView view, String failingUrl) {
			// If the error is for the current web page then show error dialog
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				// Replaces the error page with a blank one; onPageStarted leaves currentUrl alone
				// for it, and onPageFinished clears the history so Back does not land on it.
				view.loadUrl("about:blank");

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage854699.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");

				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (currentUrl != null)
							view.loadUrl(currentUrl);
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				builder.create().show();
			}
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// Returning the default result lets the WebView fetch every resource itself.
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// On API 24 and later, the request form of this callback feeds the same handler as the
			// string form.
			return handleUrlLoading(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed, so nothing is loaded.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			} else
				return handleUrlLoading(view, Uri.parse(url));
		}

		/**
		 * Returns true when the navigation was handled or swallowed here, and false to let the
		 * WebView load it. Checks run in order: app links, tel, sms or smsto when handleIntentUrls
		 * is false, mailto, geo, market and vnd.youtube, then the intent-URL path or the fallback.
		 * For example, mailto opens a mail app and returns true, while an https link with
		 * handleIntentUrls true returns false.
		 */
		private boolean handleUrlLoading(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String uriStr = uri.toString();

			if (UrlUtils.isAppLink(uri)) {
				// An ANDROMO page
				if (!IntentHelper.openUri(Custompage854699.this, uri)) {
					String message = getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri));
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				}
				// Recorded so that a later about:blank navigation opens this link again.
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// A phone number
				startActivityForUrl(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!handleIntentUrls && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openIntentUri(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				// An email address
				startActivityForUrl(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				// A map location
				startActivityForUrl(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				// A market link
				startActivityForUrl(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				// A YouTube link
				startActivityForUrl(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// Check if the URL contains an intent URI
			if (handleIntentUrls) {
				String newUrlStr = null;
				Uri newUri = null;
				try {
					// If it is a web URL then load URL in web view
					if (UrlUtils.isWebUrl(uri)) {
						lastUrl = uriStr;
						return false;
					}

					// Any exception from resolving or opening lands in the catch below, but an
					// ActivityNotFoundException from opening is caught first and only shows a
					// toast.
					newUri = IntentFactory.resolveUri(uri);
					newUrlStr = newUri.toString();

					try {
						IntentHelper.openUrl(view.getContext(), newUrlStr);
					} catch (ActivityNotFoundException anfe) {
						String message = getString(R.string.no_app_found_to_open_url);
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
					}
					lastUrl = newUrlStr;
					return true;
				} catch (Exception ignored) {
					// If the URL uses a web protocol then report that it could not be opened
					if (UrlUtils.isWebUrl(uri)) {
						String message = getString(R.string.failed_to_open_url, UrlUtils.formatDisplayUrl(UrlUtils.getDisplayUrl(uri)));
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
						lastUrl = uriStr;
						return true;
					}
					// Otherwise report the parsed intent URI if there is one, else the original URI
					if (newUri != null) {
						String message = getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(newUri));
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
						lastUrl = newUrlStr;
						return true;
					} else {
						String message = getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri));
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
						lastUrl = uriStr;
						return true;
					}
				}
			}

			// Leave the internal webkit asset URL to the web view
			if ("file:///android_asset/webkit/".equals(uriStr))
				return false;

			// The previous navigation is repeated. A custom-scheme lastUrl is sent back through
			// this handler, where an earlier branch opens the app again, and any other lastUrl is
			// loaded in the WebView.
			if ("about:blank".equalsIgnoreCase(uriStr)) {
				// If the last URL used a custom scheme then handle it again, otherwise reload the last URL
				Uri lastUri = Uri.parse(lastUrl);
				boolean customUrl = false;
				if (lastUri != null) {
					String lastUriScheme = lastUri.getScheme();
					customUrl = "andromo".equals(lastUriScheme) || "tel".equals(lastUriScheme) || "mailto".equals(lastUriScheme) ||
							"geo".equals(lastUriScheme) || "market".equals(lastUriScheme) || "vnd.youtube".equals(lastUriScheme) ||
							"sms".equals(lastUriScheme) || "smsto".equals(lastUriScheme);
				}
				if (customUrl)
					handleUrlLoading(view, lastUri);
				else
					view.loadUrl(lastUrl);
				return true;
			} else {
				// Any other URL is recorded and left for the WebView to load.
				lastUrl = uriStr;
				return false;
			}
		}

		/**
		 * The intent comes from IntentHelper.createIntent; any exception while building or
		 * starting it shows a toast and returns false.
		 */
		private boolean openIntentUri(Uri uri, String scheme) {
			lastUrl = uri.toString();

			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception ignored) {
				String errorMessage = getString(R.string.no_app_found_to_open_url);
				Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		private boolean startActivityForUrl(String action, Uri uri, int errorMessage) {
			// lastUrl is set before the attempt, so a failed launch is still what an about:blank
			// navigation repeats.
			lastUrl = uri.toString();

			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception ignored) {
				// An errorMessage of 0 suppresses the toast.
				if (errorMessage != 0)
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

	}

	/**
	 * Answers browser-level requests from pages: it grows the database quota and gives the
	 * geolocation decision to each prompt.
	 */
	private final class CustomWebChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
											long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, for example a 5 MB estimate raises the quota to 10
			// MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Location is allowed without asking only when both fine and coarse permissions are
			// already granted.
			if (geolocationEnabled)
				if (ContextCompat.checkSelfPermission(Custompage854699.this, Manifest.permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Custompage854699.this, Manifest.permission.ACCESS_COARSE_LOCATION)
								== PackageManager.PERMISSION_GRANTED) {
					// geolocation permissions already granted
					callback.invoke(origin, true, false);
				} else {
					// Stored before any dialog or permission request, so whichever path answers
					// later can reach this callback.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// When a rationale is due, OK requests both permissions under code 1, and
					// Cancel or dismissing the dialog denies at once.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage854699.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Custompage854699.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// Show a rationale to the user before requesting the permissions again.
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Custompage854699.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};

						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};

						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage854699.this);
						builder.setMessage(message);
						builder.setPositiveButton(android.R.string.ok, listener);
						builder.setNegativeButton(android.R.string.cancel, listener);
						builder.setOnCancelListener(cancelListener);
						builder.create().show();
					} else {
						// permission has not been granted yet. Request it directly.
						ActivityCompat.requestPermissions(Custompage854699.this, locationPermissions, 1);
					}
				}
			else
				callback.invoke(origin, false, false);
		}

	}
}
