/*
 * Shows one web page inside a toolbar activity with an ad banner and a refresh menu item. The page
 * is an asset named by an intent extra, the saved WebView state, or a URL from a string resource,
 * in that order of preference. onCreate sets up the WebView with a chrome client for location
 * prompts and storage quotas, a view client that sends non-web links to other apps, and a download
 * listener. The inner clients share activity fields: currentUrl and isLoading are set by page
 * callbacks and read by the refresh menu and the error dialog. pendingGeoCallback and
 * pendingGeoOrigin carry a location prompt across the runtime permission request until
 * onRequestPermissionsResult answers it.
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

public class Custompage854703 extends AndromoActivity {
	
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
	/**
	 * Last page URL started other than about:blank. It stays null until the first onPageStarted,
	 * and both refresh and the no-connection dialog fall back or do nothing while it is null.
	 */
	private String currentUrl;
    /**
     * -1 means no theme has been looked up yet, so onCreate queries ThemeHelper only once per
     * instance.
     */
    int cachedThemeId = -1;
	/**
	 * Set in onCreateOptionsMenu and null before the menu exists, which is why every use checks it
	 * first.
	 */
	MenuItem refreshMenuItem;
	WebView webView;
	/**
	 * Both location permissions are requested together under request code 1, the code
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = new String[] {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };

	/**
	 * Replaces the refresh item's view with a progress layout, and onPageFinished restores it by
	 * setting a null action view. It runs from onPageStarted, and from onCreateOptionsMenu when a
	 * load began before the menu was built.
	 */
	protected final void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Custompage854703_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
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
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (cachedThemeId == -1) {
            cachedThemeId = ThemeHelper.getThemeId(this);
        }
        setToolbarTitle(R.string.Custompage854703_activity_title);

        // CookieSyncManager.getInstance in onPause, onResume and onPageFinished needs this
        // instance to exist, so it must be created before any of those run.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new CustomPageChromeClient());
        // With geolocationEnabled false this setting keeps its default, and the chrome client
        // denies every location prompt.
        if (geolocationEnabled) {
	        webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new CustomPageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies are only set on API 21 and later, the level
        // these calls need.
        if (Build.VERSION.SDK_INT >= 21) { //LOLLIPOP
	        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
	        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
	        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled drives all four zoom and viewport settings together, while on-screen zoom
        // buttons stay hidden either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Listen for file download requests
        webView.setDownloadListener(new DownloadListener() {
        	@Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads go to whatever app views that URL and MIME type; if none is found,
                // IntentHelper.openUrl gets the plain URL instead.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                	startActivity(i);
                } catch (ActivityNotFoundException ex) {
                	IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String pageName = "";
        Intent intent = getIntent();
        if (intent != null) {
        	pageName = intent.getStringExtra("com.talrodex.music.insurance.NAVIGATION_PAGE");
        }
        if (pageName != null && !pageName.equals("") && isWithinAssetFolder("file:///android_asset/Custompage854703" + pageName)) {
        	String url = "file:///android_asset/Custompage854703" + pageName;
        	webView.loadUrl(url);
        } else if (savedInstanceState != null) {
        	webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Custompage854703_webview_content));
        }
        
        // Load ad
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.BANNER);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        refreshMenuItem = menu.findItem(R.id.refresh);
        // A page may have started loading before the menu was inflated, so the progress view is
        // applied here as well.
        if (isLoading) {
	        startRefreshAnimation();
        }
        
        return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.BANNER);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first and only leaves the activity when there is
		// none.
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
	            	// currentUrl never holds about:blank, so after an error has blanked the page,
	            	// refresh loads the failing URL again rather than the blank page.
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
		invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
	}

    private int pendingCode = -1;
    /**
     * The callback and origin are stored together when a permission request is started, and both
     * are cleared once the result has answered them.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1 with a prompt still pending is handled here; every other result goes to the
        // superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean granted = false;
            // An empty result array, as when the request is interrupted, counts as denied, and so
            // does any single refusal: [GRANTED, DENIED] gives false.
            if (grantResults.length > 0) {
                granted = true;
                for (int r : grantResults) {
                    if (r != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            // The false third argument asks WebView not to remember the decision, so the origin is
            // asked again next time.
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode,  permissions,  grantResults);
        }
    }

	@Override
    protected void onResume() {
        super.onResume();
        // The WebView is resumed before cookie syncing restarts, and onPause stops both.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();        
    }
    
	@Override
    public void onSaveInstanceState(Bundle outState) {
        // The saved WebView state is what onCreate restores when no asset page is named in the
        // intent.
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

    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
	@Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    private boolean handleCustomSchemes = true;
    private boolean isLoading = false;

    // Checks that an asset page URL does not step out of its folder
    private static boolean isWithinAssetFolder(String url) {
        // Backslashes are turned into slashes first so "..\" is caught as well. For example
        // "/a/../b.html" has the segments a, .. and b.html and is rejected.
        for (String segment : Uri.parse(url.replace('\\', '/')).getPathSegments()) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }
    
    // Calls a WebView method by name, ignoring it if unavailable
    private void invokeWebViewMethod(String name) {
		if (webView != null) {
	        try {
				// Looks up a public method with no arguments; if it is missing or the call throws,
				// nothing happens.
				WebView.class.getMethod(name).invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	private final class CustomPageChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so a 5 MB estimate gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // With both permissions already held, the origin is granted at once and no request
                // is made.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage854703.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Custompage854703.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // The request result arrives later in onRequestPermissionsResult, so the
                    // callback must be stored before asking.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // When a rationale is due, a dialog explains first: OK starts the request,
                    // while Cancel or dismissing the dialog denies the origin directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage854703.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Custompage854703.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String permissionRequest = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dcl = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage854703.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener dclCancel = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Custompage854703.this).setMessage(permissionRequest).setPositiveButton(android.R.string.ok, dcl).setNegativeButton(android.R.string.cancel, dcl).setOnCancelListener(dclCancel).create().show();
                    } else {
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(Custompage854703.this, locationPermissions, 1);
                    }
                }
            } else {
                // Location is turned off for this page, so every origin is refused.
                callback.invoke(origin, false, false);
            }
        }
    }
	
	private final class CustomPageWebViewClient extends WebViewClient {

        /**
         * URL most recently routed by handleUrlLoading, replayed when the page asks for
         * about:blank.
         */
        String lastUrl = "";
        
        private void showNoConnectionDialog(final WebView view, String url) {
			// Acts only when the failing URL is the page being shown, so errors for other URLs are
			// ignored. Loading about:blank hides the error page, and since onPageStarted skips
			// blank, Retry can still reload currentUrl.
			if (currentUrl != null && currentUrl.equals(url)) {
				// Load empty url
		        view.loadUrl("about:blank");
	    		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage854703.this);
	    		builder.setTitle("No Internet connection");
	    		builder.setMessage("Please check your connection and try again.");
	    		builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int id) {
	    				if (currentUrl != null) {
	    		            view.loadUrl(currentUrl);
	    				}
	    			}
	    		});
	    		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int id) {
	    				dialog.dismiss();
	    			}
	    		});
	    		android.support.v7.app.AlertDialog dialog = builder.create();
	    		dialog.show();
			}
        }

		@SuppressWarnings("deprecation")
		@TargetApi(24)
        @Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        	// The request-based variant for API 24 and later passes the URL on to the same routing
        	// as the string variant.
        	return handleUrlLoading(view, request.getUrl());
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed so the WebView does not try to load it.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrlLoading(view, Uri.parse(url));
		}
		
		@TargetApi(24)
        @Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int code = error.getErrorCode();
			// Both error callbacks lead to the same dialog; the error code is not used to tell
			// cases apart.
			showNoConnectionDialog(view, request.getUrl().toString());
		}

		@SuppressWarnings("deprecation")
		@Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	showNoConnectionDialog(view, failingUrl);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}          	
		
		@Override
		public void onLoadResource(WebView view, String url) {			
		}

		/**
		 * Any exception from building or starting the intent returns false, with a toast unless
		 * failMessageId is 0. handleUrlLoading ignores this result and returns true in either
		 * case.
		 */
		private boolean launchIntent(String action, Uri uri, int failMessageId) {
        	lastUrl = uri.toString();
        	try {
        		Intent intent = new Intent(action, uri);
        		startActivity(intent);
        		return true;
        	} catch (Exception ex) {
        		if (failMessageId != 0) {
        			Toast.makeText(getApplicationContext(), failMessageId, Toast.LENGTH_SHORT).show();
        		}
        		return false;
        	}
        }
		
		/**
		 * Like launchIntent, but IntentHelper builds the intent from the URI and scheme, and
		 * failure always shows the generic no-app toast.
		 */
		private boolean launchUriIntent(Uri uri, String scheme) {
        	lastUrl = uri.toString();
        	try {
        		Intent intent = IntentHelper.createIntent(uri, scheme);
        		startActivity(intent);
        		return true;
        	} catch (Exception ex) {
        		Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        		return false;
        	}
        }
		
		/**
		 * Returns true when the activity handled the URL itself, so the WebView does not load it,
		 * and false to let the WebView load it. The order matters: app links first, then fixed
		 * schemes. Because handleCustomSchemes stays true in this class, the sms branch is skipped
		 * and sms links reach the custom-scheme branch, and the branches after it are not reached.
		 */
		private boolean handleUrlLoading(WebView view, Uri uri) {
		    String scheme = uri.getScheme();
		    String url = uri.toString();
		    if (UrlUtils.isAppLink(uri)) {
                if (!IntentHelper.openUri(Custompage854703.this, uri)) {
                	String displayUrl = UrlUtils.getDisplayUrl(uri);
                	Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, displayUrl), Toast.LENGTH_SHORT).show();
                }
		    	lastUrl = uri.toString();
		    	return true;
		    } else if ("tel".equals(scheme)) {
                // The phone number taken from the URI is rebuilt by IntentFactory.prepareUri and
                // dialed, not called, through ACTION_DIAL.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!handleCustomSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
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
            } else if (handleCustomSchemes) {
                Uri aUri = null;
                String aUrl = null;
                try {
                    if (UrlUtils.isWebUrl(uri)) {
    		    		lastUrl = url;
    		    		return false;
                    }
                    aUri = IntentFactory.resolveUri(uri);
                    aUrl = aUri.toString();
		            try {
		                IntentHelper.openUrl(view.getContext(), aUrl);
		            } catch (ActivityNotFoundException e) {
                		Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
		            }
		    		lastUrl = aUrl;
    		    	return true;
                } catch (Exception ex) {
                	if (UrlUtils.isWebUrl(uri)) {
                		String displayUrl = UrlUtils.formatDisplayUrl(UrlUtils.getDisplayUrl(uri));
                		Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, displayUrl), Toast.LENGTH_SHORT).show();
                	} else if (aUri != null) {
                		String displayUrl = UrlUtils.getDisplayUrl(aUri);
                		Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, displayUrl), Toast.LENGTH_SHORT).show();
                		lastUrl = aUrl;
    		    		return true;
                	} else {
                		String displayUrl = UrlUtils.getDisplayUrl(uri);
                		Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, displayUrl), Toast.LENGTH_SHORT).show();
                	}
		    		lastUrl = url;
	    		    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
            	// about:blank replays lastUrl: a listed scheme such as "mailto:x" is routed again
            	// to its app, and anything else is loaded back into the WebView.
            	Uri lastUri = Uri.parse(lastUrl);
            	boolean andromoUrl = (lastUri != null);
            	if (andromoUrl) {
                    String aScheme = lastUri.getScheme();
                    andromoUrl = ("andromo".equals(aScheme) || "tel".equals(aScheme) || "mailto".equals(aScheme) || "geo".equals(aScheme) || "market".equals(aScheme) || "vnd.youtube".equals(aScheme) || "sms".equals(aScheme) || "smsto".equals(aScheme));
            	}
            	if (andromoUrl) {
            		handleUrlLoading(view, lastUri);
            		return true;
            	} else {
            		view.loadUrl(lastUrl);
            		return true;
            	}
		    } else {
		    	lastUrl = url;
                return false;
		    }
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Loading has ended, so the progress view is removed and cookies are flushed to
			// storage.
			isLoading = false;
	        if (refreshMenuItem != null) {
		        android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
	        }
            CookieSyncManager.getInstance().sync();
	        // The blank page shown after an error leaves no back history behind, so the back key
	        // does not step through failed pages.
	        if (url.equals("about:blank")) {
	        	view.clearHistory();
	        }
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Blank pages are not recorded, which keeps currentUrl pointing at the page that
			// failed.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			isLoading = true;
	        startRefreshAnimation();
		}

	}

}
