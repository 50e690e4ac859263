/*
 * Shows one web page in a WebView, loading either a bundled asset picked by an intent extra or a
 * URL from a string resource. A WebViewClient subclass routes each navigation: URLs it lets
 * through load in the view, while tel, sms, mailto, geo, market, vnd.youtube and app-link URIs go
 * to other apps through intents, with a toast when no app can take them. Both client classes and
 * the activity share currentUrl, isLoading, refreshItem and the pending geolocation callback, and
 * the refresh menu item shows a progress view while a page loads. A page's location prompt is
 * answered at once when both location permissions are held; otherwise it is answered after the
 * runtime request returns to onRequestPermissionsResult.
 */
package com.talrodex.music.insurance;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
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
import android.view.MenuInflater;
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

public class Custompage854693 extends AndromoActivity {

	/**
	 * Tracks page loading for the activity and decides, for each navigation, whether the WebView
	 * loads the URL itself (return false) or another app gets it (return true); lastLoadedUrl
	 * holds the last URI routed, so an about:blank navigation can replay it.
	 */
	private final class CustomWebViewClient extends WebViewClient {
		// the last URL handled by this client
		String lastLoadedUrl = "";
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Clearing the flag and the action view brings back the plain refresh icon;
			// onCreateOptionsMenu reads isLoading in case the menu is built while a page is still
			// loading.
			isLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
			}
			// Writes cookies to storage once each page finishes.
			CookieSyncManager.getInstance().sync();
			// about:blank is what showOfflineDialog loads over a failed page; clearing history
			// here drops the entries behind it, so onKeyDown's canGoBack check falls through to
			// the activity.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// currentUrl skips about:blank so that Retry and the refresh item reload the real
			// page, not the blank placeholder.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			isLoading = true;
			showLoadingIndicator();
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
			// Older callback signature; both overloads pass the failing URL to showOfflineDialog.
			showOfflineDialog(view, failingUrl);
		}

		/**
		 * This overload also fires for subresources, but showOfflineDialog acts only when the
		 * failing URL equals currentUrl, so a broken image does not blank the page.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			showOfflineDialog(view, request.getUrl().toString());
		}

		@Override
		public void onLoadResource(WebView view,String url) {
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Converts the request into a Uri and uses the same routing as the String overload.
			return handleUrlLoading(view, request.getUrl());
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			//@formatter:off
			if (url == null || url.equals("")) {
				// A null or empty URL is cancelled (true) and recorded without any routing.
				lastLoadedUrl = url;
				return true;
			}

			Uri uri = Uri.parse(url);
			return handleUrlLoading(view, uri);
		}//@formatter:on

		//@formatter:off
		private boolean handleUrlLoading(WebView view, Uri uri) {
			// Branches are tested in order, so app links and the tel, mailto, geo, market and
			// vnd.youtube schemes go to other apps whatever openExternally is, while sms and smsto
			// use launchUriIntent only when openExternally is false and otherwise fall into the
			// openExternally branch.
			String scheme = uri.getScheme();
			String url = uri.toString();

			// If no app opens the link, only a toast is shown; the navigation is still cancelled.
			if (UrlUtils.isAppLink(uri)) {
				if (!IntentHelper.openUri(Custompage854693.this, uri)) {
					Context applicationContext = Custompage854693.this.getApplicationContext();
					Toast.makeText(applicationContext, getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastLoadedUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in without placing the call;
				// true is returned even if no dialer exists.
				startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (openExternally) {
				String ajaxParsedUrl = null;
				Uri ajaxParsedUri = null;
				try {
					if (UrlUtils.isWebUrl(uri)) {
						lastLoadedUrl = url;
						return false;
					}

					ajaxParsedUri = IntentFactory.resolveUri(uri);
					ajaxParsedUrl = ajaxParsedUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), ajaxParsedUrl);
					} catch (ActivityNotFoundException e) {
						// Only a missing handler is caught here; any other failure from openUrl
						// reaches the outer catch.
						Toast.makeText(Custompage854693.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastLoadedUrl = ajaxParsedUrl;
					return true;
				} catch (Exception e) {
					Context applicationContext = Custompage854693.this.getApplicationContext();
					if (UrlUtils.isWebUrl(uri)) {
						Toast.makeText(applicationContext, getString(R.string.failed_to_open_url, UrlUtils.formatDisplayUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					} else if (ajaxParsedUri != null) {
						Toast.makeText(Custompage854693.this.getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(ajaxParsedUri)), Toast.LENGTH_SHORT).show();
						lastLoadedUrl = ajaxParsedUrl;
						return true;
					} else {
						Toast.makeText(applicationContext, getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					}
					lastLoadedUrl = url;
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				Uri lastUri = Uri.parse(lastLoadedUrl);
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					boolean deferredAvailable =
							"andromo".equals(lastScheme) ||
							"tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) ||
							"market".equals(lastScheme) ||
							"vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) ||
							"smsto".equals(lastScheme)
					;
					if (deferredAvailable) {
						handleUrlLoading(view, lastUri);
						return true;
					}
				}
				view.loadUrl(lastLoadedUrl);
				return true;
			} else {
				// Every other URL loads in the view and is recorded for about:blank replay.
				lastLoadedUrl = url;
				return false;
			}
		}//@formatter:on

		/**
		 * Launch an intent and return whether it was successful
		 *
		 * @param action   what kind of intent to launch
		 * @param uri      the data required to handle the intent
		 * @param errorMsg if there is an error with the intent, show this message
		 * @return true if the intent was successfully launch, false otherwise
		 */
		private boolean startIntentWithFallback(String action, Uri uri, int errorMsg) {
			// The URI is recorded before launching, so even a failed launch is what an about:blank
			// replay retries; errorMsg 0 suppresses the toast.
			lastLoadedUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMsg != 0) {
					Toast.makeText(Custompage854693.this.getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Launch an intent and detect whether it was successful
		 *
		 * @param uri    the data required to handle the intent
		 * @param prefix the URI scheme used to build the intent
		 * @return true if the intent was successfully launch, false otherwise
		 */
		private boolean launchUriIntent(Uri uri, final String prefix) {
			// Recorded before launching for the same replay; unlike startIntentWithFallback, a
			// failure always shows a toast.
			lastLoadedUrl = uri.toString();
			Intent intent = null;
			try {
				intent = IntentHelper.createIntent(uri, prefix);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(Custompage854693.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		private void showOfflineDialog(final WebView webView, String failingUrl) {
			// Acts only when the main page failed; the page is replaced by about:blank, and since
			// onPageStarted ignores that URL, currentUrl still names the failed page for Retry.
			if (currentUrl != null && currentUrl.equals(failingUrl))
			{
				// Hide the page
				webView.loadUrl("about:blank");

				// Show the offline dialog
				final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage854693.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");

				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (currentUrl != null) {
							// currentUrl is read at click time, so Retry loads the latest main
							// page.
							webView.loadUrl(currentUrl);
						}
					}
				});

				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				builder.create().show();
			}
		}
	}

	/**
	 * Answers the WebView's storage-quota and geolocation requests for the page.
	 */
	private final class CustomChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
											long currentQuota, long estimatedSize,
											long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Each over-quota request grants twice the estimated size, so a 5 MB estimate yields a
			// 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// geolocationEnabled is a private field that no code in this class sets to true, so
			// with its false start value every prompt goes to the deny branch below.
			if (geolocationEnabled) {
				// See if we have both permissions available to us, FINE & COARSE
				int fineLocation = ContextCompat.checkSelfPermission(Custompage854693.this, Manifest.permission.ACCESS_FINE_LOCATION);
				int coarseLocation = ContextCompat.checkSelfPermission(Custompage854693.this, Manifest.permission.ACCESS_COARSE_LOCATION);
				if (fineLocation == PackageManager.PERMISSION_GRANTED &&
					coarseLocation == PackageManager.PERMISSION_GRANTED) {
					// Allow geolocation
					callback.invoke(origin, true, false);
				} else {
					// Defer the handling of the callback until after the
					// location permissions have been granted (see
					// onRequestPermissionsResult())
					Custompage854693.this.geoCallback = callback;
					Custompage854693.this.geoOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage854693.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Custompage854693.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// Show a dialog explaining why we need location
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Request code 1 is the only code that
										// onRequestPermissionsResult sends to the stored callback.
										ActivityCompat.requestPermissions(Custompage854693.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Deny access
										Custompage854693.this.geoCallback.invoke(Custompage854693.this.geoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Has the same effect as clicking NO
								Custompage854693.this.geoCallback.invoke(Custompage854693.this.geoOrigin, false, false);
							}
						};
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage854693.this);
						builder.setMessage(message)
								.setPositiveButton(android.R.string.ok, onClickListener)
								.setNegativeButton(android.R.string.cancel, onClickListener)
								.setOnCancelListener(onCancelListener)
								.create().show();
					} else {
						// Request permission - the result will be sent automatically to onRequestPermissionsResult()
						ActivityCompat.requestPermissions(Custompage854693.this, locationPermissions, 1);
					}
				}
			} else {
				// Deny access
				callback.invoke(origin, false, false);
			}
		}

	}

	/**
	 * Convenience method for API compatibility
	 */
	private void invokeWebViewMethod(String methodName) {
		// Looks up a public no-argument WebView method by name and calls it, so onPause and
		// onResume can name methods some API levels lack; any reflection failure is ignored.
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			}
			catch (NoSuchMethodException e) {
				//There is not this method in this API level so do nothing
			} catch (IllegalAccessException e) {
				//Do nothing
			} catch (InvocationTargetException e) {
				//Do nothing
			}
		}
	}

	/**
	 * Static, so one checker is shared by all instances of this activity.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * Last non-blank URL whose load started; used by refresh and by the offline dialog.
	 */
	private String currentUrl = null;
	/**
	 * Null until the options menu is built, hence the null checks before changing its action view.
	 */
	MenuItem refreshItem;
	private boolean isLoading = false;
	/**
	 * geoOrigin and geoCallback hold one pending location prompt, set by CustomChromeClient and
	 * cleared once permissions are answered.
	 */
	private String geoOrigin = null;
	private GeolocationPermissions.Callback geoCallback = null;
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION,
											       Manifest.permission.ACCESS_COARSE_LOCATION};

	/**
	 * -1 means not yet set; onCreate fills it from ThemeHelper on first creation.
	 */
	int adType = -1;
		
	private int unusedState = -1;
	/**
	 * While true, sms links and URIs that are not web URLs are resolved and opened outside the
	 * WebView.
	 */
	private boolean openExternally = true;
	private boolean geolocationEnabled = false;
	/**
	 * Drives the five zoom and viewport settings applied in onCreate.
	 */
	private boolean zoomEnabled = true;
	WebView webView;

	/**
	 * Percent escapes are decoded first, so "%2E%2E" also counts as "..", then the path is split
	 * on both / and \; "/a/../b" gives false and "/a/b.html" gives true.
	 */
	private static boolean isAssetPageId(String pageId) {
		String path = Uri.decode(pageId);
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				return false;
			}
		}
		return true;
	}

	protected final void showLoadingIndicator() {
		if (refreshItem != null) {
			// Puts the progress layout in place of the refresh icon until onPageFinished clears
			// it.
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage854693_activity_title);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads a content ad into the same layout that onCreate uses, after the superclass handles
		// the delayed load.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Only the first creation reads the theme id, because the field starts at -1.
		if (adType == -1) {
			adType = ThemeHelper.getThemeId(this);
		}
		
		setToolbarTitle(R.string.Custompage854693_activity_title);
		
		// Creates the CookieSyncManager that onPageFinished, onPause and onResume later fetch with
		// getInstance.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new CustomChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new CustomWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Web database files go under the app's own data directory, built from the package name.
		webView.getSettings().setDatabasePath(
				"/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			// setAcceptThirdPartyCookies exists only from Lollipop on, hence the version check
			// around it.
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Every zoom and viewport setting follows zoomEnabled; the on-screen zoom buttons stay
		// hidden either way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

	    // Downloads go to an app that views the MIME type; if none is found, the URL is handed to
	    // IntentHelper.openUrl.
	    webView.setDownloadListener(new DownloadListener() {
		    public void onDownloadStart(String url, String userAgent,
		                                String contentDisposition, String mimetype,
		                                long contentLength) {
		        Intent intent = new Intent(Intent.ACTION_VIEW);
		        intent.setDataAndType(Uri.parse(url), mimetype);
		        try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
		    }});

		String pageId = "";
		final String PAGE_ID = "com.talrodex.music.insurance.NAVIGATION_PAGE";
		final Intent intent = Custompage854693.this.getIntent();
		if (intent != null) {
			// getStringExtra returns null when the extra is absent, which is handled the same as
			// an empty id below.
			pageId = intent.getStringExtra(PAGE_ID);
		}
		// An id with a ".." segment is dropped, so the page falls back to saved state or the
		// resource URL.
		if (pageId != null && !isAssetPageId(pageId)) {
			pageId = null;
		}

		if (pageId == null || pageId.equals("")) {
			if (savedInstanceState != null) {
					webView.restoreState(savedInstanceState);
				}
			else {
				String initialUrl = getString(R.string.Custompage854693_webview_content);
				webView.loadUrl(initialUrl);
			}
		}
		else {
			String assetUrl = "file:///android_asset/Custompage854693" + pageId;
			webView.loadUrl(assetUrl);
		}

	    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// refreshItem is captured here, and if a page is already loading the progress view is
		// shown at once.
		refreshItem = menu.findItem(R.id.refresh);
		if (isLoading) {
			showLoadingIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}

	 @Override
	protected void onDestroy() {
	    super.onDestroy();
	 }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Check if the key event was the Back button and if there's history
	    if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& webView.canGoBack()) {
		    webView.goBack();
	        return true;
	    }
	    // If it wasn't the Back key or there's no web page history, bubble up to the default
	    // system behavior
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// currentUrl is used because reload would only reload about:blank after the
				// offline dialog has replaced the page.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				}
				else {
					webView.reload();
				}
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView and stops cookie sync; onResume reverses both in the same order.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Other request codes, or a result with no pending location prompt, go to the superclass.
		if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		// Access is granted only if at least one result came back and all were granted; an empty
		// array, as for an interrupted request, counts as denied.
		boolean granted = grantResults.length > 0;
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				granted = false;
				break;
			}
		}
		// Run the callback with true or false depending on permissions
		geoCallback.invoke(geoOrigin, granted, false);
		// Cleared so a stale callback is not invoked again by a later result.
		geoCallback = null;
		geoOrigin = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the WebView's history into the bundle that onCreate passes to restoreState.
		webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		// The activity is about to become visible.
		super.onStart();
	}

	@Override
	protected void onStop() {
		// The activity is no longer visible (it is now "stopped")
		super.onStop();
	}
	
	@Override
	protected void setContentView() {
		// The layout must contain webView1 and contentAdLayout, which onCreate and onDelayedAdLoad
		// look up.
		setContentView(R.layout.webview_main);
	} 
}
