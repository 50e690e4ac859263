/*
 * Drives Custompage854693 under Robolectric without a network. The helper open runs the activity
 * through its lifecycle from an intent and an optional saved Bundle. The helpers web and route
 * reach the shadow WebView and its client, so the tests can fire page events and link loads
 * directly. The tests cover the launcher entry, up navigation, how the NAVIGATION_PAGE extra is
 * resolved, the refresh spinner, the retry offered after an error, link routing by scheme,
 * downloads and the back key.
 */
package com.talrodex.music.insurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The launcher and the jobs of the first web page screen, Custompage854693. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

	private static final String START = "file:///android_asset/Custompage854693/index.html";

	private static Custompage854693 open(Intent intent, Bundle saved) {
		ActivityController<Custompage854693> controller = Robolectric.buildActivity(Custompage854693.class, intent);
		// The same bundle goes to both create and postCreate; null stands for a fresh start with
		// no saved state.
		return controller.create(saved).start().postCreate(saved).resume().visible().get();
	}

	private static ShadowWebView web(Custompage854693 page) {
		return shadowOf((WebView) page.findViewById(R.id.webView1));
	}

	private static boolean route(Custompage854693 page, String url) {
		WebView view = (WebView) page.findViewById(R.id.webView1);
		// true means the page dealt with the URL itself, by starting an activity or showing a
		// toast, and the WebView must not load it.
		return web(page).getWebViewClient().shouldOverrideUrlLoading(view, url);
	}

	@Test
	public void launcherListsThePageAndOpensIt() {
		Dashboard launcher = Robolectric.setupActivity(Dashboard.class);
		ListView list = (ListView) launcher.findViewById(R.id.screens);
		int position = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if ("Welcome".equals(String.valueOf(list.getAdapter().getItem(i)))) {
				position = i;
			}
		}
		assertTrue(position >= 0);
		// The click uses the position of the last entry titled "Welcome", with no view.
		list.performItemClick(null, position, position);
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Custompage854693.class.getName(), started.getComponent().getClassName());

		Custompage854693 page = open(started, null);
		// The screen is expected to show the entry's title in its action bar and to load its own
		// start page.
		assertEquals("Welcome", page.getSupportActionBar().getTitle());
		assertEquals(START, web(page).getLastLoadedUrl());
	}

	@Test
	public void upReturnsToTheLauncher() {
		Custompage854693 page = open(new Intent(), null);
		// Home is handled: it starts Dashboard and finishes the page.
		assertTrue(page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		Intent up = shadowOf(page).getNextStartedActivity();
		assertEquals(Dashboard.class.getName(), up.getComponent().getClassName());
		assertTrue(page.isFinishing());
	}

	@Test
	public void navigationPageExtraLoadsTheBundledSubPageAndRefusesParentSegments() {
		Intent intent = new Intent().putExtra(IntentHelper.NAVIGATION_PAGE, "/about.html");
		// The extra's path is appended to the screen's asset folder.
		assertEquals("file:///android_asset/Custompage854693/about.html", web(open(intent, null)).getLastLoadedUrl());

		// A rejected page falls back to the saved state when there is one, else to the start page.
		intent.putExtra(IntentHelper.NAVIGATION_PAGE, "/%2E%2E/Custompage854694/index.html");
		// The parent segment is percent-encoded, and it is still rejected; with no saved state the
		// start page loads.
		assertEquals(START, web(open(intent, null)).getLastLoadedUrl());
		Bundle saved = new Bundle();
		Custompage854693 restored = open(intent, saved);
		// With a non-empty-instance but blank saved bundle, nothing is loaded by URL, because the
		// page restores state instead of calling loadUrl.
		assertNull(web(restored).getLastLoadedUrl());
	}

	@Test
	public void refreshReloadsTheCurrentPageWithASpinner() {
		Custompage854693 page = open(new Intent(), null);
		Menu menu = shadowOf(page).getOptionsMenu();
		MenuItem refresh = menu.findItem(R.id.refresh);
		WebView view = (WebView) page.findViewById(R.id.webView1);
		WebViewClient client = web(page).getWebViewClient();

		// onPageStarted puts a spinner into the refresh item, and onPageFinished removes it.
		client.onPageStarted(view, "file:///android_asset/Custompage854693/about.html", null);
		assertNotNull(refresh.getActionView());
		client.onPageFinished(view, "file:///android_asset/Custompage854693/about.html");
		assertNull(refresh.getActionView());

		// Refresh reloads about.html, the page reported by the client callbacks, even though the
		// WebView last loaded START.
		assertTrue(page.onOptionsItemSelected(refresh));
		assertEquals("file:///android_asset/Custompage854693/about.html", web(page).getLastLoadedUrl());
	}

	@Test
	public void failedMainPageBlanksAndOffersRetry() {
		Custompage854693 page = open(new Intent(), null);
		WebView view = (WebView) page.findViewById(R.id.webView1);
		WebViewClient client = web(page).getWebViewClient();
		client.onPageStarted(view, START, null);

		// A failing image or script leaves the page alone.
		client.onReceivedError(view, -2, "offline", "file:///android_asset/Custompage854693/logo.png");
		assertNull(ShadowDialog.getLatestDialog());

		// An error for the URL that is loading blanks the view to about:blank and shows a dialog.
		// Its positive button reloads START, and the reload is only seen after the main looper
		// runs.
		client.onReceivedError(view, -2, "offline", START);
		assertEquals("about:blank", web(page).getLastLoadedUrl());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(START, web(page).getLastLoadedUrl());
	}

	@Test
	public void linksRouteToTheirApps() {
		Custompage854693 page = open(new Intent(), null);
		// Web and asset URLs return false, so the WebView loads them itself.
		assertFalse(route(page, "https://example.org/a.html"));
		assertFalse(route(page, "file:///android_asset/Custompage854693/about.html"));

		// tel: opens the dialer with the same URI, and mailto: passes its URI through unchanged.
		assertTrue(route(page, "tel:5551234"));
		Intent dial = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5551234", dial.getDataString());

		assertTrue(route(page, "mailto:someone@example.org"));
		assertEquals("mailto:someone@example.org", shadowOf(page).getNextStartedActivity().getDataString());

		// An intent: URI is parsed into a VIEW intent whose data uses the scheme named in its
		// fragment; the fallback address is not used, because starting the intent succeeds.
		assertTrue(route(page, "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fscan;end"));
		Intent outside = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("zxing://scan/", outside.getDataString());
	}

	@Test
	public void linkWithNoAppShowsAToast() {
		Custompage854693 page = open(new Intent(), null);
		// checkActivities(true) makes a start with no matching activity fail, so the geo link
		// shows a toast and starts nothing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(route(page, "geo:0,0?q=harbour"));
		assertNull(shadowOf(page).getNextStartedActivity());
		assertEquals(page.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());

		// An app link that names no existing screen shows failed_to_open_url with the whole URL.
		assertTrue(route(page, "andromo://NoSuchScreen/index.html"));
		assertEquals(page.getString(R.string.failed_to_open_url, "andromo://NoSuchScreen/index.html"),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadGoesToAViewerElseTheBrowser() {
		Custompage854693 page = open(new Intent(), null);
		String file = "https://example.org/song.mp3";
		// The first try starts a VIEW intent carrying the download's MIME type.
		web(page).getDownloadListener().onDownloadStart(file, "agent", "", "audio/mpeg", 10);
		Intent viewer = shadowOf(page).getNextStartedActivity();
		assertEquals("audio/mpeg", viewer.getType());

		// With no app for the type, only a browser takes the address.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("https");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
		// The second intent has no type and the file's address as its data, matching the https
		// filter registered for the browser.
		web(page).getDownloadListener().onDownloadStart(file, "agent", "", "audio/mpeg", 10);
		Intent opened = shadowOf(page).getNextStartedActivity();
		assertNull(opened.getType());
		assertEquals(file, opened.getDataString());
	}

	@Test
	public void backWalksThePageHistory() {
		Custompage854693 page = open(new Intent(), null);
		// When the WebView can go back, the back key is consumed, goBack runs once, and the
		// activity stays open.
		web(page).setCanGoBack(true);
		assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, web(page).getGoBackInvocations());
		assertFalse(page.isFinishing());
	}
}
