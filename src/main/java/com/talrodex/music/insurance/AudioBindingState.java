/*
 * Holds only the nested callback a cache map notifies with an entry's key and its new state.
 */
package com.talrodex.music.insurance;

/** What a client bound to {@link AudioCacheService} is told: each change of a cache entry's state. */
public interface AudioBindingState {

	interface StatusCallback {
		void onStatusChanged(String key, CacheItem.CacheState state);
	}
}
