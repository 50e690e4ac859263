/*
 * Shows one web page inside a WebView and sends each navigation either to that WebView or to
 * another app, based on the URI scheme. onCreate sets up the WebView, installs a chrome client for
 * storage quota and location prompts and a view client for navigation, then picks the first URL.
 * That URL comes from an intent extra, the saved state or a string resource. The view client keeps
 * currentUrl and pageLoading up to date as pages start and finish, and the refresh menu item reads
 * both fields. A location request goes from the chrome client into pendingGeoCallback and
 * pendingGeoOrigin, and onRequestPermissionsResult answers it and clears them.
 */
package com.talrodex.music.insurance;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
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
import java.lang.reflect.Method;

public class Custompage854701 extends AndromoActivity {
	/**
	 * -1 marks the value as unset; onCreate fills in the theme id only while it is still -1.
	 */
	int adMode = -1;

	/**
	 * Static, so every instance shares it; it is used only to ask whether the parent screen can be
	 * reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
    WebView webView;
    MenuItem refreshItem;
    /**
     * Last URL other than about:blank that started loading. Refresh, the retry button and the
     * error check all read it, and it stays null until the first page starts.
     */
    private String currentUrl;
    private int lastIndex = -1;
    /**
     * When true, URLs that are not web URLs are resolved and opened by another app. When false,
     * sms links get their own intent and most other URLs stay in the WebView.
     */
    private boolean handleExternalUrls = true;
    /**
     * Set true in onPageStarted and false in onPageFinished, so an options menu created in the
     * middle of a load can still show the progress view.
     */
    private boolean pageLoading = false;
    /**
     * Only ever false here, so the WebView's geolocation setting is left alone and each location
     * prompt is denied straight away.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives four zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;

    // Invokes a no-argument WebView method by name, ignoring it if unavailable
    private void callWebViewMethod(String methodName) {
        if (webView == null) return;
        try {
            // getMethod finds only public methods that take no arguments. All three reflection
            // failures are swallowed, so the lifecycle callbacks never throw from here.
            Method method = WebView.class.getMethod(methodName);
            method.invoke(webView);
        } catch (NoSuchMethodException unused) {
        } catch (IllegalAccessException unused) {
        } catch (InvocationTargetException unused) {
        }
    }

    /**
     * Does nothing until the options menu exists. onCreateOptionsMenu calls this again if a page
     * is already loading by then.
     */
    protected final void startRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
        }
    }

    private final class CustomWebChromeClient extends WebChromeClient {
        private CustomWebChromeClient() {
        }

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimate, so an estimate of 5 MB gives a quota of 10 MB; the
            // current and total quotas are ignored.
            quotaUpdater.updateQuota(2 * estimatedDatabaseSize);
        }

        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (Custompage854701.this.geolocationEnabled) {
                // The page is allowed at once only when both fine and coarse location are already
                // granted (0 is PERMISSION_GRANTED). The false last argument means the answer is
                // not remembered.
                if (ContextCompat.checkSelfPermission(Custompage854701.this, "android.permission.ACCESS_FINE_LOCATION") == 0 && ContextCompat.checkSelfPermission(Custompage854701.this, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // Stored so the dialog buttons or onRequestPermissionsResult can answer later. A
                // second prompt that arrives before the answer overwrites the first.
                Custompage854701.this.pendingGeoCallback = callback;
                Custompage854701.this.pendingGeoOrigin = origin;
                // When the system says a rationale is due, a dialog explains first. OK then
                // requests both permissions with request code 1, and Cancel denies.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage854701.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Custompage854701.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    String message = Custompage854701.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Custompage854701.this.pendingGeoCallback.invoke(Custompage854701.this.pendingGeoOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Custompage854701.this, Custompage854701.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    // Dismissing the dialog, for example with back, denies the same way Cancel
                    // does, so the page still gets an answer.
                    new android.support.v7.app.AlertDialog.Builder(Custompage854701.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            Custompage854701.this.pendingGeoCallback.invoke(Custompage854701.this.pendingGeoOrigin, false, false);
                        }
                    }).create().show();
                    return;
                }
                // No rationale is needed, so the permissions are requested directly; the answer
                // comes back through onRequestPermissionsResult under request code 1.
                ActivityCompat.requestPermissions(Custompage854701.this, Custompage854701.locationPermissions, 1);
                return;
            }
            callback.invoke(origin, false, false);
        }
    }

    /**
     * lastUrl holds the last URL this client routed, so a later about:blank navigation can replay
     * it.
     */
    private final class CustomWebViewClient extends WebViewClient {
		String lastUrl;

		private CustomWebViewClient() {
			this.lastUrl = "";
		}

		/**
		 * Returns true when the navigation was handled outside the WebView or dropped, and false
		 * to let the WebView load it. The checks run in a fixed order, so app links come before
		 * every scheme, and tel is handled whatever handleExternalUrls says.
		 */
		private boolean handleUrlLoading(final WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			if (UrlUtils.isAppLink(uri)) {
				if (!IntentHelper.openUri(Custompage854701.this, uri)) {
					Toast.makeText(Custompage854701.this.getApplicationContext(), Custompage854701.this.getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				this.lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				startIntentForUrl(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			} else {
				// sms and smsto get their own intent only when external handling is off; when it
				// is on they fall through to the general resolve-and-open path below.
				if (!Custompage854701.this.handleExternalUrls && ("sms".equals(scheme) || "smsto".equals(scheme))) {
					openExternalIntent(IntentFactory.prepareUri(uri, 5432), scheme);
					return true;
				}
				if ("mailto".equals(scheme)) {
					startIntentForUrl(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
					return true;
				}
				if ("geo".equals(scheme)) {
					startIntentForUrl(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
					return true;
				}
				if ("market".equals(scheme)) {
					startIntentForUrl(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
					return true;
				}
				if ("vnd.youtube".equals(scheme)) {
					startIntentForUrl(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
					return true;
				} else if (Custompage854701.this.handleExternalUrls) {
					Uri uri2 = null;
					String externalUrl = null;
					try {
						if (UrlUtils.isWebUrl(uri)) {
							this.lastUrl = url;
							return false;
						}
						uri2 = IntentFactory.resolveUri(uri);
						externalUrl = uri2.toString();
						try {
							IntentHelper.openUrl(view.getContext(), externalUrl);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(Custompage854701.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						this.lastUrl = externalUrl;
						return true;
					} catch (Exception e2) {
						if (UrlUtils.isWebUrl(uri)) {
							Toast.makeText(Custompage854701.this.getApplicationContext(), Custompage854701.this.getString(R.string.failed_to_open_url, UrlUtils.formatDisplayUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
						} else if (uri2 != null) {
							Toast.makeText(Custompage854701.this.getApplicationContext(), Custompage854701.this.getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri2)), Toast.LENGTH_SHORT).show();
							this.lastUrl = externalUrl;
							return true;
						} else {
							Toast.makeText(Custompage854701.this.getApplicationContext(), Custompage854701.this.getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
						}
						this.lastUrl = url;
						return true;
					}
				} else if ("file:///android_asset/webkit/".equals(url)) {
					return false;
				} else {
					// about:blank replays lastUrl. A URL in one of the schemes listed below goes
					// back through handleUrlLoading, so a recorded tel URL dials again; any other
					// URL is simply loaded again.
					if ("about:blank".equalsIgnoreCase(url)) {
						Uri lastUri = Uri.parse(this.lastUrl);
						boolean isCustomScheme = false;
						if (lastUri != null) {
							String lastScheme = lastUri.getScheme();
							isCustomScheme = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
						}
						if (isCustomScheme) {
							handleUrlLoading(view, lastUri);
							return true;
						}
						view.loadUrl(this.lastUrl);
						return true;
					}
					this.lastUrl = url;
					return false;
				}
			}
		}

		/**
		 * Records the URI as lastUrl before launching so about:blank can replay it. Any exception
		 * while building or starting the intent becomes a toast and a false result, but the caller
		 * returns true either way.
		 */
		private boolean openExternalIntent(Uri uri, String scheme) {
			this.lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				Custompage854701.this.startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(Custompage854701.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Same pattern with a plain action intent. An errorMessageId of 0 turns off the toast,
		 * though every caller here passes a string id.
		 */
		private boolean startIntentForUrl(String action, Uri uri, int errorMessageId) {
			boolean started;
			this.lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				Custompage854701.this.startActivity(intent);
				started = true;
			} catch (Exception ex) {
				if (errorMessageId != 0) {
					Toast.makeText(Custompage854701.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
				started = false;
			}
			return started;
		}

		/**
		 * Shows the dialog only for a failure of the page whose start set currentUrl; failures for
		 * other URLs are ignored. The page is swapped for about:blank first, and when that
		 * finishes onPageFinished clears the back history.
		 */
		private void showNoConnectionDialog(final WebView webView, String failingUrl) {
			if (Custompage854701.this.currentUrl != null && Custompage854701.this.currentUrl.equals(failingUrl)) {
				webView.loadUrl("about:blank");
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage854701.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						if (Custompage854701.this.currentUrl != null) {
							// currentUrl still holds the failed URL, because onPageStarted skips
							// about:blank, so Retry asks for the same page again.
							webView.loadUrl(Custompage854701.this.currentUrl);
						}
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

		public final void onLoadResource(WebView webView, String url) {
		}

		/**
		 * Hides the progress view and syncs cookies to storage. After the blank placeholder it
		 * also clears the WebView's whole back history.
		 */
		public final void onPageFinished(WebView webView, String url) {
			Custompage854701.this.pageLoading = false;
			if (Custompage854701.this.refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(Custompage854701.this.refreshItem, (android.view.View) null);
			}
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				webView.clearHistory();
			}
		}

		/**
		 * about:blank is skipped so the placeholder never replaces the URL that retry and refresh
		 * load.
		 */
		public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
			if (!url.equals("about:blank")) {
				Custompage854701.this.currentUrl = url;
			}
			Custompage854701.this.pageLoading = true;
			Custompage854701.this.startRefreshAnimation();
		}

		/**
		 * Both error callbacks lead to the same dialog, keyed on the failing URL.
		 */
		public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
			showNoConnectionDialog(webView, failingUrl);
		}

		@TargetApi(24)
		public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
			webResourceError.getErrorCode();
			showNoConnectionDialog(webView, webResourceRequest.getUrl().toString());
		}

		public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
			return super.shouldInterceptRequest(webView, url);
		}

		@TargetApi(24)
		public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
			return handleUrlLoading(webView, webResourceRequest.getUrl());
		}

		public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
			// A null or empty URL cancels the navigation and is stored as lastUrl.
			if (url == null || url.equals("")) {
				this.lastUrl = url;
				return true;
			}
			return handleUrlLoading(webView, Uri.parse(url));
		}
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage854701_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The names come from a string array resource, not from code.
	 */
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		// Delegates to the shared static checker.
		return parentChecker.isReachable(this, "material");
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		if (this.adMode == -1) {
			this.adMode = ThemeHelper.getThemeId(this);
		}
		setToolbarTitle(R.string.Custompage854701_activity_title);
		// getInstance, called later in onPageFinished, onPause and onResume, needs this instance
		// to exist, so it is created before any page loads.
		CookieSyncManager.createInstance(this);
		this.webView = (WebView) findViewById(R.id.webView1);
		this.webView.setWebChromeClient(new CustomWebChromeClient());
		if (this.geolocationEnabled) {
			this.webView.getSettings().setGeolocationEnabled(true);
		}
		this.webView.setWebViewClient(new CustomWebViewClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode and third-party cookies are API 21 settings, so older versions skip
		// them.
		if (Build.VERSION.SDK_INT >= 21) {
			this.webView.getSettings().setMixedContentMode(2);
			CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		// Built-in zoom stays on while the on-screen buttons are hidden, which leaves pinch zoom
		// as the only control.
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(this.zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
		// A download goes to any app that can view that URL and MIME type. If none exists, the URL
		// is opened through the helper instead.
		this.webView.setDownloadListener(new DownloadListener() {
			public final void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					Custompage854701.this.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(Custompage854701.this.webView.getContext(), url);
				}
			}
		});
		String page = "";
		Intent intent = getIntent();
		if (intent != null) {
			page = intent.getStringExtra("com.talrodex.music.insurance.NAVIGATION_PAGE");
		}
		if (page == null || page.equals("")) {
			if (bundle != null) {
				this.webView.restoreState(bundle);
			} else {
				this.webView.loadUrl(getString(R.string.Custompage854701_webview_content));
			}
		} else {
			String pageUrl = "file:///android_asset/Custompage854701".concat(String.valueOf(page));
			if (isAssetUrl(pageUrl)) {
				this.webView.loadUrl(pageUrl);
			} else {
				this.webView.loadUrl(getString(R.string.Custompage854701_webview_content));
			}
		}
		// Fills the content ad slot in the layout.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	// Accepts only file URLs whose decoded path stays inside the app's asset folder
	private static boolean isAssetUrl(String url) {
		Uri uri = Uri.parse(url);
		String path = uri.getPath();
		// The scheme must be file and the path must begin under /android_asset/; a URL with no
		// path is rejected.
		if (!"file".equals(uri.getScheme()) || path == null || !path.startsWith("/android_asset/")) {
			return false;
		}
		// Backslashes become slashes first, so a ..\ segment is caught too. getPath is already
		// decoded, so percent-encoded dots show up as .. here.
		for (String segment : path.replace('\\', '/').split("/")) {
			if ("..".equals(segment)) {
				return false;
			}
		}
		return true;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// refreshItem exists only after this point; a load that began earlier gets its progress
		// view now.
		this.refreshItem = menu.findItem(R.id.refresh);
		if (this.pageLoading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the same content ad again when the superclass signals a delayed load.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	public boolean onKeyDown(int i, KeyEvent keyEvent) {
		// Key code 4 is KEYCODE_BACK. Back steps through WebView history first and leaves the
		// activity only when there is none.
		if (i == 4 && this.webView.canGoBack()) {
			this.webView.goBack();
			return true;
		}
		return super.onKeyDown(i, keyEvent);
	}

	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() != R.id.refresh) {
			return super.onOptionsItemSelected(menuItem);
		}
		if (this.webView != null) {
			// Loading currentUrl, not calling reload, requests the failed page again after the
			// blank error placeholder; reload is used only before any page has started.
			if (this.currentUrl != null) {
				this.webView.loadUrl(this.currentUrl);
			} else {
				this.webView.reload();
			}
		}
		return true;
	}

	protected void onPause() {
		super.onPause();
		// Pauses the WebView by reflection and stops cookie syncing; onResume undoes both.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

    /**
     * Kept between a location prompt and its permission result; null when no prompt is waiting.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Both permissions are asked for together, and the result handler needs every one of them
     * granted.
     */
    private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only request code 1 with a stored prompt. The page is allowed only if every
        // result is granted, so fine granted with coarse denied gives false. Clearing the pair
        // afterwards stops a late result from answering twice.
        if (requestCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
            // An empty result means the request was interrupted, so it counts as denied
            boolean accepted = grantResults.length > 0;
            for (int grantResult : grantResults) {
                if (grantResult != 0) {
                    accepted = false;
                    break;
                }
            }
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, accepted, false);
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

	protected void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	public void onSaveInstanceState(Bundle bundle) {
		// Stores the WebView state that onCreate restores when there is no page extra.
		this.webView.saveState(bundle);
	}

	protected void onStart() {
		super.onStart();
	}

	protected void onStop() {
		super.onStop();
	}

	protected void setContentView() {
		// Supplies the layout that holds the views onCreate finds by id.
		setContentView(R.layout.webview_main);
	}
}
