/*
 * Holds the target view weakly, so a pending load does not keep a gone screen's view alive, and
 * checks the view's tag when the image arrives.
 */
package com.talrodex.music.insurance;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Shows a photo that {@link FragmentConfig} loaded later, on the view that asked for it, if that view still waits
 * for this photo: its tag still names the asset path (a recycled grid cell may wait for another photo by then).
 */
public class ImageLoadCallback {
	private final WeakReference<ImageView> target;
	private final String assetPath;

	public ImageLoadCallback(ImageView target, String assetPath) {
		this.target = new WeakReference<ImageView>(target);
		this.assetPath = assetPath;
	}

	void onImageLoaded(BitmapDrawable drawable) {
		ImageView view = target.get();
		if (view != null && assetPath.equals(view.getTag())) {
			view.setImageDrawable(drawable);
			// Clearing the tag marks the view as served, so another callback for this path no
			// longer matches it.
			view.setTag(null);
		}
	}
}
