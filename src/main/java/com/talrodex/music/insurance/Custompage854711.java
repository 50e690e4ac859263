/*
 * Hosts one WebView screen. onCreate sets up the view (JavaScript, storage, zoom, downloads) and
 * then loads one of three things: an asset page named by an intent extra, restored history, or a
 * start URL from resources. PageWebViewClient records the page being loaded in currentUrl and the
 * last dispatched link in lastUrl. It sends non-web schemes to other apps through intents and
 * offers a retry dialog when the current page fails. PageChromeClient links web geolocation
 * prompts to runtime location permissions by keeping the callback in geoCallback and geoOrigin
 * until onRequestPermissionsResult answers request code 1. Lifecycle methods pause and resume the
 * WebView and cookie syncing.
 */
package com.talrodex.music.insurance;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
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

public class Custompage854711 extends AndromoActivity {

	WebView webView;
	/**
	 * -1 means the value is not set yet; onCreate fills it from ThemeHelper only in that case.
	 */
	int pageId = -1;
    /**
     * Null until the options menu is built, so every spinner update checks it first.
     */
    MenuItem refreshItem;

    /**
     * URL of the last main page that started loading, with about:blank excluded. Refresh and Retry
     * reload it, and showNetworkErrorDialog compares a failing URL against it.
     */
    private String currentUrl;
    private int pendingCode = -1;
    /**
     * Picks which fallback branch of handleUrlLoading runs. When true, non-web links are resolved
     * and handed to other apps. When false, they load in the WebView, and about:blank
     * re-dispatches lastUrl.
     */
    private boolean externalSchemesEnabled = true;
	/**
	 * True from onPageStarted until onPageFinished, so a menu created partway through a load can
	 * still show the spinner.
	 */
	private boolean pageLoading = false;
	/**
	 * While false, WebView geolocation is left off and PageChromeClient denies every prompt.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives built-in zoom, zoom support, overview mode and the wide viewport together.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Holds a pending geolocation request while the permission flow runs;
	 * onRequestPermissionsResult clears it after answering.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * Both permissions are requested together with request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	
	/**
	 * Static, so every instance of this activity shares one helper.
	 */
	private static ParentChecker activityHelper = new ParentChecker();

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage854711_activity_title);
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
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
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
	protected void setContentView() {
		setContentView(R.layout.webview_main);	
	}	

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Keeps a pageId that was already set and looks one up only when it is still -1.
		if (pageId == -1)
			pageId = ThemeHelper.getThemeId(this);

		setToolbarTitle(R.string.Custompage854711_activity_title);

		// The sync manager must exist before onPause, onResume and onPageFinished call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());
		
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);

		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/"+ getPackageName() + "/databases/");

		webView.getSettings().setDomStorageEnabled(true);
		// On API 21 and above, compatibility mode lets some plain-HTTP resources load on secure
		// pages, and third-party cookies are accepted for this view.
		if(Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if(Build.VERSION.SDK_INT > 7)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom stays active while the on-screen zoom buttons are hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);	

		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);	
		webView.getSettings().setUseWideViewPort(zoomEnabled);	

		// The WebView does not save downloads itself. Each one goes to an app that views the URL
		// with the reported MIME type, and if no app matches, IntentHelper.openUrl gets just the
		// URL.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, 
         							String contentDisposition, String mimetype, 
         							long contentLength) { 
         			Intent i = new Intent(Intent.ACTION_VIEW); 
         			i.setDataAndType(Uri.parse(url), mimetype);
         			try {
         				startActivity(i); 
         			} catch (ActivityNotFoundException e) {
         				IntentHelper.openUrl(webView.getContext(), url);
         			}     
         		} 
		});

		String pageUrl = "";
		Intent intent = getIntent();
		if (intent != null) {
			pageUrl = intent.getStringExtra("com.talrodex.music.insurance.NAVIGATION_PAGE");
		}

		if (pageUrl != null && !pageUrl.equals("")) {
			pageUrl = "file:///android_asset/" + "Custompage854711" + pageUrl;
			webView.loadUrl(pageUrl);
		} else {
			// The intent extra takes priority over saved state, so a recreated activity reloads
			// the asset page. Without an extra, the saved back/forward list is restored, or the
			// start URL loads on a first launch.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Custompage854711_webview_content));
			}
		}

		// onDelayedAdLoad loads the ad into the same layout again.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Swaps the refresh icon for a progress layout, and does nothing before the menu exists.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);        
        refreshItem = menu.findItem(R.id.refresh);
        
        // The page may already be loading when the menu is created, so the spinner is synced to
        // pageLoading here.
        if (pageLoading)
        	startRefreshAnimation();
        
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key steps through WebView history first and falls back to the activity only
        // when there is nothing to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// After a load error the WebView shows about:blank, and reload() would reload
					// that blank page. Loading currentUrl retries the real page, since about:blank
					// is never stored there.
					if (currentUrl != null)
						webView.loadUrl(currentUrl);
					else
						webView.reload();
				}
				return true;

			default:
				return super.onOptionsItemSelected(item);
    	}
	}

	/**
	 * Calls a no-argument WebView method by name via reflection, ignoring any failure.
	 */
	private void invokeWebViewMethod(String name) {
		// getMethod finds only public no-argument methods. Any lookup or invocation failure is
		// swallowed, so the lifecycle callbacks carry on without it.
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
				// Do nothing
			} catch (IllegalAccessException e) {
				// Do nothing
			} catch (InvocationTargetException e) {
				// Do nothing
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pauses the WebView, then stops cookie syncing; onResume runs the mirror steps in the
		// same order.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with a pending geolocation request is handled here, and everything
		// else goes to super. An empty result array, as from an interrupted request, counts as a
		// denial. For example, [GRANTED, DENIED] answers false.
		if(requestCode == 1 && geoCallback != null && geoOrigin != null) {
			boolean allGranted = true;

			if (grantResults.length > 0) {
			    for (int result : grantResults) {
			        if (result != PackageManager.PERMISSION_GRANTED) {
			            allGranted = false;
			            break;
			        }
			    }
			} else {
			    allGranted = false;
            }

			// retain=false means the WebView asks again next time. Clearing both fields afterwards
			// stops a later result from answering the same callback twice.
			geoCallback.invoke(geoOrigin, allGranted, false);
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		
		invokeWebViewMethod("onResume");	
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the back/forward list in the bundle that onCreate restores when no extra is
		// given.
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

	private final class PageWebViewClient extends WebViewClient {
		/**
		 * The last URL dispatched by handleUrlLoading or the launch helpers. It is used to recover
		 * when navigation is sent to about:blank.
		 */
		String lastUrl = "";

		/**
		 * lastUrl is recorded before the attempt. Any exception, including no matching activity,
		 * shows a toast and returns false.
		 */
		private boolean launchIntentForUri(Uri uri, String scheme) {
			lastUrl = uri.toString();

			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Passing 0 as errorMessage makes a failed launch silent.
		 */
		private boolean launchIntentWithAction(String action, Uri uri, int errorMessage) {
			lastUrl = uri.toString();

			try {
				Intent i = new Intent(action, uri);
				startActivity(i);
				return true;
			} catch (Exception e) {
				if (errorMessage != 0)
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

        @Override
        public void onLoadResource(WebView view, String url) {
        }

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the spinner and flushes cookies. History is wiped after about:blank finishes,
			// so the back key cannot land on the blank error page.
			pageLoading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank"))
				view.clearHistory();
		}

		@Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so currentUrl keeps the real page for refresh and Retry.
			if (!url.equals("about:blank"))
				currentUrl = url;
			pageLoading = true;
			startRefreshAnimation();
		}

		/**
		 * Both onReceivedError overloads pass the failing URL to showNetworkErrorDialog.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			final String failingUrl = request.getUrl().toString();
			showNetworkErrorDialog(view, failingUrl);
		}

		@Override
		public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
			showNetworkErrorDialog(view, failingUrl);
		}
		
		private void showNetworkErrorDialog(final WebView view, final String failingUrl) {
			// Only a failure of the main page shows the dialog, while failing sub-resources with
			// other URLs are ignored. The view switches to about:blank, and Retry reloads
			// currentUrl, which still holds the failing URL.
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage854711.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				 
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
						if (currentUrl != null)
							view.loadUrl(currentUrl);
						}
				});
				 
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
				         dialog.dismiss();
				    }
				});

				builder.create().show();
       		}
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrlLoading(view, request.getUrl());
		}

		/**
		 * A null or empty URL is reported as handled, so the WebView does not navigate.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			return handleUrlLoading(view, Uri.parse(url));
		}

		/**
		 * Returns true when the link was consumed (opened elsewhere, re-dispatched or rejected)
		 * and false to let the WebView load it. Checks run in order: app links, tel, sms (only
		 * when externalSchemesEnabled is false), mailto, geo, market and vnd.youtube, then the
		 * externalSchemesEnabled split.
		 */
		private boolean handleUrlLoading(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UrlUtils.isAppLink(uri)) {
				if (!IntentHelper.openUri(Custompage854711.this, uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// The number is pulled out and rebuilt, then opened with ACTION_DIAL, which shows
				// the dialer without placing a call. It returns true even when the launch failed,
				// because the helper has already shown a toast.
				Uri phoneUri = IntentFactory.prepareUri(UrlUtils.getPhoneNumber(uri), 5432);
				launchIntentWithAction(Intent.ACTION_DIAL, phoneUri, R.string.dialer_not_available);
				return true;
			} else if (!externalSchemesEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri uriToOpen = IntentFactory.prepareUri(uri, 5432);
				launchIntentForUri(uriToOpen, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				Uri emailUri = IntentFactory.prepareUri(uri, 5418);
				launchIntentWithAction(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				Uri mapsUri = IntentFactory.prepareUri(uri, 5418);
				launchIntentWithAction(Intent.ACTION_VIEW, mapsUri, R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				Uri marketUri = IntentFactory.prepareUri(uri, 5432);
				launchIntentWithAction(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				Uri youTubeUri = IntentFactory.prepareUri(uri, 5383);
				launchIntentWithAction(Intent.ACTION_VIEW, youTubeUri, R.string.no_app_found_to_open_url);
				return true;
			} else if (!externalSchemesEnabled) {
				// This asset URL passes through to the WebView without touching lastUrl.
				if ("file:///android_asset/webkit/".equals(url)) {
					return false;
				} else if ("about:blank".equalsIgnoreCase(url)) {
					// Re-dispatch the last URL if it used one of the handled schemes, otherwise reload it
					Uri uriToOpen = Uri.parse(lastUrl);
					boolean isInternalScheme = false;
					if (uriToOpen != null) {
						String uriScheme = uriToOpen.getScheme();
						isInternalScheme = "andromo".equals(uriScheme) || "tel".equals(uriScheme)
								|| "mailto".equals(uriScheme) || "geo".equals(uriScheme)
								|| "market".equals(uriScheme)
								|| "vnd.youtube".equals(uriScheme)
								|| "sms".equals(uriScheme) || "smsto".equals(uriScheme);
					}

					if (isInternalScheme) {
						handleUrlLoading(view, uriToOpen);
						return true;
					}

					view.loadUrl(lastUrl);
					return true;
				} else {
					// Every other URL loads in the WebView and is remembered as lastUrl.
					lastUrl = url;
					return false;
				}
			} else {
				// HTTP URLs load in the WebView; anything else is converted and handed to another app.
				String appUrl = null;
				Uri appUri = null;
				try {
					// URLs that UrlUtils.isWebUrl accepts load in the WebView itself.
					if (UrlUtils.isWebUrl(uri)) {
						lastUrl = url;
						return false;
					}
					// Other schemes are converted by resolveUri and opened elsewhere. A missing
					// app only shows a toast, and true is still returned so the WebView never
					// tries to render the scheme.
					appUri = IntentFactory.resolveUri(uri);
					appUrl = appUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), appUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = appUrl;
					return true;
				} catch (Exception e) {
					if (UrlUtils.isWebUrl(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatDisplayUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					} else if (appUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(appUri)), Toast.LENGTH_SHORT).show();
						lastUrl = appUrl;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
					return true;
				}
			}
		}

	}

	private final class PageChromeClient extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// With geolocation turned off, each prompt is denied at once without being stored.
			if (geolocationEnabled) {
				// Any value other than 0 (PERMISSION_GRANTED) means a permission is missing. The
				// callback is then kept and answered later instead of here.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage854711.this, Manifest.permission.ACCESS_FINE_LOCATION) != 0 ||
						(android.support.v4.content.ContextCompat.checkSelfPermission(Custompage854711.this, Manifest.permission.ACCESS_COARSE_LOCATION) != 0)) {

					geoCallback = callback;
					geoOrigin = origin;

					// Display an alert if the user's declined the permission before
					if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage854711.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Custompage854711.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

						// OK requests both permissions with code 1 so the answer reaches
						// onRequestPermissionsResult. Cancel or dismissing the dialog denies the
						// request straight away.
						String message = Custompage854711.this.getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Custompage854711.this, locationPermissions, 1);
										break;
									case Dialog.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};

						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage854711.this);
						builder.setMessage(message)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cancelListener);

						android.support.v7.app.AlertDialog dialog = builder.create();
						dialog.show();
					} else {
						// User hasn't declined permission before, so we don't need to display an alert.
						ActivityCompat.requestPermissions(Custompage854711.this, locationPermissions, 1);
					}

                    // Returns without answering, which leaves the prompt pending until the
                    // permission result arrives.
                    return;
				}

				// Permission was already granted, so no alert is needed.
                callback.invoke(origin, true, false);
            } else {
				// Denied with retain=false, so the page can prompt again later.
				callback.invoke(origin, false, false);
			}
		}

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Each time the quota is exceeded it grows to twice the estimated size. For example,
			// an estimate of 5 MB gives a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
	}

}
