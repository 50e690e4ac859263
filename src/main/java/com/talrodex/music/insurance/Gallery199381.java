/*
 * Shows bundled photo assets as a grid of square thumbnails, opens a detail screen on tap, and
 * offers wallpaper and share actions on long-press. onCreate sizes the thumbnails from the
 * display, builds a ThumbnailAdapter that reads file names from a string array, and registers a
 * wallpaper-change receiver that onDestroy unregisters. Each context-menu item carries the adapter
 * position as its item id. The wallpaper action keeps that position in pendingItemId across a
 * storage-permission request, then copies the asset to the public pictures folder, finds or
 * inserts its MediaStore row and offers an attach-data chooser, or sets the stream directly. The
 * wallpaperPending flag links each direct set to the receiver's success toast.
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
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Photo index.
 */
public class Gallery199381 extends AndromoActivity implements OnPhotoClickListener {
    /**
     * Stays null when the layout has no recycler view; onCreate then skips all thumbnail setup and
     * only loads the ad.
     */
    protected RecyclerView recyclerView;

    protected RecyclerView.LayoutManager layoutManager;

    /**
     * Created only when the recycler view is found; it gets this activity both as its context and
     * as its click listener.
     */
    ThumbnailAdapter adapter;

    /**
     * Static so the static nested ThumbnailHolder can read it when deciding whether to attach a
     * context menu and add the share entry.
     */
    private static boolean shareEnabled = true;
    /**
     * Evaluated once, when the class is loaded; it gates the wallpaper menu entry, the
     * context-menu branch and setWallpaper itself.
     */
    private static boolean wallpaperSupported = !IntentHelper.isWallpaperDisabled();

    /**
     * Shared parent checker used to decide whether the parent activity is reachable.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    private int lastIndex = -1;

    /**
     * Indicates whether or not we are awaiting the wallpaper change broadcast.
     */
    private boolean wallpaperPending = false;

    /**
     * The following ints are set during onCreate().
     */
    private int thumbnailSize = 0;  // Square width (and height) in pixels
    private int spanCount = 0;  // Number of columns

    /**
     * The layout type
     */
    private int layoutType = 1; // 1 = grid; 0 = list

    /**
     * Set to 2 before any permission request; the rationale dialog's listener reads it later, and
     * onRequestPermissionsResult matches the literal 2.
     */
    int permissionRequestCode;


    /**
     * Position waiting for the storage permission, so onRequestPermissionsResult can resume the
     * wallpaper action on the same photo.
     */
    private int pendingItemId;

    /**
     * -1 means not yet assigned; onCreate fills it from ThemeHelper only when it is still -1.
     */
    int adPlacement = -1;

    /*
     * Sets up the photo grid and its adapter.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /* Listen for the android.intent.action.WALLPAPER_CHANGED broadcast. */
        final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // The receiver field is initialized at construction, before onCreate runs, so it is
        // non-null here; each registration must be matched by the unregister in onDestroy.
        registerReceiver(wallpaperReceiver, intentFilter);

        if(adPlacement == -1) {
            adPlacement = ThemeHelper.getThemeId(this);
        }

        /* Set the toolbar title */
        setToolbarTitle(com.talrodex.music.insurance.R.string.Gallery199381_activity_title);

