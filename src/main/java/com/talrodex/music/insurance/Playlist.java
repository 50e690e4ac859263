/*
 * Holds an ordered list of tracks and a cursor into it, plus parallel string arrays copied from
 * the tracks. next and previous step through a play order that is the list order, or under shuffle
 * a stored permutation drawn lazily on first use and redrawn when the list size changes.
 * PlaylistExpander gathers entries from string arrays and builds a list with its saved modes and
 * cursor, and PlaylistFile writes and reads the whole state, permutation included, as one JSON
 * document.
 */
package com.talrodex.music.insurance;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A screen's list of tracks with its current track, play order, shuffle and repeat modes. Built by
 * {@link PlaylistExpander} from the screen's resource arrays and kept as JSON by {@link PlaylistFile}.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum PlaylistLoadMode {
		AUTOMATIC, MANUAL
	}

	/** Why the list moves on: a user's request, or the end of the current track. */
	public enum AdvanceReason {
		MANUAL, AUTOMATIC
	}

	/**
	 * Shared by all lists and made lazily by ensureInitialized, so every shuffle draws from one
	 * source.
	 */
	private static Random random;

	/** The owning screen's class name. */
	public String id;
	public String name;
	/** Asset folder of the bundled tracks: an asset's path is folder + "/" + uri. */
	public String folder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	public int lastPlayedPosition;
	/** The track entries the list holds, one per item, in the form of a screen's track arrays. */
	public String[] files, titles, descriptions, trackTypes;

	/**
	 * The arrays below are copied from it in the constructor and are not refreshed afterwards.
	 */
	private final List<AudioItem> items;
	/** The shuffled play order (a permutation of the indexes), made by {@link #shuffle()}. */
	private int[] order;
	/**
	 * -1 means no current track; setCurrentIndex keeps it either valid or -1.
	 */
	private int currentIndex = -1;

	Playlist(String id, String name, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		// The folder starts equal to the name; a loaded file may replace it.
		this.folder = name;
		this.items = items;
		files = new String[items.size()];
		titles = new String[files.length];
		descriptions = new String[files.length];
		trackTypes = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			AudioItem item = items.get(i);
			files[i] = item.uri;
			titles[i] = item.title;
			descriptions[i] = item.description;
			trackTypes[i] = item.type.name().toLowerCase(Locale.US);
		}
	}

	/** Makes the random source that shuffles every list, once. */
	static void ensureInitialized() {
		if (random == null) {
			random = new Random();
		}
	}

	/** Whether the screen's list is built by the playlist manager: it has tracks to build it from. */
	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		// Both the files array and the types array must be non-empty; titles and descriptions are
		// not checked.
		return context.getResources().getStringArray(filesArrayRes).length > 0
				&& context.getResources().getStringArray(typesArrayRes).length > 0;
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// An out-of-range index, such as 5 in a three-track list, clears the cursor to -1 instead
		// of throwing.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		// The -1 test keeps a cleared cursor from matching a caller's -1 "not found" result.
		return index != -1 && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** The same screen's list, perhaps another copy of it. */
	public boolean isSameAs(Playlist other) {
		// Two copies made from the same screen count as the same list by id, but two lists without
		// an id only when they are one object.
		return other != null && (other == this || id != null && id.equals(other.id));
	}

	/** Whether the two lists play in the same shuffled order, so neither needs reshuffling. */
	public boolean sharesShuffleOrder(Playlist other) {
		// Two lists that were never shuffled both hold null orders and so count as sharing one.
		return other == this || other != null && Arrays.equals(order, other.order);
	}

	/** Draws a new random play order. */
	public void shuffle() {
		ensureInitialized();
		order = new int[items.size()];
		// Builds the permutation in one pass, every permutation equally likely: each new index i
		// goes to a random slot j no greater than i and the value there moves to slot i. For three
		// tracks with draws 0, 0, 1 the order goes [0], then [1,0], then [1,2,0].
		for (int i = 0; i < order.length; i++) {
			int j = random.nextInt(i + 1);
			order[i] = order[j];
			order[j] = i;
		}
	}

	/** The index that plays at position p of the play order. */
	private int trackAt(int p) {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return p;
		}
		// The order is redrawn when missing or when the list size changed, so a permutation of
		// another length is never used.
		if (order == null || order.length != items.size()) {
			shuffle();
		}
		return order[p];
	}

	/** The position of the current track in the play order, or -1. */
	private int position() {
		// A linear scan asking trackAt for each position; when no position maps to the cursor, as
		// with a cleared one, the result is -1.
		for (int p = 0; p < items.size(); p++) {
			if (trackAt(p) == currentIndex) {
				return p;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track of the play order; at the end only repeat-all goes round. A track's end
	 * under repeat-one stays on it. Returns false, keeping the current track, when there is no next one.
	 */
	public boolean next(AdvanceReason reason) {
		int count = items.size();
		if (count == 0) {
			return false;
		}
		// Only an automatic advance under repeat-one replays the track; a user's skip still moves
		// on, and with no valid current track the normal step applies.
		if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		// With no current track position() is -1, so p is 0 and playback starts at the first track
		// of the play order.
		int p = position() + 1;
		if (p >= count) {
			// Example: three tracks, current at position 2; p becomes 3, which returns false
			// unless repeat-all wraps it to 0.
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			p = 0;
		}
		currentIndex = trackAt(p);
		return true;
	}

	/** Moves to the previous track of the play order; at the start only repeat-all goes round. */
	public boolean previous() {
		int count = items.size();
		if (count == 0) {
			return false;
		}
		int p = position();
		if (p == -1) {
			// With no current track, p = 1 makes the step below land on position 0, the start of
			// the play order.
			p = 1;
		}
		if (p == 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			// Setting p to count makes p - 1 the last position, wrapping from the first track to
			// the last under repeat-all.
			p = count;
		}
		currentIndex = trackAt(p - 1);
		return true;
	}

	/** Builds a playlist from a screen's track arrays: one entry per file, with its title, description and type. */
	public static class PlaylistExpander {
		public String id;
		/** The list's name, which is also the asset folder of its bundled tracks. */
		public String name;
		public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/**
		 * -1 means no saved track; build passes it through setCurrentIndex, which also turns an
		 * out-of-range value into -1.
		 */
		public int lastPlayedItem = -1;
		public int lastPlayedPosition;
		/** The entries of the list being expanded, which expand keeps ahead of the new ones. */
		public String[] files, titles, descriptions, trackTypes;

		private final List<AudioItem> entries = new ArrayList<>();
		/**
		 * Volatile so another thread can cancel a running expand and read its progress without
		 * locking.
		 */
		private volatile boolean running;
		private volatile boolean finished;
		private volatile boolean cancelled;

		/**
		 * This constructor leaves id and name null; they can be set on the public fields before
		 * build.
		 */
		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander loadFromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			return expand(context.getResources().getStringArray(filesRes), context.getResources().getStringArray(titlesRes),
					context.getResources().getStringArray(descriptionsRes), context.getResources().getStringArray(typesRes));
		}

		/** Adds an entry for each file; stops early when cancelled. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Entries already held in the public arrays are added first, by a recursive call; the
			// field is nulled beforehand so that call does not recurse again.
			if (this.files != null) {
				String[] seed = this.files;
				this.files = null;
				expand(seed, this.titles, this.descriptions, this.trackTypes);
			}
			running = true;
			// The cancelled check stops between entries and keeps what was added so far; missing
			// titles, descriptions or types fall back to "", so with 3 files and 2 titles the
			// third title is "".
			for (int i = 0; i < files.length && !cancelled; i++) {
				entries.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
						i < descriptions.length ? descriptions[i] : "", AudioItem.TrackType.from(i < types.length ? types[i] : "")));
			}
			running = false;
			// finished is set even after a cancelled run, so isPending turns false either way.
			finished = true;
			return this;
		}

		public Playlist build() {
			// The entries are copied, so a later expand does not change a list already built.
			Playlist playlist = new Playlist(id, name, new ArrayList<>(entries));
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.lastPlayedPosition = lastPlayedPosition;
			playlist.setCurrentIndex(lastPlayedItem);
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isPending() {
			return !running && !finished && !cancelled;
		}
	}

	/** Reads and writes one playlist as a JSON file in the app's private storage. */
	public static class PlaylistFile {

		public enum PlaylistFileState {
			IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED
		}

		/**
		 * Volatile so another thread can set CANCELLED and have a running load see it between
		 * reads.
		 */
		public volatile PlaylistFileState state = PlaylistFileState.IDLE;
		/** When the playlist was saved, in milliseconds since the epoch. */
		public long lastModified;
		private Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/** A missing file throws FileNotFoundException; a file that is not a playlist leaves the state FAILED. */
		public void load(Context context, String file) throws IOException {
			state = PlaylistFileState.LOADING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(file)) {
				byte[] buffer = new byte[8192];
				// The loop also stops once state becomes CANCELLED, checked after each read of up
				// to 8192 bytes.
				for (int n; (n = in.read(buffer)) != -1 && state != PlaylistFileState.CANCELLED; ) {
					bytes.write(buffer, 0, n);
				}
			}
			// A cancelled load returns before parsing and keeps the previous playlist.
			if (state == PlaylistFileState.CANCELLED) {
				return;
			}
			try {
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject t = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(t.getString("uri"), t.optString("title"), t.optString("description"),
							AudioItem.TrackType.valueOf(t.getString("type")));
					// save omits null tags, since org.json's put with a null value drops the key,
					// and the null fallback here turns them back into null.
					item.artist = t.optString("artist", null);
					item.album = t.optString("album", null);
					item.year = t.optString("year", null);
					items.add(item);
				}
				Playlist p = new Playlist(json.optString("id", null), json.optString("name", null), items);
				p.folder = json.optString("folder", null);
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				p.lastPlayedPosition = json.optInt("lastPlayedPosition");
				// A saved index that no longer fits the track list becomes -1 through
				// setCurrentIndex.
				p.setCurrentIndex(json.optInt("currentIndex", -1));
				JSONArray order = json.optJSONArray("order");
				// A file without an order leaves it null; trackAt draws a fresh one when shuffle
				// first needs it.
				if (order != null) {
					p.order = new int[order.length()];
					for (int i = 0; i < p.order.length; i++) {
						p.order[i] = order.getInt(i);
					}
				}
				// savedTimeMillis is required: a file without it fails as a whole even after the
				// tracks parsed.
				lastModified = json.getLong("savedTimeMillis");
				// The playlist is replaced only once everything parsed, so a failed load keeps the
				// earlier one.
				playlist = p;
				state = PlaylistFileState.DONE;
			} catch (JSONException | IllegalArgumentException e) {
				state = PlaylistFileState.FAILED;
			}
		}

		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public void save(Context context, String file) throws IOException {
			state = PlaylistFileState.SAVING;
			// The timestamp is taken before writing and stored in the JSON, so lastModified
			// matches the saved file's savedTimeMillis.
			lastModified = System.currentTimeMillis();
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
							.put("type", item.type.name()).put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
						.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
						.put("currentIndex", playlist.currentIndex).put("lastPlayedPosition", playlist.lastPlayedPosition)
						.put("savedTimeMillis", lastModified).put("tracks", tracks);
				if (playlist.order != null) {
					JSONArray order = new JSONArray();
					for (int i : playlist.order) {
						order.put(i);
					}
					json.put("order", order);
				}
				// MODE_PRIVATE replaces any earlier file of that name, so each save writes the
				// whole state anew.
				try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes("UTF-8"));
				}
				state = PlaylistFileState.DONE;
			} catch (JSONException e) {
				state = PlaylistFileState.FAILED;
				// The JSON error is rethrown as IOException after state is set to FAILED, so
				// callers handle one kind of failure.
				throw new IOException(e);
			}
		}

		public boolean isCancelled() {
			return state == PlaylistFileState.CANCELLED;
		}

		public boolean isFailed() {
			return state == PlaylistFileState.FAILED;
		}

		public boolean isLoading() {
			return state == PlaylistFileState.LOADING;
		}

		public boolean isSaving() {
			return state == PlaylistFileState.SAVING;
		}
	}
}
