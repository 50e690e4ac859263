/*
 * Shows one web page in a WebView as an Android screen with a toolbar, a refresh menu item and a
 * banner ad. onCreate sets up the WebView and attaches PageViewClient and PageChromeClient.
 * PageViewClient sends each clicked link either to the WebView or to another app through an
 * intent. PageChromeClient answers geolocation and storage-quota requests. The clients share
 * fields with the activity: currentUrl and pageLoading drive the refresh item and the
 * connection-error retry, and pendingGeoCallback with pendingGeoOrigin carry a geolocation request
 * across the runtime permission prompt to onRequestPermissionsResult.
 */
package com.talrodex.music.insurance;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

public class Custompage854704 extends AndromoActivity {

	/**
	 * Both entries must be granted before a page gets location access; index 0 is the fine
	 * permission and index 1 the coarse one.
	 */
	private static String[] locationPermissions = new String[]{
		"android.permission.ACCESS_FINE_LOCATION",
		"android.permission.ACCESS_COARSE_LOCATION"
	};

	WebView webView;
	MenuItem refreshItem;
	int adSlot = -1;
	private String currentUrl;
	/**
	 * currentUrl is the last URL whose load started, except about:blank, so refresh and the
	 * error-dialog retry reload the real page rather than the blank error page.
	 */
	private int pendingIndex = -1;
	private boolean handleCustomSchemes = true;
	private boolean pageLoading = false;

	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

	private static boolean isInsideAssetBase(String url) {
		java.util.List<String> segments = Uri.parse(url).getPathSegments();
		for(String segment : segments) {
			for(String part : segment.split("[/\\\\]")) {
				if("..".equals(part))
					return false;
			}
		}
		return true;
	}

