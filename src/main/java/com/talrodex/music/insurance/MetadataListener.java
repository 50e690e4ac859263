/*
 * One callback; an unreadable file arrives as Metadata.empty() rather than null.
 */
package com.talrodex.music.insurance;

/** Receives the tags read by {@link MetadataTask} or {@link LocalTrackLoader}, on the main thread. */
public interface MetadataListener {

	void onMetadataLoaded(Metadata metadata);
}
