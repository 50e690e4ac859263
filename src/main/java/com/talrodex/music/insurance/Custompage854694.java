/*
 * Runs a screen built around one WebView. onCreate configures the WebView and then loads one of
 * three things: an asset page named by an intent extra, the saved WebView state, or a URL from a
 * string resource. PageWebViewClient decides for each navigation whether the WebView loads the URL
 * itself or hands it to another app through an intent, and records the last handled URL and the
 * reload URL as it goes. Page start and finish switch a progress spinner on and off on the refresh
 * menu item. A failed main page is replaced by about:blank and a retry dialog is shown.
 * PageChromeClient answers page geolocation requests by asking for runtime location permissions,
 * keeping the WebView's callback in fields until onRequestPermissionsResult can answer it.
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

public class Custompage854694 extends AndromoActivity {
    WebView webView;
    MenuItem refreshItem;
    /**
     * Holds the last URL that started loading other than about:blank. Refresh and the retry dialog
     * reload it, and showConnectionError reacts only to failures of this exact URL.
     */
    private String reloadUrl;
    private int pendingIndex = -1;
    /**
     * When true, any non-web URL not caught by the earlier scheme checks is resolved and opened in
     * another app. When false, sms and smsto go through launchIntent, and other URLs fall through
     * to the asset and about:blank checks.
     */
    private boolean externalSchemesEnabled = true;
    /**
     * Stays true from onPageStarted until onPageFinished. onCreateOptionsMenu can run after
     * loading has begun, and it uses this flag to show the spinner late.
     */
    private boolean pageLoading = false;
    /**
     * While false, WebView geolocation is never switched on and every page prompt is denied at
     * once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives five zoom and viewport settings together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Set only while a permission request or rationale dialog is pending.
     * onRequestPermissionsResult needs both this and pendingGeoOrigin to be non-null, answers the
     * origin, then clears both.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Fine and coarse location are requested together. The result counts as granted only if every
     * entry comes back granted.
     */
    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    // calls a WebView method by name; skipped where the platform lacks it
    private void invokeWebViewMethod(String method){
        // The lookup takes no parameter types, so only zero-argument WebView methods can be called
        // this way. Exceptions thrown inside the called method arrive as InvocationTargetException
        // and are swallowed as well.
        if(webView != null){
            try {
                WebView.class.getMethod(method).invoke(webView);
            } catch (NoSuchMethodException
                    | InvocationTargetException
                    | IllegalAccessException e) {
                // ignore this exception
            }
        }
    }

    /**
     * Swaps the refresh icon for a progress layout; onPageFinished restores it by setting a null
     * action view. Before the menu exists refreshItem is null, so nothing happens here and
     * onCreateOptionsMenu catches up later.
     */
    protected final void showLoadingIndicator() {
        if(refreshItem != null){
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics(){
        return getString(R.string.Custompage854694_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics(){
        return "Custom Page";
    }

    @Override
    protected boolean getHandleCustomWindowColor(){
        return false;
    }

    @Override
    public String[] getParentClassNamesArray(){
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity(){
        return false;
    }

    @Override
    protected boolean isParentReachable(){
        return andromoHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled(){
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A single static helper shared by every instance of this screen.
     */
    private static ParentChecker andromoHelper = new ParentChecker();

    /**
     * -1 marks that the theme has not been read yet, so onCreate looks it up once.
     */
    int colorStyle = -1;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (colorStyle == -1){
            colorStyle = ThemeHelper.getThemeId( this );
        }

        setToolbarTitle(R.string.Custompage854694_activity_title);
        // Must run before any CookieSyncManager.getInstance() call, such as those in onPause,
        // onResume and onPageFinished, or getInstance throws.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());

        if(geolocationEnabled){
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // From API 21 third-party cookies are off by default, so they are switched on here along
        // with compatibility mode for mixed content.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if(Build.VERSION.SDK_INT > 7){
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Built-in pinch zoom stays on while the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Offers each download to any app that can view its URL and MIME type. If no app matches,
        // it falls back to opening the bare URL through IntentHelper.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch(android.content.ActivityNotFoundException ex) {
                    IntentHelper.openUrl( webView.getContext(), url );
                }
            }
        });

        String page="";
        Intent thisIntent = getIntent();
        if(thisIntent != null){
            page = thisIntent.getStringExtra("com.talrodex.music.insurance.NAVIGATION_PAGE");
        }
        // getStringExtra returns null when the extra is absent, so both null and "" fall through
        // to the other sources.
        if(page != null &&  ! page.equals("")){
            String url = "file:///android_asset/Custompage854694" + page;
            webView.loadUrl(url);
        }else if(  savedInstanceState != null ){
            //Restore the WebView's state here
            webView.restoreState( savedInstanceState );
        }else{
            webView.loadUrl(getString(R.string.Custompage854694_webview_content));
        }

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * The refresh item is captured here because the page may already be loading when the menu is
     * first built.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        if(pageLoading){
            showLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first. The activity handles Back only when there is
        // no earlier page.
        if (keyCode == KeyEvent.KEYCODE_BACK ){
            if( webView.canGoBack() ){
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.refresh:{
                if(webView != null){
                    // After a load error the view holds about:blank, so reload() would reload the
                    // blank page. reloadUrl still holds the failed page, because onPageStarted
                    // skips about:blank.
                    if(reloadUrl != null){
                        webView.loadUrl(reloadUrl);
                    }else{
                        webView.reload();
                    }
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing; onResume reverses both in the same order.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1, the code passed by the geolocation prompt, is handled here, and
        // only while a callback is pending. Any other result goes to super.
        if(requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null){
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty result array, as from an interrupted request, counts as denied, and a single
        // denial denies the origin. For example, [GRANTED, DENIED] gives false.
        boolean granted = grantResults.length > 0;
        if(granted){
            for(int result : grantResults){
                if(result != PackageManager.PERMISSION_GRANTED){
                    granted = false;
                    break;
                }
            }
        }
        // The third argument, false, means the WebView does not remember the answer, so the page's
        // next request prompts again.
        pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    /**
     * Saves the back/forward list. onCreate restores it only when no page extra was supplied.
     */
    public void onSaveInstanceState(Bundle outState) {
        // Save the WebView's state here
        webView.saveState( outState );
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    private final class PageWebViewClient extends WebViewClient {

        /**
         * The last URL handled here or handed to another app. The about:blank branch uses it to
         * return to that destination. It starts as "".
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) { }

        /**
         * On newer platforms this overload receives navigations. Both overloads end in handleUrl.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl( view, request.getUrl() );
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded and the navigation is cancelled.
            if( url == null || url.equals("")){
                lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

        /**
         * Returns true to cancel the WebView's own load, whether the URL was handed off or
         * dropped, and false to let the WebView load it. Checks run in order: app links, tel, sms
         * when external schemes are off, mailto, geo, market, vnd.youtube, the general external
         * branch, and finally the asset and about:blank cases.
         */
        private boolean handleUrl(WebView view, Uri uri){
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App links never load in the WebView. They either open in an app or produce a toast
            // naming the display URL.
            if( UrlUtils.isAppLink( uri )){
                if( IntentHelper.openUri(Custompage854694.this, uri) ){
                    // we launched the intent for it
                }else{
                    Toast.makeText( Custompage854694.this.getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT ).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // The extracted number opens in the dialer through ACTION_DIAL, which shows the number
            // without calling it.
            if ("tel".equals(scheme)){
                launchActivity( Intent.ACTION_DIAL, IntentFactory.prepareUri( UrlUtils.getPhoneNumber(uri), 5432 ), R.string.dialer_not_available);
                return true;
            }

            // This branch is taken only when external schemes are disabled. When they are enabled,
            // sms links reach the general branch below instead.
            if( ! externalSchemesEnabled &&  ("sms".equals(scheme) || "smsto".equals(scheme)) ){
                launchIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                launchActivity( Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            
            if ("geo".equals(scheme)) {
                launchActivity( Intent.ACTION_VIEW, IntentFactory.prepareUri( uri, 5418 ), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                launchActivity( Intent.ACTION_VIEW, IntentFactory.prepareUri( uri, 5432 ), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                launchActivity( Intent.ACTION_VIEW, IntentFactory.prepareUri( uri, 5383 ), R.string.no_app_found_to_open_url);
                return true;
            }

            // Web URLs stay in the WebView. Anything else is resolved to a launch URI and opened,
            // and every outcome apart from the web case cancels the WebView load.
            if( externalSchemesEnabled ){
                Uri launchUri = null;
                String launchUrl = null;
                try{
                    if( UrlUtils.isWebUrl( uri ) ){ // let the WebView load it itself
                        lastUrl = url;
                        return false;
                    }

                    launchUri = IntentFactory.resolveUri( uri );
                    launchUrl = launchUri.toString();
                    try{
                        IntentHelper.openUrl(view.getContext(), launchUrl);
                    }catch(ActivityNotFoundException e){
                        Toast.makeText( Custompage854694.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT ).show();
                    }
                    lastUrl = launchUrl;
                    return true;
                }catch(Exception e){
                }
                // This is reached only when an exception escapes the try block. A non-null
                // launchUri means resolving succeeded and the failure came later, so that URI is
                // shown in the toast and recorded.
                if( UrlUtils.isWebUrl(uri) ){
                    Toast.makeText( Custompage854694.this.getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatDisplayUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT ).show();
                }else if(launchUri != null){
                    Toast.makeText( Custompage854694.this.getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(launchUri)), Toast.LENGTH_SHORT ).show();
                    lastUrl = launchUrl;
                    return true;
                }else{
                    Toast.makeText( Custompage854694.this.getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT ).show();
                }
                lastUrl = url;
                return true;
            }
            // The asset webkit directory is always left for the WebView to load.
            if("file:///android_asset/webkit/".equals(url)){
                return false;
            }
            // This is reached only with external schemes off. A blank page sends the user back to
            // lastUrl: a URL with one of the listed schemes is dispatched again through handleUrl,
            // and anything else is loaded in the view.
            if ("about:blank".equalsIgnoreCase(url)){
                // if theres a known last url, try to go to it
                Uri lastUri = Uri.parse( lastUrl );
                if( lastUri != null ){
                    String lastUrlScheme = lastUri.getScheme();
                    if( "andromo".equals(lastUrlScheme) || "tel".equals(lastUrlScheme) || "mailto".equals(lastUrlScheme) || "geo".equals(lastUrlScheme) || "market".equals(lastUrlScheme) || "vnd.youtube".equals(lastUrlScheme) || "sms".equals(lastUrlScheme) || "smsto".equals(lastUrlScheme) ){
                        handleUrl(view, lastUri);
                        return true;
                    }
                }
                view.loadUrl(lastUrl);
                return true;
            }
            // Any URL not caught above loads in the WebView and becomes lastUrl.
            lastUrl = url;
            return false;
        }

        /**
         * lastUrl is set before the launch is tried, so the about:blank recovery can find it even
         * if no app opens it. The caller ignores the returned result.
         */
        private boolean launchIntent( Uri uri, String scheme ){
            lastUrl = uri.toString();
            try{
                Intent launchIntent = IntentHelper.createIntent( uri, scheme );
                startActivity( launchIntent );
                return true;
            }catch(Exception e){
                Toast.makeText(Custompage854694.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT ).show();
            }
            return false;
        }

        /**
         * A failMessage of 0 suppresses the toast, though every caller shown passes a string
         * resource.
         */
        private boolean launchActivity( String action, Uri uri, int failMessage ){
            lastUrl = uri.toString();
            try{
                Intent intent = new Intent( action, uri );
                startActivity( intent );
                return true;
            }catch(Exception e){
                if( failMessage != 0 ){
                    Toast.makeText(Custompage854694.this.getApplicationContext(), failMessage, Toast.LENGTH_SHORT ).show();
                }
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the spinner and flushes cookies to storage. On about:blank it also clears
            // history, so Back cannot step from the blank page to earlier entries.
            pageLoading = false;
            if( refreshItem != null ){
                android.support.v4.view.MenuItemCompat.setActionView( refreshItem , (android.view.View) null);
            }
            CookieSyncManager.getInstance().sync();
            if( url.equals("about:blank")){
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so reloadUrl keeps the real page after the error handler has
            // blanked the view.
            if( ! url.equals("about:blank")){
                reloadUrl = url;
            }
            pageLoading = true;
            showLoadingIndicator();
	    }

        /**
         * Only failures of the main page's URL react. A failing image on a page that loaded
         * otherwise has a different URL and is ignored. The view is blanked to hide the built-in
         * error page, and Retry reloads reloadUrl.
         */
        private void showConnectionError(final WebView view, String failingUrl){
            if( reloadUrl != null && reloadUrl.equals(failingUrl)){
                //stop loading the page...
                view.loadUrl("about:blank");
                android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Custompage854694.this);
                alert.setTitle("No Internet connection");
                alert.setMessage("Please check your connection and try again.");

                alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if(reloadUrl != null){
                            view.loadUrl(reloadUrl);
                        }
                    }
                });

                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                alert.create().show();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showConnectionError(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error){
            error.getErrorCode();
            showConnectionError( view, request.getUrl().toString() );
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }

    private final class PageChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater){
            // Grants twice the size the page estimated, so an estimate of 5 MB is granted a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback){
            // When geolocation is disabled, the else branch denies the request at once and does
            // not keep the answer.
            if (geolocationEnabled) {
                boolean locationPermissionGranted = ContextCompat.checkSelfPermission(Custompage854694.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Custompage854694.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                // If both location permissions are already held, the origin is allowed straight
                // away and the answer is not kept.
                if (locationPermissionGranted) {
                    callback.invoke(origin, true, false);
                } else {
                    // The callback is parked until onRequestPermissionsResult answers it, or until
                    // the dialog's Cancel button or cancel listener denies it.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(Custompage854694.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Custompage854694.this, Manifest.permission.ACCESS_COARSE_LOCATION);

                    // Without a rationale the permissions are requested directly. With one, an
                    // explanation dialog appears first, and OK sends the same request with code 1.
                    if(!showRationale){
                        ActivityCompat.requestPermissions(Custompage854694.this, LOCATION_PERMISSIONS, 1);
                    }else{
                        String prompt = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage854694.this, LOCATION_PERMISSIONS, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Custompage854694.this)
                                .setMessage(prompt)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(new DialogInterface.OnCancelListener(){
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    }
                                })
                                .create()
                                .show();
                    }
                }
            }else{
                callback.invoke(origin, false, false);
            }
        }
    }
}
