/*
 * Shows one configured web page in an embedded WebView, with a toolbar, a refresh action and an ad
 * slot, and decides where each link the page opens should go. The WebView client callbacks choose,
 * link by link, whether the WebView loads the URL or an outside app gets an intent; they share
 * lastUrl, loading and pendingUrl with the activity. Page start and finish drive the refresh
 * spinner, and a load error on the main page swaps in a blank page and a retry dialog. Location
 * prompts go through runtime permission requests, whose answer comes back in
 * onRequestPermissionsResult through the stored callback and origin. Cookie syncing and WebView
 * pause and resume follow the activity lifecycle.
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

/**
 * Web page screen built on the shared base activity, which calls setContentView() and the
 * analytics, toolbar and parent hooks below.
 */
public class Custompage854713 extends AndromoActivity {

    /**
     * Both location permissions are requested together, and a prompt is granted only when both are
     * held.
     */
    private static String[] locationPermissions = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Assigned in onCreate; the lifecycle and key handlers assume it is set.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, so the spinner methods check it first.
     */
    MenuItem refreshMenuItem;
    /**
     * -1 means not resolved yet, and onCreate fills it from the theme only then.
     */
    int resolvedColor = -1;
    /**
     * URL of the last real page start; about:blank is never stored, so refresh and Retry go back
     * to the page that failed rather than the blank placeholder.
     */
    private String lastUrl;
    private int savedIndex = -1;
    /**
     * When true, handleUrl sends non-web links to IntentFactory.resolveUri and opens the result;
     * when false, it takes the sms, asset and about:blank branches instead.
     */
    private boolean intentHandlingEnabled = true;
    /**
     * Set on page start and cleared on finish, so a menu built mid-load can still show the
     * spinner.
     */
    private boolean loading = false;
    /**
     * Read by onCreate and the prompt handler; while it is false, every page location request is
     * denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag sets built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;
    /**
     * Callback and origin kept across an asynchronous permission request; both are cleared once
     * the result is delivered.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Handles storage quota and location prompts raised by page scripts.
     */
    private final class CustomWebChromeClient extends WebChromeClient {
        private CustomWebChromeClient() {
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimated need; for example, an estimate of 5 MB gives a 10
            // MB quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // The page gets exactly one answer on each path: at once, from the dialog, or later
            // from onRequestPermissionsResult.
            if (Custompage854713.this.geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage854713.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Custompage854713.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // Stored before any request so the async result or dialog buttons can answer this
                // origin.
                Custompage854713.this.geoCallback = callback;
                Custompage854713.this.geoOrigin = origin;
                // The system reports that an explanation should be shown first, so a dialog comes
                // before the actual request.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage854713.this, android.Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Custompage854713.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String message = Custompage854713.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            switch (i) {
                                // Negative denies the page, and positive asks the system for the
                                // permissions.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Custompage854713.this.geoCallback.invoke(Custompage854713.this.geoOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Custompage854713.this, Custompage854713.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    // Dismissing the dialog without a button counts as a denial, so the page is
                    // not left waiting.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Custompage854713.this.geoCallback.invoke(Custompage854713.this.geoOrigin, false, false);
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Custompage854713.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
                    return;
                }
                // No explanation needed: request directly, with request code 1, which
                // onRequestPermissionsResult checks for.
                ActivityCompat.requestPermissions(Custompage854713.this, Custompage854713.locationPermissions, 1);
                return;
            }
            // Location is off for this screen, so the page is refused without asking the user.
            callback.invoke(origin, false, false);
        }
    }

    /**
     * Chooses, for each navigation, between loading in the WebView and handing off to another app,
     * and tracks page state for the spinner and the offline dialog.
     */
    private final class CustomWebViewClient extends WebViewClient {
        /**
         * Last URL this client handled or handed off; the about:blank branch of handleUrl reloads
         * or re-dispatches it.
         */
        String pendingUrl = "";

        private CustomWebViewClient() {
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Custompage854713.this.loading = false;
            if (Custompage854713.this.refreshMenuItem != null) {
                // Clearing the action view removes the progress layout that startRefreshAnimation
                // put on the refresh item.
                android.support.v4.view.MenuItemCompat.setActionView(Custompage854713.this.refreshMenuItem, (android.view.View) null);
            }
            CookieSyncManager.getInstance().sync();
            // The blank page is only loaded by showOfflineDialog; clearing history here keeps Back
            // from landing on it.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            if (!url.equals("about:blank")) {
                Custompage854713.this.lastUrl = url;
            }
            Custompage854713.this.loading = true;
            Custompage854713.this.startRefreshAnimation();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showOfflineDialog(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Pre-API 23 and API 23+ error callbacks both end in showOfflineDialog with the
            // failing URL.
            error.getErrorCode();
            showOfflineDialog(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        /**
         * Records the URI before launching; on any launch failure it shows a generic toast and
         * returns false, which callers ignore.
         */
        private boolean startExternalIntent(Uri uri, String scheme) {
            this.pendingUrl = uri.toString();
            try {
                Custompage854713.this.startActivity(IntentHelper.createIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(Custompage854713.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Like startExternalIntent, but the intent is built from the action string and the caller
         * picks the toast; a message id of 0 means fail silently.
         */
        private boolean startIntentWithToast(String type, Uri uri, int i) {
            this.pendingUrl = uri.toString();
            try {
                Custompage854713.this.startActivity(new Intent(type, uri));
                return true;
            } catch (Exception e) {
                if (i != 0) {
                    Toast.makeText(Custompage854713.this.getApplicationContext(), i, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Acts only when the failing URL is the page last started, so failing subresources such as
         * images do not raise the dialog.
         */
        private void showOfflineDialog(final WebView view, String failingUrl) {
            if (Custompage854713.this.lastUrl != null && Custompage854713.this.lastUrl.equals(failingUrl)) {
                // Replaces the browser error page; onPageStarted does not store about:blank, so
                // lastUrl still names the failed page for Retry.
                view.loadUrl("about:blank");
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage854713.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int n) {
                        if (Custompage854713.this.lastUrl != null) {
                            view.loadUrl(Custompage854713.this.lastUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int n) {
                        dialogInterface.dismiss();
                    }
                });
                builder.create().show();
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // An empty or null target is consumed so the WebView loads nothing.
            if (url == null || url.equals("")) {
                this.pendingUrl = url;
                return true;
            }
            return handleUrl(webView, Uri.parse(url));
        }

        /**
         * Returns true when the link is consumed here and false when the WebView should load it.
         * Checks run in order, and the first match wins: app links, tel, sms or smsto when intent
         * handling is off, then the mailto, geo, market and video schemes, then the
         * intent-handling block, and last the blank-page and plain-URL cases.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();

            // App links go straight to an outside handler and are never loaded in the WebView,
            // even on failure.
            if (UrlUtils.isAppLink(uri)) {
                if (!IntentHelper.openUri(Custompage854713.this, uri)) {
                    Toast.makeText(Custompage854713.this.getApplicationContext(), Custompage854713.this.getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                this.pendingUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // Only the phone number is kept and wrapped in a new URI; DIAL opens the dialer
                // prefilled and does not place the call.
                Uri callUri = IntentFactory.prepareUri(UrlUtils.getPhoneNumber(uri), 5432);
                startIntentWithToast("android.intent.action.DIAL", callUri, R.string.dialer_not_available);
                return true;
            }

            if (!Custompage854713.this.intentHandlingEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startExternalIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                startIntentWithToast("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                startIntentWithToast("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                startIntentWithToast("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                startIntentWithToast("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Kept outside the try so the error branches below can report which URI failed.
            String finalUrl = null;
            Uri newUri = null;
            if (Custompage854713.this.intentHandlingEnabled) {
                try {
                    // Web URLs stay in the WebView: returning false lets it load them normally.
                    if (UrlUtils.isWebUrl(uri)) {
                        this.pendingUrl = uriString;
                        return false;
                    }
                    newUri = IntentFactory.resolveUri(uri);
                    finalUrl = newUri.toString();
                    try {
                        // A missing handler is reported here, while the link still counts as
                        // consumed and pendingUrl takes the resolved form.
                        IntentHelper.openUrl(view.getContext(), finalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Custompage854713.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.pendingUrl = finalUrl;
                    return true;
                } catch (Exception ex) {
                    // Fall through and report the failure below
                }

                // The URI could not be resolved or opened; the toast names the resolved URI when
                // there is one, else the original.
                if (UrlUtils.isWebUrl(uri)) {
                    Toast.makeText(Custompage854713.this.getApplicationContext(), Custompage854713.this.getString(R.string.failed_to_open_url, UrlUtils.formatDisplayUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    this.pendingUrl = uriString;
                    return true;
                }
                if (newUri != null) {
                    Toast.makeText(Custompage854713.this.getApplicationContext(), Custompage854713.this.getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(newUri)), Toast.LENGTH_SHORT).show();
                    this.pendingUrl = finalUrl;
                    return true;
                }
                Toast.makeText(Custompage854713.this.getApplicationContext(), Custompage854713.this.getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                this.pendingUrl = uriString;
                return true;
            }
            // Reached only when intent handling is off; the asset root loads in the WebView as is.
            if ("file:///android_asset/webkit/".equals(uriString)) {
                return false;
            }
            // A blank-page load replays the last handled link; for example, after a mailto link
            // pendingUrl holds that mailto URI, and it is dispatched to the mail app again instead
            // of being loaded.
            if ("about:blank".equalsIgnoreCase(uriString)) {
                Uri pendingUri = Uri.parse(this.pendingUrl);
                boolean isIntentScheme = false;
                if (pendingUri != null) {
                    String pendingScheme = pendingUri.getScheme();
                    // Each listed scheme is matched by an earlier branch of handleUrl, so the
                    // re-dispatch ends there and does not recurse again.
                    if ("andromo".equals(pendingScheme) || "tel".equals(pendingScheme) || "mailto".equals(pendingScheme) || "geo".equals(pendingScheme) || "market".equals(pendingScheme) || "vnd.youtube".equals(pendingScheme) || "sms".equals(pendingScheme) || "smsto".equals(pendingScheme)) {
                        isIntentScheme = true;
                    }
                }
                if (isIntentScheme) {
                    handleUrl(view, pendingUri);
                    return true;
                }
                // Any other pending URL is loaded back into the WebView in place of the blank
                // page.
                view.loadUrl(this.pendingUrl);
                return true;
            }
            // Plain links load in the WebView, and pendingUrl remembers them for the blank-page
            // case.
            this.pendingUrl = uriString;
            return false;
        }
    }

    /**
     * Calls a public no-argument WebView method by name through reflection; failures are ignored,
     * and nothing happens when the WebView is not created yet.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e2) {
            } catch (InvocationTargetException e3) {
            }
        }
    }

    protected final void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            // Puts the progress layout in place of the refresh icon until onPageFinished clears
            // it.
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage854713_activity_title);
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
        // Reachability is judged by the shared checker for this activity under the "material" key.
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
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (this.resolvedColor == -1) {
            // Resolved once; a value other than -1 is kept as it is.
            this.resolvedColor = ThemeHelper.getThemeId(this);
        }
        setToolbarTitle(R.string.Custompage854713_activity_title);

        // Must run before any CookieSyncManager.getInstance() call in onPageFinished, onPause or
        // onResume.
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
        webView.getSettings().setDatabaseEnabled(true);
        // Database storage is placed under the app's own data directory, named after its package.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // API 21+ only: allows mixed http and https content in compatibility mode and accepts
            // third-party cookies for this WebView.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(this.zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Offers the download to an app that can view the URL with its MIME type, and
                // falls back to opening the URL if none can.
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Custompage854713.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(Custompage854713.this.webView.getContext(), url);
                }
            }
        });

        // A navigation extra names a page in the bundled assets; without one, the saved WebView
        // state is restored, or on a first launch the configured URL is loaded.
        String value = "";
        Intent intent = getIntent();
        if (intent != null) {
            value = intent.getStringExtra("com.talrodex.music.insurance.NAVIGATION_PAGE");
        }
        // getStringExtra returns null when the extra is absent, so null and empty are both treated
        // as no page.
        if (value == null || value.equals("")) {
            if (bundle != null) {
                webView.restoreState(bundle);
            } else {
                webView.loadUrl(getString(R.string.Custompage854713_webview_content));
            }
        } else {
            String url = "file:///android_asset/Custompage854713" + value;
            webView.loadUrl(url);
        }
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        // The page may have started loading before the menu existed, so the spinner is started
        // here as well.
        if (this.loading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the same layout slot as onCreate.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is the Back key; it steps back through WebView history first and falls
        // through to the activity only when there is no history left.
        if (keyCode != 4 || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (webView != null) {
            // Loading lastUrl instead of reload() recovers from the offline state, where the
            // current page is about:blank.
            if (this.lastUrl != null) {
                webView.loadUrl(this.lastUrl);
            } else {
                webView.reload();
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses WebView work and cookie syncing while the screen is hidden; onResume undoes both.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending location callback is handled here; other results go
        // to the base class.
        if (requestCode != 1 || this.geoCallback == null || this.geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty result array, as when the request is interrupted, counts as denied; otherwise
        // every entry must be granted, so [GRANTED, DENIED] yields false.
        boolean allGranted = false;
        if (grantResults.length > 0) {
            allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
        }
        this.geoCallback.invoke(this.geoOrigin, allGranted, false);
        // Cleared so a later permission result cannot answer the same prompt twice.
        this.geoCallback = null;
        this.geoOrigin = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the WebView's back-forward history into the bundle that onCreate restores when no
        // navigation extra is given.
        this.webView.saveState(outState);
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
        // Called by the base activity to inflate the layout that holds webView1 and the ad
        // container.
        setContentView(R.layout.webview_main);
    }
}