	/**
	 * Looks up a public no-argument WebView method by name and invokes it on the current webView.
	 * If there is no webView it does nothing, and lookup or invocation failures are swallowed
	 * silently.
	 */
	private void callWebViewMethod(String methodName){
		if(webView != null) {
			try {
				java.lang.reflect.Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (java.lang.reflect.InvocationTargetException e) {
			}
		}
	}

	/**
	 * Swaps the refresh item for the progress layout; onPageFinished swaps it back. Nothing
	 * happens until onCreateOptionsMenu has set refreshItem.
	 */
	protected final void startRefreshAnimation() {
		if(refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage854704_activity_title);
	}
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

	public String[] getParentClassNamesArray() {
	    return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity() {
		return false;
	}
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	protected boolean isToolbarEnabled() {
		return true;
	}

	private final class PageViewClient extends WebViewClient {

		/**
		 * Records the URI in lastUrl before launching, so the about:blank branch can replay it. A
		 * fallbackMessage of 0 suppresses the toast. Returns false if starting the activity throws
		 * anything.
		 */
		private boolean launchIntentWithFallback(String intentMethod, Uri uri, int fallbackMessage) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(intentMethod, uri);
				Custompage854704.this.startActivity(intent);
			} catch(Exception e) {
				if(fallbackMessage != 0)
					Toast.makeText(Custompage854704.this.getApplicationContext(), fallbackMessage, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}

		private boolean launchUriIntent(Uri uri, String customIntent) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, customIntent);
				Custompage854704.this.startActivity(intent);
			} catch(Exception e) {
				Toast.makeText(Custompage854704.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}

		private void showConnectionError(final WebView view, String url) {
			// Only a failure on the main page URL blanks the view and shows the dialog. An image
			// or script with a different URL failing is ignored, because its URL never equals
			// currentUrl.
			if(currentUrl != null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");
	
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage854704.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if(currentUrl != null)
							view.loadUrl(currentUrl);
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		}

		public final void onLoadResource(WebView view, String url) {
		}

		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed by returning true, so the WebView loads nothing;
			// lastUrl still records it.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrlOverride(view, Uri.parse(url));
		}

		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrlOverride(view, uri);
		}

		String lastUrl = "";
		/**
		 * Returns true when the link was handled here, so the WebView must not load it, and false
		 * to let the WebView load it itself. The branches are checked in order: app links, then
		 * the fixed schemes tel, sms/smsto, mailto, geo, market and vnd.youtube, then the
		 * custom-scheme branch. sms and smsto are handled early only when handleCustomSchemes is
		 * false. Otherwise they fall into the custom-scheme branch.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			if(UrlUtils.isAppLink(uri)) {
				if(!IntentHelper.openUri(Custompage854704.this, uri)) {
					Toast.makeText(Custompage854704.this.getApplicationContext(), Custompage854704.this.getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if("tel".equals(scheme)) {
				// tel links open the dialer with the number extracted from the URI rather than
				// placing a call.
				uri = IntentFactory.prepareUri(UrlUtils.getPhoneNumber(uri), 5432);
				launchIntentWithFallback(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
				return true;
			} else if(!handleCustomSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			} else if("mailto".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if("geo".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if("market".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if("vnd.youtube".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if(handleCustomSchemes) {
				Uri tempUri = null;
				try {
					if(UrlUtils.isWebUrl(uri)) {
						lastUrl = url;
						return false;
					}

					tempUri = IntentFactory.resolveUri(uri);
					url = tempUri.toString();
					try
					{
						IntentHelper.openUrl(view.getContext(), url);
					}
					catch(android.content.ActivityNotFoundException e)
					{
						Toast.makeText(Custompage854704.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
					return true;
				} catch(Exception e) {
					// The toast names the most specific URI available: the formatted web URL, else
					// the resolved URI if resolution got that far, else the raw URI.
					if(UrlUtils.isWebUrl(uri))
						Toast.makeText(Custompage854704.this.getApplicationContext(), Custompage854704.this.getString(R.string.failed_to_open_url, UrlUtils.formatDisplayUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					else if(tempUri != null)
						Toast.makeText(Custompage854704.this.getApplicationContext(), Custompage854704.this.getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(tempUri)), Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(Custompage854704.this.getApplicationContext(), Custompage854704.this.getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = url;
					return true;
				}
			} else
			if ("file:///android_asset/webkit/".equals(url)){
				return false;
			} else if("about:blank".equalsIgnoreCase(url)){
				// uri is the last handled url
				uri = Uri.parse(lastUrl);
				// When the WebView lands on about:blank after a handled link, lastUrl decides what
				// happens. A URL with one of these schemes, for example "mailto:a@b", is
				// dispatched again through this method. Anything else is reloaded directly into
				// the WebView.
				boolean isCustomScheme = false;
				if (uri != null){
					String lastUrlScheme = uri.getScheme();
					isCustomScheme = "andromo".equals(lastUrlScheme) ||
											"tel".equals(lastUrlScheme) ||
											"mailto".equals(lastUrlScheme) ||
											"geo".equals(lastUrlScheme) ||
											"market".equals(lastUrlScheme) ||
											"vnd.youtube".equals(lastUrlScheme) || 
											"sms".equals(lastUrlScheme) || 
											"smsto".equals(lastUrlScheme);
				}
				if (isCustomScheme){
					// handle the custom url again
					handleUrlOverride(view, uri);
					return true;
				} else {
					// reload last url manually
					view.loadUrl(lastUrl);
					return true;
				}
			}
			lastUrl = url;
			return false;
		}

		/**
		 * about:blank is excluded so that loading the blank error page does not overwrite the URL
		 * that Retry and refresh reload.
		 */
		public final void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
			if(!url.equals("about:blank"))
				currentUrl = url;
			pageLoading = true;
			startRefreshAnimation();
		}

		/**
		 * Stops the refresh animation and flushes cookies to storage after every page.
		 */
		public final void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if(refreshItem != null)
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
			CookieSyncManager.getInstance().sync();
			
			// Clearing history after the blank page finishes empties the back stack, so
			// onKeyDown's canGoBack falls through to the activity's normal Back handling instead
			// of stepping into an error page.
			if(url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showConnectionError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			android.net.Uri uri = request.getUrl();
			error.getErrorCode();
			showConnectionError(view, uri.toString());
		}

