/*
 * Shows one web page in a WebView under a toolbar, with a refresh item in the options menu and a
 * content ad slot. onCreate configures the WebView and attaches the inner view and chrome clients.
 * It then loads one of three things: a local asset page named in the intent, a saved state, or the
 * address from resources. Every navigation passes through handleUrlScheme, which hands non-web
 * schemes to other apps and lets ordinary URLs load in place. The callbacks and the refresh item
 * share pageUrl, lastUrl and isLoading. A geolocation prompt waits in pendingGeoCallback and
 * pendingGeoOrigin until the runtime permission result arrives.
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

public class Custompage854705 extends AndromoActivity {

    /**
     * -1 means the theme has not been looked up yet. onCreate fills it once from ThemeHelper and
     * keeps any value that is already set.
     */
    int themeId = -1;
    private int unusedIndex = -1;

    /**
     * Both location permissions are requested together under request code 1, the code that
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * A static field, so every instance of this activity shares one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Holds the last URL whose load started, except about:blank. Refresh and the error dialog's
     * Retry reload it, and showConnectionError only reacts to failures of this URL.
     */
    private String pageUrl;

    WebView webView;
    /**
     * When true, handleUrlScheme sends any unmatched non-web scheme to another app. When false,
     * sms and smsto get their own branch and unmatched URLs load in the view.
     */
    private boolean openExternalSchemes = true;
    MenuItem refreshItem;
    /**
     * Set by onPageStarted and cleared by onPageFinished. onCreateOptionsMenu reads it because a
     * load can start before the menu exists.
     */
    private boolean isLoading = false;
    /**
     * While false, onCreate leaves WebView geolocation off and the chrome client denies every
     * prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView's geolocation callback while the runtime permission is being asked.
     * onRequestPermissionsResult answers it and then clears it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Calls a public no-argument WebView method by name through reflection. A null webView is
     * skipped, and a missing, inaccessible or throwing method is swallowed, so the call does
     * nothing.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                // Ignore
            }
        }
    }

    /**
     * Swaps the refresh item's icon for the progress layout. onPageFinished sets the action view
     * back to null. Before the menu is built, refreshItem is null and nothing happens.
     */
    protected final void refreshMenuIcon() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage854705_activity_title);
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
        return parentChecker.isReachable(this, "material");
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
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }
        setToolbarTitle(R.string.Custompage854705_activity_title);
        // Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
        // onPageFinished; getInstance throws if no instance was created.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());
        // The geolocation setting is only switched on when the flag allows it; otherwise the
        // WebView default stays.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name; for a package a.b it is
        // /data/data/a.b/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies are set only on API 21 and later, where these
        // methods exist.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Plugin state is switched on for every SDK above 7.
        if (android.os.Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Zoom settings.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // To allow pinch to zoom without showing the zoom controls.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Enable file download.
        webView.setDownloadListener(new DownloadListener() {

            // First offers the download to another app as ACTION_VIEW with the URL and its MIME
            // type. If no activity handles that, IntentHelper opens the plain URL instead.
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                // On first try, try to view the downloaded file in a different application.
                // Otherwise, fall back to opening the URL.
                Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                launchIntent.setDataAndType(Uri.parse(url), mimetype);
                try {

                    startActivity(launchIntent);

                } catch (ActivityNotFoundException e) {

                    // No application can view the file; open the URL instead.
                    IntentHelper.openUrl(webView.getContext(), url);

                }
            }
        });

        // If a navigation page was passed in the intent, load it from the local assets.
        String navPageName = "";
        // With no intent, navPageName stays "" and the asset branch below is skipped.
        Intent pageIntent = getIntent();
        if (pageIntent != null) {
            navPageName = pageIntent.getStringExtra("com.talrodex.music.insurance.NAVIGATION_PAGE");
        }

        if (navPageName != null && !navPageName.equals("")) {

            // Add the base path for the local pages before loading.
            String localUrl = "file:///android_asset/Custompage854705" + navPageName;
            webView.loadUrl(localUrl);

        } else if (savedInstanceState != null) {

            // We're restoring a previous state. Restore the web view.
            webView.restoreState(savedInstanceState);

        } else {
            // This default address is used only when there is neither a navigation page nor a
            // saved state.
            webView.loadUrl(getString(R.string.Custompage854705_webview_content));

        }

        // Start loading ads right away.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The item is kept for refreshMenuIcon and onPageFinished. If a load already began before
        // the menu existed, the progress view is shown at once.
        refreshItem = menu.findItem(R.id.refresh);
        if (isLoading) refreshMenuIcon();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Requests the content ad again through the same layout and placement that onCreate uses.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView's history first. The activity's default handling runs
        // only when there is no page to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Reload the last page that started loading, if any; otherwise reload the current page.
                    if (pageUrl != null) {
                        // After a failed load, the view shows about:blank, but pageUrl still holds
                        // the failing address, since onPageStarted skips about:blank. So refresh
                        // retries the real page.
                        webView.loadUrl(pageUrl);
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
        // Pauses the WebView and stops cookie syncing; onResume undoes both in reverse order.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only request code 1 while a geolocation callback is waiting. Every other result
        // goes to the superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            // An empty result array, such as from an interrupted request, counts as denied. For
            // example, [GRANTED, DENIED] stops at the second entry and gives false.
            boolean grantedAll = grantResults.length > 0;
            for (int i : grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    grantedAll = false;
                    break;
                }
            }
            // Passing false for retain means the WebView does not remember the decision. Clearing
            // both fields afterwards stops a later result from answering the same prompt twice.
            pendingGeoCallback.invoke(pendingGeoOrigin, grantedAll, false);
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
    public void onSaveInstanceState(Bundle saveState) {
        // Stores the WebView's back/forward state in the bundle. onCreate restores it only when no
        // navigation page was passed.
        webView.saveState(saveState);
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

    private final class PageViewClient extends WebViewClient {

        /**
         * Holds the last URL this client handled or handed off. The about:blank branch uses it to
         * decide what to open again.
         */
        String lastUrl = "";

        /**
         * Reacts only when the failing URL is the main page (pageUrl), so a failed image or script
         * shows no dialog. It replaces the error page with about:blank and offers Retry, which
         * reloads pageUrl.
         */
        private void showConnectionError(final WebView webView, String url) {
            if (pageUrl != null && pageUrl.equals(url)) {
                webView.loadUrl("about:blank");
                android.support.v7.app.AlertDialog.Builder alertDlgBldr = new android.support.v7.app.AlertDialog.Builder(Custompage854705.this);
                alertDlgBldr.setTitle("No Internet connection");
                alertDlgBldr.setMessage("Please check your connection and try again.");
                alertDlgBldr.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (pageUrl != null) {
                            webView.loadUrl(pageUrl);
                        }
                    }
                });
                alertDlgBldr.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDlgBldr.create().show();
            }
        }

        /**
         * Records the URI in lastUrl before trying. The intent is built by IntentHelper, and any
         * exception shows a toast and returns false.
         */
        private boolean launchExternalIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent i = IntentHelper.createIntent(uri, scheme);
                startActivity(i);
                return true;
            } catch (Exception e) {
                // Missing application.
                Toast.makeText(getApplicationContext(),
                    R.string.no_app_found_to_open_url,
                    Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Records the URI in lastUrl, then starts an intent with the given action. An errorMsgID
         * of 0 suppresses the toast when no app handles it.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int errorMsgID) {
            lastUrl = uri.toString();
            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
                return true;
            } catch (Exception e) {
                // Missing application.
                if (errorMsgID != 0) {
                    Toast.makeText(getApplicationContext(),
                        errorMsgID,
                        Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URI and false to let it load. Order
         * matters: the openExternalSchemes catch-all comes before the webkit-asset and about:blank
         * branches, so those two are only reached when the flag is false.
         */
        private boolean handleUrlScheme(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();

            if (UrlUtils.isAppLink(uri)) {
                // An app link always returns true: opened if possible, otherwise a toast with its
                // display URL.
                if (!IntentHelper.openUri(Custompage854705.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                        getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)),
                        Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;

            } else if ("tel".equals(scheme)) {
                String number = UrlUtils.getPhoneNumber(uri);
                // The phone number is pulled out of the URI and opened in the dialer, not called
                // directly.
                launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(number, 5432), R.string.dialer_not_available);

                return true;

            } else if (!openExternalSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchExternalIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;

            } else if ("mailto".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);

                return true;

            } else if ("geo".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);

                return true;

            } else if ("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);

                return true;

            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;

            } else if (openExternalSchemes) {

                // Declared outside the try so the catch can name the resolved URI in its message.
                Uri i = null;
                String url = null;
                try {
                    // Ordinary web URLs return false here and load inside the view.
                    if (UrlUtils.isWebUrl(uri)) {
                        // Let the web view load this URL itself.
                        lastUrl = uriString;
                        return false;
                    }
                    i = IntentFactory.resolveUri(uri);
                    url = i.toString();
                    try {
                        // A missing app only shows a toast; the resolved URL still counts as
                        // handled and returns true.
                        IntentHelper.openUrl(view.getContext(), url);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(),
                            R.string.no_app_found_to_open_url,
                            Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;

                } catch (Exception e) {
                    // The catch picks its message by case. A web URL gets a formatted display URL.
                    // A resolved URI is named, and it returns early with lastUrl set to it.
                    // Otherwise the original URI is named.
                    if (UrlUtils.isWebUrl(uri)) {
                        Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlUtils.formatDisplayUrl(UrlUtils.getDisplayUrl(uri))),
                            Toast.LENGTH_SHORT).show();
                    } else if (i != null) {
                        Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(i)),
                            Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = uriString;
                }

                // Stop loading here if this is an invalid scheme.
                return true;

            } else if ("file:///android_asset/webkit/".equals(uriString)) {
                // Let the web view load this page itself.
                return false;

            } else if ("about:blank".equalsIgnoreCase(uriString)) {
                // about:blank is the error page. If lastUrl is an app scheme, such as tel:555, it
                // is sent through this method again. Any other lastUrl, such as an http address,
                // is reloaded in the view.
                Uri errorUri = Uri.parse(lastUrl);
                boolean appScheme = errorUri != null && (
                        "andromo".equals(errorUri.getScheme()) ||
                                "tel".equals(errorUri.getScheme()) ||
                                "mailto".equals(errorUri.getScheme()) ||
                                "geo".equals(errorUri.getScheme()) ||
                                "market".equals(errorUri.getScheme()) ||
                                "vnd.youtube".equals(errorUri.getScheme()) ||
                                "sms".equals(errorUri.getScheme()) ||
                                "smsto".equals(errorUri.getScheme()));

                if (appScheme) {
                    handleUrlScheme(view, errorUri);
                    return true;
                }

                view.loadUrl(lastUrl);
                return true;

            }

            // Any other URL is recorded in lastUrl and loaded by the WebView itself.
            lastUrl = uriString;
            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Loading finished; reset the refresh item.
            isLoading = false;
            // Removes the progress view so the plain refresh icon shows again.
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }

            // Writes cookies to storage after every finished page.
            CookieSyncManager.getInstance().sync();

            // Erase the blank page from the history.
            if (url.equals("about:blank")) {
                // Clears the whole back/forward list once the blank error page finishes, so Back
                // cannot return to it.
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Remember the starting page, except when we visit our empty helper page.
            if (!url.equals("about:blank")) {
                // pageUrl skips about:blank so that Retry and refresh still target the page that
                // failed.
                pageUrl = url;
            }

            // Mark the page as loading and update the refresh item.
            isLoading = true;
            refreshMenuIcon();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The older error callback forwards the failing URL to the same dialog logic.
            showConnectionError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();

            // Uses the request's URL so the pageUrl check in showConnectionError tells the main
            // page apart from its resources.
            showConnectionError(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri requestUri = request.getUrl();
            // The request-based overload goes through the same scheme handling as the string one.
            return handleUrlScheme(view, requestUri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading, and lastUrl takes that value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri requestUri = Uri.parse(url);
            return handleUrlScheme(view, requestUri);
        }
    }

    private final class PageChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; an estimate of 1000 bytes gives a quota of 2000.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // If geolocation is disabled, the prompt is denied. If both permissions are held, it
            // is allowed. Otherwise the callback is parked and the permissions are requested,
            // directly or after a rationale dialog.
            if (geolocationEnabled) {
                // Asks again if either the fine or the coarse permission is missing.
                if (ContextCompat.checkSelfPermission(Custompage854705.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(Custompage854705.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Stored before asking, because onRequestPermissionsResult and the dialog
                    // listeners answer through these fields.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // On Android 6.0+, a permission must be explicitly granted to the app by the user.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage854705.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Custompage854705.this,
                                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // No rationale needed; request the permissions directly.
                        ActivityCompat.requestPermissions(Custompage854705.this, locationPermissions, 1);

                    } else {
                        // Show a custom-made dialog.
                        String message = getString(R.string.location_permission_request);

                        // Request permission when the user confirms the dialog.
                        final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // One listener serves both buttons, and which tells them apart:
                                // Cancel denies the prompt, OK opens the system request.
                                switch (which) {

                                    // User denied permission in app.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Report to the callback.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;

                                    // User allows us to ask therefore show the system dialog.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage854705.this, locationPermissions, 1);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog without a button denies the prompt, the same as
                        // Cancel.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {

                                // Report to the callback.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        // Show a dialog with choices.
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage854705.this);
                        builder.setMessage(message);
                        builder.setPositiveButton(android.R.string.ok, positiveListener);
                        builder.setNegativeButton(android.R.string.cancel, positiveListener);
                        builder.setOnCancelListener(cancelListener);
                        builder.create().show();
                    }
                } else {
                    // Both permissions are already held, so the origin is allowed without asking.
                    callback.invoke(origin, true, false);
                }
            } else {
                // Geolocation is disabled for this page, so every origin is denied.
                callback.invoke(origin, false, false);
            }
        }
    }
}
