/*
 * Shows one page of web content in a WebView and hands links that the view should not load itself
 * to other apps. onCreate configures the view, then loads one of three things: an asset page named
 * by the launching intent, the state saved in the bundle, or the default content URL.
 * CustomWebViewClient sorts each navigation by scheme into in-view loads, dialer, mail, map,
 * market or other external intents, and tracks currentUrl and lastUrl so refresh, retry and error
 * recovery can reload the right page. CustomWebChromeClient answers location prompts, keeping the
 * callback in geolocationCallback and geolocationOrigin until onRequestPermissionsResult delivers
 * the outcome. The lifecycle methods pause and resume the WebView and cookie syncing.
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

public class Custompage854709 extends AndromoActivity
{
	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" parent can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	WebView webView;
	MenuItem refreshItem;
	/**
	 * Starts at -1 so onCreate fills it from ThemeHelper.getThemeId only once.
	 */
	int adSlot = -1;
	private int selectedPosition = -1;
	/**
	 * When true, handleUri resolves non-web URIs and opens them in another app. When false, it
	 * sends sms and smsto links to openWithScheme instead.
	 */
	private boolean useExternalBrowser = true;
	/**
	 * Set by onPageStarted and cleared by onPageFinished. onCreateOptionsMenu reads it because a
	 * page can start loading before the menu exists.
	 */
	private boolean isLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Holds a pending location prompt while a permission request or rationale dialog is open.
	 * onRequestPermissionsResult clears it after answering.
	 */
	private GeolocationPermissions.Callback geolocationCallback = null;
	private String geolocationOrigin = null;

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		if (this.adSlot == -1)
		{
			this.adSlot = ThemeHelper.getThemeId(this);
		}

		setToolbarTitle(R.string.Custompage854709_activity_title);

		// The cookie sync manager must exist before onResume, onPause and onPageFinished call
		// getInstance on it.
		CookieSyncManager.createInstance(this);

		this.webView = (WebView) findViewById(R.id.webView1);
		this.webView.setWebChromeClient(new CustomWebChromeClient());
		if (this.geolocationEnabled)
		{
			this.webView.getSettings().setGeolocationEnabled(true);
		}

		this.webView.setWebViewClient(new CustomWebViewClient());

		this.webView.getSettings().setJavaScriptEnabled(true);

		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		// Databases live under the app's private data directory, which is built from the package
		// name.
		this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);

		// Mixed content mode and third-party cookies are only available from API 21 onward.
		if (Build.VERSION.SDK_INT >= 21)
		{
			this.webView.getSettings().setMixedContentMode(2);
			CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
		}
		if (Build.VERSION.SDK_INT > 7)
		{
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// The single zoomEnabled flag drives pinch zoom, zoom support, overview mode and wide
		// viewport together. The on-screen zoom buttons stay hidden either way.
		this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(this.zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

		this.webView.setDownloadListener(new DownloadListener()
		{
			// Downloads are handed to whatever app handles the MIME type. If no activity accepts
			// the VIEW intent, the URL is passed to IntentHelper.openUrl instead.
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent i = new Intent("android.intent.action.VIEW");
				i.setDataAndType(Uri.parse(url), mimetype);

				try
				{
					startActivity(i);
				} catch (ActivityNotFoundException e)
				{
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String slaveUrl = "";

		Intent intent = getIntent();
		if (intent != null)
		{
			slaveUrl = intent.getStringExtra("com.talrodex.music.insurance.NAVIGATION_PAGE");
		}

		// A suffix containing a ".." segment fails isWithinAssetFolder. The code then falls
		// through to restored state or the default content.
		if (slaveUrl != null && !slaveUrl.equals("") && isWithinAssetFolder("file:///android_asset/" + "Custompage854709" + slaveUrl))
		{
			String completeUrl = "file:///android_asset/" + "Custompage854709" + slaveUrl;
			this.webView.loadUrl(completeUrl);
		}
		else
		{
			// A non-null bundle means the activity is being recreated, so the WebView's saved
			// history takes the place of a fresh load of the default page.
			if (bundle != null)
			{
				this.webView.restoreState(bundle);
			} else
			{
				this.webView.loadUrl(getString(R.string.Custompage854709_webview_content));
			}
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		this.refreshItem = menu.findItem(R.id.refresh);

		// If a page started loading before the menu was inflated, the spinner is attached now.
		if (this.isLoading)
		{
			startRefreshing();
		}

		return super.onCreateOptionsMenu(menu);
	}

	protected void onStart()
	{
		super.onStart();
	}

	protected void onResume()
	{
		super.onResume();

		// Calls the WebView's own onResume and onPause by name, so that timers and plugins follow
		// the activity lifecycle.
		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();
	}

	protected void onPause()
	{
		super.onPause();

		invokeWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();
	}

	protected void onStop()
	{
		super.onStop();
	}

	protected void onDestroy()
	{
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Key code 4 is the back key. It steps back through WebView history first and only leaves
		// the activity when there is no history left.
		if (keyCode == 4 && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.refresh:
				if (webView != null)
				{
					// Prefers currentUrl because that field keeps the last real page even after an
					// error has replaced the view's content with about:blank.
					if (currentUrl != null)
					{
						webView.loadUrl(currentUrl);
					} else
					{
						webView.reload();
					}
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected String getActivityTypeForAnalytics()
	{
		return "Custom Page";
	}

	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Custompage854709_activity_title);
	}

	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * The URL of the most recent page start other than about:blank. Refresh, error detection and
	 * the retry button all read it.
	 */
	private String currentUrl;

	private final class CustomWebViewClient extends WebViewClient
	{
		/**
		 * The last URL this client handled or dispatched. The about:blank branch of handleUri uses
		 * it to recover the page or intent that preceded the blank page.
		 */
		String lastUrl = "";

		private CustomWebViewClient()
		{
		}

		public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		public final boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// An empty or null URL is swallowed: returning true stops the WebView from loading
			// anything.
			if (url == null || url.equals(""))
			{
				lastUrl = url;
				return true;
			} else
			{
				return handleUri(view, Uri.parse(url));
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			return handleUri(view, request.getUrl());
		}

		/**
		 * Returns true when the navigation was consumed here and false when the WebView should
		 * load the URL itself. The order matters: app links and tel are checked first, then sms
		 * and smsto when browsing stays internal, then mail, geo, market and YouTube, then
		 * external resolution.
		 */
		private boolean handleUri(WebView view, Uri uri)
		{
			final String scheme = uri.getScheme();
			final String url = uri.toString();
			if (UrlUtils.isAppLink(uri))
			{
				if (!IntentHelper.openUri(Custompage854709.this, uri))
				{
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)),
							Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			else if ("tel".equals(scheme))
			{
				startIntent("android.intent.action.DIAL", IntentFactory.prepareUri(UrlUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if (useExternalBrowser || !"sms".equals(scheme) && !"smsto".equals(scheme))
			{
				if ("mailto".equals(scheme))
				{
					startIntent("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
					return true;
				}
				else if ("geo".equals(scheme))
				{
					startIntent("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
					return true;
				}
				else if ("market".equals(scheme))
				{
					startIntent("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
					return true;
				}
				else if ("vnd.youtube".equals(scheme))
				{
					startIntent("android.intent.action.VIEW", IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
					return true;
				}
				else if (useExternalBrowser)
				{
					String resolvedUrl = null;
					Uri uri2 = null;

					try
					{
						// Web URLs still load inside the WebView even with external browsing on.
						// Only other schemes are resolved and passed to another app.
						if (UrlUtils.isWebUrl(uri))
						{
							lastUrl = url;
							return false;
						}

						uri2 = IntentFactory.resolveUri(uri);
						resolvedUrl = uri2.toString();

						try
						{
							IntentHelper.openUrl(view.getContext(), resolvedUrl);
						} catch (ActivityNotFoundException e)
						{
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}

						lastUrl = resolvedUrl;
						return true;
					} catch (Exception ex)
					{
						if (UrlUtils.isWebUrl(uri))
						{
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatDisplayUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
						}
						else if (uri2 != null)
						{
							String uriForToast = UrlUtils.getDisplayUrl(uri2);
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, uriForToast), Toast.LENGTH_SHORT).show();
							lastUrl = resolvedUrl;
							return true;
						}
						else
						{
							String uriForToast = UrlUtils.getDisplayUrl(uri);
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, uriForToast), Toast.LENGTH_SHORT).show();
						}

						lastUrl = url;
						return true;
					}
				}

				// Everything below runs only when useExternalBrowser is false, because the block
				// above returns in every path.
				if ("file:///android_asset/webkit/".equals(url))
				{
					return false;
				}
				else if ("about:blank".equalsIgnoreCase(url))
				{
					// about:blank appears after an error page or a cleared load. If the previous
					// URL used an intent-type scheme, such as "tel:123", that URI is dispatched
					// again. Otherwise lastUrl is reloaded in the view.
					Uri fromUrl = Uri.parse(lastUrl);
					boolean handled = false;
					if (fromUrl != null)
					{
						String prevScheme = fromUrl.getScheme();
						if ("andromo".equals(prevScheme) || "tel".equals(prevScheme) || "mailto".equals(prevScheme)
								|| "geo".equals(prevScheme) || "market".equals(prevScheme)
								|| "vnd.youtube".equals(prevScheme) || "sms".equals(prevScheme)
								|| "smsto".equals(prevScheme))
							handled = true;
					}
					if (handled)
					{
						handleUri(view, fromUrl);
					}
					else
					{
						view.loadUrl(lastUrl);
					}
					return true;
				}
				else
				{
					lastUrl = url;
					return false;
				}
			}
			else
			{
				openWithScheme(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			}
		}

		private boolean startIntent(String action, Uri uri, int errorMessageId)
		{
			// lastUrl is recorded before the attempt, so the about:blank branch can re-dispatch
			// the URI even if starting the activity fails.
			lastUrl = uri.toString();
			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception ex)
			{
				// A message id of 0 suppresses the toast. The boolean result is ignored by
				// handleUri, which returns true regardless.
				if (errorMessageId != 0)
				{
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}

				return false;
			}
		}

		private boolean openWithScheme(Uri uri, String scheme)
		{
			lastUrl = uri.toString();
			try
			{
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception ex)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		public final void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// about:blank is skipped so that an error page never replaces the real page that
			// refresh and retry should reload.
			if (!url.equals("about:blank"))
			{
				currentUrl = url;
			}

			isLoading = true;
			startRefreshing();
		}

		public final void onPageFinished(WebView view, String url)
		{
			isLoading = false;

			if (refreshItem != null)
			{
				// Clearing the action view removes the progress spinner that startRefreshing
				// attached.
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
			}

			CookieSyncManager.getInstance().sync();

			if (url.equals("about:blank"))
			{
				// Clearing history on the blank error page keeps the back key from returning to
				// it.
				view.clearHistory();
			}
		}

		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			showConnectionError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			int errorCode = error.getErrorCode();
			showConnectionError(view, request.getUrl().toString());
		}

		private void showConnectionError(final WebView view, final String url)
		{
			// Only a failure of the current top-level page shows the dialog. A failed image or
			// script with a different URL is ignored.
			if (currentUrl != null && currentUrl.equals(url))
			{
				// Loading about:blank hides the browser's error page. Because onPageStarted
				// ignores about:blank, currentUrl still points at the failed page for Retry.
				view.loadUrl("about:blank");

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage854709.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which)
					{
						if (currentUrl != null)
						{
							view.loadUrl(currentUrl);
						}
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		}

		public final void onLoadResource(WebView view, String url)
		{
		}
	}

	private final class CustomWebChromeClient extends WebChromeClient
	{
		private CustomWebChromeClient()
		{
		}

		public final void onGeolocationPermissionsShowPrompt(final String origin,
		                                                     final GeolocationPermissions.Callback callback)
		{
			if (geolocationEnabled)
			{
				// A result of 0 is a granted permission. Location is allowed immediately, without
				// being remembered, only if both fine and coarse location are already granted.
				if (ContextCompat.checkSelfPermission(Custompage854709.this, "android.permission.ACCESS_FINE_LOCATION") == 0
						&& ContextCompat.checkSelfPermission(Custompage854709.this, "android.permission.ACCESS_COARSE_LOCATION") == 0)
				{
					callback.invoke(origin, true, false);
					return;
				}

				geolocationCallback = callback;
				geolocationOrigin = origin;

				// If the system asks for a rationale, a dialog explains the request first. OK
				// triggers the permission request, while Cancel or dismissing the dialog denies
				// the pending prompt.
				if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage854709.this, "android.permission.ACCESS_FINE_LOCATION")
						|| ActivityCompat.shouldShowRequestPermissionRationale(Custompage854709.this, "android.permission.ACCESS_COARSE_LOCATION"))
				{
					String message = getString(R.string.location_permission_request);
					DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Custompage854709.this, LOCATION_PERMISSIONS, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									geolocationCallback.invoke(geolocationOrigin, false, false);
									break;
								default:
									break;
							}
						}
					};
					DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
						public final void onCancel(DialogInterface dialog)
						{
							geolocationCallback.invoke(geolocationOrigin, false, false);
						}
					};

					new android.support.v7.app.AlertDialog.Builder(Custompage854709.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, onClickListener)
							.setNegativeButton(android.R.string.cancel, onClickListener)
							.setOnCancelListener(onCancelListener)
							.create()
							.show();
				}
				else
				{
					ActivityCompat.requestPermissions(Custompage854709.this, LOCATION_PERMISSIONS, 1);
				}
				return;
			}

			// Location is refused whenever geolocationEnabled is false.
			callback.invoke(origin, false, false);
		}

		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the estimated size. For example, an estimate of 1,000,000 bytes yields
			// a quota of 2,000,000.
			quotaUpdater.updateQuota(estimatedSize * 2L);
		}
	}

	/**
	 * Passed to both requestPermissions calls, with request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] LOCATION_PERMISSIONS = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Results with another request code, or with no pending prompt, go to the superclass.
		if (requestCode != 1 || geolocationCallback == null || geolocationOrigin == null)
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		else
		{
			boolean allGranted = true;

			// An empty result array counts as denied. Otherwise a single non-zero entry is enough
			// to deny, so [0, -1] gives false.
			if (grantResults.length > 0)
			{
				int length = grantResults.length;

				for (int i = 0; i < length; i++)
				{
					if (grantResults[i] != 0)
					{
						allGranted = false;
						break;
					}
				}
			}
			else
			{
				allGranted = false;
			}

			geolocationCallback.invoke(geolocationOrigin, allGranted, false);

			// Clearing both fields means a later duplicate result goes to the superclass instead
			// of invoking the same callback again.
			geolocationCallback = null;
			geolocationOrigin = null;
		}
	}

	private static boolean isWithinAssetFolder(String url)
	{
		String path = Uri.parse(url).getPath();
		if (path == null)
		{
			return false;
		}
		// Splits the path on forward slashes and backslashes and rejects any segment that is ".."
		// after trimming. For example, "/x/../y" returns false and "/x/y.html" returns true.
		for (String segment : path.split("[/\\\\]"))
		{
			if ("..".equals(segment.trim()))
			{
				return false;
			}
		}
		return true;
	}

	private void invokeWebViewMethod(String method)
	{
		if (this.webView != null)
		{
			try
			{
				// Looks up a public no-argument WebView method by name. A missing method or a
				// failed call is ignored, so the lifecycle hooks above still complete.
				WebView.class.getMethod(method).invoke(this.webView);
			} catch (NoSuchMethodException e)
			{
			} catch (IllegalAccessException e)
			{
			} catch (InvocationTargetException e)
			{
			}
		}
	}

	protected final void startRefreshing()
	{
		if (refreshItem != null)
		{
			// Replaces the refresh icon with the progress layout. onPageFinished restores it.
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	public void onBackPressed()
	{
		super.onBackPressed();
	}

	public void onSaveInstanceState(Bundle outState)
	{
		// The WebView history is written into the bundle that onCreate later passes to
		// restoreState.
		this.webView.saveState(outState);
	}

	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Repeats onCreate's content ad load into the same layout and placement.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
}
