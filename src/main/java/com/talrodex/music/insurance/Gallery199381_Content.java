/*
 * Shows a swipeable gallery of photos bundled as app assets, one PhotoViewerFragment per page,
 * built from parallel string arrays of file names, titles and captions. onCreate connects the
 * pager, adapter and page listener, jumps to the index passed in the launching intent, and
 * registers a wallpaper-change receiver that onDestroy unregisters. One caption flag is shared by
 * the pager callbacks, the options menu and saved state, so live pages are refreshed whenever it
 * flips. Setting a wallpaper starts with a storage-permission check, then copies the asset to
 * public storage, finds or inserts its media-store row and offers a chooser, with WallpaperManager
 * as a fallback. Sharing builds a content URI for the asset and wraps it in a chooser.
 */
package com.talrodex.music.insurance;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own page-change listener so that scrolling and selection can push the current
 * caption setting into the pages being shown.
 */
public class Gallery199381_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * FragmentStatePagerAdapter destroys off-screen fragments and saves their state, so this
	 * adapter keeps weak references keyed by page position to reach live fragments without holding
	 * them in memory.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Entries are cleared but never removed, so a key may map to an empty reference and
		 * readers must null-check get().
		 */
		Map<Integer, WeakReference<Fragment>> pageFragments = new HashMap();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// Clean up reference to this fragment
			WeakReference<Fragment> ref = this.pageFragments.get(position);
			if (ref != null) {
				ref.clear();
			}
		}

		@Override
		public final int getCount() {
			// The page count is the number of file entries; getItem indexes titles and captions
			// with the same position, so those arrays must be at least this long.
			return getResources().getStringArray(R.array.Gallery199381_photo_files).length;
		}

		@Override
		public final Fragment getItem(int i) {
			Resources resources = getResources();
			if (resources != null) {
				String[] files = resources
						.getStringArray(R.array.Gallery199381_photo_files);
				String[] titles = resources
						.getStringArray(R.array.Gallery199381_photo_titles);
				String[] captions = resources
						.getStringArray(R.array.Gallery199381_photo_captions);

				if (files != null && titles != null && captions != null) {
					// Same folder prefix as getPhotoPath, so the viewer, share and wallpaper paths
					// all open the same asset for a given page.
					String file = "Gallery199381/gallery_959765_714959_199381/"
							+ files[i];
					// captionsVisible and displayOptions are read only when the fragment is
					// created; later toggles reach existing fragments through updateCaptions.
					return PhotoViewerFragment.newInstance(file, titles[i], captions[i],
							captionsVisible, displayOptions);
				}
			}
			// Reached only when the resources or one of the three arrays is null.
			return null;
		}

		@Override

		public final Object instantiateItem(ViewGroup container, int position) {

			// super hands back the fragment the manager still holds for this position, or else
			// calls getItem; the cast relies on getItem only ever creating PhotoViewerFragment.
			Object result = super.instantiateItem(container, position);
			if (result != null) {
				PhotoViewerFragment fragment = (PhotoViewerFragment) result;
				// Clean up previous ref and save new one for currently loaded
				// fragment
				WeakReference<Fragment> ref = this.pageFragments.get(position);
				if (ref != null) {
					ref.clear();
				}
				this.pageFragments.put(position, new WeakReference(fragment));
			}

			return result;
		}
	}

	PhotoPagerAdapter pagerAdapter;

	PhotoViewPager viewPager;
	int pendingIndex = -1;

	/**
	 * Hears every wallpaper change, but shows the success toast only when this activity raised
	 * wallpaperPending before its own WallpaperManager call; clearing the flag keeps later changes
	 * silent.
	 */
	private final class WallpaperChangeReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context,
						R.string.wallpaper_set_successfully, Toast.LENGTH_LONG)
						.show();
				wallpaperPending = false;
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		if (state != null) {
			// The key must match the one written in onSaveInstanceState.
			captionsVisible = state.getBoolean("CaptionState",
					captionsDefault);
		}
		super.onRestoreInstanceState(state);
	}

	/**
	 * The bounds check lets callers pass neighbours such as i + 1 beyond the last page, which are
	 * then ignored. instantiateItem is used as a lookup: it returns the pager's existing fragment
	 * for that index or creates one, and it also refreshes the weak reference in pageFragments.
	 */
	private void refreshFragmentAt(int i, boolean captionsVisibility,
			boolean scalePhotoOnDisplay) {
		if (i >= 0 && i < pagerAdapter.getCount()) {
			PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter
					.instantiateItem(viewPager, i);
			if (fragment != null) {
				fragment.updateCaptions(captionsVisibility,
						scalePhotoOnDisplay);
			}
		}
	}

	protected void setContentView() {
		// onCreate looks up the pager and contentAdLayout by id right after super.onCreate, so
		// this layout must be in place by then.
		setContentView(R.layout.photo_main);
	}

	private boolean shouldScrollToIndex = true;

	/**
	 * Read once when the activity is constructed; when false it hides both wallpaper menu entries
	 * and makes setAsWallpaper do nothing.
	 */
	private boolean wallpaperEnabled = !IntentHelper.isWallpaperDisabled();

	private boolean shareEnabled = true;

	/**
	 * When false, the captions toggle is removed from the options menu.
	 */
	private boolean captionsDefault = true;

	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

	/**
	 * Set just before a direct WallpaperManager call and cleared on failure or by the receiver,
	 * which uses it to tell its own changes from others.
	 */
	private boolean wallpaperPending = false;

	/**
	 * Field initializers run in order, so this reads captionsDefault after it is set; onCreate
	 * overwrites it in any case.
	 */
	private boolean captionsVisible = captionsDefault;

	@Override
	public void onPageScrolled(int i, float v, int pixels) {
		// During a drag, i is the page on the left and i + 1 the one coming in, so both get the
		// current caption state without rescaling.
		refreshFragmentAt(i, captionsVisible, false);
		refreshFragmentAt(i + 1, captionsVisible, false);
	}

	@Override
	public void onPageSelected(int i) {
		viewPager.activePage = null;
		refreshFragmentAt(i, captionsVisible, false);
	}

	@Override
	public void onPageScrollStateChanged(int i) {
	}

	/**
	 * Null until onCreate builds it, which happens before the adapter is attached, so every page
	 * created by getItem receives it.
	 */
	private FragmentConfig displayOptions = null;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery199381_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected int getDetailOverridesResId() {
		// Maps the two unpinned detail styles to their pinned counterparts; any other style is
		// returned unchanged.
		int foo = super.getDetailOverridesResId();
		if (foo == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			return R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (foo == R.style.DetailOverrides_UnpinnedNoImage) {
			return R.style.DetailOverrides_PinnedNoImage;
		}
		return foo;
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
		return true;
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

		setToolbarTitle(R.string.Gallery199381_activity_title);
		// Saved state wins: a bundle without the key gives true, and a fresh start uses
		// captionsDefault.
		captionsVisible = savedInstanceState != null ? savedInstanceState
				.getBoolean("CaptionState", true) : captionsDefault;
		displayOptions = FragmentConfig.from(this);

		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_WALLPAPER_CHANGED);
		// Paired with unregisterReceiver in onDestroy; unregistering a receiver that was never
		// registered throws.
		registerReceiver(wallpaperReceiver, intentFilter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

		viewPager = (PhotoViewPager) findViewById(R.id.pager);

		// Converts a 16 dp gap between pages to pixels, for example 32 px at a display density of
		// 2.0.
		int pageMarginPx = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 16, getResources()
						.getDisplayMetrics());

		viewPager.setPageMargin(pageMarginPx);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);

		if (shouldScrollToIndex) {
			Bundle optionsBundle = this.getIntent().getExtras();
			int position = -1;
			if (optionsBundle != null) {

				// The index_position extra picks the starting page; a missing extra or -1 leaves
				// the pager on page 0.
				position = optionsBundle.getInt("index_position", -1);
			}

			if (position != -1) {

				// Passing false jumps straight to the page without a scroll animation.
				viewPager.setCurrentItem(position, false);
			}
		}
		// onDelayedAdLoad repeats this same call into the same layout.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
				AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Ties the request made in ensureStoragePermission to the matching case in
	 * onRequestPermissionsResult.
	 */
	private static final int requestCodeWriteExternalStorage = 2;

	/**
	 * Set in ensureStoragePermission and read later by the rationale dialog's button listener when
	 * the user taps OK.
	 */
	private int permissionRequestCode;

	public boolean onContextItemSelected(MenuItem item) {

		int position = viewPager.getCurrentItem();
		if (position != -1) {
			// Items are told apart by group id, matching onCreateContextMenu: group 1 is wallpaper
			// and group 3 is share. Group 2 is consumed without any action.
			switch (item.getGroupId()) {
				case 1:
					if (wallpaperEnabled) {
						ensureStoragePermission();
					}
					return true;
				case 2:
					return true;
				case 3:
					if (shareEnabled) {
						Intent intent = createShareIntent(position);
						if (intent != null) {
							startActivity(intent);
						}
					}
					return true;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled) {
			// Every item has id 0, so onContextItemSelected can only distinguish them by their
			// group.
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflated entries for captions and wallpaper are removed when those features are off;
		// share is added in code, and its R.id.share id routes it to onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null) {
			if (!captionsDefault) {
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		if (shareEnabled) {
			MenuItem shareItem = menu.add(0, R.id.share, 0,
					R.string.options_menu_share);
			if (shareItem != null) {
				shareItem
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (shareItem != null) {
					shareItem
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
				AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.captions:
				// The current page is refreshed with rescaling, and every other page whose weak
				// reference still holds a fragment is updated without it, so pages kept alive
				// off-screen already match when swiped to.
				captionsVisible = !captionsVisible;
				int currentIndex = viewPager.getCurrentItem();
				refreshFragmentAt(currentIndex, captionsVisible, true);
				for (int i = 0; i < pagerAdapter.getCount(); i++) {

					WeakReference<Fragment> ref = pagerAdapter.pageFragments.get(i);
					PhotoViewerFragment f = ref == null ? null
							: (PhotoViewerFragment) ref.get();
					if (i != currentIndex && f != null) {
						f.updateCaptions(captionsVisible, false);
					}
				}
				return true;
			case R.id.set_as_wallpaper:
				// Goes through the permission check first; setAsWallpaper runs only once write
				// access is held.
				ensureStoragePermission();
				return true;
			case R.id.share:
				Intent shareIntent = createShareIntent(viewPager.getCurrentItem());
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			final String permissions[], int[] grantResults) {
		switch (requestCode) {
			case requestCodeWriteExternalStorage:
				// Only the first result is checked because a single permission is requested. On
				// denial nothing happens. The page is read at this point, so a swipe made while
				// the dialog was open changes which photo is used.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsWallpaper(viewPager.getCurrentItem());
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			// Read back under the same key by onCreate and onRestoreInstanceState.
			outState.putBoolean("CaptionState", captionsVisible);
		}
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
	 * Leads to setAsWallpaper either directly, when access is already granted, or later through
	 * onRequestPermissionsResult. When a rationale is due, a dialog explains the request, and only
	 * its OK button asks for the permission. Cancel uses the same listener but matches no case, so
	 * nothing happens.
	 */
	private void ensureStoragePermission() {

		permissionRequestCode = requestCodeWriteExternalStorage;

		final String writeExternalStoragePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

		if (ContextCompat.checkSelfPermission(
				this, writeExternalStoragePermission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					writeExternalStoragePermission)) {
				AlertDialog.OnClickListener grantButtonListener = new AlertDialog.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case AlertDialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Gallery199381_Content.this, new String[]{writeExternalStoragePermission}, permissionRequestCode);
								break;
						}
					}
				};
				String deniedMessage = getString(R.string.file_save_permission_request);
				new AlertDialog.Builder(this).setMessage(deniedMessage).setPositiveButton(android.R.string.ok, grantButtonListener).setNegativeButton(android.R.string.cancel, grantButtonListener).create().show();
			} else {
				ActivityCompat.requestPermissions(this, new String[]{writeExternalStoragePermission}, requestCodeWriteExternalStorage);
			}
		} else {
			setAsWallpaper(viewPager.getCurrentItem());
		}
	}

	private Uri exportPhotoToStorage(int position, boolean setAsWallpaper) {

		String res = getPhotoPath(position);
		String filenameStr;
		Uri resultUri = null;
		if (res != "") {

			// The asset path is parsed as a URI only so that its last path segment can serve as
			// the file name.
			Uri imageUri = Uri.parse(res);

			if (imageUri != null) {

				File imageFile = null;
				String imageName = imageUri.getLastPathSegment();
				String scriptExtension = "";

				if (setAsWallpaper) {
					if (imageName != null && !"".equals(imageName)) {
						filenameStr = "wallpaper";
						// The extension is taken from the last dot, for example ".png" from "photo.png",
						// so a wallpaper export becomes "wallpaper.png"; a name without one gets ".jpg".
						scriptExtension = imageName.lastIndexOf(".") < 0 ? ".jpg" : imageName.substring(imageName.lastIndexOf("."));
					} else {
						filenameStr = "wallpaper";
						scriptExtension = ".jpg";
					}
				} else {
					if (imageName != null && !"".equals(imageName)) {
						filenameStr = imageName;
					} else {
						filenameStr = "image";
						scriptExtension = ".jpg";
					}
				}

				final File localDir;
				// From API 8 the public Pictures directory is requested directly; older versions
				// build the equivalent Pictures path under the external storage root.
				if (Build.VERSION.SDK_INT >= 8) {
					localDir = new File(
							Environment
									.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
							File.separator + "Soy Luna");
				} else {
					localDir = new File(Environment
							.getExternalStorageDirectory()
							+ File.separator + "Pictures" + File.separator + "Soy Luna");
				}
				if (!localDir.exists()) {
					localDir.mkdirs();
				}
				String localFilePath = localDir.getAbsolutePath();
				if (localFilePath != null) {
					localFilePath = uniqueFilePath(localFilePath,
							filenameStr, scriptExtension);
				}
				if (localFilePath != null) {
					resultUri = Uri.parse(localFilePath);
					if (resultUri != null) {
						imageFile = new File(resultUri.getPath());
					}
				}
				if (imageFile != null) {
					try {
						// openFd needs the asset to be stored uncompressed in the package;
						// otherwise it throws, the error is printed, and no media scan is sent.
						copyAssetToFile(getResources().getAssets()
								.openFd(res), imageFile);
						// Make the image scannable
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, resultUri));
					} catch (IOException exception) {
						exception.printStackTrace();
					}
				}
			}
		}
		return resultUri;
	}

	/**
	 * Streams the asset in 8 KB chunks until read returns -1. Errors are printed and rethrown, and
	 * the finally block closes the input stream before the output stream.
	 */
	private static void copyAssetToFile(AssetFileDescriptor assetFile, File file) throws IOException {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			byte[] buffer = new byte[8192];
			inputStream = new BufferedInputStream(assetFile.createInputStream());
			outputStream = new BufferedOutputStream(new FileOutputStream(file));
			int length;
			while ((length = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, length);
			}
		} catch (IOException exception) {
			exception.printStackTrace();
			throw exception;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException exception) {
				exception.printStackTrace();
				throw exception;
			}
		}
	}

	/**
	 * Returns the asset path for a page, or an empty string when the position is out of range or
	 * the file entry is blank; every caller checks for that empty result before using it.
	 */
	private String getPhotoPath(int position) {
		String[] filenames = getResources().getStringArray(R.array.Gallery199381_photo_files);
		return position >= 0 && position < filenames.length && !filenames[position].isEmpty() ? ("Gallery199381/gallery_959765_714959_199381/" + filenames[position]) : "";
	}

	private static String uniqueFilePath(String filePath, String filename, String script) {
		String newName = filename + script;
		File file = new File(filePath, newName);
		int count = 0;
		while (file.exists()) {
			newName = filename + ++count + script;
			file = new File(filePath, newName);
		}
		return "file://" + filePath + File.separator + newName;
	}

	/**
	 * Shares the asset in place through a content URI on the app's file asset provider, so nothing
	 * is copied to storage first. Returns a chooser wrapping the send intent, or null when the
	 * page has no asset or sharing is off.
	 */
	private Intent createShareIntent(int position) {
		Intent intent = null;
		if (shareEnabled) {
			if (shareEnabled) {
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/jpeg");
				String assetPath = getPhotoPath(position);
				if (assetPath != "") {
					intent.putExtra(
							Intent.EXTRA_STREAM,
							Uri.parse(
									"content://com.talrodex.music.insurance.provider.FileAssetProvider/" + assetPath));
				} else {
					intent = null;
				}
			}
			if (intent != null) {
				return Intent.createChooser(
						intent,
						getString(R.string.share_using));
			}
		}
		return null;
	}

	/**
	 * Two routes. On API 9 and later, or when ChooserFallback allows a chooser, the photo is
	 * exported, matched to a media-store row by its DATA path or inserted as a new one, and handed
	 * to another app through an ACTION_ATTACH_DATA chooser. Otherwise the asset stream goes
	 * straight to WallpaperManager.
	 */
	private void setAsWallpaper(int position) {
		if (wallpaperEnabled) {
			if (Build.VERSION.SDK_INT >= 9 || ChooserFallback.canUseChooser()) {
				if (wallpaperEnabled) {
					String res = getPhotoPath(position);
					if (res != "") {
						String imagePath = null;
						Uri imageUri = null;

						// wallpaperEnabled is true on this path, so the export uses the
						// "wallpaper" naming.
						Uri outUri = exportPhotoToStorage(position, wallpaperEnabled);
						File imageFile = new File(outUri.getPath());

						String imageFilePath = imageFile.getAbsolutePath();
						// Looks up an existing media row by absolute file path, so repeated
						// exports of the same file reuse one entry instead of adding duplicates.
						Cursor cursor = getContentResolver()
								.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										new String[]{MediaStore.Images.Media._ID},
										MediaStore.Images.Media.DATA + "=? ",
										new String[]{imageFilePath},
										null
								);
						if (cursor != null && cursor.moveToFirst()) {
							int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
							Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
							// A hit with id 42, for example, gives the external images URI with
							// /42 appended.
							imageUri = Uri.withAppendedPath(baseUri, "" + id);
						} else {
							// A new row is inserted only when the copy actually produced a file;
							// otherwise imageUri stays null and nothing is launched.
							if (imageFile.exists()) {
								ContentValues values = new ContentValues();
								values.put(MediaStore.Images.Media.DATA, imageFilePath);
								imageUri = getContentResolver()
										.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
							}
						}
						if (imageUri != null) {
							Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
							intent.setDataAndType(imageUri, "image/*");
							intent.putExtra("mimeType", "image/*");
							// The grant flags let the receiving app open the media-store URI.
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
									Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							Intent chooserIntent = Intent
									.createChooser(intent,
											getString(R.string.set_as_chooser_title));
							chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getActivityTitleForAnalytics();
							try {
								startActivity(chooserIntent);
							} catch (ActivityNotFoundException e) {
								// When no app can handle the attach intent, ChooserFallback takes
								// over if it can; otherwise the asset is set as the wallpaper
								// directly.
								if (ChooserFallback.hasFallback()) {
									ChooserFallback.showFallback(this);
								} else {
									try {
										if (res != "") {
											try {
												imagePath = res;
												// The flag is raised before setStream so that the
												// broadcast caused by the change finds it set; the
												// catch block lowers it again.
												wallpaperPending = true;
												InputStream stream = getResources().getAssets()
														.open(imagePath);
												WallpaperManager.getInstance(this)
														.setStream(stream);
												getActivityTitleForAnalytics();
											} catch (IOException e1) {
												wallpaperPending = false;
												Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
														.show();
											}
										}
									} catch (NullPointerException e1) {
									}
								}
							}
						}
					}
				}
			} else {
				// Pre-API-9 route with no chooser available: the asset stream goes straight to
				// WallpaperManager, and the receiver confirms success.
				String res = getPhotoPath(position);
				if (res != "") {
					try {
						wallpaperPending = true;
						InputStream stream = getResources().getAssets().open(res);
						WallpaperManager.getInstance(this).setStream(stream);
						getActivityTitleForAnalytics();
					} catch (IOException e) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
								.show();
					}
				}
			}
		}
	}
}
