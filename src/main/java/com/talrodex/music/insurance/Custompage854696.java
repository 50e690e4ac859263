/*
 * Shows one web page inside an activity with a toolbar, a refresh menu item and a content ad.
 * onCreate configures the WebView and chooses what to show: an asset page named in an intent
 * extra, else the saved WebView state, else a URL from a string resource. PageWebViewClient
 * decides for each link whether the WebView loads it or another app gets it through an intent. It
 * also keeps reloadUrl and currentUrl, which refresh, the error-retry dialog and about:blank
 * handling read back. The loading flag and refreshItem together drive a spinner that runs from
 * onPageStarted to onPageFinished. PageChromeClient answers geolocation prompts; when runtime
 * permission is missing it parks the callback in geoCallback and geoOrigin until
 * onRequestPermissionsResult answers it.
 */
package com.talrodex.music.insurance;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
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

public class Custompage854696 extends AndromoActivity {

	/**
	 * Static, so every instance of this activity shares one checker; only isParentReachable uses
	 * it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/* Layout */
	WebView webView;

	/**
	 * Stays null until onCreateOptionsMenu runs, so every use checks for null first.
	 */
	MenuItem refreshItem;

	/**
	 * Holds the last URL whose load started, other than about:blank. Refresh and the error
	 * dialog's Retry reload it, and showConnectionError uses it to ignore errors from other URLs.
	 */
	private String reloadUrl;

	/**
	 * -1 means not yet set; onCreate fills it from ThemeHelper only in that case.
	 */
	int themeId = -1;

	private int reservedIndex = -1;

