/*
 * Serves files bundled in the app's assets through a content provider and labels every one as a
 * JPEG image. The URI path, without its leading slash, names the asset. openAssetFile and
 * openTypedAssetFile return a descriptor from the AssetManager that onCreate sets up, and query
 * returns a single row describing the name, type and, when known, size. Insert, update and delete
 * change nothing and report zero rows or a null URI.
 */
package com.talrodex.music.insurance;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {
   /**
    * Set in onCreate; the open and query methods all read it, so they rely on onCreate having run
    * first.
    */
   private AssetManager assetManager;

   /**
    * Formats the unable_to_open_file string resource with the URI, using the application singleton
    * rather than this provider's context.
    */
   private static String fileNotFoundMessage(Uri uri) {
      return AndromoApplication.getInstance().getString(
            R.string.unable_to_open_file, uri
      );
   }

   @Override
   public int delete(Uri uri, String selection, String[] selectionArgs) {
      return 0;
   }

   @Override
   public String getType(Uri uri) {
      return "image/jpeg";
   }

   @Override
   public Uri insert(Uri uri, ContentValues values) {
      return null;
   }

   @Override
   public boolean onCreate() {
      assetManager = getContext().getAssets();
      return true;
   }

   @Override
   public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
      // Dropping the first character strips the leading slash, so a path of /covers/a.jpg opens
      // the asset covers/a.jpg.
      String filename = uri.getPath().substring(1);
      if (filename == null) {
         throw new FileNotFoundException(fileNotFoundMessage(uri));
      }
      try {
         // Any IOException from openFd, such as for an absent asset, falls through to the
         // FileNotFoundException below.
         return assetManager.openFd(filename);
      } catch (IOException ignored) {
      }
      throw new FileNotFoundException(fileNotFoundMessage(uri));
   }

   @Override
   public ParcelFileDescriptor openFile(Uri uri, String mode) {
      return null;
   }

   @Override
   public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
      // Resolves the asset exactly as openAssetFile does; mimeTypeFilter and opts are not
      // consulted.
      String filename = uri.getPath().substring(1);
      if (filename == null) {
         throw new FileNotFoundException(fileNotFoundMessage(uri));
      }
      try {
         return assetManager.openFd(filename);
      } catch (IOException ignored) {
      }
      throw new FileNotFoundException(fileNotFoundMessage(uri));
   }

   @Override
   public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      String filename = uri.getPath().substring(1);
      // Zero stands for an unknown size, so a failed open and a zero-length asset are reported the
      // same way.
      long filesize = 0;
      if (filename != null) {
         try {
            AssetFileDescriptor assetfd = assetManager.openFd(filename);
            if (assetfd != null) {
               filesize = assetfd.getLength();
               // The descriptor is opened only to read its length and is closed at once.
               assetfd.close();
            }
         } catch (IOException ignored) {
         }
      }
      // The size column is only reported when the asset length is known
      String[] projectionMap;
      if (filesize == 0) {
         projectionMap = new String[]{
               OpenableColumns.DISPLAY_NAME,
               MediaStore.MediaColumns.MIME_TYPE,
               MediaStore.MediaColumns.DATA,
         };
      } else {
         projectionMap = new String[]{
               OpenableColumns.DISPLAY_NAME,
               OpenableColumns.SIZE,
               MediaStore.MediaColumns.MIME_TYPE,
               MediaStore.MediaColumns.DATA,
         };
      }
      // The caller's projection is ignored; the columns are always the ones chosen above.
      MatrixCursor matrix = new MatrixCursor(projectionMap);
      // Row values must follow projectionMap's order. With a known length of 5000 the row is name,
      // 5000, "image/jpeg", name, and the DATA column holds the last path segment, not a
      // filesystem path.
      if (filesize == 0) {
         matrix.addRow(new Object[]{
               uri.getLastPathSegment(),
               "image/jpeg",
               uri.getLastPathSegment(),
         });
      } else {
         matrix.addRow(new Object[]{
               uri.getLastPathSegment(),
               filesize,
               "image/jpeg",
               uri.getLastPathSegment(),
         });
      }
      return matrix;
   }

   @Override
   public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      return 0;
   }
}
