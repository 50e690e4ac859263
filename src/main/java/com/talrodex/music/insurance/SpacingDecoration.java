/*
 * Converts the dp width to pixels once, in the constructor, and applies half of it on all four
 * sides of every item, so two neighbours end up a full gap apart and the outer edges get half.
 */
package com.talrodex.music.insurance;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/** Leaves a gap of the given width, in dp, between the cells of a grid: half of it on each side of every cell. */
public class SpacingDecoration extends RecyclerView.ItemDecoration {
	private final int halfSpacing;

	public SpacingDecoration(Context context, float spacingDp) {
		// For example, 8dp at density 2 is 16px, so each side gets 8; the int cast truncates, so
		// 3dp at 1.5 gives 4.5px and 2 per side.
		halfSpacing = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacingDp,
				context.getResources().getDisplayMetrics()) / 2);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
	}
}
