/*
 * Hosts one WebView screen that shows a bundled asset page or a configured page, and sends each
 * link either into the WebView or out to another app. onCreate configures the WebView, then picks
 * what to load from a navigation extra, the saved state or a default string resource; the pause,
 * resume and save callbacks keep the WebView and cookie syncing in step with the activity.
 * CustomWebViewClient records the page being loaded in the activity's currentUrl and pageLoading
 * fields, which drive the refresh menu animation, the refresh action and the no-connection dialog.
 * CustomWebChromeClient turns page geolocation prompts into Android runtime permission requests,
 * holding the page's callback in pendingGeoCallback until onRequestPermissionsResult or a dialog
 * answers it.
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
import java.net.URI;
import java.net.URISyntaxException;

public class Custompage854700 extends AndromoActivity {
    /**
     * Both location permissions are requested together with request code 1, the code
     * onRequestPermissionsResult checks before it answers a pending geolocation prompt.
     */
    private static String[] locationPermissions = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };

    /**
     * Shared by every instance of this activity, since it is static.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    WebView webView;
    MenuItem refreshMenuItem;
    /**
     * URL of the page most recently started in the WebView. It is never set to about:blank, so
     * after an error page it still holds the URL that failed, which Retry and the refresh item
     * reload.
     */
    private String currentUrl;
    /**
     * The value -1 means the theme id has not been read yet; onCreate fills it in once.
     */
    int configValue = -1;

    private int lastErrorCode = -1;
    // When handleExternalSchemes = true, main app will try and handle urls that
    // can't be loaded as external applications using an Intent.
    // Otherwise it will load all url's within this activity.
    private boolean handleExternalSchemes = true;
    /**
     * Set when a page starts and cleared when it finishes, so a menu created while a page is still
     * loading can start the refresh animation late.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Geolocation callback and origin saved while the runtime permission request or the rationale
     * dialog is open; both must be set for onRequestPermissionsResult to answer the page.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    private static boolean isAssetUrl(String url) {
        String path = Uri.parse(url).getPath();
        if (path == null) {
            return false;
        }
        try {
            // Backslashes become forward slashes before normalizing, so they cannot hide a ".."
            // segment from the prefix check; a path the URI class rejects counts as outside the
            // assets.
            String normalized = new URI(null, null, path.replace('\\', '/'), null).normalize().getPath();
            return normalized != null && normalized.startsWith("/android_asset/");
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it on the
     * current WebView. It does nothing when the WebView is null, and a lookup, access or
     * invocation failure is ignored.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
            }
        }
    }

    /**
     * Replaces the refresh item with the progress layout; the item is null until the options menu
     * has been created, and then nothing happens.
     */
    protected final void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
    }

    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage854700_activity_title);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the WebView before anything loads, so the clients, settings and download handling
     * are in place for the first page.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (configValue == -1) {
            configValue = ThemeHelper.getThemeId(this);
        }

        setToolbarTitle(R.string.Custompage854700_activity_title);

        // The cookie sync manager must exist before onResume, onPause and onPageFinished call
        // getInstance on it.
        CookieSyncManager.createInstance(this);

        this.webView = ((WebView) findViewById(R.id.webView1));

        this.webView.setWebChromeClient(new CustomWebChromeClient());
        // Geolocation is turned on in WebView settings only when the flag is set; the chrome
        // client checks the same flag before it answers prompts.
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        this.webView.setWebViewClient(new CustomWebViewClient());

        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Storage for the WebView's web databases lives under the app's own data directory.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);

        // Allow http content to load with https pages.
        if (Build.VERSION.SDK_INT >= 21) {
            // Available from API 21: lets http content load inside https pages and lets the
            // WebView accept third-party cookies.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // All zoom-related settings follow zoomEnabled; the on-screen zoom buttons stay hidden
        // while pinch zoom follows the setting.
        this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Allow file downloads
        this.webView.setDownloadListener(new DownloadListener() {  
            // Hands each download to an app that can view the URL with its reported MIME type.
            @Override  
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {  
                Intent i = new Intent(Intent.ACTION_VIEW);  
                i.setDataAndType(Uri.parse(url), mimetype);  
               // When no app accepts the typed VIEW intent, the URL is opened through
               // IntentHelper.openUrl instead.
               try
                {
                    startActivity(i);
                }
                catch (ActivityNotFoundException e)
                {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }  
        });

        // Starts empty so that, when there is no intent, the default-content branch below runs.
        String url = "";
 
    	Intent i = this.getIntent();

        if (i != null){
            url = i.getStringExtra("com.talrodex.music.insurance.NAVIGATION_PAGE");
        }
    	
    	if ((url != null) && (!url.equals(""))) {
            url = "file:///android_asset/" + "Custompage854700" + url;

            if (isAssetUrl(url)) {
                this.webView.loadUrl(url);
            }
            else {
                this.webView.loadUrl(getString(R.string.Custompage854700_webview_content));
            }
        }
        else {
            // With no navigation extra, a recreated activity restores the WebView's saved history
            // and page; a fresh one loads the default content string.
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            }
            else {
                this.webView.loadUrl(getString(R.string.Custompage854700_webview_content));
            }
        }

        // Loads the content ad into its layout once the page setup is done; onDelayedAdLoad
        // repeats the same call.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Keeps the refresh item so the page callbacks can swap its action view between the progress
     * layout and none.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        // The menu can be created after onPageStarted has already run, so the animation starts
        // here if a page is still loading.
        if (this.pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Back moves through the WebView's history first; the activity handles the key only when the
     * WebView has nothing to go back to.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView.canGoBack())) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Refresh reloads the page recorded in currentUrl, which still holds the failing URL after an
     * error page has replaced it. The plain reload runs only when no page has started yet.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();        
        if (itemId == R.id.refresh) {
            if (this.webView != null) {
                if (this.currentUrl != null)
                    this.webView.loadUrl(this.currentUrl);
                else
                    this.webView.reload();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pauses the WebView through the reflective helper and stops cookie syncing; onResume undoes
     * both in the same order.
     */
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    /**
     * Handles request code 1 only while a geolocation prompt is pending; any other result goes to
     * the superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if ((requestCode == 1) && (this.pendingGeoCallback != null) && (this.pendingGeoOrigin != null)) {
            // Access is granted only if at least one result came back and every result is granted.
            // For example, [GRANTED, DENIED] gives false, and an empty array, as from an
            // interrupted request, also gives false.
            boolean accepted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    accepted = false;
                }
            }
            // The page gets the answer without it being retained, then the pending pair is cleared
            // so a later result cannot answer the same prompt again.
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, accepted, false);
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    /**
     * Writes the WebView's history and page into the bundle that onCreate later passes to
     * restoreState.
     */
    public void onSaveInstanceState(Bundle outState) {
        this.webView.saveState(outState);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Answers database quota requests and turns page geolocation prompts into runtime permission
     * checks for the activity.
     */
    private final class CustomWebChromeClient extends WebChromeClient {
            private CustomWebChromeClient() {
            }

            public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
                // Grants twice the size the page estimates; an estimate of 5 MB gives a quota of
                // 10 MB.
                quotaUpdater.updateQuota(2 * estimatedSize);
            }

            /**
             * When geolocation is off, the page is refused at once. Otherwise it is allowed at
             * once if both permissions are already granted, or it waits while they are requested,
             * possibly after a rationale dialog.
             */
            @Override
            public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                if (Custompage854700.this.geolocationEnabled) {
                    // Both the fine and the coarse permission must be granted for access to be
                    // allowed without asking.
                    boolean canAccessLocation = (ContextCompat.checkSelfPermission(Custompage854700.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) &&
                                                (ContextCompat.checkSelfPermission(Custompage854700.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED);
                    if (canAccessLocation) {
                        // If we have already been granted these permissions, allow access
                        callback.invoke(origin, true, false);
                    } else {
                        // If we should show the rationale (or if its the first time) ask for permissions
                        Custompage854700 customwebWebActivity = Custompage854700.this;
                        // The callback and origin are stored first because
                        // onRequestPermissionsResult and the dialog listeners read them from the
                        // activity.
                        customwebWebActivity.pendingGeoCallback = callback;
                        customwebWebActivity.pendingGeoOrigin = origin;
                        // True when neither permission calls for a rationale; then the system
                        // request is shown directly without the explanation dialog.
                        boolean firstTime = !(ActivityCompat.shouldShowRequestPermissionRationale(customwebWebActivity, "android.permission.ACCESS_FINE_LOCATION") ||
                                ActivityCompat.shouldShowRequestPermissionRationale(customwebWebActivity, "android.permission.ACCESS_COARSE_LOCATION"));
                        if (firstTime) {
                            // Request code 1 ties the result back to onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(customwebWebActivity, locationPermissions, 1);
                        } else {
                            // The rationale dialog shows a string resource: OK asks for the
                            // permissions again, while Cancel or dismissing the dialog refuses the
                            // page's request.
                            String message = Custompage854700.this.getString(R.string.location_permission_request);
                            // Negative answer denies the location request, positive answer asks for the permissions again

                            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                                public final void onClick(DialogInterface dialogInterface, int which) {
                                    switch (which) {
                                        // The pending callback is answered with a refusal here,
                                        // but the pending fields are left as they are.
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            Custompage854700.this.pendingGeoCallback.invoke(Custompage854700.this.pendingGeoOrigin, false, false);
                                            break;
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ActivityCompat.requestPermissions(Custompage854700.this, Custompage854700.locationPermissions, 1);
                                            break;
                                    }
                                }
                            };
                            (new android.support.v7.app.AlertDialog.Builder(customwebWebActivity))
                                                                .setMessage(message)
                                                                .setPositiveButton(android.R.string.ok, clickListener)
                                                                .setNegativeButton(android.R.string.cancel, clickListener)
                                                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                                    // Dismissing the dialog without pressing a button
                                                                    // refuses the request just as Cancel does.
                                                                    @Override
                                                                    public void onCancel(DialogInterface dialogInterface) {
                                                                        Custompage854700.this.pendingGeoCallback.invoke(Custompage854700.this.pendingGeoOrigin, false, false);
                                                                    }
                                                                })
                                                                .create()
                                                                .show();
                        }
                    }
                } else {
                    // Geolocation is disabled for this screen, so every origin is refused and
                    // nothing is retained.
                    callback.invoke(origin, false, false);
                }
            }

    }

    /**
     * Follows page loads to keep currentUrl, pageLoading and the refresh animation in step, shows
     * a dialog when the main page fails, and decides which links leave the WebView.
     */
    private final class CustomWebViewClient extends WebViewClient {
        /**
         * Last URL handled by the override logic or sent to another app; an about:blank navigation
         * replays it.
         */
        String lastUrl = "";

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * A null or empty URL is recorded as the last URL and the load is blocked; anything else
         * goes through handleUrlOverride.
         */
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = (url == null || url.equals("")) ? null : Uri.parse(url);

            if (uri != null) {
                return handleUrlOverride(view, uri);
            }
            else {
                this.lastUrl = url;
                return true;
            }
        }

        /**
         * Used from API 24, where the request already carries a parsed Uri, so it goes straight to
         * the shared override logic.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
            Uri uri = request.getUrl();

            return handleUrlOverride(view, uri);
        }

        public final void onLoadResource(WebView view, String url) {
        }

        /**
         * Older error callback; both versions send the failing URL to the same dialog check.
         */
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showNoConnectionDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            String failingUrl = request.getUrl().toString();
            showNoConnectionDialog(view, failingUrl);
        }

        /**
         * Acts only when the failing URL is the page in currentUrl, so a failed image or script
         * with another URL shows no dialog.
         */
        private void showNoConnectionDialog(final WebView view, String failingUrl) {
            if ((currentUrl != null) && (currentUrl.equals(failingUrl))) {
                // The failed page is swapped for a blank one; onPageStarted does not record
                // about:blank, so currentUrl keeps the URL that Retry reloads.
                view.loadUrl("about:blank");
                android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(Custompage854700.this);
                alertDialogBuilder.setTitle("No Internet connection");
                alertDialogBuilder.setMessage("Please check your connection and try again.");
                // Retry reloads currentUrl and Cancel only closes the dialog, leaving the blank
                // page in place.
                alertDialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        if (Custompage854700.this.currentUrl != null) {
                            view.loadUrl(Custompage854700.this.currentUrl);
                        }
                    }
                });
                alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                alertDialogBuilder.create().show();
            }
        }

        /**
         * Clears the loading state and the refresh animation, then flushes cookies to storage.
         */
        public final void onPageFinished(WebView webView, String url) {
            pageLoading = false;

            if (Custompage854700.this.refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
            }
            CookieSyncManager.getInstance().sync();

            // History is cleared on the blank page so Back cannot return to the page that failed.
            if (url.equals("about:blank")) {
                webView.clearHistory();
            }
        }

        /**
         * Marks loading and starts the refresh animation for every page, but does not record
         * about:blank as the current page.
         */
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            pageLoading = true;

            startRefreshAnimation();
        }

        /**
         * Returns true when the link has been handled here and the WebView must not load it, false
         * when the WebView should load it. The checks run in order and the first match wins: app
         * links, tel, sms and smsto, mailto, geo, market, vnd.youtube, then the general external
         * branch. The later asset and about:blank checks are reached only when
         * handleExternalSchemes is false.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            // Get the details of the url
            String scheme = uri.getScheme();
            String url = uri.toString();

            // If it's an Andromo supported url, open it in our app
            if (UrlUtils.isAppLink(uri)) {
                // Try and open the uri
                if (!IntentHelper.openUri(Custompage854700.this, uri)) {
                    // When IntentHelper cannot open the app link, a toast names the display form
                    // of the URL, and the link is still recorded and kept out of the WebView.
                    Custompage854700 activity = Custompage854700.this;
                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                this.lastUrl = uri.toString();

                return true;
            }
            else if ("tel".equals(scheme)) {
                // The phone number is taken from the tel URI and sent to the dialer with a DIAL
                // action, so nothing is called without the user.
                Uri intentUri = IntentFactory.prepareUri(UrlUtils.getPhoneNumber(uri), 5432);
                startIntentOrToast("android.intent.action.DIAL", intentUri, R.string.dialer_not_available);
                return true;
            }
            else if (!handleExternalSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Handled here only when external handling is off; with it on, sms and smsto links
                // fall through to the general branch below.
                Uri intentUri = IntentFactory.prepareUri(uri, 5432);

                launchUriIntent(intentUri, scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                // Create an ACTION_VIEW intent with mailto uri scheme and send it
                Uri intentUri = IntentFactory.prepareUri(uri, 5418);
                // Email links go to a mail app; if none can take them, the toast says no email
                // client is configured.
                startIntentOrToast("android.intent.action.VIEW", intentUri, R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                // Create an ACTION_VIEW intent with geo uri scheme and send it
                Uri intentUri = IntentFactory.prepareUri(uri, 5418);
                // Map locations go to an app that can show them, with a map-specific toast when
                // none can.
                startIntentOrToast("android.intent.action.VIEW", intentUri, R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                // Create an ACTION_VIEW intent with market uri scheme and send it
                Uri intentUri = IntentFactory.prepareUri(uri, 5432);
                // Market links go to an app that can open them, with their own toast when none
                // can.
                startIntentOrToast("android.intent.action.VIEW", intentUri, R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                // Create an ACTION_VIEW intent with vnd.youtube uri scheme and send it
                Uri intentUri = IntentFactory.prepareUri(uri, 5383);
                // vnd.youtube links are sent out the same way, with the general no-app toast on
                // failure.
                startIntentOrToast("android.intent.action.VIEW", intentUri, R.string.no_app_found_to_open_url);
                return true;
            }
            else if (handleExternalSchemes) {
                // Any other scheme is handed to an app that can open it
                Uri intentUri = null;
                // Declared before the try so the catch block can tell whether the URI had been
                // built before the failure.
                String intentUrl = null;
                try {
                    // Let the web view load these itself
                    if (UrlUtils.isWebUrl(uri)) {
                        // Web URLs stay in the WebView and are recorded as the last URL.
                        this.lastUrl = url;
                        return false;
                    }

                    // Build the intent
                    intentUri = IntentFactory.resolveUri(uri);
                    // Any other scheme is turned into an intent URI and handed to whatever app can
                    // open it.
                    intentUrl = intentUri.toString();

                    // Try at effort to open the URL with whatever app can open it
                    try {
                        // When no app can take the URL, a toast is shown and the link is still
                        // kept out of the WebView.
                        IntentHelper.openUrl(view.getContext(), intentUrl);
                    }
                    catch (ActivityNotFoundException ex2) {
                        Custompage854700 activity = Custompage854700.this;
                        Toast.makeText(activity.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    this.lastUrl = intentUrl;

                    // Return true to indicate that we don't want the web view to handle this request.
                    return true;
                }
                catch (Exception ex) {
                    // Any other failure shows a toast naming the original web URL, the built
                    // intent URI, or the original URI, in that order of preference, and always
                    // keeps the link out of the WebView.
                    Custompage854700 activity = Custompage854700.this;
                    if (UrlUtils.isWebUrl(uri)) {
                        Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.failed_to_open_url, UrlUtils.formatDisplayUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    }
                    else if (intentUri != null) {
                        Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();

                        this.lastUrl = intentUrl;

                        return true;
                    }
                    else {
                        Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    }

                    this.lastUrl = url;

                    return true;
                }
            }
            else if ("file:///android_asset/webkit/".equals(url)) {
               // Let the web view handle this url
               return false;
            }
            else if ("about:blank".equalsIgnoreCase(url)) {
                // Reached when the WebView is sent to a blank page: the last recorded URL is
                // replayed instead of loading the blank page.
                Uri uriLast = Uri.parse(lastUrl);

                boolean isUriValid = false;
                if (uriLast != null) {
                    String schemeLast = uriLast.getScheme();
                    // Links with one of these schemes go back through this method so they open in
                    // their apps again; any other last URL is loaded in the WebView.
                    isUriValid = "andromo".equals(schemeLast) ||"tel".equals(schemeLast) || "mailto".equals(schemeLast) || "geo".equals(schemeLast) || "market".equals(schemeLast) || "vnd.youtube".equals(schemeLast) || "sms".equals(schemeLast) || "smsto".equals(schemeLast);
                }

                if (isUriValid) {
                    handleUrlOverride(view, uriLast);
                }
                else {
                    // Otherwise reload the last url
                    view.loadUrl(lastUrl);
                }

                return true;
            }
            else {
                // Anything that reaches here is recorded and loaded by the WebView itself.
                this.lastUrl = url;

                // Return false to say that we don't want to override the web view's default behaviour.
                // In other words, let the webview handle what ever it needs to do
                return false;
            }
        }

        /**
         * Records the URI as the last URL before launching, so an about:blank navigation can
         * replay it even if the launch fails. It returns false and shows the no-app toast on any
         * exception.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            // Keep track of the last url
            this.lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);

                startActivity(intent);

                return true;
            } catch (Exception e) {
                // Show a message back to the user.
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Builds a plain intent with the given action and URI, and records the URI as the last URL
         * before starting it. On any exception it shows errorToastId, unless that is 0, and
         * returns false.
         */
        private boolean startIntentOrToast(String actionType, Uri uri, int errorToastId) {
            // Keep track of the last url
            this.lastUrl = uri.toString();

            try {
                // Build and send an intent
                Intent intent = new Intent(actionType, uri);
                startActivity(intent);

                return true;
            } catch (Exception e) {
                // We couldn't send the intent. Show an error.
                if (errorToastId != 0) {
                    Toast.makeText(getApplicationContext(), errorToastId, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }
    }
}
