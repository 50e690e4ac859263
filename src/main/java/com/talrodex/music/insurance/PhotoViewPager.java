/*
 * A plain ViewPager subclass with the constructor that layout inflation calls, plus a
 * package-visible field tracking one page view.
 */
package com.talrodex.music.insurance;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/** The photo viewer's pager: one {@link PhotoViewerFragment} a page. */
public class PhotoViewPager extends ViewPager {
	/** The page view that holds the touch; cleared when another page is selected. */
	View activePage;

	public PhotoViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
