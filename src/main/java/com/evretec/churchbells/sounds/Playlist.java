/*
 * Holds a playlist's settings and sounds in public fields, plus a private current index that
 * setCurrentIndex keeps valid. A list is made in three ways: Builder from resource arrays,
 * PlaylistExpander (which wraps file names into URIs and returns a Builder), or the constructor
 * from a PlaylistFile that load has filled. PlaylistFile.save writes the same JSON keys that the
 * constructor reads, so the two must change together. The move methods change the index according
 * to the repeat mode. The list itself is not synchronized, but the expander and file states are
 * volatile so another thread can cancel them.
 */
package com.evretec.churchbells.sounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of sounds with the index of the current one and the way the player moves through it.
 */
public class Playlist {

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL
	}

	/**
	 * Why the list moves on: a user's request, or the end of the current sound.
	 */
	public enum AdvanceReason {
		MANUAL, COMPLETED
	}

	public enum SourceType {
		MANUAL
	}

	public String id;
	public SourceType type = SourceType.MANUAL;
	public String source;
	public String folder;
	public String name;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public int sortOrder;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public int flags;
	public List<AudioItem> items = new ArrayList<>();
	/** The position in ms at which the current sound resumes. */
	public int resumeInfo;
	public String origin;
	public String directory;
	public String prefix;
	public String suffix;
	public String ownerClassName;
	/**
	 * Either -1 or an index that was valid when it was set; replacing items directly can leave it
	 * out of range, and getItem then reports no item.
	 */
	private int currentIndex = -1;

	/**
	 * Package-private; Builder.build uses it and then fills the fields.
	 */
	Playlist() {
	}

	/**
	 * Rebuilds the list that a loaded file holds.
	 */
	public Playlist(PlaylistFile file, Context context) {
		// Requires a file whose load completed; before that, json is null.
		JSONObject json = file.json;
		id = json.optString("id", null);
		name = json.optString("name", null);
		// valueOf throws IllegalArgumentException on a name that no constant has, so an unknown
		// type, shuffle mode or repeat mode in the file fails the whole constructor.
		type = SourceType.valueOf(json.optString("type", SourceType.MANUAL.name()));
		source = json.optString("source", null);
		folder = json.optString("folder", null);
		origin = json.optString("origin", null);
		directory = json.optString("directory", null);
		prefix = json.optString("prefix", null);
		suffix = json.optString("suffix", null);
		ownerClassName = json.optString("ownerClassName", null);
		shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
		repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
		// Missing numbers read as 0.
		sortOrder = json.optInt("sortOrder");
		flags = json.optInt("flags");
		resumeInfo = json.optInt("resumeInfo");
		JSONArray array = json.optJSONArray("items");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject o = array.optJSONObject(i);
			// Missing item fields read as empty strings, because this optString form defaults to
			// "".
			AudioItem item = new AudioItem(o.optString("uri"), o.optString("title"),
					o.optString("description"), AudioItem.Type.parse(o.optString("type")));
			item.album = o.optString("album");
			item.artist = o.optString("artist");
			item.year = o.optString("year");
			items.add(item);
		}
		// Set after the items so the index is checked against them; a saved index that is out of
		// range leaves it at -1.
		setCurrentIndex(json.optInt("currentIndex", -1));
	}

	/**
	 * Whether this app's lists are expanded, saved and loaded by the playlist manager.
	 */
	public static boolean isExpandable(Context context) {
		// Read from a boolean resource, so the answer follows the resource configuration.
		return context.getResources().getBoolean(R.bool.playlist_expandable);
	}

	/**
	 * Lists hold everything they compare in memory, so nothing needs preparing before that.
	 */
	public static void prepare() {
	}

	public int size() {
		// A null items list counts as empty instead of throwing.
		return items == null ? 0 : items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	/** The item at the index, or null when there is none. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getKey(int index) {
		AudioItem item = getItem(index);
		// A missing item gives the empty key, not null.
		return item == null ? "" : AudioItem.keyOf(item.uri);
	}

	/** -1 while no sound has been chosen. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public void setCurrentIndex(int index) {
		// Any other index is ignored and the previous value kept; with 3 items, both 3 and -2
		// change nothing.
		if (index == -1 || isValidIndex(index))
			currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		// -1 never counts as current, even while currentIndex is -1.
		return index != -1 && index == currentIndex;
	}

	/**
	 * Moves to the sound before the current one; before the first comes the last.
	 */
	public boolean moveToPrevious() {
		if (size() == 0)
			return false;
		// From -1 or 0 it wraps to the last; with 4 items, 0 goes to 3 and 2 goes to 1.
		currentIndex = currentIndex <= 0 ? size() - 1 : currentIndex - 1;
		return true;
	}

	/**
	 * Moves on by the repeat mode when a sound has ended: ONE_TRACK stays, ALL_TRACKS wraps to the
	 * first sound, and OFF moves on only until the last. A user's request always moves on and
	 * wraps. Returns whether there is a sound to play.
	 */
	public boolean moveToNext(AdvanceReason reason) {
		if (size() == 0)
			return false;
		boolean completed = reason == AdvanceReason.COMPLETED;
		// ONE_TRACK repeats only while a valid sound is current; from -1 it moves to the first
		// sound like any other mode.
		if (completed && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return true;
		// From -1 this gives 0, so the first call starts the list.
		int next = currentIndex + 1;
		if (next >= size()) {
			// With OFF at the end, e.g. index 2 of 3 items, the index stays on the last sound and
			// false tells the player to stop.
			if (completed && repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			next = 0;
		}
		currentIndex = next;
		return true;
	}

	/** The same list, maybe in another copy: both carry one id. */
	public boolean isSameAs(Playlist other) {
		// Two lists without ids are the same only when they are one object.
		return other != null && (other == this || id != null && id.equals(other.id));
	}

	/**
	 * Builds a list from the four track arrays of the resources.
	 */
	public static class Builder {

		/** Whether the list is complete or still waits for the playlist manager to expand it. */
		public enum ExpanderState {
			PENDING, EXPANDED
		}

		public String id;
		public String name;
		public String folder;
		public String origin;
		public String directory;
		public String prefix;
		public String suffix;
		public String ownerClassName;
		public ExpanderState expanderState = ExpanderState.PENDING;
		public SourceType sourceType = SourceType.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> items = new ArrayList<>();

		public Builder(Context context) {
			// Defaults the name to the app's label.
			name = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
		}

		/**
		 * Package-private; PlaylistExpander uses it and sets the name itself.
		 */
		Builder() {
		}

		/**
		 * One sound per file; a missing title, description or type reads as empty, and an empty
		 * type is an asset.
		 */
		public Builder setTracks(String[] files, String[] titles, String[] descriptions,
								 String[] types) {
			// Replaces any earlier tracks instead of appending to them.
			items.clear();
			// files sets the count, and shorter parallel arrays pad with empty strings; 3 files
			// and 2 titles leave the third title empty.
			for (int i = 0; i < files.length; i++)
				items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
						AudioItem.Type.parse(at(types, i))));
			return this;
		}

		private static String at(String[] values, int i) {
			return values != null && i < values.length ? values[i] : "";
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.folder = folder;
			playlist.origin = origin;
			playlist.directory = directory;
			playlist.prefix = prefix;
			playlist.suffix = suffix;
			playlist.ownerClassName = ownerClassName;
			playlist.type = sourceType;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// A fresh copy, so later setTracks calls on the builder do not change a list already
			// built; the built list starts at index -1.
			playlist.items = new ArrayList<>(items);
			return playlist;
		}
	}

	/**
	 * Turns the track arrays of a basic list into its items, on the playlist manager's worker
	 * thread; cancel() stops it between items.
	 */
	public static class PlaylistExpander {

		public enum ExpanderState {
			PENDING, RUNNING, EXPANDED, CANCELLED
		}

		/**
		 * Volatile so that a cancel from another thread is seen by the loop in expand.
		 */
		public volatile ExpanderState state = ExpanderState.PENDING;
		public String origin;
		public String directory;
		public String prefix;
		public String suffix;
		private final String id;
		private final String name;

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public void cancel() {
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}

		/**
		 * Each file gets the prefix and suffix around it, and the directory becomes the list's
		 * asset folder.
		 */
		public Builder expand(String[] files, String[] titles, String[] descriptions,
							  String[] types) {
			// Only PENDING moves to RUNNING, so an expander cancelled before it starts stays
			// CANCELLED.
			if (state == ExpanderState.PENDING)
				state = ExpanderState.RUNNING;
			Builder builder = new Builder();
			builder.id = id;
			builder.name = name;
			builder.origin = origin;
			builder.directory = directory;
			builder.prefix = prefix;
			builder.suffix = suffix;
			builder.folder = directory;
			// Sized for all files, but a cancel can stop the loop with only the first count
			// entries filled.
			String[] uris = new String[files.length];
			int count = 0;
			while (count < files.length && !isCancelled()) {
				// Prefix "bells/", file "peal" and suffix ".mp3" give "bells/peal.mp3"; a null
				// prefix or suffix adds nothing.
				uris[count] = (prefix == null ? "" : prefix) + files[count]
						+ (suffix == null ? "" : suffix);
				count++;
			}
			// Trimmed to the entries made, so a cancelled run yields a shorter list whose titles
			// still line up by position.
			builder.setTracks(java.util.Arrays.copyOf(uris, count), titles, descriptions, types);
			// The builder reads EXPANDED even after a cancel; only the expander's own state shows
			// that a cancel happened.
			builder.expanderState = Builder.ExpanderState.EXPANDED;
			// A cancel during the loop leaves the state at CANCELLED.
			if (state == ExpanderState.RUNNING)
				state = ExpanderState.EXPANDED;
			return builder;
		}
	}

	/**
	 * A list saved as JSON in an app-private file, with the time it was saved.
	 */
	public static class PlaylistFile {

		public enum FileState {
			PENDING, RUNNING, DONE, CANCELLED, FAILED
		}

		/**
		 * Volatile so that a cancel set from another thread stops load between buffers.
		 */
		public volatile FileState state = FileState.PENDING;
		/** When the file was saved, in ms. */
		public long timestamp;
		private final Playlist playlist;
		/**
		 * Filled only by a completed load, and read by the Playlist constructor.
		 */
		private JSONObject json;

		public PlaylistFile() {
			playlist = null;
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when there is no such file, and IOException when it cannot
		 * be read as a list.
		 */
		public void load(Context context, String filename) throws IOException {
			// A file cancelled before it starts is never opened, and its state stays CANCELLED.
			if (isCancelled())
				return;
			state = FileState.RUNNING;
			String text;
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				// The cancel check comes after each read, so a cancel stops the loop after at most
				// one more 8 KB buffer.
				while ((n = in.read(buffer)) > 0 && !isCancelled())
					bytes.write(buffer, 0, n);
				// The bytes are decoded only once all are read, so a character split across two
				// buffers still decodes correctly.
				text = bytes.toString(StandardCharsets.UTF_8.name());
			}
			// A cancelled load returns without throwing and leaves json unset, so callers must
			// check isCancelled before building a Playlist.
			if (isCancelled())
				return;
			try {
				json = new JSONObject(text);
				// A file without a timestamp is rejected as not a playlist, the same as malformed
				// JSON.
				timestamp = json.getLong("timestamp");
			} catch (JSONException e) {
				state = FileState.FAILED;
				throw new IOException("Not a playlist: " + filename, e);
			}
			// Only RUNNING becomes DONE, so a cancel that came after the last check keeps
			// CANCELLED.
			if (state == FileState.RUNNING)
				state = FileState.DONE;
		}

		public void save(Context context, String filename) throws IOException {
			// Requires a file built with a playlist, since the no-argument constructor leaves
			// none; save never checks for a cancel.
			state = FileState.RUNNING;
			try {
				JSONObject out = new JSONObject();
				timestamp = System.currentTimeMillis();
				// In org.json, put with a null value leaves the key out, so null strings such as a
				// missing id are absent from the file and read back as null by the constructor.
				out.put("timestamp", timestamp);
				out.put("id", playlist.id);
				out.put("name", playlist.name);
				out.put("type", playlist.type.name());
				out.put("source", playlist.source);
				out.put("folder", playlist.folder);
				out.put("origin", playlist.origin);
				out.put("directory", playlist.directory);
				out.put("prefix", playlist.prefix);
				out.put("suffix", playlist.suffix);
				out.put("ownerClassName", playlist.ownerClassName);
				out.put("shuffleMode", playlist.shuffleMode.name());
				out.put("repeatMode", playlist.repeatMode.name());
				out.put("sortOrder", playlist.sortOrder);
				out.put("flags", playlist.flags);
				out.put("resumeInfo", playlist.resumeInfo);
				out.put("currentIndex", playlist.getCurrentIndex());
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject o = new JSONObject();
					o.put("uri", item.uri);
					o.put("title", item.title);
					o.put("description", item.description);
					o.put("album", item.album);
					o.put("artist", item.artist);
					o.put("year", item.year);
					// Written as the lower-case constant name, which is the form the constructor
					// passes to AudioItem.Type.parse.
					o.put("type", item.type.name().toLowerCase(java.util.Locale.ROOT));
					array.put(o);
				}
				out.put("items", array);
				// MODE_PRIVATE replaces any existing file of that name.
				try (FileOutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					// Written as UTF-8 JSON indented by two spaces, in a single write.
					stream.write(out.toString(2).getBytes(StandardCharsets.UTF_8));
				}
			} catch (JSONException | IOException e) {
				state = FileState.FAILED;
				// JSONException is wrapped so that callers handle one exception type.
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			state = FileState.DONE;
		}
	}
}
