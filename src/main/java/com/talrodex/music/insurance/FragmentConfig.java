/*
 * Keeps one loader per application context: from() rebuilds it only when handed a different
 * application context. load() answers a cache hit at once, and on a miss starts an asynchronous
 * Glide load from the asset URI whose result is stored in an LRU cache and handed to the callback.
 */
package com.talrodex.music.insurance;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.util.LruCache;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

/**
 * The gallery's image loader and cache, one for the application: decodes photos from the app's assets through
 * Glide (set up by {@link GlideConfiguration}) off the main thread, and keeps the latest ones to hand back at once.
 */
public final class FragmentConfig {
	private static FragmentConfig instance;

	private final Context context;
	/**
	 * Bounded by entry count, as no sizeOf is given: the 33rd distinct photo evicts the least
	 * recently used one.
	 */
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(32);

	private FragmentConfig(Context context) {
		this.context = context;
	}

	public static synchronized FragmentConfig from(Context context) {
		// Comparing application contexts lets every activity share one cache while a new
		// application context gets a fresh one.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new FragmentConfig(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * The photo at this asset path if it is in the cache; else null, and the callback gets it on the main thread
	 * once it is decoded.
	 */
	public BitmapDrawable load(final String assetPath, final ImageLoadCallback callback) {
		Bitmap cached = cache.get(assetPath);
		if (cached == null) {
			Glide.with(context).load(Uri.parse("file:///android_asset/" + assetPath)).asBitmap().into(new SimpleTarget<Bitmap>() {
				@Override
				public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
					cache.put(assetPath, bitmap);
					callback.onImageLoaded(new BitmapDrawable(context.getResources(), bitmap));
				}
			});
			return null;
		}
		// A drawable of its own for each view, as a drawable draws in one view at a time.
		return new BitmapDrawable(context.getResources(), cached);
	}
}
