/*
 * Shows one screen that wraps a WebView. onCreate sets up the view and picks the first page: an
 * asset page named by an intent extra, then saved WebView state, then a URL from a string
 * resource. It also loads a content ad. PageViewClient sends every navigation through handleUri,
 * which hands non-web schemes to outside apps and lets web URLs load in place; it also keeps
 * currentUrl and the refresh spinner that the options menu shares. PageChromeClient grants extra
 * storage quota and links web geolocation prompts to runtime permissions, parking the callback in
 * geoCallback/geoOrigin until onRequestPermissionsResult answers it under request code 1. The
 * lifecycle methods pause and resume the WebView and cookie syncing.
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

public class Custompage854706 extends AndromoActivity {

    /**
     * Set in onCreateOptionsMenu and null until the menu is built, so every use checks it for null
     * first.
     */
    MenuItem refreshMenuItem;

    /**
     * -1 means no theme id yet; onCreate fills it from ThemeHelper only while it is still -1.
     */
    int configId = -1;
    private int initialState = -1;
    /**
     * When true, handleUri loads web URLs in this WebView and resolves other unmatched schemes for
     * outside apps; when false, sms/smsto links go to an outside app and the about:blank recovery
     * branch is used instead.
     */
    private boolean useInternalBrowser = true;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu built in the middle of a load
     * can show the spinner again.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the permission flow in
     * PageChromeClient; while false, every geolocation prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for built-in zoom, zoom support, overview mode and wide viewport, all set
     * together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds a pending geolocation prompt between the permission request and
     * onRequestPermissionsResult; the result is delivered only while both this and geoOrigin are
     * non-null.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Both location permissions are requested together with request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[]{
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Assigned in onCreate; the later callbacks that use it assume onCreate has already run.
     */
    WebView webView;
    /**
     * The last page started that is not about:blank; the refresh item reloads it, and
     * showConnectionError uses it to tell the main page apart from failing subresources.
     */
    private String currentUrl;

    /**
     * Calls a public no-argument WebView method by name through reflection, so a method the
     * running platform lacks becomes a no-op instead of a crash; any lookup, access or invocation
     * failure is swallowed.
     */
    private void invokeWebViewMethod(String name) {
        if(webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            }
            catch(NoSuchMethodException e) {
                // ignore missing method, just noop
            }
            catch(IllegalAccessException e) {
                // ignore illegal access
            }
            catch(InvocationTargetException e) {
                // ignore invocation error, just noop
            }
        }
    }

    /**
     * Replaces the refresh item with a progress layout; onPageFinished restores the plain item by
     * clearing the action view.
     */
    protected final void startRefreshing() {
        if(refreshMenuItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage854706_activity_title);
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

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(configId == -1) {
            configId = ThemeHelper.getThemeId(this);
        }

        setToolbarTitle(R.string.Custompage854706_activity_title);

        // The CookieSyncManager must exist before onPause, onResume and onPageFinished call
        // getInstance on it.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database path built from the package name, e.g. "/data/data/<package>/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // The mixed-content mode and third-party cookie APIs exist only from Lollipop (API 21)
        // onward, hence the version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if(Build.VERSION.SDK_INT > 7) webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // Pinch zoom follows zoomEnabled, while the on-screen zoom buttons stay hidden either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download is first offered to an outside app as ACTION_VIEW with the server's MIME
        // type; if no activity matches, IntentHelper.openUrl is given the plain URL instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                final Uri uri = Uri.parse(url);
                intent.setDataAndType(uri, mimetype);
                try {
                    startActivity(intent);
                    // Returning here skips the openUrl fallback below.
                    return;
                } catch (ActivityNotFoundException anf) {
                }
                IntentHelper.openUrl(webView.getContext(), url);
            }
        });

        String navPage = "";
        Intent intent = getIntent();
        if(intent != null) {
            navPage = intent.getStringExtra("com.talrodex.music.insurance.NAVIGATION_PAGE");
        }
        if((navPage != null) && !navPage.equals("")) {
            String url = "file:///android_asset/Custompage854706" + navPage;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Custompage854706_webview_content));
        }


        // onDelayedAdLoad repeats this same call into the same layout.
        AdLoader.loadAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout),
                AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // If a page is already loading when the menu is built, the spinner is shown at once.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if(pageLoading) startRefreshing();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again into contentAdLayout when the base activity signals a delayed
        // ad load.
        super.onDelayedAdLoad();

        AdLoader.loadAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout),
                AdConfig.AdPlacement.CONTENT);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Refresh loads currentUrl rather than calling reload(), so after an error has blanked
            // the view it returns to the failed page; reload() is used only before any page has
            // started.
            case R.id.refresh: {
                if(webView != null) {
                    if(currentUrl != null) webView.loadUrl(currentUrl);
                    else webView.reload();
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending prompt is handled here; every other result goes to
        // the base class.
        if(requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean granted = false;
            // Granted only if there is at least one result and all are granted: {GRANTED, DENIED}
            // gives false, and an empty array (a cancelled request) counts as a denial.
            if(grantResults.length > 0) {
                granted = true;
                for(int r : grantResults) {
                    if(r != PackageManager.PERMISSION_GRANTED) { granted = false; break; }
                }
            }
            // The last argument false asks the WebView not to retain the decision. Clearing the
            // pending pair afterwards stops a late result from being delivered twice.
            geoCallback.invoke(geoOrigin, granted, false);
            geoCallback = null;
            geoOrigin = null;
        }
        else super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void setContentView() {
        // This layout must hold webView1 and contentAdLayout, which onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing while the activity is in the background;
        // onResume reverses both.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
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
    public void onSaveInstanceState(Bundle outState) {
        // Stores the WebView's back/forward state in the bundle; onCreate restores it only when no
        // navigation page extra is present.
        webView.saveState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key steps back through WebView history first and reaches the base class only
        // when there is nothing to go back to.
        if(keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * lastUrl holds the last URL this client handed out or let load; the about:blank branch of
     * handleUri replays it.
     */
    private final class PageViewClient extends WebViewClient {
        String lastUrl = "";

        /**
         * lastUrl is recorded before the attempt, so it is set even when no app can take the
         * intent; any failure shows a toast and returns false.
         */
        private boolean startActivityForUri(Uri uri, String scheme) {
            // launch activity in external application, return true if so
            // if we have launched an external activity, mark this url as handled (lastUrl)
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
            }
            catch(Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Same as startActivityForUri, but uses a plain action intent, and a fallbackMessageId of
         * 0 suppresses the toast.
         */
        private boolean startActivityWithFallback(String action, Uri uri, int fallbackMessageId) {
            // launch activity in external application, return true if so
            // if we have launched an external activity, mark this url as handled (lastUrl)
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            }
            catch(Exception e) {
                if(fallbackMessageId != 0) Toast.makeText(getApplicationContext(), fallbackMessageId, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Returns true when the WebView must not load the URI itself. App links are checked first,
         * then fixed schemes, so tel links always go to the dialer even in internal browser mode,
         * while sms links leave the app only when the internal browser is off.
         */
        private boolean handleUri(WebView view, Uri uri) {
            // Determine whether to launch the external app based on URI scheme
            final String scheme = uri.getScheme();
            final String url = uri.toString();
            if(UrlUtils.isAppLink(uri)) {
                if(!IntentHelper.openUri(Custompage854706.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            else if("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the extracted number but does not place the
                // call.
                startActivityWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            else if(!useInternalBrowser && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startActivityForUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
            else if("mailto".equals(scheme)) {
                startActivityWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if("geo".equals(scheme)) {
                startActivityWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if("market".equals(scheme)) {
                startActivityWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if("vnd.youtube".equals(scheme)) {
                startActivityWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            else if(useInternalBrowser) {
                String pageLocation = null;
                Uri pageUri = null;
                try {
                    if(UrlUtils.isWebUrl(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    pageUri = IntentFactory.resolveUri(uri);
                    pageLocation = pageUri.toString();
                    // launch page in an external app... this url will NOT be handled by this webview
                    try {
                        IntentHelper.openUrl(view.getContext(), pageLocation);
                    }
                    catch(ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = pageLocation;
                    return true;
                }
                catch(Exception e) {}

                // Reached only when an exception escaped the block above. The toast names the
                // resolved URI if one was produced, otherwise the original; either way the URL is
                // consumed.
                if(UrlUtils.isWebUrl(uri)) Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatDisplayUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                else if(pageUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(pageUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = pageLocation;
                    return true;
                }
                else Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = url;
                return true;
            }
            else {
                // The webkit asset page loads normally. about:blank is treated as a return after a
                // handed-off link: if lastUrl had a scheme that apps handle (e.g. "tel"),
                // handleUri sends it out again; otherwise lastUrl is reloaded in the view.
                boolean loadingError = false;
                if("file:///android_asset/webkit/".equals(url)) return false;
                else if("about:blank".equalsIgnoreCase(url)) {
                    Uri uri2 = Uri.parse(lastUrl);
                    if(uri2 != null) {
                        String s = uri2.getScheme();
                        // If the last url has a scheme that is handed to an app,
                        // handle it again instead of loading it in the webview.
                        if("andromo".equals(s) ||
                                "tel".equals(s) ||
                                "mailto".equals(s) ||
                                "geo".equals(s) ||
                                "market".equals(s) ||
                                "vnd.youtube".equals(s) ||
                                "sms".equals(s) ||
                                "smsto".equals(s)
                                ) {
                            loadingError = true;
                        }
                    }
                    if(loadingError) {
                        handleUri(view, uri2);
                    }
                    else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                }
                // Every other URL is recorded and left for the WebView to load.
                lastUrl = url;
                return false;
            }
        }

        /**
         * API 24+ overload; older devices call the string overload below, and both share
         * handleUri.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            final Uri uri = request.getUrl();
            return handleUri(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading anything.
            if(url != null && !url.equals("")) return handleUri(view, Uri.parse(url));
            lastUrl = url;
            return true;
        }

        /**
         * Reacts only when the failing URL is the main page, so failed images or scripts do not
         * raise the dialog. The view is blanked with about:blank; onPageStarted skips about:blank,
         * so currentUrl keeps the failed URL for Retry to reload.
         */
        private void showConnectionError(final WebView view, final String errorUrl) {
            if(currentUrl != null && currentUrl.equals(errorUrl)) {
                view.loadUrl("about:blank");
                android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Custompage854706.this);
                alert.setTitle("No Internet connection");
                alert.setMessage("Please check your connection and try again.");
                alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(currentUrl != null) view.loadUrl(currentUrl);
                    }
                });
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                final android.support.v7.app.AlertDialog ad = alert.create();
                ad.show();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Callback for older platforms; the API 23+ overload below extracts the URL and does
            // the same.
            showConnectionError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
            error.getErrorCode();
            Uri uri = req.getUrl();
            String failingUrl = uri.toString();
            showConnectionError(view, failingUrl);
        }

        @Override
        public void onLoadResource (WebView view, String url) {}

        @Override
        public void onPageFinished(WebView view, String page) {
            // Stops the spinner and flushes cookies to storage after each page.
            pageLoading = false;
            if(refreshMenuItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
            CookieSyncManager.getInstance().sync();

            // Clearing history once about:blank has loaded leaves canGoBack false, so the back key
            // leaves the activity instead of stepping through the blanked page.
            if(page.equals("about:blank")) {
                // page cleanup
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String page, Bitmap favIcon) {
            // about:blank is ignored here so that currentUrl still names the page to refresh or
            // retry.
            if(!page.equals("about:blank")) {
                currentUrl = page;
            }
            pageLoading = true;
            startRefreshing();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }

    private final class PageChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size requested, e.g. an estimate of 5 MB yields a 10 MB
            // quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation enabled, the prompt is allowed at once only when both location
            // permissions are already held; otherwise it is parked and a request is made.
            if(geolocationEnabled) {
                int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(Custompage854706.this, android.Manifest.permission.ACCESS_FINE_LOCATION);
                int permissionCheck2 = android.support.v4.content.ContextCompat.checkSelfPermission(Custompage854706.this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
                if (permissionCheck == PackageManager.PERMISSION_GRANTED && permissionCheck2 == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // Parked until onRequestPermissionsResult, or until the rationale dialog below
                // answers it.
                geoCallback = callback;
                geoOrigin = origin;
                // If the system suggests a rationale, a dialog explains it first: OK makes the
                // request, while Cancel or dismissing the dialog denies the prompt directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage854706.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Custompage854706.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String rationale = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch(which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Custompage854706.this, locationPermissions, 1);
                                    return;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    geoCallback.invoke(geoOrigin, false, false);
                                    return;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage854706.this);
                    builder.setMessage(rationale);
                    builder.setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener);
                    builder.setOnCancelListener(cancelListener);
                    builder.create().show();
                } else {
                    // Without a rationale the request is made directly, and the answer arrives in
                    // onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(Custompage854706.this, locationPermissions, 1);
                }
                return;
            }
            // Geolocation disabled: every prompt is denied and the decision is not retained.
            callback.invoke(origin, false, false);
        }
    }
}