		public final android.webkit.WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
	}

	private final class PageChromeClient extends WebChromeClient {

		// Asks for the location permissions before granting a page's geolocation request.

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// If both location permissions are already granted, the request is approved at once
			// and the decision is not retained. If either is missing, the callback and origin are
			// parked in fields. Permissions are then requested directly, or after an explanatory
			// dialog when Android says a rationale should be shown. The answer arrives in
			// onRequestPermissionsResult under request code 1. With geolocation disabled, every
			// request is denied.
			if(geolocationEnabled) {
				if (!(android.support.v4.content.ContextCompat.checkSelfPermission(Custompage854704.this, locationPermissions[0]) == PackageManager.PERMISSION_GRANTED &&
					android.support.v4.content.ContextCompat.checkSelfPermission(Custompage854704.this, locationPermissions[1]) == PackageManager.PERMISSION_GRANTED)) {
						pendingGeoCallback = callback;
						pendingGeoOrigin = origin;

						if(!ActivityCompat.shouldShowRequestPermissionRationale(Custompage854704.this, locationPermissions[0]) && !ActivityCompat.shouldShowRequestPermissionRationale(Custompage854704.this, locationPermissions[1])) {
							ActivityCompat.requestPermissions(Custompage854704.this, locationPermissions, 1);
						} else {
							String message = Custompage854704.this.getString(R.string.location_permission_request);
							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									switch(which) {
										case DialogInterface.BUTTON_POSITIVE:
											ActivityCompat.requestPermissions(Custompage854704.this, locationPermissions, 1);
											break;
										case DialogInterface.BUTTON_NEGATIVE:
											// Declining or cancelling the rationale dialog denies
											// the page immediately; the parked fields are left
											// set.
											pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
											break;
									}
								}
							};
							DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								}
							};
							new android.support.v7.app.AlertDialog.Builder(Custompage854704.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
							return;
						}
					}
					else {
						callback.invoke(origin, true, false);
						return;
					}
			} else {
				callback.invoke(origin, false, false);
		    }
        }

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
			long currentQuota, long estimatedSize, long totalUsedQuota,
			WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the size the page asked for; for example an estimated 5 MB gives a 10
			// MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// adSlot starts at -1, so the theme id is looked up only the first time onCreate runs on
		// this instance.
		if(adSlot == -1)
			adSlot = ThemeHelper.getThemeId(this);

		setToolbarTitle(R.string.Custompage854704_activity_title);
		// CookieSyncManager must exist before onResume calls startSync and before onPageFinished
		// calls sync.
		CookieSyncManager.createInstance(this);
		webView = (WebView)this.findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());
		if(geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookie control exist only from API 21, so older
		// devices keep the WebView defaults.
		if(Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if(Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed to any app that views the URL with its MIME type. If none exists,
		// the URL is opened through IntentHelper instead.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (android.content.ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String page = "";
		android.content.Intent intent = getIntent();
		if(intent != null)
			page = intent.getStringExtra("com.talrodex.music.insurance.NAVIGATION_PAGE");
		if(page != null && !page.equals(""))
		{
			String baseUrl = "file:///android_asset/Custompage854704";
			if(isInsideAssetBase(baseUrl + page))
				webView.loadUrl(baseUrl + page);
			else
				webView.loadUrl(getString(R.string.Custompage854704_webview_content));
		}
		else if(savedInstanceState != null)
			webView.restoreState(savedInstanceState);
		else
		{
			webView.loadUrl(getString(R.string.Custompage854704_webview_content));
		}
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.BANNER);
	}

	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	public void onSaveInstanceState(Bundle outState) {
		// Stores only the WebView's back/forward state. onCreate restores it when no
		// navigation-page extra is present.
		webView.saveState(outState);
	}

	protected void onResume() {
		super.onResume();
		// Resumes and pauses the WebView together with cookie syncing, so timers and syncing stop
		// while the screen is hidden.
		callWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();
	}

	protected void onPause() {
		super.onPause();
		callWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();
	}

	protected void onStart() {
		super.onStart();
	}

	protected void onStop() {
		super.onStop();
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A result is applied only for request code 1 while a geolocation request is parked, and
		// the parked fields are cleared afterwards so a later result cannot reuse them.
		if(requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean granted = grantResults.length > 0;

			// Walks grantResults from the end and stops at the first entry that is not granted.
			// With {GRANTED, DENIED}, the first step checks index 1 and sets granted to false,
			// ending the loop. With both granted it checks index 1, then index 0, and stays true.
			// An empty array leaves granted false.
			for(int l = grantResults.length; granted && l-- != 0; granted = grantResults[l] == PackageManager.PERMISSION_GRANTED) {
					;
			}

			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		android.view.MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);

		// The menu may be created after onPageStarted has run, so a load already in progress
		// starts the animation here.
		if(pageLoading)
			startRefreshAnimation();

		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		switch(item.getItemId()) {
			case R.id.refresh:
				if(webView != null) {
					// Refresh reloads currentUrl rather than calling reload(), because after a
					// connection error the WebView is showing about:blank.
					if(currentUrl != null)
						webView.loadUrl(currentUrl);
					else
						webView.reload();
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the banner again into the same layout when the base activity signals a delayed ad
		// load.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.BANNER);
	}

	public void onBackPressed()
	{
		super.onBackPressed();
	}

	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// Back first steps through the WebView's own history. Only when there is none does the
		// activity handle the key.
		if ((keyCode == android.view.KeyEvent.KEYCODE_BACK) && webView
				.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


}
