// Stand-in for the ad service's settings, which are not rebuilt here: the placements that the screens name.
package com.talrodex.music.insurance;

public class AdConfig {

	public enum AdPlacement {
		CONTENT, BANNER, DEFAULT, CONTENT_AD
	}
}
