/*
 * A Parcelable track description with public fields; its type decides how the service loads it and
 * whether it can be cached or shared. Identity goes by uri alone, so two items with the same uri
 * but different titles count as the same track.
 */
package com.talrodex.music.insurance;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/** One track of a playlist: a bundled asset, a file at a web address or a live stream. */
public class AudioItem implements Parcelable {

	/** Where a track comes from; named in a playlist's track types array ("asset", "url", "stream"). */
	public enum TrackType {
		ASSET, URL, STREAM;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** The type a types-array entry names; an unknown or empty entry is a bundled asset. */
		static TrackType from(String name) {
			try {
				// Case and surrounding spaces are ignored, e.g. " Url " gives URL; a null name
				// throws NullPointerException, which is caught here too, so it also gives ASSET.
				return valueOf(name.trim().toUpperCase(Locale.US));
			} catch (RuntimeException e) {
				return ASSET;
			}
		}
	}

	/**
	 * Its null uri makes isSameAs false against every item, itself included; areSame still matches
	 * it to itself by reference.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.ASSET);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** A placeholder that is the same track as no other. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** Null-safe: two nulls are the same, a null and an item are not. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || a != null && a.isSameAs(b);
	}

	public boolean isSameAs(AudioItem other) {
		// Two items whose uris are both null are never the same.
		return other != null && uri != null && uri.equals(other.uri);
	}

	/** Bundled with the app, under the playlist's asset folder. */
	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** A file at a web address that can be downloaded; live streams cannot. */
	public boolean isCacheable() {
		return type == TrackType.URL;
	}

	/** A web address worth adding to a shared text. */
	public boolean isShareable() {
		// Only http and https uris count; a URL or stream track with another scheme is not
		// shareable.
		return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// type must not be null here; its name is written so the creator can read it back with
		// valueOf.
		out.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Fields are read in exactly the order writeToParcel writes them, so the type is set
			// after the three constructor strings and the optional details.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
