/*
 * Hosts one WebView screen that loads a page named in the launching intent from the app's asset
 * folder, restores saved history, or falls back to a configured start URL, and places a content ad
 * below it. Each navigation goes through the inner view client, which picks a handler by URL
 * scheme: the WebView loads the link itself, or an intent hands it to another app. The last
 * handled link is kept in lastUrl. Page start and finish toggle pageLoading and the refresh item's
 * spinner, and currentUrl holds the shown page so that refresh and the connection-error Retry can
 * reload it. A page's geolocation request waits in pendingGeoCallback/pendingGeoOrigin while a
 * runtime permission request with code 1 runs, and onRequestPermissionsResult answers it.
 */
package com.talrodex.music.insurance;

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

public class Custompage854718 extends AndromoActivity {

    /**
     * Both location permissions are requested together under request code 1, and
     * onRequestPermissionsResult counts the request as granted only when every entry in the result
     * is granted.
     */
    private static final String[] locationPermissions = new String[] {
        android.Manifest.permission.ACCESS_FINE_LOCATION,
        android.Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet chosen; onCreate fills it from ThemeHelper on first creation.
     */
    int adStyle = -1;
    WebView webView;
    MenuItem refreshMenuItem;
    /**
     * URL of the page most recently started, skipping about:blank; it is null until the first
     * onPageStarted. Refresh and Retry reload this value, so they return to the page that failed
     * rather than the blank page shown after an error.
     */
    private String currentUrl;
    private int bannerState = -1;
    /**
     * While true, handleUrl sends non-web links to other apps after resolving them. sms/smsto
     * links then fall into that general branch instead of their own branch, which needs this flag
     * false.
     */
    private boolean handleExternalLinks = true;
    /**
     * Set in onPageStarted and cleared in onPageFinished. onCreateOptionsMenu reads it because the
     * menu can be built after loading has already begun.
     */
    private boolean pageLoading = false;
    /**
     * While false, geolocation stays off in the WebView settings and each page's location prompt
     * is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch drives five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView's geolocation callback between a permission request and its answer; it is
     * set only when a location permission is missing.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Looks up the no-argument WebView method by name at run time and invokes it. If the method is
     * absent, inaccessible or throws, the exception is ignored and the lifecycle call goes on
     * without it.
     */
    private void invokeWebViewMethod(String method) {
        // call the method using reflection for compatibility with older APIs
        if (webView != null) {
            try {
                WebView.class.getMethod(method).invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    /**
     * Swaps the refresh item's icon for a progress layout. It does nothing until the options menu
     * exists and refreshMenuItem is set. onPageFinished puts the icon back by clearing the action
     * view.
     */
    protected final void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage854718_activity_title);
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
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // A page may have started loading before the menu existed, when startRefreshAnimation had
        // no item to change, so pageLoading is checked again here.
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only fills the theme id when nothing set it earlier.
        if (this.adStyle == -1) {
            this.adStyle = ThemeHelper.getThemeId(this);
        }

        setToolbarTitle(R.string.Custompage854718_activity_title);

        // The sync manager must exist before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new CustomWebChromeClient());
        if (this.geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new CustomWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        // enables features required for HTML5 offline applications
        webView.getSettings().setDatabaseEnabled(true);
        // Web databases live under this app's private data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and the third-party cookie setting exist only from API 21, so older
        // devices skip them.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            // Enable 3rd party cookies on Android 5.0+ (default is disabled)
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download goes to any app registered for its URL and MIME type. If none is found,
        // IntentHelper.openUrl receives the bare URL instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // Priority: a non-empty intent extra loads an asset page; otherwise saved state restores
        // the previous history; otherwise the configured start URL loads. A named page therefore
        // wins over restored history.
        String loadUri = "";
        Intent intent = getIntent();
        if (intent != null) {
            loadUri = intent.getStringExtra("com.talrodex.music.insurance.NAVIGATION_PAGE");
        }
        // A missing extra gives null, and that is treated the same as an empty string.
        if (loadUri == null || loadUri.equals("")) {
            if (savedInstanceState != null) {
                // let the webview take care of restoring its own state
                webView.restoreState(savedInstanceState);
            } else {
                // load the initial URL for this WebViewActivity from strings.xml
                loadUri = getString(R.string.Custompage854718_webview_content);
                webView.loadUrl(loadUri);
            }
        } else {
            // The extra is appended with no separator, so it needs a leading slash to fall inside
            // the folder. For example, "/index.html" becomes the asset URL ending
            // "Custompage854718/index.html".
            loadUri = "file:///android_asset/" + "Custompage854718" + loadUri;
            webView.loadUrl(loadUri);
        }

        // load banner ad
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT_AD);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // When the base activity signals a delayed ad load, the same content-ad slot is filled
        // again.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT_AD);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView's own history, and falls through to default back
        // handling only when there is no earlier page.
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
                    // Loading currentUrl rather than calling reload() matters after an error: the
                    // WebView then shows about:blank, and reload() would only reload the blank
                    // page.
                    if (this.currentUrl != null) {
                        webView.loadUrl(this.currentUrl);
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

        // Pauses the WebView's own processing along with the activity, through reflection.
        invokeWebViewMethod("onPause");

        // Cookie syncing stops while paused; onResume starts it again.
        CookieSyncManager.getInstance().stopSync();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only code 1 while a page callback is waiting; any other result goes to the base
        // activity.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean hasPermission = false;
            // An empty result array, such as from an interrupted request, is treated as a denial.
            if (grantResults.length > 0) {
                hasPermission = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        hasPermission = false;
                        break;
                    }
                }
            }
            // The final false means the answer is not remembered, so the page's next request
            // prompts again.
            pendingGeoCallback.invoke(pendingGeoOrigin, hasPermission, false);
            // Cleared so that a later permission result cannot answer an outdated callback.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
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
        // The WebView writes its back/forward list into the bundle, and onCreate restores it when
        // the intent names no page.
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

    private final class CustomWebChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; for example, an estimate of 5 MB yields a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Both fine and coarse location must already be granted for the prompt to be answered
            // at once.
            boolean hasLocationPermission = ContextCompat.checkSelfPermission(Custompage854718.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(
                    Custompage854718.this,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (!hasLocationPermission) {
                // The callback and origin are kept so the asynchronous permission result, or the
                // dialog's buttons, can answer the page later.
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;

                // The system reports that a rationale should be shown, typically after an earlier
                // denial of either permission, so an explanation dialog comes first.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage854718.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(Custompage854718.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

                    String requestRationale = Custompage854718.this.getString(R.string.location_permission_request);

                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // OK leads to the system request, whose outcome arrives in
                                    // onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(Custompage854718.this, locationPermissions, 1);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    // Cancel denies location to the waiting page without asking
                                    // the system.
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Dismissing the dialog with Back or by tapping outside it also counts
                            // as a denial.
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };

                    new android.support.v7.app.AlertDialog.Builder(Custompage854718.this).setMessage(requestRationale).setPositiveButton(android.R.string.ok, dialogClickListener)

                        .setNegativeButton(android.R.string.cancel, dialogClickListener).setOnCancelListener(cancelListener).create().show();

                } else {
                    // With no rationale needed, the system request is shown directly.
                    ActivityCompat.requestPermissions(Custompage854718.this, locationPermissions, 1);
                }
            } else {
                // Permission is already held, so the page is allowed without the answer being
                // retained.
                callback.invoke(origin, true, false);
            }
        }
    }

