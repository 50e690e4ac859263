/*
 * Checks every web page screen through the same code, working from class names. It clicks each
 * launcher entry and builds each Custompage screen from the intent that the click started, then
 * checks its title and start page. It also tests app links between screens, and each screen's
 * fallback when the NAVIGATION_PAGE extra leaves its asset folder. start builds the activity by
 * reflection, with or without saved state, and loaded reads the last URL from the WebView's
 * shadow.
 */
package com.talrodex.music.insurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The web page screens: each opens from the launcher, app links between them, and their checks on the page extra. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

	private static final String ASSETS = "file:///android_asset/";

	@Test
	public void everyPageOpensFromTheLauncherOnItsOwnStartPage() throws Exception {
		Activity launcher = Robolectric.buildActivity(Dashboard.class).setup().get();
		ListView list = (ListView) launcher.findViewById(R.id.screens);
		int pages = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Every entry is clicked, but only Custompage screens are built and checked; the
			// others only have their intent read.
			list.performItemClick(null, i, i);
			Intent intent = shadowOf(launcher).getNextStartedActivity();
			String screen = intent.getComponent().getClassName();
			if (screen.contains(".Custompage")) {
				Activity page = start(screen, intent, null);
				// The launcher's item must equal the screen's title.
				assertEquals(list.getAdapter().getItem(i), page.getTitle());
				assertEquals(ASSETS + page.getClass().getSimpleName() + "/index.html", loaded(page));
				pages++;
			}
		}
		// Exactly 20 entries must open web pages, so adding or removing one changes this count.
		assertEquals(20, pages);
	}

	@Test
	public void appLinkOpensTheNamedPageOnItsSubPage() throws Exception {
		Activity from = start(Custompage854694.class.getName(), null, null);
		WebView webView = (WebView) from.findViewById(R.id.webView1);
		// The link's host names the screen's class and its path becomes the NAVIGATION_PAGE extra
		// of the started intent; the new screen then loads that sub-page.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "andromo://Custompage854696/more.html"));
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(Custompage854696.class.getName(), next.getComponent().getClassName());
		assertEquals("/more.html", next.getStringExtra(IntentHelper.NAVIGATION_PAGE));
		assertEquals(ASSETS + "Custompage854696/more.html", loaded(start(Custompage854696.class.getName(), next, null)));

		// A class name with no screen starts nothing and shows failed_to_open_url with the link.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "andromo://Custompage1/x.html"));
		assertNull(shadowOf(from).getNextStartedActivity());
		assertEquals(from.getString(R.string.failed_to_open_url, "andromo://Custompage1/x.html"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pageExtraLeavingTheAssetFolderFallsBackToSavedStateOrStartPage() throws Exception {
		// The first group is expected to restore the saved page, seen.html; the second always
		// falls back to its start page.
		String[] toSavedState = { "Custompage854696", "Custompage854703", "Custompage854709", "Custompage854712" };
		String[] toStartPage = { "Custompage854700", "Custompage854701", "Custompage854704" };
		for (String[] pages : new String[][] { toSavedState, toStartPage }) {
			for (String page : pages) {
				String screen = "com.talrodex.music.insurance." + page;
				ActivityController<Activity> first = Robolectric.buildActivity(activityClass(screen)).setup();
				// Pushing a history entry makes the saved bundle record seen.html as the current
				// page.
				shadowOf((WebView) first.get().findViewById(R.id.webView1)).pushEntryToHistory(ASSETS + page + "/seen.html");
				Bundle saved = new Bundle();
				first.saveInstanceState(saved);
				// Three parent segments climb out of the asset folder, so every screen must reject
				// this extra.
				Intent intent = new Intent().putExtra(IntentHelper.NAVIGATION_PAGE, "/../../../data/x.html");
				// The groups are told apart by array identity, not by content.
				String expected = pages == toSavedState ? "/seen.html" : "/index.html";
				// The page name is the assertion message, so a failure names the screen.
				assertEquals(page, ASSETS + page + expected, loaded(start(screen, intent, saved)));
			}
		}
	}

	private static Activity start(String screen, Intent intent, Bundle saved) throws Exception {
		ActivityController<Activity> controller = Robolectric.buildActivity(activityClass(screen), intent);
		// setup(saved) hands the bundle to both create and the state restore; without a bundle the
		// screen starts fresh.
		return (saved == null ? controller.setup() : controller.setup(saved)).get();
	}

	@SuppressWarnings("unchecked")
	private static Class<Activity> activityClass(String screen) throws ClassNotFoundException {
		return (Class<Activity>) Class.forName(screen);
	}

	private static String loaded(Activity page) {
		return shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl();
	}
}