	/**
	 * Looks up a public no-argument WebView method by name and calls it through reflection. A
	 * missing method or a failed call is swallowed, so the lifecycle call then does nothing. It
	 * also does nothing while webView is still null.
	 */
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
	 * Rejects any backslash outright, then appends the page to the asset base and checks each
	 * decoded path segment. Example: "/a/../b" yields a ".." segment and fails. "/a%2Fb" decodes
	 * to a segment containing "/" and fails. "/index.html" passes. The caller must pass a non-null
	 * page.
	 */
	private static boolean isAssetPagePath(String page) {
		if (page.indexOf('\\') >= 0) {
			return false;
		}
		for (String segment : Uri.parse("file:///android_asset/Custompage854696" + page).getPathSegments()) {
			if (segment.equals("..") || segment.indexOf('\\') >= 0 || segment.indexOf('/') >= 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Swaps the refresh icon for a progress layout. Before the menu exists this does nothing, and
	 * onCreateOptionsMenu applies it later if a load is already running.
	 */
	protected final void showLoadingIndicator() {
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage854696_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The theme is looked up only when the field is still unset.
		if (themeId == -1)
			themeId = ThemeHelper.getThemeId(this);

		setToolbarTitle(R.string.Custompage854696_activity_title);

		// The sync manager must exist before onPause, onResume and onPageFinished call getInstance
		// on it.
		CookieSyncManager.createInstance(this);

		/* WebView */
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());
		// geolocationEnabled and zoomEnabled are fields declared further down. Their initializers
		// have already run when onCreate executes.
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new PageWebViewClient());

		/* Settings */
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
        // Both calls need API 21. Mixed-content mode 2 is the compatibility mode, and third-party
        // cookies are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(2);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// All zoom switches follow zoomEnabled. The on-screen buttons stay hidden, so zooming is
		// by gesture only.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Each download is offered to other apps as an ACTION_VIEW of its URL and MIME type, not
		// saved by the WebView.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition,
					String mimetype, long contentLength) {

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// no app handles this download, fall back to opening the URL
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		// getStringExtra returns null when the extra is absent, hence the null check below.
		String url = "";
		Intent intent = this.getIntent();
		if (intent != null) {
			url = intent.getStringExtra("com.talrodex.music.insurance.NAVIGATION_PAGE");
		}

		if (url != null && !url.equals("") && isAssetPagePath(url)) {
			url = "file:///android_asset/Custompage854696" + url;
			webView.loadUrl(url);
		} else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Custompage854696_webview_content));
			}
		}

		// onDelayedAdLoad makes the same call again for the same layout.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);
		// The item is kept so page callbacks can swap its action view. If a page started loading
		// before the menu was built, the spinner is shown now.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			showLoadingIndicator();
		}
        return super.onCreateOptionsMenu(menu);
    }

	@Override
    protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	protected void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		// Cookie syncing stops while paused and restarts in onResume; onPageFinished also forces a
		// sync after each page.
		CookieSyncManager.getInstance().stopSync();
	}

	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// Request code 1 matches the requestPermissions calls in PageChromeClient. Access is
		// granted only if the result array is non-empty and every entry is granted, so an empty
		// array counts as a denial. The pending callback and origin are cleared after answering,
		// so a later result cannot answer the same prompt twice.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			boolean success = true;
			if (grantResults.length > 0) {
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						success = false;
						break;
					}
				}
			} else {
				success = false;
			}
			geoCallback.invoke(geoOrigin, success, false);
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// Refresh reloads reloadUrl, not the current page. After an error has blanked
					// the view to about:blank, refresh therefore returns to the page that failed.
					if (reloadUrl != null) {
						webView.loadUrl(reloadUrl);
					} else {
						webView.reload();
					}
				}
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back first steps through WebView history and falls through to the default only when
		// there is none left. onPageFinished clears history on about:blank, so back cannot land on
		// the blanked page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the WebView history into the bundle that onCreate restores when no asset page is
		// requested.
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

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	/**
	 * When true, URLs with unlisted schemes that are not web URLs are resolved and opened outside.
	 * The sms and smsto branch is only taken when this is false.
	 */
	private boolean handleExternal = true;

	/**
	 * True between onPageStarted and onPageFinished; onCreateOptionsMenu reads it.
	 */
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Holds a geolocation prompt that is waiting for a runtime permission result;
	 * onRequestPermissionsResult answers it.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	private static String[] locationPermissions = new String[] {
			android.Manifest.permission.ACCESS_FINE_LOCATION,
			android.Manifest.permission.ACCESS_COARSE_LOCATION
	};

	private final class PageChromeClient extends android.webkit.WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// Each time a page exceeds its database quota, the quota is raised to twice the
			// estimated size.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
													   final GeolocationPermissions.Callback callback) {
			// Every answer passes false for retain, so each prompt is decided anew. A granted
			// permission allows access at once, and a disabled feature denies it at once.
			// Otherwise the callback is stored and permission is requested, either directly or
			// after a rationale dialog.
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Custompage854696.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Custompage854696.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					geoCallback = callback;
					geoOrigin = origin;
					// The dialog appears only when the system asks for an explanation. OK requests
					// the permissions, while Cancel or dismissing the dialog denies the prompt
					// immediately.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage854696.this, android.Manifest.permission.ACCESS_FINE_LOCATION) &&
							!ActivityCompat.shouldShowRequestPermissionRationale(Custompage854696.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
						ActivityCompat.requestPermissions(Custompage854696.this, locationPermissions, 1);
					} else {
						String msg = (Custompage854696.this.getString(R.string.location_permission_request));
						DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Custompage854696.this, locationPermissions, 1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						AlertDialog alertDialog = new AlertDialog.Builder(Custompage854696.this)
								.setMessage(msg).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
								.setOnCancelListener(onCancelListener).create();
						alertDialog.show();
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class PageWebViewClient extends WebViewClient {

		/**
		 * Holds the last URL this client decided about, whether it loaded here or went to another
		 * app. It is reopened when about:blank is requested.
		 */
		String currentUrl = "";

		private void showConnectionError(final WebView view, String url) {
			// only handle connection error if caused by the currently loading page
			if (reloadUrl != null && reloadUrl.equals(url)) {
				// erase the page
				view.loadUrl("about:blank");
				// Retry reloads reloadUrl, so it reopens the page that failed rather than the
				// blank one.
				AlertDialog.Builder alert = new AlertDialog.Builder(Custompage854696.this);
				alert.setTitle("No Internet connection");
				alert.setMessage("Please check your connection and try again.");
				alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (reloadUrl != null) {
							view.loadUrl(reloadUrl);
						}
					}
				});
				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog alertDialog = alert.create();
				alertDialog.show();
			}
		}

		/**
		 * Records the URI as currentUrl before trying. Any exception, including no matching
		 * activity, shows a toast and returns false. Callers ignore the result.
		 */
		private boolean openInExternalApp(Uri uri, final String scheme) {
			currentUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(),
						R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Works like openInExternalApp but builds a plain intent with the given action. An
		 * errorMessage of 0 suppresses the toast.
		 */
		private boolean launchIntent(String intentAction, Uri uri, int errorMessage) {
			currentUrl = uri.toString();
			try {
				Intent intent = new Intent(intentAction, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessage != 0) {
					Toast.makeText(getApplicationContext(),
							errorMessage, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		private boolean handleUrlOverride(WebView view, Uri uri) {
			final String scheme = uri.getScheme();
			final String url = uri.toString();
			if (UrlUtils.isAppLink(uri)) {
				if (!IntentHelper.openUri(Custompage854696.this, uri)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				currentUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!handleExternal && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openInExternalApp(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else {
				// When handleExternal is false, unlisted schemes fall through to the checks after
				// this block.
				if (handleExternal) {
					Uri parsedUri = null;
					String matchedUrl = url;
					try {
						if (UrlUtils.isWebUrl(uri)) {
							currentUrl = matchedUrl;
							return false;
						}
						parsedUri = IntentFactory.resolveUri(uri);
						matchedUrl = parsedUri.toString();
						try {
							IntentHelper.openUrl(view.getContext(), matchedUrl);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(),
									R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						currentUrl = matchedUrl;
						return true;
					} catch (Exception e) {
						if (UrlUtils.isWebUrl(uri)) {
							Toast.makeText(getApplicationContext(),
									getString(R.string.failed_to_open_url, UrlUtils.formatDisplayUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
						} else if (parsedUri != null) {
							Toast.makeText(getApplicationContext(),
									getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(parsedUri)), Toast.LENGTH_SHORT).show();
							currentUrl = matchedUrl;
							return true;
						} else {
							Toast.makeText(getApplicationContext(),
									getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
						}
						currentUrl = url;
						return true;
					}
				}
			}
			// The asset webkit root is loaded by the WebView as is.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				Uri uriBack = Uri.parse(currentUrl);
				boolean hasUri = (uriBack != null);
				boolean hasUnhandledUri = hasUri &&
						("andromo".equals(uriBack.getScheme()) ||
						"tel".equals(uriBack.getScheme()) ||
						"mailto".equals(uriBack.getScheme()) ||
						"geo".equals(uriBack.getScheme()) ||
						"market".equals(uriBack.getScheme()) ||
						"vnd.youtube".equals(uriBack.getScheme()) ||
						"sms".equals(uriBack.getScheme()) ||
						"smsto".equals(uriBack.getScheme()));
				if (hasUnhandledUri) {
					handleUrlOverride(view, uriBack);
				} else {
					view.loadUrl(currentUrl);
				}
				return true;
			}
			currentUrl = url;
			return false;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Ends the loading state, removes the spinner and flushes cookies to storage.
			loading = false;
			if (refreshItem != null)
				MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so refresh and Retry keep targeting the real page.
			if (!url.equals("about:blank")) {
				reloadUrl = url;
			}
			loading = true;
			showLoadingIndicator();
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Used on older API levels. Both overloads pass the failing URL, and
			// showConnectionError ignores it unless it equals reloadUrl.
			showConnectionError(view, failingUrl);
		}

		@TargetApi(24)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request,
				WebResourceError error) {
			error.getErrorCode();
			showConnectionError(view, request.getUrl().toString());
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// The API 24 overload routes the request URL through the same logic as the string
			// overload.
			return handleUrlOverride(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is reported as handled, so nothing is loaded.
			if (url == null || url.equals("")) {
				currentUrl = url;
				return true;
			}
			Uri uri = Uri.parse(url);
			return handleUrlOverride(view, uri);
		}
	}
}
