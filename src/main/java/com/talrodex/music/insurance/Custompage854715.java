/*
 * Shows a single page in a WebView screen that has a toolbar, an options menu with a refresh
 * action and a content ad area. onCreate configures the WebView, attaches PageViewClient and
 * PageChromeClient, and picks the first page from an intent extra, from saved state or from a
 * string resource. PageViewClient sends every navigation through handleUrl, which either lets the
 * WebView load the URL or hands special schemes to other apps through intents. It also keeps
 * currentUrl and the refresh spinner in step with page loads. PageChromeClient answers geolocation
 * prompts, holding the WebView callback in geoCallback and geoOrigin until
 * onRequestPermissionsResult delivers the user's answer.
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

public class Custompage854715 extends AndromoActivity {
    /**
     * Static, so every instance shares it; isParentReachable asks it whether the "material" parent
     * can be reached from this activity.
     */
    private static ParentChecker activityHelper = new ParentChecker();
    /**
     * Both are requested together under request code 1, and the pending geolocation prompt is
     * granted only if every entry here is granted.
     */
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    WebView webView;
    MenuItem refreshItem;
    /**
     * -1 means not yet set, so onCreate reads the theme id only once per instance.
     */
    int adSlot = -1;
    /**
     * Holds the last URL that started loading other than about:blank; both refresh and the
     * connection-error dialog's Retry reload it.
     */
    private String currentUrl;

    private int savedRequestCode = -1;
    /**
     * While true, handleUrl lets web URLs load in place and sends other unknown schemes through
     * IntentFactory.resolveUri, sms and smsto included; only when false are sms and smsto launched
     * directly.
     */
    private boolean interceptExternalSchemes = true;
    /**
     * True between onPageStarted and onPageFinished, so onCreateOptionsMenu can show the progress
     * view when the menu is built during a load.
     */
    private boolean pageLoading = false;
    /**
     * Never changed in this class; while false, onCreate leaves WebView geolocation off and every
     * geolocation prompt is refused at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Controls built-in zoom, overview mode and wide viewport together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView's geolocation answer callback while the runtime permission request is in
     * flight; onRequestPermissionsResult invokes it and then clears it.
     */
    private android.webkit.GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name and calls it, so the call works whether
     * or not the platform exposes that method; a missing method or a failing call is ignored.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView == null) return;
        try {
            java.lang.reflect.Method method = WebView.class.getMethod(methodName);
            method.invoke(webView);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // Method not available, silently ignore
        }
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage854715_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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

        // Only the first onCreate on this instance reads the theme id; later calls keep the stored
        // value.
        if(adSlot == -1) {
            adSlot = ThemeHelper.getThemeId(this);
        }

        setToolbarTitle(R.string.Custompage854715_activity_title);

        // Initialize Cookie Sync Manager
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        // Database and DOM storage let page scripts keep data locally, and the database path
        // points into the app's private data directory.
        webView.getSettings().setDatabaseEnabled(true);
        // For this package the path is "/data/data/com.talrodex.music.insurance/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Lollipop and above - Mixed Content and third-party cookies
        if(Build.VERSION.SDK_INT >= 21) {
            // Compatibility mode lets some insecure subresources load inside secure pages, and
            // from API 21 third-party cookies must be switched on per WebView.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Enable Plugins
        if(Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Enable Built-In Zoom
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Handle external file downloads in WebView
        webView.setDownloadListener(new DownloadListener() {
            // Asks another app to open the download by URL and MIME type; if no app can handle it,
            // the URL goes to IntentHelper.openUrl instead, so the WebView never saves the file
            // itself.
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // Show file url in browser
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String url = "";
        Intent intent = getIntent();
        if(intent != null) {
            // getStringExtra gives null when the extra is absent, and the check below treats that
            // the same as an empty string.
            url = intent.getStringExtra("com.talrodex.music.insurance.NAVIGATION_PAGE");
        }
        if(url != null && !url.equals("")) {
            url = "file:///android_asset/Custompage854715" + url;
            webView.loadUrl(url);
        } else {
            // Without an extra, a recreated activity restores the WebView history that
            // onSaveInstanceState stored, while a fresh launch loads the URL held in resources.
            if(savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Custompage854715_webview_content));
            }
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the content-placement ad into contentAdLayout; onDelayedAdLoad repeats the same
        // call.
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so the WebView client can swap this item's view for a progress layout while pages
        // load and clear it when they finish.
        refreshItem = menu.findItem(R.id.refresh);
        // The menu can be created after a load has already started, so the spinner is applied here
        // as well.
        if (pageLoading) {
            updateRefreshIcon();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Back steps through WebView history first; only when there is none does the key fall through
     * to the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Refresh reloads currentUrl rather than the WebView's current page, so after the
            // blank error page it returns to the page that failed; with no currentUrl it falls
            // back to reload().
            case R.id.refresh: {
                if (webView != null) {
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                        return true;
                    } else {
                        webView.reload();
                    }
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pauses the WebView through reflection and stops cookie syncing while the activity is hidden;
     * getInstance relies on the instance created in onCreate.
     */
    @Override
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    /**
     * Answers the geolocation prompt that PageChromeClient left pending; any other request goes to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 1 is the code PageChromeClient uses when it requests location permissions.
            case 1:
                if (geoCallback != null && geoOrigin != null) {
                    // An empty result array counts as denied; otherwise every permission must be
                    // granted, so one denial out of two gives false.
                    boolean allowed = grantResults.length > 0;
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            allowed = false;
                            break;
                        }
                    }
                    // The final false means the answer is not retained, so the same origin is
                    // asked again on its next prompt.
                    geoCallback.invoke(geoOrigin, allowed, false);
                    // Clearing the pending pair makes any later result with code 1 fall through to
                    // super.
                    geoCallback = null;
                    geoOrigin = null;
                    return;
                }
                break;

            default:
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    /**
     * Stores the WebView history in the bundle so onCreate can restore it when no navigation extra
     * is present.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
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

    /**
     * Swaps the refresh item's view for the progress layout; onPageFinished clears the action view
     * to show the plain item again.
     */
    final protected void updateRefreshIcon() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    /**
     * Decides for each navigation whether the WebView loads it or another app receives it, and
     * records the last handled URL in lastUrl.
     */
    private final class PageViewClient extends WebViewClient {
        /**
         * When the WebView is sent to about:blank with external schemes not intercepted, handleUrl
         * replays this URL.
         */
        String lastUrl = "";

        /**
         * Returns true when the navigation is consumed here and false when the WebView should load
         * it itself. Checks run in a fixed order: app links, tel, sms and smsto (only when not
         * intercepting), mailto, geo, market, vnd.youtube, then the intercept branch, and last the
         * asset, about:blank and default cases.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App links open through IntentHelper; if that fails a toast names the URL, but the
            // navigation still counts as consumed.
            if (UrlUtils.isAppLink(uri)) {
                if (!IntentHelper.openUri(Custompage854715.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // Opens the dialer with the number filled in rather than placing the call.
                launchActionForUri(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            if (interceptExternalSchemes == false && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }

            if("mailto".equals(scheme)) {
                launchActionForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                launchActionForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                launchActionForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                launchActionForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            if (interceptExternalSchemes) {
                String redirectUrl = null;
                Uri redirectUri = null;
                try {
                    // Ordinary web URLs stay inside the WebView.
                    if (UrlUtils.isWebUrl(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    // Any other scheme is converted by resolveUri and opened outside the app; if
                    // resolving or opening throws anything other than ActivityNotFoundException,
                    // control drops to the toasts below.
                    redirectUri = IntentFactory.resolveUri(uri);
                    redirectUrl = redirectUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), redirectUrl);

                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();

                    }
                    lastUrl = redirectUrl;
                    return true;
                } catch (Exception e) {
                    // Error in decoding redirect url
                }
                // The toast names the formatted web URL, the resolved URI (whose navigation still
                // counts as handled) or the raw URI, whichever case applies.
                if (UrlUtils.isWebUrl(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatDisplayUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                } else if (redirectUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(redirectUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = redirectUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = url;
                return true;
            }

            // Only reached when interceptExternalSchemes is false.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                boolean useLastUrl = false;
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    scheme = lastUri.getScheme();
                    useLastUrl = "andromo".equals(scheme)
                            || "tel".equals(scheme)
                            || "mailto".equals(scheme)
                            || "geo".equals(scheme)
                            || "market".equals(scheme)
                            || "vnd.youtube".equals(scheme)
                            || "sms".equals(scheme)
                            || "smsto".equals(scheme);
                }
                if (useLastUrl) {
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            } else {
                lastUrl = url;
                return false;
            }
        }

        /**
         * Opens the URI with an intent that IntentHelper builds for the original scheme; any
         * exception shows a toast and gives false, which handleUrl does not check.
         */
        private boolean launchUriIntent(Uri uri, String originalScheme) {
            boolean result = true;
            lastUrl = uri.toString();
            try {
                Intent i = IntentHelper.createIntent(uri, originalScheme);
                startActivity(i);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                result = false;
            }
            return result;
        }

        /**
         * Sends the given action on the URI and records the URI as lastUrl before trying; a toast
         * id of zero suppresses the failure message.
         */
        private boolean launchActionForUri(String action, Uri uri, int noAppToast) {
            boolean result = true;
            lastUrl = uri.toString();
            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
            } catch (Exception e) {
                if (noAppToast != 0) {
                    Toast.makeText(getApplicationContext(), noAppToast, Toast.LENGTH_SHORT).show();
                }
                result = false;
            }
            return result;
        }

        /**
         * Only failures of the page held in currentUrl raise the dialog, so a failing image or
         * script does not. The page is replaced with about:blank, and Retry reloads currentUrl,
         * which onPageStarted leaves unchanged for about:blank.
         */
        private void showConnectionError(final WebView view, String url) {
            // Show error window if page failed to load and came from page url
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage854715.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(currentUrl != null) {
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

        @Override
        public void onLoadResource (WebView view, String url) {
        }
        /**
         * API 24+ entry point; the string overload below serves older versions, and both use
         * handleUrl.
         */
        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }
        /**
         * Null or empty URLs are consumed and stored as lastUrl without loading.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean flag = false;
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            } else {
                flag = handleUrl(view, Uri.parse(url));
            }
            return flag;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * After every page the refresh item is restored and cookies are flushed to storage.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }

            CookieSyncManager.getInstance().sync();
            // Clears the back/forward list once the blank error page has loaded, so canGoBack is
            // false there.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        /**
         * about:blank is skipped so currentUrl keeps the page that failed, which refresh and Retry
         * reload.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (url.equals("about:blank")) {
                // Do nothing
            } else {
                currentUrl = url;
            }

            pageLoading = true;
            updateRefreshIcon();
        }

        /**
         * Older error callback; both overloads pass the failing URL to showConnectionError.
         */
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showConnectionError(view, failingUrl);
        }

        @TargetApi(android.os.Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showConnectionError(view, request.getUrl().toString());
        }
    }

    private final class PageChromeClient extends WebChromeClient {

        /**
         * Grants twice the estimated size each time the quota is exceeded; for example, an
         * estimate of 5 MB gives a new quota of 10 MB.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * Grants at once when both location permissions are already held. Otherwise it stores the
         * callback and asks the user, first showing an explanation dialog when the platform says
         * one is due. Every answer passes false for retain.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, android.webkit.GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage854715.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Custompage854715.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    geoCallback = callback;
                    geoOrigin = origin;

                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage854715.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Custompage854715.this,
                                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK starts the permission request, and its answer arrives
                                        // in onRequestPermissionsResult under code 1.
                                        ActivityCompat.requestPermissions(Custompage854715.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel refuses the origin at once, without a permission
                                        // request.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog refuses the origin the same way Cancel
                                // does.
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        (new android.support.v7.app.AlertDialog.Builder(Custompage854715.this)).setMessage(message).
                                setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener).create().show();
                    } else {
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(Custompage854715.this, locationPermissions, 1);
                    }
                }
            } else {
                // Geolocation is off for this page, so the prompt is refused.
                callback.invoke(origin, false, false);
            }
        }
    }
}
