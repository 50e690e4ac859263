/*
 * An activity that shows one WebView page, chosen in this order: a bundled asset page named by an
 * intent extra, then saved WebView state, then a configured start URL. ChromeClient answers
 * database quota and geolocation prompts. When a location permission request is needed, it parks
 * the WebView's callback in pendingLocationCallback and pendingLocationOrigin until
 * onRequestPermissionsResult resolves it. NavigationClient tracks currentUrl and pageLoading,
 * which drive the refresh spinner, the refresh action and the retry dialog shown on load errors.
 * It also routes clicked links by scheme either to other apps or back to the WebView, recording
 * them in lastUrl so a later about:blank can replay them.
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

public class Custompage854697 extends AndromoActivity {

	/**
	 * Holds -1 until onCreate fills it from ThemeHelper, which happens only while it is still -1.
	 */
	int startupMode = -1;

	private int lastErrorCode = -1;

	/**
	 * When true, links that are not app links and not one of the dedicated schemes are resolved
	 * and opened outside the WebView, unless they are web URLs. The sms/smsto branch runs only
	 * when this is false.
	 */
	private boolean handleExternalSchemes = true;

	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu built mid-load can show the
	 * spinner straight away.
	 */
	private boolean pageLoading = false;

	/**
	 * Gates both the WebView geolocation setting and whether ChromeClient can ever grant a
	 * location prompt; while false, every prompt is denied.
	 */
	private boolean geolocationEnabled = false;

	/**
	 * Feeds the built-in zoom, zoom support, overview mode and wide viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Requested together under request code 1, the code onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = {
		android.Manifest.permission.ACCESS_FINE_LOCATION,
		android.Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * Holds the WebView's prompt callback while a rationale dialog or permission request is open.
	 * The permission result clears it, but the dialog's deny paths do not.
	 */
	private GeolocationPermissions.Callback pendingLocationCallback = null;
	private String pendingLocationOrigin = null;
	MenuItem refreshItem;

	/**
	 * The last page that started loading, other than about:blank; refresh and the connection-error
	 * retry reload this URL.
	 */
	private String currentUrl;
	WebView webView;

	// Invokes a no-argument WebView method by reflection; failures are ignored
	private void callWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// getMethod finds only public methods; a null webView makes the call a no-op.
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage854697_activity_title);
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
		return materialChecker.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (startupMode == -1) {
			startupMode = ThemeHelper.getThemeId(this);
		}

		setToolbarTitle(R.string.Custompage854697_activity_title);

		// Must run before the CookieSyncManager.getInstance() calls in onPause, onResume and
		// onPageFinished.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new ChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new NavigationClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);

		String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);

		// On API 21 and above, mixed content is allowed in compatibility mode and this WebView
		// accepts third-party cookies.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);		

	    webView.setDownloadListener(new DownloadListener() {
	        @Override
	        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {

		   // Offers the download URL and MIME type to any app handling ACTION_VIEW; if none
		   // exists, IntentHelper.openUrl is tried instead.
		   Intent intent = new Intent(Intent.ACTION_VIEW);
		   intent.setDataAndType(Uri.parse(url), mimeType);
		   try {
		       startActivity(intent);
		   } catch (ActivityNotFoundException ex) {
				IntentHelper.openUrl(webView.getContext(), url);
		   }
	        }
	    });

		String startPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			// The extra may be absent, leaving startPage null, which the check below treats like
			// an empty string.
			startPage = intent.getStringExtra("com.talrodex.music.insurance.NAVIGATION_PAGE");
		}

		if (startPage == null || startPage.equals("")) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Custompage854697_webview_content));
			}
		} else {
			String localContentUrl = "file:///android_asset/Custompage854697" + startPage;
			webView.loadUrl(localContentUrl);
		}
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so updateRefreshIcon and onPageFinished can swap its action view; it stays null
        // until the menu is built.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
        	updateRefreshIcon();
        }
		return super.onCreateOptionsMenu(menu);
	}
	
    /**
     * Replaces the refresh item with the progress layout; before the menu exists this does
     * nothing, and onCreateOptionsMenu catches up using pageLoading.
     */
    protected final void updateRefreshIcon() {
        if (refreshItem != null) {
        	android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);        
        }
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
		// BACK first steps back through WebView history and only leaves the activity when there is
		// none.
		if ( keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack() ) {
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
				// currentUrl is used instead of reload() because after an error the WebView shows
				// about:blank, which currentUrl never holds, so reload() would only reload the
				// blank page.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
		 return true;
        default:
            return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView alongside the activity; onResume undoes both steps.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();		
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch (requestCode) {
	    case 1: {
			// Request code 1 is handled here only while a geolocation callback is pending. The
			// grant requires a non-empty result with every entry granted, so [GRANTED, DENIED]
			// gives false, and an empty array from an interrupted request counts as denied.
			if (pendingLocationCallback != null && pendingLocationOrigin != null) {
				boolean granted = false;
				if (grantResults.length > 0) {
					granted = true;
					for (int result : grantResults) {
						if (result != PackageManager.PERMISSION_GRANTED) {
							granted = false;
							break;
						}
					}
				}
				// retain is false, so the WebView asks again on the next prompt for this origin.
				pendingLocationCallback.invoke(pendingLocationOrigin, granted, false);
				pendingLocationCallback = null;
				pendingLocationOrigin = null;
			} else {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
	    	break;
	    }

	    default: {
	    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);	    	
	    }
	    }
	}

	@Override
	protected void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores WebView history in the bundle that onCreate passes to restoreState when no start
		// page is given.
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

	private final class ChromeClient extends WebChromeClient {		
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
		    // Grants twice the estimated size; an estimate of 5 MB raises the quota to 10 MB.
		    quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Both location permissions must already be granted to allow the origin without
				// asking.
				if (ContextCompat.checkSelfPermission(Custompage854697.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(Custompage854697.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					pendingLocationCallback = callback;
					pendingLocationOrigin = origin;

					// If Android suggests a rationale for either permission, a dialog explains it
					// first; OK starts the request, while Cancel or dismissing denies the origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage854697.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Custompage854697.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Custompage854697.this, locationPermissions, 1);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
									break;
								}
							}
						};

						DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
							}
						};

						new android.support.v7.app.AlertDialog.Builder(Custompage854697.this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, onClickListener)
						.setNegativeButton(android.R.string.cancel, onClickListener)
						.setOnCancelListener(onCancelListener)
						.create()
						.show();
					} else {
						// Without a rationale, the permission request is made directly and the
						// result arrives in onRequestPermissionsResult.
						ActivityCompat.requestPermissions(Custompage854697.this, locationPermissions, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}	

	private final static AndromoActivity.ParentChecker materialChecker = new ParentChecker();

	private final class NavigationClient extends WebViewClient {
		
		/**
		 * Most recent URL this client handled or handed off; starts empty and is replayed when
		 * about:blank is requested.
		 */
		String lastUrl = "";
		
		@Override
		public void onLoadResource(WebView view, String url) {
			// Intentionally empty: the superclass implementation is not called
		}

	    @Override
	    public void onPageFinished(WebView view, String url) {
	    	pageLoading = false;
	    	if (refreshItem != null) {
	            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);        			    		
	    	}
	        // Flushes cookies to storage after each finished page.
	        CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				// Make sure the next BACK press after loading about:blank goes back to the previous site
				view.clearHistory();
			}
	    }

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Mark all URLs loaded except about:blank, because this could be empty page after connection failure
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			pageLoading = true;
			updateRefreshIcon();
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Both error callbacks funnel into showConnectionError, which ignores any failure not
			// matching currentUrl.
			showConnectionError(view, failingUrl);
		}
		
		@TargetApi(24)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			String failingUrl = request.getUrl().toString();
			showConnectionError(view, failingUrl);
		}

		private void showConnectionError(final WebView view, String failingUrl) {
			// Only a failure of the page being shown triggers the dialog; a failing image or
			// script has a different URL and is ignored.
			if (currentUrl == null || !currentUrl.equals(failingUrl)) {
				return;
			}

			// Replaces the error page with about:blank. onPageStarted leaves currentUrl unchanged
			// for it, so Retry still reloads the failed page.
			view.loadUrl("about:blank");
			
			android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(Custompage854697.this);
			alertBuilder.setTitle("No Internet connection");
			alertBuilder.setMessage("Please check your connection and try again.");
			
			android.content.DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						if (currentUrl != null) {
							view.loadUrl(currentUrl);
						}
						break;
		
					case DialogInterface.BUTTON_NEGATIVE:
						dialog.dismiss();
						break;
					}
				}
			};
			alertBuilder.setPositiveButton("Retry", onClickListener);
			alertBuilder.setNegativeButton("Cancel", onClickListener);
			alertBuilder.create().show();
		}

		@Override
		@SuppressWarnings("deprecation")
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);			
		}
		
	    @TargetApi(24)
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
	    	return handleUrlOverride(view, request.getUrl());
	    }

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, String url) {      	
			// Null or empty URLs are swallowed by returning true, so the WebView does not load
			// them.
			if (url != null && !url.equals("")) {
				return handleUrlOverride(view, Uri.parse(url));
			}
			lastUrl = url; // Save the URL even though it is not handled
			return true;
		}

		/**
		 * Returns true when the activity has taken over the navigation and false when the WebView
		 * should load it. Checks run in order: app link, tel, sms/smsto (only without external
		 * handling), mailto, geo, market, vnd.youtube, then the general branch.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			if (UrlUtils.isAppLink(uri)) {
				// Handle app-internal URL
				if (!IntentHelper.openUri(Custompage854697.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// ACTION_DIAL only opens the dialer with the number filled in; a toast appears if
				// no dialer exists.
				startIntentForUri(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			}

			if (!handleExternalSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openExternalUri(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				startIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				startIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				startIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				startIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// The general branch hands every non-web URL to another app; web URLs stay in the
			// WebView.
			if (handleExternalSchemes) {
				Uri intentUri = null;
				String intentUrl = null;
				try {
					
					if (UrlUtils.isWebUrl(uri)) {
						// Let the WebView load it
						lastUrl = url;
						return false;
					}
					
					// A resolution failure here, or any exception other than
					// ActivityNotFoundException, skips to the toasts below.
					intentUri = IntentFactory.resolveUri(uri);
					intentUrl = intentUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), intentUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = intentUrl;							
					return true;
					
				} catch (Exception e) {}

				// Reached only when something in the try threw. A non-null intentUri means
				// resolution succeeded but opening failed, so the resolved URL is shown and
				// recorded.
				if (UrlUtils.isWebUrl(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatDisplayUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
				} else if (intentUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
					lastUrl = intentUrl;							
					return true;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = url;
				return true;
			}
			
			// Local WebView asset content is always left to the WebView
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}
			
			// Without external handling, about:blank replays lastUrl. URLs with a dedicated
			// scheme, for example a recorded "mailto:" link, run through this method again, while
			// anything else is loaded in the WebView.
			if ("about:blank".equalsIgnoreCase(url)) {
				Uri lastUri = Uri.parse(lastUrl);
				boolean uriHandled = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
						uriHandled = true;
					}
				}
				if (uriHandled) {
					handleUrlOverride(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			}
			// Any other URL is recorded and left to the WebView.
			lastUrl = url;
			return false;
		}

		/**
		 * Records lastUrl before trying, so an about:blank replay sees it even if no app opens it;
		 * any exception becomes a toast and false.
		 */
		private boolean openExternalUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
			} catch (Exception exc2) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}

			return true;
		}

		/**
		 * Records the URI as lastUrl, then starts the intent. Any exception returns false, and an
		 * errorMessage of 0 suppresses the toast.
		 */
		private boolean startIntentForUri(String action, Uri uri, int errorMessage) {
			lastUrl = uri.toString();
			try {
				startActivity(new Intent(action, uri));
			} catch (Exception exc) {
				if (errorMessage != 0) {
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
			return true;
		}
	}
}