        recyclerView = (RecyclerView) findViewById(com.talrodex.music.insurance.R.id.recycler);
        if (recyclerView != null) {
            /* Calculate the thumbnail size based on the available space. */
            final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Example, a 1080x1920 portrait display: min(360, 640) gives 360, so 1080 / 360 gives
            // 3 columns with no remainder, and thumbnails stay 360 px.
            thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            // Integer division truncates; the comparison against the exact quotient catches a
            // remainder. On a 1920x1080 display: size 360, 1920 / 360 = 5 but 5.33 exactly, so 6
            // columns and a final size of 1920 / 6 = 320.
            spanCount = display.getWidth() / thumbnailSize;
            if (spanCount < (double)display.getWidth() / thumbnailSize) {
                // Round up
                spanCount++;
            }

            /* Re-calculate thumbnail size based on span count and total width */
            thumbnailSize = display.getWidth() / spanCount;

            // The item count comes from a fixed resource array, so the list's size does not change
            // while it is shown.
            recyclerView.setHasFixedSize(true);
            // 0 gives a list and 1 a grid; any other value also falls back to a list.
            switch (layoutType) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, spanCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }
            recyclerView.setLayoutManager(layoutManager);
            adapter = new ThumbnailAdapter(this, thumbnailSize, this);
            // Spacing is added only in grid mode, matching the grid branch above.
            if (layoutType == 1) {
                /* Decorate grid view with spacing dividers */
                final SpacingDecoration decoration = new SpacingDecoration(this, 4.0F);
                recyclerView.addItemDecoration(decoration);
            }
            /* Associate the adapter with the recyclerView. */
            recyclerView.setAdapter(adapter);
        }
        /* Load the content ad */
        AdLoader.loadAd(this, (LinearLayout) findViewById(com.talrodex.music.insurance.R.id.contentAdLayout));
    }

    /**
     * Intercepts context menu item clicks for the selected item
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // ThumbnailHolder puts the adapter position in the item id; a holder without a position
        // gives -1, which equals INVALID_POSITION and is passed to super.
        final int position = item.getItemId();
        if (position == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }
        // The group id picks the action: FIRST is wallpaper, FIRST + 1 is consumed with no action,
        // FIRST + 2 is share.
        switch (item.getGroupId()) {
            case Menu.FIRST:
                if (wallpaperSupported) {
                    // Both values are stored before any asynchronous step, so the dialog and the
                    // permission callback can read them after this method returns.
                    permissionRequestCode = 2;
                    pendingItemId = position;
                    // With the permission already granted the wallpaper is set at once; otherwise
                    // the flow continues in onRequestPermissionsResult.
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Should we show an explanation?
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            final String message = getString(com.talrodex.music.insurance.R.string.file_save_permission_request);
                            // Show an explanation to the user *asynchronously* -- don't block
                            // this thread waiting for the user's response! After the user
                            // sees the explanation, try again to request the permission.
                            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the positive button starts the request; cancel just
                                    // closes the dialog and leaves pendingItemId in place.
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // The user accepted the explanation; request the permission.
                                            ActivityCompat.requestPermissions(Gallery199381.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            // Do nothing
                                    }
                                }
                            };
                            new AlertDialog.Builder(this)
                                    .setMessage(message)
                                    .setPositiveButton(android.R.string.ok, listener)
                                    .setNegativeButton(android.R.string.cancel, listener)
                                    .create().show();
                        } else {
                            // No explanation needed, we can request the permission.
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    2);
                        }
                    } else {
                        setWallpaper(pendingItemId);
                    }
                }
                // Returns true even when wallpaper is unsupported, so the click is consumed rather
                // than passed to super.
                return true;
            case (Menu.FIRST + 1):
                return true;
            case (Menu.FIRST + 2):
                if (shareEnabled) {
                    final Intent shareIntent = shareEnabled ? shareIntent(position) : null;
                    // shareIntent returns null when the photo's asset name is empty, and then
                    // nothing is started.
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Maps an adapter position to an asset path using the photo_files array; the adapter counts
     * the photo_index_files array, so the two must line up index by index, and a position outside
     * photo_files throws.
     */
    private String getPhotoPath(int position) {
        final String photoAssetPath;
        final String[] photoFiles = getResources().getStringArray(R.array.Gallery199381_photo_files);
        // Attempt to fetch the asset
        if (!photoFiles[position].isEmpty()) {
            photoAssetPath = "Gallery199381/gallery_959765_714959_199381/" + photoFiles[position];
            return photoAssetPath;
        }
        // An empty name yields this literal empty string, which every caller checks before using
        // the path.
        return "";
    }

    /**
     * Has two routes: on old platforms without a chooser the asset stream goes straight to
     * WallpaperManager; otherwise the photo is saved, registered with MediaStore and handed to an
     * attach-data chooser.
     */
    private void setWallpaper(int position) {
        if (!wallpaperSupported) {
            return;
        }

        final String photoAssetPath;
        // API levels below 9 that also cannot use the chooser take the direct route and never
        // reach the chooser code below.
        if (Build.VERSION.SDK_INT < 9 && !ChooserFallback.canUseChooser()) {
            photoAssetPath = getPhotoPath(position);
            if (photoAssetPath != "") {
                try {
                    /* Mark that we are waiting for the wallpaper change broadcast before updating state. */
                    wallpaperPending = true;

                    /* Wallpaper will be set asynchronously; listen for the system broadcast. */
                    final InputStream stream = getResources().getAssets().open(photoAssetPath);
                    // setStream reads the opened asset stream; the success toast comes later from
                    // the broadcast receiver.
                    WallpaperManager.getInstance(this).setStream(stream);
                    getActivityTitleForAnalytics();
                } catch (final IOException e) {
                    // Clearing the flag on failure keeps a later, unrelated wallpaper change from
                    // showing the success toast.
                    wallpaperPending = false;
                    Toast.makeText(this, com.talrodex.music.insurance.R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
        if (wallpaperSupported) {
            photoAssetPath = getPhotoPath(position);
            if (photoAssetPath != "") {
                // Passing true names the copy "wallpaper" plus the asset's extension, for example
                // wallpaper.png, or wallpaper1.png if that file already exists.
                Uri extraStream = saveImage(position, wallpaperSupported);
                final File photoFile = new File(extraStream.getPath());
                final String path = photoFile.getAbsolutePath();
                // Looks for an existing MediaStore row whose data column equals the saved file's
                // absolute path, so repeated saves can reuse a row.
                final Cursor cursor = getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.Media._ID},
                        MediaStore.Images.Media.DATA + "=? ",
                        new String[]{path}, null);
                Uri uri = null;
                if (cursor != null && cursor.moveToFirst()) {
                        // Builds a content URI from the row id under the external images
                        // collection.
                        final int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));

                } else if (photoFile.exists()) {
                    // Insert the photo
                    final ContentValues values = new ContentValues();
                    // No row was found, so a row is inserted pointing at the saved file, provided
                    // the copy produced it.
                    values.put(MediaStore.Images.Media.DATA, path);
                    uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
                // Set the wallpaper
                if (uri != null) {
                    // ACTION_ATTACH_DATA lets the user choose which app applies the image, such as
                    // a wallpaper setter.
                    final Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    attachIntent.setDataAndType(uri, "image/*");
                    attachIntent.putExtra("mimeType", "image/*");
                    // Grants the chosen app access to the content URI, which it could not open
                    // otherwise.
                    attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    final Intent chooserIntent = Intent.createChooser(attachIntent, getString(com.talrodex.music.insurance.R.string.set_as_chooser_title));
                    // Chooser is started as a new task.
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    try {
                        startActivity(chooserIntent);
                    } catch (final ActivityNotFoundException e) {
                        // When the fallback helper has its own handling, it takes over and the
                        // direct set below is skipped.
                        if (ChooserFallback.hasFallback()) {
                            ChooserFallback.showFallback(this);
                            return;
                        }
                        /* No activity handles the chooser; set the wallpaper directly. */
                        try {
                            // Last resort: sets the wallpaper straight from the asset stream,
                            // using the same pending-flag and toast handling as the old-platform
                            // route.
                            if (photoAssetPath != "") {
                                try {
                                    wallpaperPending = true;
                                    final InputStream stream = getResources().getAssets().open(photoAssetPath);
                                    WallpaperManager.getInstance(this).setStream(stream);
                                    getActivityTitleForAnalytics();
                                } catch (final IOException ioException) {
                                    wallpaperPending = false;
                                    Toast.makeText(this, com.talrodex.music.insurance.R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (final NullPointerException npe) {
                        }
                    }
                }
            }
        }
    }

    /**
     * This receiver is used to return the toast that is displayed upon successfully
     * editing the wallpaper.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Only a direct set from this activity raises the flag, so wallpaper changes made
            // elsewhere, or through the chooser route, give no toast.
            if (wallpaperPending) {
                /* Now that we have the broadcast, notify the user that the wallpaper was updated. */
                Toast.makeText(context, com.talrodex.music.insurance.R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();

                /* Mark that we are no longer waiting on the broadcast. */
                wallpaperPending = false;
            }
        }
    }

    /** Listens for the android.intent.action.WALLPAPER_CHANGED broadcast. */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.talrodex.music.insurance.R.string.Gallery199381_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Photo index activities are not detail activities.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Installs the photo index layout, which holds the recycler and contentAdLayout views
        // looked up in onCreate.
        setContentView(com.talrodex.music.insurance.R.layout.photo_index_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // ======================================================================================
    // ===                               Action Bar                                       ===
    // ======================================================================================

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /* Load the content ad once delayed ad loading is triggered */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same container once delayed ad loading fires.
        AdLoader.loadAd(this, (LinearLayout) findViewById(com.talrodex.music.insurance.R.id.contentAdLayout));

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 2, the storage request from the wallpaper action, is handled here;
        // every other code goes to super.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty result array, such as after a cancelled request, or a denial leaves the
        // wallpaper unset with no message.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setWallpaper(pendingItemId);
        }
    }

    @Override
    public void onPhotoClicked(final int position) {
        try {
            // The detail activity class is resolved by name at run time; if it cannot be found the
            // tap does nothing.
            final Class<?> cls = Class.forName("com.talrodex.music.insurance.Gallery199381_Content");
            final Intent intent = new Intent(this, cls);
            // CLEAR_TOP makes an existing detail instance come to the front instead of a new one
            // stacking on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The detail screen reads the tapped position from the "index_position" extra.
            intent.putExtra("index_position", position);
            ActivityLauncher.launch(this, intent);
        } catch (final ClassNotFoundException e) {
        }
    }

    /**
     * Copies the photo asset to the public pictures folder and returns its file URI.
     */
    private Uri saveImage(int position, boolean useWallpaperName) {
        final String photoAssetPath = getPhotoPath(position);
        if (photoAssetPath != "") {
            Uri photoUri = Uri.parse(photoAssetPath);
            if (photoUri == null) {
                return null;
            }
            // Determine filename
            File tmpFile = null;
            Uri fileUri = null;
            // For an asset path ending in abc.png the last segment is abc.png; in wallpaper mode
            // ext becomes .png and the name becomes wallpaper, and a name without a dot gets .jpg.
            String filename = photoUri.getLastPathSegment();
            String ext = "";
            if (useWallpaperName) {
                if (filename == null || "".equals(filename)) {
                    filename = "wallpaper";
                    ext = ".jpg";
                } else {
                    ext = filename.lastIndexOf(".") < 0 ? ".jpg" : filename.substring(filename.lastIndexOf("."));
                    filename = "wallpaper";
                }
            } else {
                // Outside wallpaper mode a non-empty name is kept whole, extension included, with
                // an empty ext; only a missing name becomes image.jpg.
                if (filename == null || "".equals(filename)) {
                    filename = "image";
                    ext = ".jpg";
                }
            }
            // Create the share directory
            File assetDir;
            // From API 8 the public pictures directory is used; older versions build the same kind
            // of path under external storage by hand.
            if (Build.VERSION.SDK_INT >= 8) {
                assetDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Soy Luna");
            } else {
                assetDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Soy Luna");
            }
            if (!assetDir.exists()) {
                assetDir.mkdirs();
            }
            String path = assetDir.getAbsolutePath();
            if (path != null) {
                path = uniqueFilePath(path, filename, ext);
            }
            if (path != null) {
                // Convert to a Uri
                fileUri = Uri.parse(path);
                if (fileUri != null) {
                    tmpFile = new File(fileUri.getPath());
                }
            }
            if (tmpFile != null) {
                try {
                    copyAsset(getResources().getAssets().openFd(photoAssetPath), tmpFile);
                    // The media scan makes the new file visible to gallery apps and to MediaStore
                    // queries.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
                    return fileUri;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            // When the copy fails, the planned URI is still returned; setWallpaper then depends on
            // its MediaStore lookup or the file's existence check.
            return fileUri;
        }
        return null;
    }

    /**
     * Appends a growing counter before the extension until no file matches: wallpaper.jpg, then
     * wallpaper1.jpg, then wallpaper2.jpg, and so on.
     */
    private static String uniqueFilePath(final String path, final String filename, final String ext) {
        String suffix = filename + ext;
        File file = new File(path, suffix);
        int index = 0;
        while (file.exists()) {
            ++index;
            suffix = filename + index + ext;
            file = new File(path, suffix);
        }
        return "file://" + path + File.separator + suffix;
    }

    private static void copyAsset(final AssetFileDescriptor fd, final File f)
            throws IOException {
        // Data is copied in 8 KB chunks until read returns -1 at end of stream.
        final byte[] buffer = new byte[8192];
        int len;

        OutputStream out = null;
        BufferedInputStream bufferedInputStream = null;
        try {
            bufferedInputStream = new BufferedInputStream(fd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(f));
            while ((len = bufferedInputStream.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (final IOException e) {
            e.printStackTrace();
            // Logs the error and rethrows it, so the caller's catch decides what happens next.
            throw e;
        } finally {
            // Both streams are closed even after a failed copy; an exception thrown while closing
            // replaces any exception from the copy.
            try {
                if (bufferedInputStream != null)
                    bufferedInputStream.close();
                if (out != null)
                    out.close();
            } catch (final IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Static nested adapter with one item per entry of the photo_index_files array; the image for
     * each item is loaded from the same asset folder that getPhotoPath uses.
     */
    public static final class ThumbnailAdapter extends RecyclerView.Adapter{
        /**
         * Loader from FragmentConfig.from; its load call either returns a drawable at once or
         * returns null, and it is always given a callback tied to the image view and path.
         */
        private FragmentConfig imageLoader = null;

        Resources resources;

        int photoIndexArrayId = R.array.Gallery199381_photo_index_files;

        private final LayoutInflater inflater;

        private int thumbnailSize;

        private OnPhotoClickListener clickListener;

        String[] photoFiles;

        /**
         * Constructs a new adapter and loads the photo file names.
         * @param context the context to initialize the adapter with
         */
        public ThumbnailAdapter(final Context context, final int thumbnailSize, final OnPhotoClickListener listener) {
            inflater = LayoutInflater.from(context);
            imageLoader = FragmentConfig.from(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(photoIndexArrayId);
            this.thumbnailSize = thumbnailSize;
            clickListener = listener;
        }



        @Override
        public int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Casting is safe because onCreateViewHolder only ever creates ThumbnailHolder
            // instances.
            ThumbnailHolder thumbHolder = (ThumbnailHolder) holder;
            if (thumbHolder != null && thumbHolder.thumbnail != null) {
                final String photoThumbnailPath = "Gallery199381/gallery_959765_714959_199381/" + photoFiles[position];
                final ImageLoadCallback callback = new ImageLoadCallback(thumbHolder.thumbnail, photoThumbnailPath);
                // The view is tagged with the path it should show before load is called; the same
                // path is passed to the callback.
                thumbHolder.thumbnail.setTag(photoThumbnailPath);
                final BitmapDrawable photo = imageLoader.load(photoThumbnailPath, callback);
                if (photo != null) {
                    thumbHolder.thumbnail.setImageDrawable(photo);
                    // After an immediate load the tag is cleared; on a null result it stays set to
                    // the requested path.
                    thumbHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent for layout parameters but not attached, since
            // RecyclerView attaches the view itself.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(com.talrodex.music.insurance.R.layout.index_grid_entry, parent, false);
            return new ThumbnailHolder(v, thumbnailSize, clickListener);
        }

        /**
         * Holds a single thumbnail view; a tap goes to the click listener and a long-press builds
         * the wallpaper and share menu.
         */
        public static final class ThumbnailHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

            ImageView thumbnail = null;

            private OnPhotoClickListener clickListener;

            public ThumbnailHolder(View v, int thumbnailSize, OnPhotoClickListener listener) {
                super(v);
                clickListener = listener;
                v.setOnClickListener(this);
                // The context menu is attached only when at least one action, wallpaper or share,
                // is available.
                if (wallpaperSupported || shareEnabled) {
                    v.setOnCreateContextMenuListener(this);
                }
                thumbnail = (ImageView) v.findViewById(com.talrodex.music.insurance.R.id.thumbnail);
                if (thumbnail != null) {
                    // Forces each thumbnail to the square size computed in onCreate.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }

            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // getAdapterPosition returns -1 when the holder has no current position, and
                    // that value is passed on unchanged.
                    final int position = getAdapterPosition();
                    clickListener.onPhotoClicked(position);
                }
            }

            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo contextMenuInfo) {
                // The position becomes each entry's item id, and the group ids match the cases in
                // onContextItemSelected; no FIRST + 1 entry is ever added.
                final int position = getAdapterPosition();
                contextMenu.setHeaderTitle(com.talrodex.music.insurance.R.string.photo_context_menu_title);
                if (wallpaperSupported) {
                    contextMenu.add(Menu.FIRST, position, Menu.NONE, com.talrodex.music.insurance.R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    contextMenu.add(Menu.FIRST + 2, position, Menu.NONE,
                            com.talrodex.music.insurance.R.string.photo_context_menu_share);
                }
            }
        }
    } // ThumbnailAdapter

    /**
     * Constructs a share intent as per the sharing configuration.
     * @param itemId the item index to share
     */
    private Intent shareIntent(final int itemId) {
        // Returns null when sharing is disabled or the photo's asset name is empty.
        if (shareEnabled) {
            /* Share Photo */
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            final String photoAssetPath = getPhotoPath(itemId);
            if (photoAssetPath != "") {
                // Sends a content URI under the app's FileAssetProvider authority followed by the
                // asset path, typed image/jpeg whatever the file's extension.
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.talrodex.music.insurance.provider.FileAssetProvider/" + photoAssetPath));
                return Intent.createChooser(intent, getString(com.talrodex.music.insurance.R.string.share_using));
            }
        }
        return null;
    }

}
