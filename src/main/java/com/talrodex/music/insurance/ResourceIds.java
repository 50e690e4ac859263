/*
 * Holds the generated styleable arrays under StyleableIds, so custom views reach them through this
 * one class.
 */
package com.talrodex.music.insurance;

/** Resource ids that the custom views read their XML attributes with. */
public final class ResourceIds {

	private ResourceIds() {
	}

	public static final class StyleableIds {
		public static final int[] SlidingPanel = R.styleable.SlidingPanel;
		public static final int[] TintableImageView = R.styleable.TintableImageView;
	}
}
