/*
 * Hosts one custom page in a WebView, configures its settings, picks the first page to load and
 * decides how each link is handled. onCreate loads one of three sources: a navigation extra under
 * the bundled asset folder, restored WebView state, or a URL string resource. PageViewClient
 * routes each navigation, either to the WebView or to an external app via intents, and tracks the
 * page being loaded in currentUrl for refresh and error retry. PageChromeClient answers page
 * geolocation prompts; when runtime permission is needed, it parks the callback in geoCallback and
 * geoOrigin until onRequestPermissionsResult answers it. Lifecycle callbacks pause and resume the
 * WebView and cookie syncing.
 */
package com.talrodex.music.insurance;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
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

public class Custompage854708 extends AndromoActivity {
	
	/**
	 * Bound in onCreate; methods that dereference it without a null check assume onCreate has run.
	 */
	WebView webView;
	/**
	 * Null until the options menu is inflated, so the loading indicator code checks it before use.
	 */
	MenuItem refreshMenuItem;
	/**
	 * URL of the last page that started loading other than about:blank; used by refresh and by the
	 * connection error Retry button.
	 */
	private String currentUrl;
	
	/**
	 * Starts at -1, so the check in onCreate always replaces it with the theme id on creation.
	 */
	int configFlag = -1;
	
	/**
	 * Unrelated to the permission request code; permission requests here use the literal 1.
	 */
	private int requestCode = -1;
	/**
	 * True selects the branch of routeUrl that lets web URLs load in place and sends other schemes
	 * to external apps; false selects the branch that handles about:blank and sms links.
	 */
	private boolean handleSchemesInternally = true;
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	
    /**
     * Pending WebView geolocation answer, held while a runtime permission request or rationale
     * dialog is open; onRequestPermissionsResult invokes it and then clears it together with
     * geoOrigin.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    private static String[] locationPermissions = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
	
    //////////////////////////////////////////////////////////////////////////////////////////
    //
    // Method: onCreate()
    //
    //////////////////////////////////////////////////////////////////////////////////////////
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A value set before onCreate other than -1 is kept as is.
		if (configFlag == -1)
			configFlag = ThemeHelper.getThemeId(this);
		
		setToolbarTitle(R.string.Custompage854708_activity_title);
		
		// Creates the sync manager singleton that onPause, onResume and onPageFinished fetch with
		// getInstance, so this must run before any of them.
		CookieSyncManager.createInstance(this);
		
		// Manage webview stuff
		webView = (WebView)findViewById(R.id.webView1);
		
		webView.setWebChromeClient(new PageChromeClient());

		// With the initial false value, this is skipped and PageChromeClient denies every location
		// prompt.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		webView.setWebViewClient(new PageViewClient() );
		webView.getSettings().setJavaScriptEnabled(true);
		
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Builds the path from the package name, e.g. a package "a.b" gives
		// "/data/data/a.b/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
			
		// Enable DOM storage
		webView.getSettings().setDomStorageEnabled(true);
		
		// Enable mixed mode
		if (Build.VERSION.SDK_INT >= 21) {
			// On API 21 and above, compatibility mode lets some insecure subresources load on
			// secure pages, and third-party cookies are accepted for this WebView.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// Enable plugins
		if (Build.VERSION.SDK_INT <= 18 && Build.VERSION.SDK_INT > 7) {
			// Both branches set plugins on; API 7 and below are left unchanged.
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		} else if (Build.VERSION.SDK_INT > 18) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
	    }

		// zoomEnabled drives gesture zoom and the wide-viewport overview together, while the
		// on-screen zoom buttons stay hidden regardless.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Handle file downloads by opening via intent
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Downloads are not saved by the WebView; the URL is handed to an app that can
				// view the MIME type, and if none exists it is opened through IntentHelper.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String navigationPage = "";
		
		Intent intent = getIntent();
		if (intent != null) {
			// getStringExtra returns null when the extra is absent, which the load check below
			// treats like an empty string.
			navigationPage = intent.getStringExtra("com.talrodex.music.insurance.NAVIGATION_PAGE");
		}
		
		// Load webpage
		if (navigationPage != null && !navigationPage.equals("")) {
			String url = "file:///android_asset/Custompage854708" + navigationPage;
			webView.loadUrl(url);
		} else if (savedInstanceState != null)
			webView.restoreState(savedInstanceState);
		else
			webView.loadUrl(getString(R.string.Custompage854708_webview_content));

		// Initialize Ads
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

	}
	
    //////////////////////////////////////////////////////////////////////////////////////////
    //
    // Method: onCreateOptionsMenu()
    //
    //////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Keeps the refresh item so page callbacks can swap its view for a progress indicator.
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshMenuItem = menu.findItem(R.id.refresh);
		
		// A page may start loading before the menu exists; this shows the indicator that
		// onPageStarted could not set at that time.
		if (pageLoading)
			showRefreshIndicator();
		
		return super.onCreateOptionsMenu(menu);
	}

    //////////////////////////////////////////////////////////////////////////////////////////
    //
    // Method: onDelayedAdLoad()
    //
    //////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Retries the content ad in the same layout used by onCreate.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	
    //////////////////////////////////////////////////////////////////////////////////////////
    //
    // Method: onDestroy()
    //
    //////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    //////////////////////////////////////////////////////////////////////////////////////////
    //
    // Method: onKeyDown()
    //
    //////////////////////////////////////////////////////////////////////////////////////////
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first; only with no earlier page does the activity handle
		// the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
    //////////////////////////////////////////////////////////////////////////////////////////
    //
    // Method: onOptionsItemSelected()
    //
    //////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Loading currentUrl instead of reload() matters after a connection error: the WebView
		// then shows about:blank, but currentUrl still holds the failed page.
		if (item.getItemId() == R.id.refresh) {
			if (webView != null) {
				if (currentUrl != null)
					webView.loadUrl(currentUrl);
				else
					webView.reload();
			}
			// The refresh item is consumed even when webView is null.
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

    //////////////////////////////////////////////////////////////////////////////////////////
    //
    // Method: onPause()
    //
    //////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView through reflection; if the method is missing on the running platform
		// nothing happens.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
    //////////////////////////////////////////////////////////////////////////////////////////
    //
    // Method: onRequestPermissionsResult()
    //
    //////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only request code 1, used by PageChromeClient, with a pending callback is answered here;
        // anything else goes to the superclass.
        if (requestCode != 1 ||
            geoCallback == null ||
            geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        boolean allow = false;
        // Location is granted only if every result is granted, e.g. [GRANTED, DENIED] gives false;
        // an empty array, as when the request is interrupted, also gives false.
        if (grantResults.length > 0) {
            allow = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allow = false;
                    break;
                }
            }
        }

        // The third argument false means the decision is not remembered, so the page will prompt
        // again next time.
        geoCallback.invoke(geoOrigin, allow, false);
        // Clearing both fields keeps a later unrelated result from invoking a callback that was
        // already answered.
        geoCallback = null;
        geoOrigin = null;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    //
    // Method: onResume()
    //
    //////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}
	
    //////////////////////////////////////////////////////////////////////////////////////////
    //
    // Method: onSaveInstanceState()
    //
    //////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the WebView back/forward state that onCreate restores when no navigation extra is
        // given.
        webView.saveState(outState);
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////
    //
    // Method: onStart()
    //
    //////////////////////////////////////////////////////////////////////////////////////////
	@Override
    protected void onStart() {
    	super.onStart();
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////
    //
    // Method: onStop()
    //
    //////////////////////////////////////////////////////////////////////////////////////////
	@Override
    protected void onStop() {
        super.onStop();
    }
	
	//////////////////////////////////////////////////////////////////////////////////////////
	//
    // Class Name: PageChromeClient
    //
    //////////////////////////////////////////////////////////////////////////////////////////

	private final class PageChromeClient extends WebChromeClient {
		/**
		 * Grants twice the estimated size each time the quota is exceeded, e.g. an estimate of 5
		 * MB yields a 10 MB quota.
		 */
		@SuppressWarnings("unused")
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Answers without any system permission request when geolocation is turned off for
			// this page.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			// Both fine and coarse location must already be granted to answer true at once.
			if (ContextCompat.checkSelfPermission(Custompage854708.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
					PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(Custompage854708.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
							PackageManager.PERMISSION_GRANTED) {
				// we're good!
				callback.invoke(origin, true, false);
				return;
			}

			// Saved before either path below, because the answer arrives later via the dialog
			// buttons or onRequestPermissionsResult.
			geoCallback = callback;
			geoOrigin = origin;

			// A rationale is shown first when the system reports the user declined earlier; OK
			// then requests permissions, and Cancel or dismissing denies the page.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage854708.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
					ActivityCompat.shouldShowRequestPermissionRationale(Custompage854708.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

				String message = getString(R.string.location_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Custompage854708.this, locationPermissions, 1);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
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

				new android.support.v7.app.AlertDialog.Builder(Custompage854708.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();

			} else {
				// Request code 1 is what onRequestPermissionsResult checks for.
				ActivityCompat.requestPermissions(Custompage854708.this, locationPermissions, 1);
			}
		}
		
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////
	//
    // Class Name: PageViewClient
    //
    //////////////////////////////////////////////////////////////////////////////////////////

	private final class PageViewClient extends WebViewClient {
		
		/**
		 * Last URL routed or loaded; the about:blank branch of routeUrl reloads or reroutes it, so
		 * it begins as an empty string.
		 */
		private String lastUrl = "";
		
		// Launch an intent with given url and toast on failure
		private boolean startActivityOrToast(String action, Uri uri, int errMsg) {
			// Recorded before launching, so it is set even when the launch fails.
			lastUrl = uri.toString();
			try {
		    	Intent intent = new Intent(action, uri);
		        startActivity(intent);
			} catch(Exception e) {
				// An errMsg of 0 launches without showing any toast on failure.
				if (errMsg != 0)
				    Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}

		// Launch an intent with given url
		private boolean launchExternalIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
		        startActivity(intent);
			} catch(Exception e) {
			    Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;		
		}
		
		/**
		 * Returns true when the link was handled here, with no WebView navigation, and false when
		 * the WebView should load the URL itself.
		 */
		private boolean routeUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			// App links are opened externally and never load in the WebView; a failed open only
			// shows a toast.
			if (UrlUtils.isAppLink(uri)) {
				if (!IntentHelper.openUri(Custompage854708.this, uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();

				lastUrl = uri.toString();
				return true;
			}

			// Route tel: scheme to external intent if found
			if ("tel".equals(scheme)) {
				// tel links open the dialer rather than calling directly; they are taken out even
				// when handleSchemesInternally is true.
				startActivityOrToast(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			}
		
			// Route sms: and smsto: schemes to external intent if found
			if (!handleSchemesInternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchExternalIntent(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			}

			// Route mailto: scheme to external intent if found
			if ("mailto".equals(scheme)) {
				startActivityOrToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
		
			// Route geo: scheme to external intent if found
			if ("geo".equals(scheme)) {
				startActivityOrToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			
			// Route market: scheme to external intent if found
			if ("market".equals(scheme)) {
				startActivityOrToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			
			// Route vnd.youtube: scheme to external intent if found
			if ("vnd.youtube".equals(scheme)) {
				startActivityOrToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			if (handleSchemesInternally) {
				
				// Route all other schemes to an external app
				String intentUrl = null;
				Uri intentUri = null;
				try {
				
					// Web URLs return false here, so they load inside the WebView.
					if (UrlUtils.isWebUrl(uri)) {
						lastUrl = url;
						return false;
					}
					
					// Any exception from resolving or opening falls to the toast handling below;
					// an app that cannot be found instead gets its own toast and the link still
					// counts as handled.
					intentUri = IntentFactory.resolveUri(uri);
					intentUrl = intentUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), intentUrl);
					} catch (ActivityNotFoundException e) {
					     Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					
					lastUrl = intentUrl;
					return true;
				} catch (Exception e) {
					// Fall through if we hit any exception
				}
				
				// Could not hand the link to an external app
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
		
			} else {
				// This internal WebView URL is allowed to load in place.
				if ("file:///android_asset/webkit/".equals(url))
					return false;
				
				// about:blank is not shown; the previous URL is either rerouted, if its scheme is
				// one handled above, or reloaded into the WebView.
				if ("about:blank".equalsIgnoreCase(url)) {
					Uri lu = Uri.parse(lastUrl);
					boolean handleLastUrl = false;
					// We should only try using lastUrl as default remote URL if it isn't with some scheme that we handle seperately or handle internally
					if (lu != null) {
						String lastScheme = lu.getScheme();
						handleLastUrl = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
								 || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
								 || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
					}

					// The recursive result is ignored because this navigation is already consumed
					// by returning true below.
					if (handleLastUrl)
						routeUrl(view, lu);
					else
						view.loadUrl(lastUrl);
					
					return true;
				}
				
				lastUrl = url;				
				return false;
			}
		}
		
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is recorded as lastUrl and the navigation is blocked.
			if (url == null || url.equals(""))
				lastUrl = url;
			else
				return routeUrl(view, Uri.parse(url));
			
			return true;
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return routeUrl(view, uri);
		}
		
		public void onLoadResource(WebView view, String url) { }
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		private void showConnectionError(final WebView view, String url) {

			// Errors for subresources or earlier pages are ignored, so only a failure of the page
			// being loaded opens the dialog.
			if (currentUrl == null || !currentUrl.equals(url))
				return;

			// only the current page shows the error dialog
			view.loadUrl("about:blank");

			android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(Custompage854708.this);
			adb.setTitle("No Internet connection");
			adb.setMessage("Please check your connection and try again.");
			adb.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Retry reloads the URL current at click time, which may differ from the one
					// that failed if another page has started since.
					if (currentUrl != null)
						view.loadUrl(currentUrl);
				}
			});
			adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			adb.create().show();
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// The API 23+ overload takes the failing URL from the request and ignores the error
			// code.
			int errorCode = error.getErrorCode();

			showConnectionError(view, request.getUrl().toString());
		}

		/**
		 * Overload for older platforms that report the failing URL as a string.
		 */
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showConnectionError(view, failingUrl);
		}
		
		public void onPageFinished(WebView view, String url) {
			// Clearing the action view puts the plain refresh icon back.
			pageLoading = false;

			if (refreshMenuItem != null)
				android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);

			CookieSyncManager.getInstance().sync();
			
			// After the error page clears the screen, history is cleared so Back does not step
			// through the blank page and the failed entries.
			if (url.equals("about:blank"))
				view.clearHistory();
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {		
			// about:blank is left out so that refresh and Retry still point at the real page.
			if (!url.equals("about:blank"))
				currentUrl = url;
			
			pageLoading = true;
			showRefreshIndicator();

		}

	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reads the list of parent activity class names from an array resource.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isParentReachable() {
        // Passes the literal "material" to the shared ParentChecker.
        return parentHelper.isReachable(this, "material");
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage854708_activity_title);
    }

    /**
     * Layout that must contain webView1 and contentAdLayout, which onCreate looks up.
     */
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

	/**
	 * Calls a no-argument public WebView method by name; missing or failing methods are ignored,
	 * so lifecycle calls degrade to no-ops.
	 */
	private void invokeWebViewMethod(String methodName) {
	    if (webView != null) {
	        try {
				Method m = WebView.class.getMethod(methodName, (Class[]) null);
				m.invoke(webView, (Object[]) null);
			} catch (NoSuchMethodException e) {
				// Ignore
			} catch (IllegalAccessException e) {
				// Ignore
			} catch (InvocationTargetException e) {
				// Ignore
			}
		}
	}

	/**
	 * Replaces the refresh item with a progress layout until onPageFinished clears it.
	 */
	protected final void showRefreshIndicator() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
}
