/*
 * Hosts a full-screen WebView page with a refresh menu item, a content ad and location prompts.
 * onCreate configures the WebView, attaches PageWebViewClient and ChromeClient, and loads one of
 * three things: a bundled asset page named by an intent extra, the saved WebView state, or a URL
 * from a string resource. PageWebViewClient decides per navigation whether a URL loads in place or
 * is handed to another app. It also keeps the activity's lastUrl, which the refresh item and the
 * error dialog's Retry reload. A geolocation prompt stores its callback and origin in fields until
 * onRequestPermissionsResult, or the rationale dialog, answers it.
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

public class Custompage854710 extends AndromoActivity {
  /**
   * Both location permissions are requested together under request code 1, and an origin is
   * granted only when both are held.
   */
  private static String[] locationPermissions = new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
  /**
   * Shared by every instance; isParentReachable queries it with the "material" key.
   */
  private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
  /**
   * Starts at -1 so onCreate fetches the theme id only on the first creation of this instance.
   */
  int cachedConfigId = -1;
  /**
   * Set by onPageStarted for every page except about:blank, so it still names a failed page after
   * showLoadError blanks the view. The refresh item and Retry reload it. This is separate from
   * PageWebViewClient's own lastUrl field.
   */
  private String lastUrl;
  private int lastErrorCode = -1;
  /**
   * While true, handleUrlOverride sends any non-web URL to another app, and sms/smsto links skip
   * their dedicated branch.
   */
  private boolean externalLinksEnabled = true;
  WebView webView;

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Custom Page";
  }

  /**
   * Set in onPageStarted and cleared in onPageFinished, so a menu built during a load still shows
   * the spinner.
   */
  private boolean pageLoading = false;
  MenuItem refreshItem;
  /**
   * While false, onCreate leaves WebView geolocation off and ChromeClient denies every origin that
   * asks.
   */
  private boolean geolocationEnabled = false;
  /**
   * One flag drives all five zoom and viewport settings in onCreate.
   */
  private boolean zoomEnabled = true;
  /**
   * Kept from the geolocation prompt until the permission answer arrives;
   * onRequestPermissionsResult answers it and then clears it together with pendingGeoOrigin.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;
  
  
  /**
   * Looks up a public no-argument WebView method by name and calls it. Any lookup or invocation
   * failure is swallowed, so an unavailable method makes the call a no-op. The lifecycle hooks use
   * it for onPause and onResume.
   */
  private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
			}
		}
	}

  /**
   * Replaces the refresh item's view with the progress layout. It does nothing before the menu
   * exists, which is why onCreateOptionsMenu checks pageLoading and calls it again.
   */
  protected final void showLoadingIndicator() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    }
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
  protected String getActivityTitleForAnalytics() {
    return getString(com.talrodex.music.insurance.R.string.Custompage854710_activity_title);
  }
  

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(com.talrodex.music.insurance.R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return activityHelper.isReachable(this, "material");
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (cachedConfigId == -1) {
      cachedConfigId = ThemeHelper.getThemeId(this);
    }
    
    setToolbarTitle(com.talrodex.music.insurance.R.string.Custompage854710_activity_title);
    
    // Creates the singleton that onPause, onResume and onPageFinished later reach through
    // getInstance.
    CookieSyncManager.createInstance(this);
    this.webView = ((WebView) findViewById(com.talrodex.music.insurance.R.id.webView1));
    webView.setWebChromeClient(new Custompage854710.ChromeClient());
    if (this.geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new Custompage854710.PageWebViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // The path is built from the package name, giving "/data/data/<package>/databases/".
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    // Mixed-content mode and per-WebView third-party cookies need API 21, so older devices keep
    // their defaults.
    if (Build.VERSION.SDK_INT >= 21) {
      webView.getSettings()
          .setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }
    if (Build.VERSION.SDK_INT > 7) {
      webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
    }
    webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
    // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(this.zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
    webView.getSettings().setUseWideViewPort(this.zoomEnabled);

    // Downloads are not saved by the WebView. The URL and MIME type go to whichever app views that
    // type, and if none exists IntentHelper.openUrl is tried with the bare URL.
    webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(url), mimetype);
        try {
          startActivity(i);
        } catch (ActivityNotFoundException e) {
          IntentHelper.openUrl(Custompage854710.this.webView.getContext(), url);
        }
      }
    });

    // getStringExtra returns null when the extra is absent, so both null and "" fall through to
    // the restore-or-default branch.
    String startPage = "";
    Intent intent = getIntent();
    if (intent != null) {
      startPage = intent.getStringExtra("com.talrodex.music.insurance.NAVIGATION_PAGE");
    }
    if (startPage != null && !startPage.equals("")) {
      startPage = "file:///android_asset/Custompage854710" + startPage;
      webView.loadUrl(startPage);
    } else {
      // Saved state is used only when no start page was passed. This lets a recreated activity
      // keep its history instead of reloading the default URL.
      if (savedInstanceState != null) {
        webView.restoreState(savedInstanceState);
      } else {
        webView.loadUrl(getString(com.talrodex.music.insurance.R.string.Custompage854710_webview_content));
      }
    }
    
    // The ad goes into the layout's own container below the WebView content.
    LinearLayout adLayout = (LinearLayout) findViewById(com.talrodex.music.insurance.R.id.contentAdLayout);
    AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(com.talrodex.music.insurance.R.menu.webview_options_menu, menu);
    // Kept so the page callbacks can swap its view between the spinner and null.
    refreshItem = menu.findItem(com.talrodex.music.insurance.R.id.refresh);
    if (pageLoading) {
      showLoadingIndicator();
    }
    return super.onCreateOptionsMenu(menu);
  }
  
  

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Loads the ad into the same container as onCreate, for the case where loading was deferred.
    LinearLayout adLayout = (LinearLayout) findViewById(com.talrodex.music.insurance.R.id.contentAdLayout);
    AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
  }
  

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The Back key first walks the WebView's history. Only when there is nothing to go back to
    // does the activity get the key.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
      this.webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case com.talrodex.music.insurance.R.id.refresh: {
        if (this.webView != null) {
          // lastUrl is preferred over reload() because after a failed load the view shows
          // about:blank. Reloading would only reload the blank page, while lastUrl still holds the
          // page that failed.
          if (this.lastUrl != null) {
            this.webView.loadUrl(this.lastUrl);
          } else {
            this.webView.reload();
          }
        }
        return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Pausing pairs with onResume: the WebView is paused through reflection and cookie syncing
    // stops until the activity is back in front.
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Handles only request code 1, and only while a geolocation callback is waiting. Any other
    // request goes to the superclass.
    if ((requestCode == 1) && (this.pendingGeoCallback != null) && (this.pendingGeoOrigin != null)) {
      boolean permissionAllowed = true;
      // All results must be granted. An empty array, as for a cancelled request, counts as denial,
      // and {GRANTED, DENIED} gives false.
      if (grantResults.length > 0) {
        for (int grantResult : grantResults) {
          if (grantResult != PackageManager.PERMISSION_GRANTED) {
            permissionAllowed = false;
            break;
          }
        }
      } else {
        permissionAllowed = false;
      }
      // The last argument, false, asks the WebView not to remember the decision, so the origin is
      // prompted again later.
      this.pendingGeoCallback.invoke(this.pendingGeoOrigin, permissionAllowed, false);
      // Cleared so a later permission result cannot answer this origin a second time.
      this.pendingGeoCallback = null;
      this.pendingGeoOrigin = null;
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
    // Stores the WebView's back/forward list, which onCreate restores when no start page extra is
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


  @Override
  protected boolean isDetailActivity() {
    return false;
  }
  

  @Override
  protected void setContentView() {
    setContentView(com.talrodex.music.insurance.R.layout.webview_main);
  }

  /**
   * Routes each navigation and drives the loading spinner and the error dialog. handleUrlOverride
   * returns true when the WebView must not load the URL itself.
   */
  private final class PageWebViewClient extends WebViewClient {
    /**
     * The last URL this client routed, including ones handed to other apps. Navigating to
     * about:blank replays it.
     */
    String lastUrl = "";

    private PageWebViewClient() {
    }

    /**
     * Records the URI, then starts a plain action intent. If starting fails, a toast shows
     * errorStringId unless it is 0. Returns whether an activity started, though the callers ignore
     * the result.
     */
    private boolean launchActionIntent(String action, Uri uri, int errorStringId) {
      this.lastUrl = uri.toString();
      try {
        Intent intent = new Intent(action, uri);
        Custompage854710.this.startActivity(intent);
        return true;
      } catch (Exception ex) {
        if (errorStringId != 0) {
          Toast.makeText(Custompage854710.this.getApplicationContext(), errorStringId, Toast.LENGTH_SHORT)
              .show();
        }
      }
      return false;
    }

    /**
     * Like launchActionIntent, but IntentHelper builds the intent from the scheme, and a failure
     * always shows the no-app toast.
     */
    private boolean launchUriIntent(Uri uri, String scheme) {
      this.lastUrl = uri.toString();
      try {
        Intent intent = IntentHelper.createIntent(uri, scheme);
        Custompage854710.this.startActivity(intent);
        return true;
      } catch (Exception ex) {
        Toast.makeText(Custompage854710.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
            .show();
      }
      return false;
    }

    private void showLoadError(final WebView view, final String url) {
      // Only a failure of the page in lastUrl raises the dialog, so errors reported for other URLs
      // are ignored.
      if ((Custompage854710.this.lastUrl != null) && (Custompage854710.this.lastUrl.equals(url))) {
        // The blank page replaces the WebView's error page. onPageStarted skips about:blank, so
        // lastUrl still names the failed page that Retry reloads.
        view.loadUrl("about:blank");
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage854710.this);
        builder.setTitle("No Internet connection");
        builder.setMessage("Please check your connection and try again.");
        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialogInterface, int which) {
            if (Custompage854710.this.lastUrl != null) {
              view.loadUrl(Custompage854710.this.lastUrl);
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

    /**
     * The checks run in a fixed order: app links, then the fixed schemes, then the external-link
     * rule, then the bundled webkit root, about:blank and everything else. A URL takes the first
     * branch that matches.
     */
    private boolean handleUrlOverride(WebView view, final Uri uri) {
      String scheme = uri.getScheme();
      final String url = uri.toString();
      // App links are checked before any scheme test, so they never reach the external-link
      // branch.
      if (com.talrodex.music.insurance.UrlUtils.isAppLink(uri)) {
        if (!com.talrodex.music.insurance.IntentHelper.openUri(Custompage854710.this, uri)) {
          Toast.makeText(Custompage854710.this.getApplicationContext(), Custompage854710.this.getString(com.talrodex.music.insurance.R.string.failed_to_open_url, com.talrodex.music.insurance.UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT)
              .show();
        }
        this.lastUrl = uri.toString();
        return true;
      }
      // tel opens the dialer with the number already filled in rather than calling it. The
      // dialer_not_available toast covers devices without one.
      if ("tel".equals(scheme)) {
        launchActionIntent("android.intent.action.DIAL", IntentFactory.prepareUri(UrlUtils.getPhoneNumber(uri), 5432), com.talrodex.music.insurance.R.string.dialer_not_available);
        return true;
      }
      // sms and smsto get this branch only while external links are off. When they are on, these
      // links reach the external-link block below instead.
      if ((!Custompage854710.this.externalLinksEnabled) && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
        launchUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
        return true;
      }
      if ("mailto".equals(scheme)) {
        launchActionIntent("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), com.talrodex.music.insurance.R.string.no_email_clients_configured);
        return true;
      }
      if ("geo".equals(scheme)) {
        launchActionIntent("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), com.talrodex.music.insurance.R.string.no_app_found_to_open_map_location);
        return true;
      }
      if ("market".equals(scheme)) {
        launchActionIntent("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5432), com.talrodex.music.insurance.R.string.no_app_found_to_open_market_link);
        return true;
      }
      if ("vnd.youtube".equals(scheme)) {
        launchActionIntent("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5383), com.talrodex.music.insurance.R.string.no_app_found_to_open_url);
        return true;
      }
      // With external links enabled, every URL that reaches this point leaves the WebView and
      // returns true, except the URLs that isWebUrl accepts (http, https and the bundled pages):
      // those return false and load in place.
      if (Custompage854710.this.externalLinksEnabled) {
        // Both values are declared outside the try so the catch path can still report the resolved
        // URI if resolution worked.
        String newUrl = null;
        Uri newUri = null;
        try {
          // Web URLs are recorded and left to the WebView, so normal browsing stays in place.
          if (UrlUtils.isWebUrl(uri)) {
            this.lastUrl = url;
            return false;
          }
          newUri = IntentFactory.resolveUri(uri);
          newUrl = newUri.toString();
          // A missing handler is caught here, so the method still returns true after the toast.
          try {
            IntentHelper.openUrl(view.getContext(), newUrl);
          } catch (ActivityNotFoundException ex) {
            Toast.makeText(Custompage854710.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          this.lastUrl = newUrl;
          return true;
        } catch (Exception localException) {
        }
        // Reached only when something in the try threw. The toast shows the original URI for web
        // URLs, the resolved URI if resolution succeeded, and otherwise the original URI.
        if (UrlUtils.isWebUrl(uri)) {
          Toast.makeText(Custompage854710.this.getApplicationContext(), Custompage854710.this.getString(com.talrodex.music.insurance.R.string.failed_to_open_url, UrlUtils.formatDisplayUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT)
              .show();
        } else if (newUri != null) {
          Toast.makeText(Custompage854710.this.getApplicationContext(), Custompage854710.this.getString(com.talrodex.music.insurance.R.string.failed_to_open_url, com.talrodex.music.insurance.UrlUtils.getDisplayUrl(newUri)), Toast.LENGTH_SHORT)
              .show();
          this.lastUrl = newUrl;
          return true;
        } else {
          Toast.makeText(Custompage854710.this.getApplicationContext(), Custompage854710.this.getString(com.talrodex.music.insurance.R.string.failed_to_open_url, com.talrodex.music.insurance.UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT)
              .show();
        }
        this.lastUrl = url;
        return true;
      }
      // With external links off, the bundled webkit root loads in place without becoming lastUrl.
      if ("file:///android_asset/webkit/".equals(url)) {
        return false;
      }
      // Navigating to about:blank replays the client's lastUrl. A URL with one of the listed
      // schemes goes back through this method, so the other app opens again. Any other URL reloads
      // in the WebView. For example, a lastUrl of "mailto:a@b" reopens the mail app.
      if ("about:blank".equalsIgnoreCase(url)) {
        Uri oldUri = Uri.parse(this.lastUrl);
        boolean isApplicableUri = false;
        if (oldUri != null) {
          String oldScheme = oldUri.getScheme();
          isApplicableUri = ("andromo".equals(oldScheme)) || ("tel".equals(oldScheme)) || ("mailto".equals(oldScheme)) || ("geo".equals(oldScheme)) || ("market".equals(oldScheme)) || ("vnd.youtube".equals(oldScheme)) || ("sms".equals(oldScheme)) || ("smsto".equals(oldScheme));
        }
        if (isApplicableUri) {
          handleUrlOverride(view, oldUri);
          return true;
        }
        view.loadUrl(this.lastUrl);
        return true;
      }
      // Any remaining URL becomes the client's lastUrl and loads in the WebView.
      this.lastUrl = url;
      return false;
    }

    public void onLoadResource(WebView view, String url) {
    }

    public void onPageFinished(WebView view, String url) {
      // Clearing the flag and the item's action view together keeps the spinner state in step with
      // onCreateOptionsMenu.
      Custompage854710.this.pageLoading = false;
      if (Custompage854710.this.refreshItem != null) {
        android.support.v4.view.MenuItemCompat.setActionView(Custompage854710.this.refreshItem, (android.view.View) null);
      }
      // Flushes cookies after each page so they survive the app being killed.
      CookieSyncManager.getInstance().sync();
      // Clearing history after the blank error page leaves nothing to go back to, so the next Back
      // press leaves the activity instead of stepping through the failed page.
      if (url.equals("about:blank")) {
        view.clearHistory();
      }
    }

    /**
     * Every page start shows the spinner, including about:blank, but only real pages become the
     * activity's lastUrl.
     */
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      if (!url.equals("about:blank")) {
        Custompage854710.this.lastUrl = url;
      }
      Custompage854710.this.pageLoading = true;
      Custompage854710.this.showLoadingIndicator();
    }

    /**
     * Older WebViews report errors through this overload. Both overloads pass the failing URL to
     * showLoadError, which filters out everything but the main page.
     */
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      showLoadError(view, failingUrl);
    }

    @TargetApi(Build.VERSION_CODES.N)
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      // The code is read but unused, and every error gets the same dialog.
      error.getErrorCode();
      showLoadError(view, request.getUrl().toString());
    }

    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      // Passes every request through unchanged, so nothing is intercepted.
      return super.shouldInterceptRequest(view, url);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      return handleUrlOverride(view, request.getUrl());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Null or empty URLs are blocked and never parsed. The client's lastUrl is set to that
      // value.
      if ((url == null) || (url.equals(""))) {
        this.lastUrl = url;
        return true;
      }
      return handleUrlOverride(view, Uri.parse(url));
    }
  }

  /**
   * Answers WebView storage-quota and geolocation requests on behalf of the activity.
   */
  private final class ChromeClient extends WebChromeClient {
    private ChromeClient() {
    }

    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Grants twice the size the page estimates, so an estimatedSize of 5 MB yields a 10 MB
      // quota.
      quotaUpdater.updateQuota(2L * estimatedSize);
    }

    /**
     * With geolocation disabled the origin is denied at once. Otherwise it is allowed at once when
     * both permissions are held, or parked in the pending fields while the user is asked.
     */
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      if (Custompage854710.this.geolocationEnabled) {
        if ((ContextCompat.checkSelfPermission(Custompage854710.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Custompage854710.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
          callback.invoke(origin, true, false);
        } else {
          // Stored before any request or dialog, because onRequestPermissionsResult and the dialog
          // listeners read these fields.
          Custompage854710.this.pendingGeoCallback = callback;
          Custompage854710.this.pendingGeoOrigin = origin;
          // When Android signals no rationale for either permission, the system prompt is shown
          // directly. Otherwise the explanatory dialog comes first.
          if ((!ActivityCompat.shouldShowRequestPermissionRationale(Custompage854710.this, android.Manifest.permission.ACCESS_FINE_LOCATION)) && (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage854710.this, android.Manifest.permission.ACCESS_COARSE_LOCATION))) {
            ActivityCompat.requestPermissions(Custompage854710.this, Custompage854710.locationPermissions, 1);
          } else {
            String message = Custompage854710.this.getString(com.talrodex.music.insurance.R.string.location_permission_request);
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  // Negative denies the origin. Positive asks the system, whose answer arrives in
                  // onRequestPermissionsResult.
                  case DialogInterface.BUTTON_NEGATIVE: {
                    Custompage854710.this.pendingGeoCallback.invoke(Custompage854710.this.pendingGeoOrigin, false, false);
                    break;
                  }
                  case DialogInterface.BUTTON_POSITIVE: {
                    ActivityCompat.requestPermissions(Custompage854710.this, Custompage854710.locationPermissions, 1);
                    break;
                  }
                }
              }
            };
            // Dismissing the dialog with Back or an outside tap denies the origin, the same as the
            // Cancel button.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
                Custompage854710.this.pendingGeoCallback.invoke(Custompage854710.this.pendingGeoOrigin, false, false);
              }
            };
            new android.support.v7.app.AlertDialog.Builder(Custompage854710.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
          }
        }
      } else {
        callback.invoke(origin, false, false);
      }
    }
  }
}