    private final class CustomWebViewClient extends WebViewClient {

        /**
         * Last link handled by handleUrl or its helpers, starting empty. When a navigation later
         * reaches about:blank, handleUrl hands this value to another app again or reloads it.
         */
        String lastUrl = "";

        private void showConnectionError(final WebView view, String failedUrl) {
            // only alert if the failed url is the page currently being shown
            if (currentUrl != null && currentUrl.equals(failedUrl)) {
                // Replaces the WebView's error page with a blank one. onPageStarted leaves
                // currentUrl unchanged for about:blank, so Retry reloads the failed page, and
                // onPageFinished clears the history for the blank page.
                view.loadUrl("about:blank");
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage854718.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");

                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (currentUrl != null) {
                            // Retry reloads whatever currentUrl holds when the button is pressed.
                            view.loadUrl(currentUrl);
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

        @Override
        public void onLoadResource(WebView view, String url) {
            // should do nothing.
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;

            if (refreshMenuItem != null) {
                // A null action view restores the refresh icon in place of the spinner.
                android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
            }

            // Sync for transient browser session cookies as we navigate around.
            CookieSyncManager.getInstance().sync();

            // keep about:blank out of the back history
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {
                // about:blank is skipped so that an error page never replaces the URL that Refresh
                // and Retry use.
                currentUrl = url;
            }
            // indicate page is loading with refresh button
            pageLoading = true;
            // Shows the spinner at each page start; this has no effect until the menu has been
            // created.
            startRefreshAnimation();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failedUrl) {
            // Older error callback; it goes to the same alert path as the newer overload.
            showConnectionError(view, failedUrl);
        }

        /**
         * Every error code takes the default branch. The request URL may belong to a subresource,
         * and showConnectionError compares it with currentUrl so that only a failure of the main
         * page raises the alert.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            //failing url
            switch (error.getErrorCode()) {
                default:
                    showConnectionError(view, request.getUrl().toString());
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Returns true when the link is consumed here (opened elsewhere, reported by a toast, or
         * redirected), or false to let the WebView load it. Branches are tested in order and the
         * first match wins. For example, a tel: link opens the dialer, becomes lastUrl and returns
         * true, so the WebView never loads it.
         */
        private boolean handleUrl(final WebView view, Uri u) {
            String scheme = u.getScheme();
            String urlString = u.toString();

            if (UrlUtils.isAppLink(u)) {
                // Handle links to other application screens
                if (IntentHelper.openUri(Custompage854718.this, u)) {
                    // Opened successfully.
                } else {
                    // A failed app-screen link shows a toast, and the link is still recorded as
                    // lastUrl.
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(u)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = u.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL only fills in the dialer; the user still places the call.
                startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlUtils.getPhoneNumber(u), 5432), R.string.dialer_not_available);
                return true;
            } else if (!handleExternalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Reached only while handleExternalLinks is false; otherwise sms links fall into
                // the general external branch below.
                openUriWithIntent(IntentFactory.prepareUri(u, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(u, 5418),
                    R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(u, 5418),
                    R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(u, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(u, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (handleExternalLinks) {
                Uri convertedUri = null;
                String convertedUrl = null;
                try {
                    if (UrlUtils.isWebUrl(u)) {
                        lastUrl = urlString;
                        return false;
                    }
                    // If resolveUri throws, convertedUri stays null and the catch reports the
                    // original URI.
                    convertedUri = IntentFactory.resolveUri(u);
                    convertedUrl = convertedUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), convertedUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = convertedUrl;
                    return true;
                } catch (Exception e) {
                    // the URL couldn't be converted or opened
                    if (UrlUtils.isWebUrl(u)) {
                        // The catch picks the URL to show and record: the original if it is a web
                        // URL, otherwise the converted one if resolution succeeded, otherwise the
                        // original. Every case returns true.
                        Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlUtils.formatDisplayUrl(UrlUtils.getDisplayUrl(u))),
                            Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                    } else if (convertedUri != null) {
                        Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(convertedUri)),
                            Toast.LENGTH_SHORT).show();
                        lastUrl = convertedUrl;
                    } else {
                        Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(u)),
                            Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                    }
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(urlString)) {
                // The asset webkit root loads inside the WebView.
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlString)) {
                // Reached when navigation hits about:blank. If lastUrl had one of the schemes
                // listed below, it is dispatched again through handleUrl; otherwise the WebView
                // reloads lastUrl. For example, a lastUrl of tel:123 opens the dialer again, while
                // a web page URL is reloaded in place.
                boolean uriNeedsExternalHandling = false;
                // If the last url had a scheme handled outside the WebView, handle it again here.
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("andromo".equals(lastScheme)) {
                        uriNeedsExternalHandling = true;
                    } else if ("tel".equals(lastScheme)) {
                        uriNeedsExternalHandling = true;
                    } else if ("mailto".equals(lastScheme)) { // Support mailto:
                        uriNeedsExternalHandling = true;
                    } else if ("geo".equals(lastScheme)) { // Support geo:
                        uriNeedsExternalHandling = true;
                    } else if ("market".equals(lastScheme)) {
                        uriNeedsExternalHandling = true;
                    } else if ("vnd.youtube".equals(lastScheme)) {
                        uriNeedsExternalHandling = true;
                    } else if ("sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        uriNeedsExternalHandling = true;
                    }
                }
                if (uriNeedsExternalHandling) {
                    // The recursive call dispatches by lastUri's own scheme, not by the blank URL.
                    this.handleUrl(view, lastUri);
                } else {
                    // reload the last url handled here
                    view.loadUrl(lastUrl);
                }
                return true;
            } else {
                // Any other URL loads in the WebView and becomes lastUrl.
                lastUrl = urlString;
                return false;
            }
        }

        /**
         * IntentHelper builds the intent for the original scheme. lastUrl is recorded before the
         * attempt, so a failed launch is still remembered, and any exception shows a generic toast
         * and returns false.
         */
        private boolean openUriWithIntent(Uri toOpen, String originalScheme) {
            lastUrl = toOpen.toString();
            try {
                Intent intent = IntentHelper.createIntent(toOpen, originalScheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Launches a plain action intent on the URI and records it as lastUrl first. Any failure
         * shows the given message, and a resource id of 0 suppresses the toast.
         */
        private boolean startIntentWithFallback(String action, Uri toOpen, int errorMessageResId) {
            lastUrl = toOpen.toString();
            try {
                Intent intent = new Intent(action, toOpen);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageResId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageResId, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {

            // The request-based overload passes its URI straight to the shared scheme dispatch.
            return this.handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            // A null or empty URL is blocked outright and stored as lastUrl as it is.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            return this.handleUrl(view, Uri.parse(url));
        }

    }
}
