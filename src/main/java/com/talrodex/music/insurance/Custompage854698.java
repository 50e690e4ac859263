/*
 * Shows one web page in a WebView, with a toolbar refresh action, an ad slot and optional
 * geolocation. onCreate configures the WebView and picks the start page. WebClient then decides
 * for each navigation whether the page loads in place or is handed to another app through an
 * intent, and records the last handled address in lastUrl. Its page callbacks share pageLoading
 * and reloadUrl with the refresh menu item and the offline dialog. ChromeClient parks a pending
 * geolocation prompt in geoCallback and geoOrigin, and onRequestPermissionsResult answers it for
 * request code 1.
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

public class Custompage854698 extends AndromoActivity
{
	/**
	 * Created in onCreate; onSaveInstanceState and onKeyDown use it without a null check, so they
	 * rely on onCreate having run.
	 */
	WebView webView;
	
	/**
	 * Stays null until onCreateOptionsMenu runs, and page callbacks can fire before that, so every
	 * use checks for null.
	 */
	MenuItem refreshMenuItem;
	
	/**
	 * -1 means unset; onCreate fills it from ThemeHelper only in that case.
	 */
	int activityIndex = -1;
	private int pendingIndex = -1;
	
    /**
     * When true, sms and smsto links skip openIntentForUri, and any non-web URL goes through
     * IntentFactory.resolveUri to an external app. When false, unknown schemes fall through to the
     * about:blank check and load in place.
     */
    private boolean useIntentFallback = true;

	/**
	 * Address of the last page start other than about:blank; the refresh action and the Retry
	 * button reload it, and an error on exactly this URL opens the offline dialog.
	 */
	private String reloadUrl;
	
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so a menu built mid-load can still show
	 * the spinner.
	 */
	private boolean pageLoading = false;
	
	/**
	 * Both are requested together under request code 1, which onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = {
		android.Manifest.permission.ACCESS_FINE_LOCATION,
		android.Manifest.permission.ACCESS_COARSE_LOCATION
	};
	
	/**
	 * With this false, onCreate leaves WebView geolocation off and ChromeClient denies every
	 * prompt at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
	 */
	private boolean zoomEnabled = true;
	
	/**
	 * Hold a geolocation prompt between ChromeClient and onRequestPermissionsResult, which clears
	 * both after answering.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	
	@Override
	protected void setContentView() {
		setContentView(com.talrodex.music.insurance.R.layout.webview_main);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		
		if (activityIndex == -1) {
			activityIndex = ThemeHelper.getThemeId(this);
		}

		setToolbarTitle(com.talrodex.music.insurance.R.string.Custompage854698_activity_title);

		// The sync manager must exist before getInstance is called in onResume, onPause and
		// onPageFinished.
		CookieSyncManager.createInstance(this);

		webView = (WebView) this.findViewById(com.talrodex.music.insurance.R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());

		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);

		webView.setWebViewClient(new WebClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and third-party cookie settings exist only from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > 7)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		// Pinch zoom stays enabled while the on-screen zoom buttons are hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);

		webView.getSettings().setDisplayZoomControls(false);

		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
				
        // Downloads open as a VIEW intent carrying the URL and MIME type; if no app accepts it,
        // IntentHelper.openUrl is tried instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (android.content.ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });
        
        String navUrl = "";
		Intent i = getIntent();
		if (i != null)
			navUrl = i.getStringExtra("com.talrodex.music.insurance.NAVIGATION_PAGE");
        if (navUrl != null && !navUrl.equals("")) {
        	webView.loadUrl("file:///android_asset/Custompage854698" + navUrl);
        }      
        else if (savedInstanceState != null)
        	webView.restoreState(savedInstanceState);
        else
        	webView.loadUrl(this.getString(com.talrodex.music.insurance.R.string.Custompage854698_webview_content));
		
		// onDelayedAdLoad repeats this call for the same slot.
		AdLoader.loadAd(this, (LinearLayout)findViewById(com.talrodex.music.insurance.R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
		
	@Override
	protected String getActivityTypeForAnalytics() { return "Custom Page"; }

	@Override
	protected String getActivityTitleForAnalytics() { return getString(com.talrodex.music.insurance.R.string.Custompage854698_activity_title); }
	
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	
	@Override
	protected boolean isToolbarEnabled() { return true; }
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override 
	public String[] getParentClassNamesArray() { 
		return getResources().getStringArray(com.talrodex.music.insurance.R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(com.talrodex.music.insurance.R.menu.webview_options_menu, menu);

		refreshMenuItem = menu.findItem(com.talrodex.music.insurance.R.id.refresh);

		// If loading began before the menu existed, show the spinner now.
		if (pageLoading)
			startRefreshIndicator();
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Swaps the refresh icon for a progress layout; onPageFinished restores it by setting a null
	 * action view.
	 */
	protected final void startRefreshIndicator() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
	}
	
	@Override
   public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Reloading reloadUrl rather than the current page returns to the real address after an
		// error has replaced the view with about:blank.
		case com.talrodex.music.insurance.R.id.refresh:
			if (webView != null) {
				if (reloadUrl != null) {
        			webView.loadUrl(reloadUrl);
				}
				else
					webView.reload();
			}
			// The item is consumed even when there is no WebView yet.
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Routes each navigation to a destination and keeps lastUrl so that a later about:blank can be
	 * sent back to it.
	 */
	private final class WebClient extends WebViewClient
	{
		String lastUrl = "";
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url)
		{
			// A non-empty URL goes to handleUrl; a null or empty one is consumed, so nothing
			// loads.
			if (url != null && !url.equals("")) {
				return handleUrl(view, Uri.parse(url));
			}

			lastUrl = url;
			return true;
		}

		/**
		 * Returning true consumes the URL and returning false lets the WebView load it. The checks
		 * run in a fixed order: app links, tel, sms only when the fallback is off, mailto, geo,
		 * market, vnd.youtube, the intent fallback, then the asset and about:blank cases.
		 */
		private boolean handleUrl(WebView view, final Uri uri) {
			String scheme = uri.getScheme();
			String uriString = uri.toString();

			// An app link is always consumed, even when opening it fails and only a toast is
			// shown.
			if (UrlUtils.isAppLink(uri)) {
				if (!IntentHelper.openUri(Custompage854698.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(com.talrodex.music.insurance.R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			// The dialer receives the number extracted by UrlUtils, not the raw tel URI.
			if ("tel".equals(scheme)) {
				startIntentActivity(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlUtils.getPhoneNumber(uri), 5432), com.talrodex.music.insurance.R.string.dialer_not_available);
				return true;
			}
			
			if (!useIntentFallback) {
	        	if ("sms".equals(scheme) || "smsto".equals(scheme)) {
	        		openIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
	        		return true;
	        	}
			}
			
			if ("mailto".equals(scheme)) {
				startIntentActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), com.talrodex.music.insurance.R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
				startIntentActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), com.talrodex.music.insurance.R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				startIntentActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), com.talrodex.music.insurance.R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				startIntentActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), com.talrodex.music.insurance.R.string.no_app_found_to_open_url);
				return true;
			}
			
			if (useIntentFallback) {
				String url = null;
				Uri urlUri = null;
    			try {
    				if (UrlUtils.isWebUrl(uri)) {
    					lastUrl = uriString;
    					return false;
    				}

					urlUri = IntentFactory.resolveUri(uri);
					url = urlUri.toString();

					try {
        	    		IntentHelper.openUrl(view.getContext(), url);                		
        	    	}
					catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), com.talrodex.music.insurance.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					
					lastUrl = url;
					return true;                    		
    			} 
    			catch (Exception e) {
        			if (UrlUtils.isWebUrl(uri))
    		    		Toast.makeText(getApplicationContext(), getString(com.talrodex.music.insurance.R.string.failed_to_open_url, UrlUtils.formatDisplayUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
        			else {
        				if (urlUri != null) {
        					Toast.makeText(getApplicationContext(), getString(com.talrodex.music.insurance.R.string.failed_to_open_url, UrlUtils.getDisplayUrl(urlUri)), Toast.LENGTH_SHORT).show();
                            lastUrl = url;
                            return true;
        				}
        				else
        					Toast.makeText(getApplicationContext(), getString(com.talrodex.music.insurance.R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();                    				
        			}                    				    			
					
                    lastUrl = uriString;
                    return true;
                }
			}

			// The WebView's internal asset page loads in place.
			if ("file:///android_asset/webkit/".equals(uriString))
				return false;
			
			// Instead of showing a blank page, replays lastUrl: external schemes are sent back
			// through handleUrl and anything else is loaded again. The blank request is always
			// consumed.
			if ("about:blank".equalsIgnoreCase(uriString)) {
				boolean otherScheme = false;

				Uri lastUri = Uri.parse(lastUrl);
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					if ("andromo".equals(lastScheme) ||
						"tel".equals(lastScheme) ||
						"mailto".equals(lastScheme) ||
						"geo".equals(lastScheme) ||
						"market".equals(lastScheme) ||
						"vnd.youtube".equals(lastScheme) ||
						"sms".equals(lastScheme) ||
						"smsto".equals(lastScheme)) 
						otherScheme = true;
				}

				if (otherScheme)
					handleUrl(view, lastUri);
				else
					view.loadUrl(lastUrl);

				return true;					
			}
			
			// Any remaining URL loads in place and becomes lastUrl.
			lastUrl = uriString;
			return false;
		}

		private boolean openIntentForUri(Uri uri, String scheme) {
			// lastUrl is recorded before the attempt, so it is updated even when no app accepts
			// the intent.
			lastUrl = uri.toString();

			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				Toast.makeText(getApplicationContext(), com.talrodex.music.insurance.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * An errorMessage of 0 suppresses the toast. The false result on failure is ignored by
		 * every caller, which returns true regardless.
		 */
		private boolean startIntentActivity(String action, Uri data, int errorMessage) {
			lastUrl = data.toString();
			try {
				Intent intent = new Intent(action, data);
				startActivity(intent);
				return true;
			}
			catch (ActivityNotFoundException e) {
				// Do nothing as there is no suitable app to forward to
			}
			catch (Exception ex) {
			}

			if (errorMessage != 0)
				Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
			return false;
		}

		/**
		 * Request-based overload; unlike the string overload, it passes the URL to handleUrl
		 * without an empty check.
		 */
		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri url = request.getUrl();
			return handleUrl(view, url);
		}

		/**
		 * Both error overloads lead to the same dialog keyed on the failing URL.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showNoConnectionDialog(view, failingUrl);
		}

		@TargetApi(24)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			showNoConnectionDialog(view, request.getUrl().toString());
		}

		private void showNoConnectionDialog(final WebView view, String failingUrl) {
			// Only a failure of the page recorded in reloadUrl counts; errors on other resource
			// URLs are ignored. The view is blanked and Retry reloads reloadUrl.
			if (reloadUrl != null && reloadUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage854698.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						if (reloadUrl != null)
							view.loadUrl(reloadUrl);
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
		
		/**
		 * Passes every request through unchanged.
		 */
		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
    		return super.shouldInterceptRequest(view, url);
    	}
				
		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
	    @Override
	    public void onPageFinished(WebView view, String url) {
	    	// Clears loading state, restores the refresh icon and flushes cookies to storage.
	    	pageLoading = false;

	        if (refreshMenuItem != null)
		        android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
	        
			CookieSyncManager.getInstance().sync();
	        
	        // Clearing history on the blank page makes canGoBack false, so Back in onKeyDown
	        // leaves the activity instead of returning through the blank page.
	        if (url.equals("about:blank"))
				view.clearHistory();
	    }
	    
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
                        
			// Skipping about:blank keeps the address to retry from being overwritten by the error
			// page.
			if (!url.equals("about:blank"))
				reloadUrl = url;

			startRefreshIndicator();
		}
	}
	
	private final class ChromeClient extends WebChromeClient
	{
		/**
		 * When disabled, the prompt is denied. When both permissions are already granted, it is
		 * allowed. Otherwise the callback is stored and permissions are requested, first through a
		 * rationale dialog if the system asks for one; the answer comes later in
		 * onRequestPermissionsResult.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				// The third argument false means the decision is not retained, so the page is
				// asked again next time.
				callback.invoke(origin, false, false);
				return;
			}

			boolean doRationale = false;

			if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage854698.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					android.support.v4.content.ContextCompat.checkSelfPermission(Custompage854698.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}

			// Stored before requesting so the result handler can answer this origin.
			geoCallback = callback;
			geoOrigin = origin;

			if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage854698.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
					ActivityCompat.shouldShowRequestPermissionRationale(Custompage854698.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
				doRationale = true;
			}

			if (! doRationale) {
				ActivityCompat.requestPermissions(Custompage854698.this, locationPermissions, 1);
				return;
			}

			String message = getString(com.talrodex.music.insurance.R.string.location_permission_request);

			// OK starts the permission request, Cancel denies, and dismissing the dialog denies
			// through the cancel listener.
			DialogInterface.OnClickListener permListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					switch (id) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Custompage854698.this, locationPermissions, 1);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							geoCallback.invoke(geoOrigin, false, false);
							break;
					}
				}
			};

			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage854698.this);
			builder.setMessage(message)
					.setPositiveButton(android.R.string.ok, permListener)
					.setNegativeButton(android.R.string.cancel, permListener)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							geoCallback.invoke(geoOrigin, false, false);
						}
					});
			builder.create().show();
		}

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; for example, an estimate of 5 MB gives a 10 MB
			// quota.
			quotaUpdater.updateQuota(2 * estimatedSize);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with a pending prompt is handled here.
		if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
			// Not handled above; let superclass handle it.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		boolean doRationale = false;

		// doRationale here holds the grant decision: true only if at least one result exists and
		// every result is granted. An empty array, as from an interrupted request, denies.
		if (grantResults.length > 0) {
			doRationale = true;

			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					doRationale = false;
					break;
				}
			}
		}

		geoCallback.invoke(geoOrigin, doRationale, false);
		// Clearing the pending prompt sends later results to the superclass.
		geoCallback = null;
		geoOrigin = null;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();	
        // The WebView resumes and cookie syncing restarts, mirroring onPause.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause() {
		super.onPause();	
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
	}

    /**
     * Looks up a no-argument public WebView method by name and calls it; a missing method or a
     * failure inside it is ignored.
     */
    private void invokeWebViewMethod(String methodName)
    {
 		if (webView != null) {
	   		try {
       	    	Class<WebView> cls = WebView.class; 			 
                Method method = cls.getMethod(methodName);
				method.invoke(webView);
	   	    } catch (NoSuchMethodException e) {
	   	    	// Eat it. Method unsupported.
	   	    } catch (IllegalAccessException e) {
	   	    } catch (InvocationTargetException e) {
	   			// Eat it. Method unsupported.
	   		}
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

	@Override
	public void onSaveInstanceState(Bundle outState)
	{ 
		// The saved history lets onCreate restore the page when no navigation extra is given.
		webView.saveState(outState);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout)findViewById(com.talrodex.music.insurance.R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back steps through WebView history first and falls back to the default behaviour only
		// when there is none.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
