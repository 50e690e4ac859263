// Stand-in for the ad service, which is not rebuilt here: it shows no ad and leaves the ad layout empty.
package com.talrodex.music.insurance;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

	private AdLoader() {
	}

	/** Shows no ad: the layout that would hold it is left empty and hidden. */
	public static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.AdPlacement placement) {
		if (adLayout != null) {
			adLayout.removeAllViews();
			adLayout.setVisibility(android.view.View.GONE);
		}
	}

	/** Shows no ad, as {@link #loadAd(Activity, LinearLayout, AdConfig.AdPlacement)} with the content placement. */
	public static void loadAd(Activity activity, LinearLayout adLayout) {
		loadAd(activity, adLayout, AdConfig.AdPlacement.CONTENT);
	}

	/** Called when a screen restarts; with no ads there is nothing to reload. */
	public static void onActivityRestart() {
	}
}
