/*
 * Shows web content in a WebView inside a toolbar activity, loading either an embedded asset page
 * named by an intent extra, a saved back/forward list, or a configured start page. onCreate sets
 * up the WebView and installs two nested clients: ChromeClientImpl answers storage quota and
 * geolocation prompts, and WebViewClientImpl sends every navigation through handleUrlOverride,
 * which hands non-web schemes to other apps and leaves web URLs to the view. The fields
 * currentUrl, pageLoading and refreshItem are shared by the page callbacks and the options menu,
 * so the refresh item animates during loads and reloads the last real page. A location prompt is
 * held in geoCallback and geoOrigin until onRequestPermissionsResult answers it under request code
 * 1.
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
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage854712 extends AndromoActivity {
    /**
     * Requested together under request code 1, and the page gets location only if every result in
     * that request comes back granted.
     */
    private static String[] locationPermissions = {
    	Manifest.permission.ACCESS_FINE_LOCATION,
    	Manifest.permission.ACCESS_COARSE_LOCATION
    	};
	/**
	 * One helper shared by all instances, used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
	
	MenuItem refreshItem;
	WebView webView;
	/**
	 * -1 means the theme id has not been looked up yet, so onCreate fetches it from ThemeHelper
	 * only once per instance.
	 */
	int configId = -1;
	/**
	 * The last non-blank URL that started loading. Refresh reloads it, and showOfflineDialog uses
	 * it to tell a failure of the shown page from a failure of some other resource.
	 */
	private String currentUrl;
	private int lastRequestCode = -1;
	/**
	 * When true, sms and smsto links skip their own branch and go through the catch-all branch in
	 * handleUrlOverride with other unlisted schemes. That branch always returns, so the asset and
	 * about:blank branches below it are reached only when this is false.
	 */
	private boolean handleUnknownSchemes = true;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so a menu created in the middle of a
	 * load can still show the progress view.
	 */
	private boolean pageLoading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and ChromeClientImpl denies each prompt
	 * at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives built-in zoom, zoom support, overview mode and the wide viewport together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * The pending geolocation answer and its origin, kept from the prompt until the permission
	 * result or the dialog decides it.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	
	// Calls a WebView method by name through reflection, ignoring any failure.
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// getMethod finds only public methods with no parameters, so the name must match
				// exactly, as with "onPause". A missing method or a failing call just does
				// nothing.
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {				
			} catch (IllegalAccessException e) {			
			} catch (InvocationTargetException e) {			
			}
		}
	}
	
	// Returns true if the path of the given URL contains no ".." segments.
	private static boolean hasNoParentSegments(String url) {
		String path = Uri.parse(url).getPath();
		if (path == null) {
			return false;
		}
		// The split uses both forward and back slashes, so a ".." set off by backslashes is caught
		// too.
		for (String segment : path.split("[/\\\\]")) {
			if (segment.equals("..")) {
				return false;
			}
		}
		return true;
	}
	
	// Shows the loading indicator on the refresh item.
	protected final void startRefreshAnimation() {
        // refreshItem stays null until onCreateOptionsMenu runs, so early calls from onPageStarted
        // do nothing. onCreateOptionsMenu catches up later by checking pageLoading.
        if (refreshItem != null) {
        	android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }
	
	@Override
    protected String getActivityTitleForAnalytics() {
		return getString(com.talrodex.music.insurance.R.string.Custompage854712_activity_title);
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
		return getResources().getStringArray(com.talrodex.music.insurance.R.array.activity_000_classes);
	}
    
    @Override
    protected boolean isDetailActivity() {
    	return false;
    }
	
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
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
    	
        // Skipped when configId already holds a looked-up id.
        if (configId == -1) {
        	configId = com.talrodex.music.insurance.ThemeHelper.getThemeId(this);
        }
        
        setToolbarTitle(com.talrodex.music.insurance.R.string.Custompage854712_activity_title);
        
		// createInstance must run before the CookieSyncManager.getInstance calls in onResume,
		// onPause and onPageFinished.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(com.talrodex.music.insurance.R.id.webView1);
		
		webView.setWebChromeClient(new ChromeClientImpl());
		// This flag pairs with the early denial in onGeolocationPermissionsShowPrompt, so both
		// stay off together unless the field is changed.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new WebViewClientImpl());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true); 
		// The database path is built from the package name, so each app install gets its own
		// directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		
		// setMixedContentMode and setAcceptThirdPartyCookies exist only from API 21 on, and older
		// devices keep their defaults.
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			// Allow mixed HTTP/HTTPS content in the WebView
			webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			// Allow third party cookies.
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		if (android.os.Build.VERSION.SDK_INT > 7 ) {           
            android.webkit.WebSettings.PluginState pluginState = android.webkit.WebSettings.PluginState.ON;
            
            webView.getSettings().setPluginState(pluginState);
        }
		
		// When zoomEnabled is true, pinch zoom works, but setDisplayZoomControls(false) keeps the
		// on-screen zoom buttons hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Downloads are handed to another app. First an ACTION_VIEW intent with the URL and MIME
		// type is tried, and if no activity matches it, IntentHelper.openUrl is tried with the URL
		// alone.
		webView.setDownloadListener(new DownloadListener() {
		    @Override
		    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		    	Intent intent = new Intent(Intent.ACTION_VIEW);
		    	intent.setDataAndType(Uri.parse(url), mimetype);
		    	
		    	try {
		    		startActivity(intent);
		    	} catch (ActivityNotFoundException e) {
		    		IntentHelper.openUrl(webView.getContext(), url);
		    	}
		    }
		});
		
		String startPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			// getStringExtra returns null when the extra is missing, and the check below treats
			// null and empty alike.
			startPage = intent.getStringExtra("com.talrodex.music.insurance.NAVIGATION_PAGE");
		}
		
		String startUrl = null;
		if (startPage != null && !startPage.equals("")) {
			// This is a webpage in an embedded asset.
			startUrl = "file:///android_asset/Custompage854712" + startPage;
			// A path with a ".." segment is dropped, and the code falls back to the saved state or
			// the configured page.
			if (!hasNoParentSegments(startUrl)) {
				startUrl = null;
			}
		}
		
		// The order is asset extra first, then saved WebView state, then the configured start
		// page, so a valid extra wins even after a rotation.
		if (startUrl != null) {
			webView.loadUrl(startUrl);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			// Load the configured start page.
			startPage = getString(com.talrodex.music.insurance.R.string.Custompage854712_webview_content);
			webView.loadUrl(startPage);
		}
		
		// The same ad call is repeated in onDelayedAdLoad.
		AdLoader.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout),
				AdConfig.AdPlacement.DEFAULT);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(com.talrodex.music.insurance.R.menu.webview_options_menu, menu);
		// Kept so that onPageStarted and onPageFinished can swap the item's action view between
		// the progress layout and none.
		refreshItem = menu.findItem(com.talrodex.music.insurance.R.id.refresh);
		
		// If a page is already loading, show the refresh animation.
    	if (pageLoading) {
        	startRefreshAnimation();
        }
		
        return super.onCreateOptionsMenu(menu);
	}
    
    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
    	AdLoader.loadAd(this, 
				(LinearLayout) findViewById(R.id.contentAdLayout),
				AdConfig.AdPlacement.DEFAULT);
    }
	
	@Override
    protected void onDestroy() {
		super.onDestroy();
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key first walks back through the WebView history, and leaves the activity only
		// when there is nothing to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		
		if (itemId == com.talrodex.music.insurance.R.id.refresh) {
			if (webView != null) {
				// currentUrl is used instead of reload() because, after an offline failure, the
				// view sits on about:blank. Reloading that would keep the blank page, while
				// currentUrl still points at the failed page.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
		} else {
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// The WebView pause and resume calls go through reflection, so an unavailable method is
		// skipped rather than failing.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// Both request paths in onGeolocationPermissionsShowPrompt use code 1. A result with no
		// pending prompt is passed on to the superclass.
		case 1:
			if (geoCallback != null && geoOrigin != null) {
				boolean isGranted = false;
				
				// An empty result array leaves isGranted false. For example, {GRANTED, DENIED}
				// breaks at the second entry and denies the page.
				if (grantResults.length > 0) {
					isGranted = true;
					for (int permissionResult : grantResults) {
						if (permissionResult != PackageManager.PERMISSION_GRANTED) {
							isGranted = false;
							break;
						}
					}
				}
				
				// The third argument, false, means the decision is not retained. The fields are
				// cleared so a later result cannot answer the same prompt twice.
				geoCallback.invoke(geoOrigin, isGranted, false);
				geoCallback = null;
				geoOrigin = null;
			} else {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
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
		// Saves the back/forward list, which onCreate restores when no asset extra is given.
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
		setContentView(com.talrodex.music.insurance.R.layout.webview_main);
	}
    
    private final class ChromeClientImpl extends WebChromeClient {
    	@Override
    	public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
    		// Set the quota to twice the estimated size.
    		quotaUpdater.updateQuota(estimatedSize * 2L);
    	}
    	
    	@Override
    	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
    		if (!geolocationEnabled) {
    			// The denial is not retained, so the page can prompt again later.
    			callback.invoke(origin, false, false);
    			return;
    		}
    		
    		// Determine if geolocation permission has already been provided.
        	boolean hasPermission = false;
        	
        	// Both the fine and the coarse permission must already be granted for the page to get
        	// location without asking.
        	if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage854712.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
        		android.support.v4.content.ContextCompat.checkSelfPermission(Custompage854712.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        		hasPermission = true;
        	}
        	
        	if (hasPermission) {
        		// Permissions already granted.
        		callback.invoke(origin, true, false);
        		return;
        	} else {
        		// Permissions have not been provided.
        		geoCallback = callback;
        		geoOrigin = origin;
        		
        		// When the system asks for a rationale, a dialog explains the request first: OK
        		// starts the system request, and Cancel or dismissing the dialog denies the page.
        		if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage854712.this, Manifest.permission.ACCESS_FINE_LOCATION) || 
				       	ActivityCompat.shouldShowRequestPermissionRationale(Custompage854712.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
        			String message = getString(com.talrodex.music.insurance.R.string.location_permission_request);
        			
        			// Confirm the request for location with the user, then perform the request.
    				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
    					@Override
    				    public void onClick(DialogInterface dialog, int selection) {
    						switch (selection) {
    				        case DialogInterface.BUTTON_POSITIVE:
    				        	// The answer comes back through onRequestPermissionsResult under
    				        	// code 1.
    				        	ActivityCompat.requestPermissions(Custompage854712.this, locationPermissions, 1);
    				            break;                        

    				        case DialogInterface.BUTTON_NEGATIVE:
    				        	// The user declined, so deny the web page's request.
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
    				
    				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage854712.this);
            		builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
        		} else {
        			// Show the system dialog that requests location permission.
        			ActivityCompat.requestPermissions(Custompage854712.this, locationPermissions, 1);
        		}
        	}
    	}
	}
    
    private final class WebViewClientImpl extends WebViewClient {
    	/**
    	 * The last URI this client handled or handed off. The about:blank branch replays it.
    	 */
    	String lastUri = "";
    	
    	private void showOfflineDialog(final WebView view, String url) {
    		// Failures for URLs other than currentUrl, such as subresources, show no dialog.
    		if (currentUrl != null && currentUrl.equals(url)) {
    			// Navigate to a blank page so the failed attempt to load the current page isn't
        		// retained in the browser history.
        		view.loadUrl("about:blank");
        		
        		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage854712.this);
        		builder.setTitle("No Internet connection");
        		builder.setMessage("Please check your connection and try again.");
        		builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
        		    public void onClick(DialogInterface dialog, int id) {
        		    	if (currentUrl != null) {
        		    		// The about:blank load above does not overwrite currentUrl, because
        		    		// onPageStarted skips blank pages, so Retry goes back to the page that
        		    		// failed.
        		    		view.loadUrl(currentUrl);
        		    	}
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
    	
    	private boolean openExternalUri(Uri uri, String scheme) {
    		// lastUri is recorded before the launch, so it is set even when no app can take the
    		// intent. The method returns true only when the activity started.
    		lastUri = uri.toString();
    		
    		try {
    			Intent intent = IntentHelper.createIntent(uri, scheme);
        		startActivity(intent);
        		return true;
    		} catch (Exception e) {
    			// No app available to handle the intent.
				Toast.makeText(getApplicationContext(), com.talrodex.music.insurance.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
    		}
    		
    		return false;
    	}
    	
    	private boolean handleUrlOverride(WebView view, Uri uri) {
    		String scheme = uri.getScheme();
    		String url = uri.toString();
    		
    		// App links are checked first and are always consumed, with a toast if they cannot be
    		// opened.
    		if (UrlUtils.isAppLink(uri)) {
        		if (!IntentHelper.openUri(Custompage854712.this, uri)) {
        			Toast.makeText(getApplicationContext(), getString(com.talrodex.music.insurance.R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
        		}
        		
        		lastUri = uri.toString();
        		return true;
        	} else if ("tel".equals(scheme)) {
            	// Phone
            	String phoneNumber = UrlUtils.getPhoneNumber(uri);
            	// ACTION_DIAL opens the dialer with the number filled in, but does not place the
            	// call.
            	startIntentActivity(Intent.ACTION_DIAL, IntentFactory.prepareUri(phoneNumber, 5432), com.talrodex.music.insurance.R.string.dialer_not_available);
            	return true;
        	} else if (!handleUnknownSchemes && (("sms".equals(scheme) || "smsto".equals(scheme)))) {
        		// Send SMS text message
            	openExternalUri(IntentFactory.prepareUri(uri, 5432), scheme);
            	return true;
        	} else if ("mailto".equals(scheme)) {
            	// E-mail address
            	startIntentActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), com.talrodex.music.insurance.R.string.no_email_clients_configured);
            	return true;
        	} else if ("geo".equals(scheme)) {
            	// Map location
            	startIntentActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), com.talrodex.music.insurance.R.string.no_app_found_to_open_map_location);
            	return true;
        	} else if ("market".equals(scheme)) {
        		// Android market
        		startIntentActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), com.talrodex.music.insurance.R.string.no_app_found_to_open_market_link);
        		return true;
        	} else if ("vnd.youtube".equals(scheme)) {
        		// YouTube video
        		startIntentActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), com.talrodex.music.insurance.R.string.no_app_found_to_open_url);
        		return true;
        	} else if (handleUnknownSchemes) {
        		Uri intentUri = null;
        		String intentUrl = null;
            	try {       		
	            	if (UrlUtils.isWebUrl(uri)) {
	            		// Let the WebView load this URL itself.
	            		lastUri = url;
	            		return false;	            		
	            	}
	            	
	            	// Convert the URI and open the result externally.
	        		intentUri = IntentFactory.resolveUri(uri);
	        		intentUrl = intentUri.toString();
	        		
	            	try {
	            		IntentHelper.openUrl(view.getContext(), intentUrl);
	            	} catch (ActivityNotFoundException e) {
	            		// No app available to open the URL.
						Toast.makeText(getApplicationContext(), com.talrodex.music.insurance.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();						
	            	}
	            	
	            	lastUri = intentUrl;
	            	return true;
            	} catch (Exception e) {
            		// The link could not be opened; report it to the user.
            		String displayUrl;
            		// Web URLs get a formatted display URL. If resolving the URI worked but
            		// opening it failed, the resolved URI is shown instead.
            		if (UrlUtils.isWebUrl(uri)) {
            			displayUrl = UrlUtils.formatDisplayUrl(UrlUtils.getDisplayUrl(uri));
            		} else if (intentUri != null) {
            			Toast.makeText(getApplicationContext(), getString(com.talrodex.music.insurance.R.string.failed_to_open_url, UrlUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
						
						lastUri = intentUrl;
						return true;
            		} else {
            			displayUrl = UrlUtils.getDisplayUrl(uri);
        			}
            		Toast.makeText(getApplicationContext(), getString(com.talrodex.music.insurance.R.string.failed_to_open_url, displayUrl), Toast.LENGTH_SHORT).show();
            		
        			lastUri = url;
        			return true;
            	}
        	} else if ("file:///android_asset/webkit/".equals(url)) {
    			// Let the WebView handle it.
    			return false;
    		} else if ("about:blank".equalsIgnoreCase(url)) {
    			// When the blank page is requested, lastUri is replayed. A scheme from the list
    			// goes back through handleUrlOverride, and anything else is loaded into the view.
    			boolean isIntent = false;
    			Uri lastParsedUri = Uri.parse(lastUri);    			
    			
    			if (lastParsedUri != null) {
    				scheme = lastParsedUri.getScheme();
	    			if ("andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)) {
	    				isIntent = true;
	    			}
    			}
            	
            	if (isIntent) {
            		handleUrlOverride(view, lastParsedUri);            		
	    		} else {
	    			view.loadUrl(lastUri);
	    		}
    			
        		return true;
    		}
    		
    		// Any other URL is recorded and left for the WebView to load.
    		lastUri = url;
    		return false;
    	}
    	
    	private boolean startIntentActivity(String action, Uri uri, int errId) {
    		// Recorded before the launch, the same way as in openExternalUri.
    		lastUri = uri.toString();
    		
    		try {
    			Intent intent = new Intent(action, uri);
        		startActivity(intent);
        		return true;
    		} catch (Exception e) {
    			// Show an error message
    			if (errId != 0) {
    				Toast.makeText(getApplicationContext(), errId, Toast.LENGTH_SHORT).show();
    			}
    		}
    		
    		return false;
    	}
    	
    	@Override
    	public void onLoadResource(WebView view, String url) {
    	}
    	
    	@Override
    	public void onPageFinished(WebView view, String url) {
    		// Clears the loading flag and removes the progress view from the refresh item, undoing
    		// what onPageStarted did.
    		pageLoading = false;
    		if (refreshItem != null) {
    			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
    		}
    		
    		// Cookies are flushed after each page that finishes loading.
    		CookieSyncManager.getInstance().sync();
    		
    		// Keep the blank page out of the history.
            if (url.equals("about:blank")) {
            	view.clearHistory();
            }
    	}
    	
    	@Override
    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
    		// Blank pages are not stored, so refresh and Retry still aim at the last real page.
    		if (!url.equals("about:blank")) {
    			currentUrl = url;
    		}
    		
    		pageLoading = true;
    		startRefreshAnimation();
    	}
    	
    	@Override
    	@SuppressWarnings("deprecation")
    	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    		// Both error callbacks lead to showOfflineDialog, which ignores failures of URLs other
    		// than currentUrl.
    		showOfflineDialog(view, failingUrl);
    	}
    	
    	@Override
    	@TargetApi(24)
    	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    		error.getErrorCode();
    		String failingUrl = request.getUrl().toString();
    		showOfflineDialog(view, failingUrl);
    	}
    	
    	@Override
        public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
    	}
    	
    	@Override
    	@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// This overload is used from API 24 on, and older versions call the String overload
			// below, so both lead to handleUrlOverride.
			Uri url = request.getUrl();
    		return handleUrlOverride(view, url);
    	}
    	
    	@Override
    	@SuppressWarnings("deprecation")
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		// A null or empty URL is blocked and nothing loads.
    		if (url == null || url.equals("")) {
    			lastUri = url;
    			return true;
    		}
    		
    		Uri uri = Uri.parse(url);
    		return handleUrlOverride(view, uri);
    	}
    }
}
