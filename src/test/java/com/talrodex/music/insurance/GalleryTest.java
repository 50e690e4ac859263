/*
 * Drives the photo gallery from the Dashboard launcher under native graphics, so decoded bitmaps
 * have real pixels. openGallery clicks the "Photo Gallery" row and builds the gallery activity it
 * starts; openPhoto then taps a thumbnail and builds the viewer from the intent that tap starts.
 * Pixel checks compare point (0, 0) with GREEN, the colour of the photo titled Green at position
 * 1. A stub media store is registered before each test to capture what the wallpaper export
 * inserts, and images that load asynchronously are waited for with await.
 */
package com.talrodex.music.insurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.concurrent.Callable;

/** The gallery's jobs, from the launcher: browse, open, swipe, captions, share and set as wallpaper. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
	/**
	 * Base URI of the app's file provider; shared photos are FOLDER plus a file name under it.
	 */
	private static final String PROVIDER = "content://com.talrodex.music.insurance.provider.FileAssetProvider/";
	private static final String FOLDER = "Gallery199381/gallery_959765_714959_199381/";
	/**
	 * Opaque ARGB colour expected at point (0, 0) of the photo at position 1.
	 */
	private static final int GREEN = 0xFF388E3C;

	/**
	 * Set by openGallery, for tests that read the grid's started activities or context menu.
	 */
	private Gallery199381 gallery;

	/**
	 * The media store as Android 11 and later run it for the app: it takes the file path (_data) of a photo the app
	 * exported. Robolectric's own fake refuses that column, as Android 10 did.
	 */
	public static class MediaStoreTakingPaths extends ContentProvider {
		/**
		 * Static so the test can read it, although the resolver routes the insert to an instance
		 * the test never holds; each insert overwrites it.
		 */
		static ContentValues inserted;

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			inserted = values;
			// Gives the caller a non-null row URI, with id 1.
			return ContentUris.withAppendedId(uri, 1);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// No row is ever queryable; only insert is used.
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() {
		// Installed under MediaStore.AUTHORITY before each test, so the export's insert reaches
		// this stub.
		Robolectric.setupContentProvider(MediaStoreTakingPaths.class, MediaStore.AUTHORITY);
	}

	@Test
	public void browseShowsEachThumbnailWithTitleAndUp() throws Exception {
		RecyclerView grid = openGallery();
		assertEquals("Photo Gallery", gallery.getSupportActionBar().getTitle());
		assertTrue((gallery.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		// All four photos are laid out as grid children.
		assertEquals(4, grid.getChildCount());
		ImageView thumbnail = (ImageView) grid.getChildAt(1).findViewById(R.id.thumbnail);
		// The thumbnail loads asynchronously, so its drawable is polled for.
		await(() -> thumbnail.getDrawable() != null);
		assertEquals(GREEN, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(0, 0));
	}

	@Test
	public void tapOpensViewerAtThatPhoto() throws Exception {
		Gallery199381_Content viewer = openPhoto(1).get();
		assertEquals(1, viewer.viewPager.getCurrentItem());
		View page = currentPage(viewer);
		assertEquals("Green", ((TextView) page.findViewById(R.id.title)).getText().toString());
		ImageView photo = (ImageView) page.findViewById(R.id.photo);
		await(() -> photo.getDrawable() != null);
		assertEquals(GREEN, ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(0, 0));
	}

	@Test
	public void swipeMovesToTheNextPhoto() throws Exception {
		Gallery199381_Content viewer = openPhoto(1).get();
		viewer.viewPager.beginFakeDrag();
		// A left drag of 80% of the pager's width moves it from page 1 to page 2.
		viewer.viewPager.fakeDragBy(-viewer.viewPager.getWidth() * 0.8f);
		viewer.viewPager.endFakeDrag();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, viewer.viewPager.getCurrentItem());
		assertEquals("Blue", ((TextView) currentPage(viewer).findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void captionsShowAndToggleOnEveryPageAcrossRotation() throws Exception {
		ActivityController<Gallery199381_Content> controller = openPhoto(1);
		View page = currentPage(controller.get());
		assertEquals("A green placeholder photo.", ((TextView) page.findViewById(R.id.caption)).getText().toString());
		assertEquals(View.VISIBLE, page.findViewById(R.id.caption_panel).getVisibility());
		shadowOf(controller.get()).clickMenuItem(R.id.captions);
		// Advances the main looper's clock by a second, so delayed work from the toggle runs
		// before visibility is read.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(View.GONE, page.findViewById(R.id.caption_panel).getVisibility());
		// The toggle also reaches page 2, which the pager holds off screen.
		assertEquals(View.GONE, pageAt(controller.get(), 2).findViewById(R.id.caption_panel).getVisibility());
		// The hidden state survives recreation, and toggling once more shows the captions again.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, currentPage(controller.get()).findViewById(R.id.caption_panel).getVisibility());
		shadowOf(controller.get()).clickMenuItem(R.id.captions);
		assertEquals(View.VISIBLE, currentPage(controller.get()).findViewById(R.id.caption_panel).getVisibility());
	}

	@Test
	public void shareSendsThePhotoStreamFromTheProvider() throws Exception {
		RecyclerView grid = openGallery();
		// A long click opens the grid's dialog menu; Share and the viewer's share item must both
		// send the same provider stream.
		grid.getChildAt(1).performLongClick();
		clickContextItem("Share");
		assertSharesGreen(shadowOf(gallery).getNextStartedActivity());
		Gallery199381_Content viewer = openPhoto(1).get();
		shadowOf(viewer).clickMenuItem(R.id.share);
		assertSharesGreen(shadowOf(viewer).getNextStartedActivity());
	}

	@Test
	public void providerRefusesAMissingFile() throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Uri missing = Uri.parse(PROVIDER + FOLDER + "missing.png");
		try {
			resolver.openAssetFileDescriptor(missing, "r");
			throw new AssertionError("opened a missing file");
		} catch (FileNotFoundException e) {
			// The resolver surfaces the provider's refusal with this exact message.
			assertEquals("Unable to open " + missing, e.getMessage());
		}
	}

	@Test
	public void setAsWallpaperAsksForStorageThenOffersSetAs() throws Exception {
		Gallery199381_Content viewer = openPhoto(1).get();
		currentPage(viewer).findViewById(R.id.photo).performLongClick();
		clickContextItem("Set as wallpaper");
		// Choosing the item asks for WRITE_EXTERNAL_STORAGE first; the grant is then delivered
		// with request code 2.
		String[] asked = shadowOf(viewer).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
		viewer.onRequestPermissionsResult(2, asked, new int[]{PackageManager.PERMISSION_GRANTED});
		Intent chooser = shadowOf(viewer).getNextStartedActivity();
		Intent setAs = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
		assertEquals("image/*", setAs.getType());
		// The export inserts its file path under _data, and the file there must decode to the
		// green photo.
		String exported = MediaStoreTakingPaths.inserted.getAsString(MediaStore.Images.Media.DATA);
		assertTrue(exported.endsWith("/Soy Luna/wallpaper.png"));
		assertEquals(GREEN, BitmapFactory.decodeFile(exported).getPixel(0, 0));
	}

	@Test
	public void withNoAppForSetAsTheGridSetsTheWallpaperDirectly() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		RecyclerView grid = openGallery();
		// checkActivities makes startActivity throw when nothing resolves the intent, so the grid
		// falls back to setting the wallpaper through WallpaperManager.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		grid.getChildAt(1).performLongClick();
		clickContextItem("Set as wallpaper");
		assertEquals(GREEN, shadowOf(WallpaperManager.getInstance(gallery)).getBitmap(WallpaperManager.FLAG_SYSTEM).getPixel(0, 0));
		// The toast appears only after the WALLPAPER_CHANGED broadcast is delivered.
		gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Wallpaper set.", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Unwraps the chooser, checks the SEND intent's stream URI and decodes that stream through the
	 * resolver.
	 */
	private static void assertSharesGreen(Intent chooser) throws Exception {
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(PROVIDER + FOLDER + "green.png", stream.toString());
		try (InputStream shared = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(stream)) {
			assertEquals(GREEN, BitmapFactory.decodeStream(shared).getPixel(0, 0));
		}
	}

	/** Opens the gallery from the launcher and lays out its grid. */
	private RecyclerView openGallery() {
		Activity launcher = Robolectric.buildActivity(Dashboard.class).setup().get();
		ListView list = (ListView) launcher.findViewById(R.id.screens);
		// Clicks every row whose text is "Photo Gallery"; the next started activity is then the
		// gallery's.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if ("Photo Gallery".equals(String.valueOf(list.getAdapter().getItem(i)))) {
				list.performItemClick(null, i, i);
			}
		}
		Intent next = shadowOf(launcher).getNextStartedActivity();
		gallery = Robolectric.buildActivity(Gallery199381.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return (RecyclerView) gallery.findViewById(R.id.recycler);
	}

	/** Taps a thumbnail of the gallery and opens the viewer it starts. */
	private ActivityController<Gallery199381_Content> openPhoto(int position) {
		openGallery().getChildAt(position).performClick();
		Intent next = shadowOf(gallery).getNextStartedActivity();
		ActivityController<Gallery199381_Content> viewer = Robolectric.buildActivity(Gallery199381_Content.class, next).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return viewer;
	}

	private static View currentPage(Gallery199381_Content viewer) {
		return pageAt(viewer, viewer.viewPager.getCurrentItem());
	}

	private static View pageAt(Gallery199381_Content viewer, int position) {
		// Page views come from the adapter's held fragments; a page not yet created has no entry
		// there.
		return viewer.pagerAdapter.pageFragments.get(position).get().getView();
	}

	private static void clickContextItem(String title) {
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		// Clicks each item whose text equals the title in the latest dialog.
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (title.equals(String.valueOf(items.getAdapter().getItem(i)))) {
				items.performItemClick(null, i, i);
			}
		}
	}

	private static void await(Callable<Boolean> done) throws Exception {
		// Polls for at most 300 × 10 ms (3 seconds), idling the main looper, and then asserts the
		// condition one last time.
		for (int i = 0; i < 300 && !done.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}
}
