/*
 * A one-method callback taking the tapped photo's position in the grid.
 */
package com.talrodex.music.insurance;

/** Told which photo of the grid was tapped. */
public interface OnPhotoClickListener {
	void onPhotoClicked(int position);
}
