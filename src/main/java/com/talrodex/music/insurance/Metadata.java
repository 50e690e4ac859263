/*
 * An immutable value of audio tags, built through a chained Builder whose setters return the
 * builder itself; build copies the six fields into a new instance, so later builder changes do not
 * touch it.
 */
package com.talrodex.music.insurance;

/** The tags of one audio file; a tag the file lacks is null. */
public final class Metadata {

	/**
	 * A builder with nothing set yields all-null fields, and this single instance is returned for
	 * every unreadable file.
	 */
	private static final Metadata EMPTY = new Builder().build();

	public final String title;
	public final String artist;
	public final String album;
	public final String year;
	/** Milliseconds, as a string. */
	public final String duration;
	public final String genre;

	private Metadata(Builder builder) {
		title = builder.title;
		artist = builder.artist;
		album = builder.album;
		year = builder.year;
		duration = builder.duration;
		genre = builder.genre;
	}

	/** The result for a file whose tags could not be read. */
	public static Metadata empty() {
		return EMPTY;
	}

	/**
	 * Fields may be set in any order or left unset; each unset one stays null in the result.
	 */
	public static final class Builder {
		private String title;
		private String artist;
		private String album;
		private String year;
		private String duration;
		private String genre;

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setArtist(String artist) {
			this.artist = artist;
			return this;
		}

		public Builder setAlbum(String album) {
			this.album = album;
			return this;
		}

		public Builder setYear(String year) {
			this.year = year;
			return this;
		}

		public Builder setDuration(String duration) {
			this.duration = duration;
			return this;
		}

		public Builder setGenre(String genre) {
			this.genre = genre;
			return this;
		}

		public Metadata build() {
			return new Metadata(this);
		}
	}
}
