package com.dalvito.simonandgarfunkel;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The tracks the screen lists and AudioService plays, with the current track and the shuffle and
 * repeat modes. Built by a PlaylistBuilder (from the resource arrays, expanding the M3U lists they
 * name) and written to and read from a private file by a PlaylistStore.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum LoadMode { AUTOMATIC }

	public enum AdvanceReason { MANUAL, TRACK_FINISHED }

	/** The assets folder that holds the shipped tracks. */
	static final String ASSET_FOLDER = "audio";

	// path: the private file it was read from; source: the class that built it; type: its load mode
	public String name, path, source, folder, type, title, playlistId;
	/**
	 * UNKNOWN until a builder or a store sets it.
	 */
	public PlaylistState state = PlaylistState.UNKNOWN;
	public ArrayList<AudioItem> tracks = new ArrayList<>();
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * get(p) is the track index at play position p. A valid order holds each index 0 to size()-1
	 * exactly once.
	 */
	public ArrayList<Integer> shuffleOrder = new ArrayList<>();
	/**
	 * Mirrored from AudioService.setState and stored with the playlist.
	 */
	public AudioService.State playerState = AudioService.State.Stopped;
	public String introKey, finishKey, beginKey, outroKey;

	/**
	 * -1 means no track is current.
	 */
	private int currentIndex = -1;

	/**
	 * Made only by PlaylistBuilder and PlaylistStore.
	 */
	private Playlist() {
	}

	/** The playlist that the store has read; its path is the private file it came from. */
	public Playlist(PlaylistStore store, Context context) {
		// Needs a store that finished reading; otherwise store.playlist is null and this throws.
		// The tracks and shuffleOrder lists are shared with the store, not copied.
		Playlist read = store.playlist;
		name = read.name;
		// The full path of the private file the store read.
		path = context.getFileStreamPath(store.filename).getPath();
		source = read.source;
		folder = read.folder;
		type = read.type;
		title = read.title;
		playlistId = read.playlistId;
		// FRESH whatever state the file held.
		state = PlaylistState.FRESH;
		tracks = read.tracks;
		shuffleMode = read.shuffleMode;
		repeatMode = read.repeatMode;
		shuffleOrder = read.shuffleOrder;
		playerState = read.playerState;
		introKey = read.introKey;
		finishKey = read.finishKey;
		beginKey = read.beginKey;
		outroKey = read.outroKey;
		currentIndex = read.currentIndex;
	}

	/** Whether the resource track list holds a playlist entry, which expanding turns into tracks. */
	public static boolean isExpandable(Context context) {
		// An unknown type name throws IllegalArgumentException.
		for (String track_type : context.getResources().getStringArray(R.array.Audio235156_track_types)) {
			if (AudioItem.TrackType.fromString(track_type) == AudioItem.TrackType.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks the playlist shared through Audio235156_PlaylistManager (the one the screen and the
	 * service hand each other) and mends it: a current index out of range is cleared, and a
	 * shuffle order that is not an ordering of its tracks is made again.
	 */
	public static void checkConsistency() {
		Playlist shared = Audio235156_PlaylistManager.getPlaylist();
		if (shared != null) {
			if (!shared.isValidIndex(shared.currentIndex)) {
				shared.currentIndex = -1;
			}
			if (!shared.isShuffleOrderValid()) {
				if (shared.shuffleMode == ShuffleMode.SHUFFLE) {
					shared.shuffle();
				} else {
					// Outside shuffle mode the order is simply 0 to size()-1.
					shared.shuffleOrder = sequentialOrder(shared.size());
				}
			}
		}
	}

	public int size() {
		// Null tracks count as an empty playlist.
		return tracks == null ? 0 : tracks.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** An index out of range leaves no track current. */
	public void setCurrentIndex(int index) {
		// With 3 tracks, index 5 gives -1.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	/** Whether both are the same playlist (the same id), whatever tracks each holds now. */
	public boolean isSamePlaylist(Playlist other) {
		// Two playlists with null ids are the same only when they are the same object.
		return other != null && (other == this || (playlistId != null && playlistId.equals(other.playlistId)));
	}

	/** A new random order of the tracks; the current track comes first, so the rest follow it. */
	public void shuffle() {
		ArrayList<Integer> order = sequentialOrder(size());
		Collections.shuffle(order);
		if (isValidIndex(currentIndex)) {
			// 4 tracks, current 2, shuffled [3,0,2,1]: swapping places 0 and 2 gives [2,0,3,1].
			// With no current track the order stays fully random.
			Collections.swap(order, 0, order.indexOf(currentIndex));
		}
		shuffleOrder = order;
	}

	/**
	 * Moves to the next track in play order (the shuffle order when shuffling) and returns its
	 * index. A finished track with ONE_TRACK repeats. At the end of the order ALL_TRACKS and
	 * ONE_TRACK wrap to the start; with OFF a finished track returns -1 (playback stops, the last
	 * track stays current) and a manual move stays on the last track.
	 */
	public int next(AdvanceReason reason) {
		int count = size();
		if (count == 0) {
			currentIndex = -1;
			return -1;
		}
		// Only a finished track repeats; a manual next still moves on in ONE_TRACK.
		if (reason == AdvanceReason.TRACK_FINISHED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return currentIndex;
		}
		// -1 when no track is current, so the move goes to play position 0.
		int position = playPosition();
		// With 3 tracks at position 2 and repeat OFF, a finished track returns -1, and a manual
		// move stays at 2.
		if (position + 1 < count) {
			position++;
		} else if (repeatMode != RepeatMode.OFF) {
			position = 0;
		} else if (reason == AdvanceReason.TRACK_FINISHED) {
			// Returns before currentIndex changes, so the last track stays current.
			return -1;
		}
		currentIndex = indexAt(position);
		return currentIndex;
	}

	/**
	 * Moves to the previous track in play order and returns its index. At the start of the order
	 * it wraps to the end unless repeat is OFF, when it stays on the first track.
	 */
	public int previous() {
		int count = size();
		if (count == 0) {
			currentIndex = -1;
			return -1;
		}
		// With no track current, position is -1. That goes to the last track with repeat on, or to
		// the first with OFF.
		int position = playPosition();
		if (position > 0) {
			position--;
		} else if (repeatMode != RepeatMode.OFF) {
			position = count - 1;
		} else {
			position = 0;
		}
		currentIndex = indexAt(position);
		return currentIndex;
	}

	/** The place of the current track in play order, -1 when none is current. */
	private int playPosition() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// An order that no longer fits the tracks, such as one left from before the tracks
			// changed, is replaced by a new random one.
			if (!isShuffleOrderValid()) {
				shuffle();
			}
			// -1 when no track is current, since the order never holds -1.
			return shuffleOrder.indexOf(currentIndex);
		}
		return isValidIndex(currentIndex) ? currentIndex : -1;
	}

	private int indexAt(int position) {
		// position must lie in 0 to size()-1.
		return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
	}

	private boolean isShuffleOrderValid() {
		int count = size();
		if (shuffleOrder == null || shuffleOrder.size() != count) {
			return false;
		}
		// seen catches duplicates: [0,0,2] has the right size but is not valid.
		boolean[] seen = new boolean[count];
		for (Integer index : shuffleOrder) {
			if (index == null || index < 0 || index >= count || seen[index]) {
				return false;
			}
			seen[index] = true;
		}
		return true;
	}

	private static ArrayList<Integer> sequentialOrder(int count) {
		ArrayList<Integer> order = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			order.add(i);
		}
		return order;
	}

	/**
	 * Makes a Playlist. Built FROM_RESOURCES it holds the tracks as given; filled (fill()) it is
	 * expanded by build(): each PLAYLIST entry's M3U list is fetched by its URL and the live
	 * streams it lists take the entry's place. interruptBuilder() stops an expansion between
	 * entries, and build() then returns null.
	 */
	public static class PlaylistBuilder {

		public enum BuilderState { FROM_RESOURCES, FILLING, EXPANDING, BUILT, INTERRUPTED }

		static final int TIMEOUT_MILLISECS = 15000;

		public String name, className;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/**
		 * Volatile: another thread reads it, or interrupts, while build() runs.
		 */
		public volatile BuilderState state;
		public String introKey, finishKey, beginKey, outroKey;

		private String playlistId, title;
		private ArrayList<AudioItem> tracks = new ArrayList<>();
		/**
		 * Kept apart from state: once it is set, moveTo never overwrites INTERRUPTED.
		 */
		private volatile boolean interrupted = false;

		/** A builder for a screen: the playlist's title is the screen's (or the app's) label. */
		public PlaylistBuilder(Context context) {
			// build() keeps these tracks as given, without fetching anything.
			state = BuilderState.FROM_RESOURCES;
			className = context.getClass().getName();
			CharSequence label = context instanceof Activity ? ((Activity) context).getTitle()
					: context.getApplicationInfo().loadLabel(context.getPackageManager());
			title = label != null ? label.toString() : null;
		}

		/** A builder that remakes the playlist of that id and title (no Context: it may run anywhere). */
		public PlaylistBuilder(String playlistId, String title) {
			// build() expands the PLAYLIST entries of this builder.
			state = BuilderState.FILLING;
			this.playlistId = playlistId;
			this.title = title;
		}

		/** The tracks from the four parallel resource arrays (types as their lower-case names). */
		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// All four arrays must be at least files.length long, or this throws
			// ArrayIndexOutOfBoundsException. An unknown type name throws
			// IllegalArgumentException.
			ArrayList<AudioItem> items = new ArrayList<>(files.length);
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromString(types[i])));
			}
			tracks = items;
		}

		/** Sets the tracks for build() to expand. */
		public PlaylistBuilder fill(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Also turns a resource builder into one that expands.
			moveTo(BuilderState.FILLING);
			setTracks(files, titles, descriptions, types);
			return this;
		}

		/**
		 * Synchronized with moveTo, so no state change can land after the interrupt.
		 */
		public synchronized void interruptBuilder() {
			interrupted = true;
			state = BuilderState.INTERRUPTED;
		}

		public boolean isBuilderInterrupted() {
			return interrupted;
		}

		private synchronized void moveTo(BuilderState next) {
			if (!interrupted) {
				state = next;
			}
		}

		public Playlist build() {
			Playlist result = new Playlist();
			result.name = name;
			// Without an id, the name serves as the id.
			result.playlistId = playlistId != null ? playlistId : name;
			result.title = title;
			// Every built playlist takes its assets from the audio folder.
			result.folder = ASSET_FOLDER;
			result.source = className;
			result.type = loadMode != null ? loadMode.name() : null;
			result.shuffleMode = shuffleMode;
			result.repeatMode = repeatMode;
			result.introKey = introKey;
			result.finishKey = finishKey;
			result.beginKey = beginKey;
			result.outroKey = outroKey;
			if (state == BuilderState.FROM_RESOURCES) {
				// A copy of the list; the AudioItems in it are shared.
				result.tracks = new ArrayList<>(tracks);
				result.state = PlaylistState.FRESH;
			} else {
				moveTo(BuilderState.EXPANDING);
				ArrayList<AudioItem> expanded = new ArrayList<>();
				boolean all_fetched = true;
				for (AudioItem entry : tracks) {
					// Checked between entries only. A fetch in progress runs until it ends or
					// times out.
					if (interrupted) {
						return null;
					}
					ArrayList<AudioItem> listed = null;
					if (entry.type == AudioItem.TrackType.PLAYLIST) {
						try {
							// Network I/O on the calling thread, so an expanding build must not
							// run on the main thread.
							listed = fetchList(entry);
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (listed == null || listed.isEmpty()) {
							// Keep the entry, so a list that can't be had does not empty the playlist
							all_fetched = false;
							listed = null;
						}
					}
					if (listed != null) {
						expanded.addAll(listed);
					} else {
						expanded.add(entry);
					}
				}
				// Catches an interrupt that came during the last fetch.
				if (interrupted) {
					return null;
				}
				result.tracks = expanded;
				// ERROR_EXPANDING when any list failed or was empty, even if the others expanded.
				result.state = all_fetched ? PlaylistState.EXPANDED : PlaylistState.ERROR_EXPANDING;
			}
			// The order is always made for the final track count, which expansion may have
			// changed.
			result.shuffleOrder = sequentialOrder(result.size());
			if (result.shuffleMode == ShuffleMode.SHUFFLE) {
				result.shuffle();
			}
			moveTo(BuilderState.BUILT);
			return result;
		}

		private static ArrayList<AudioItem> fetchList(AudioItem entry) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(entry.uri).openConnection();
			// 15 s each for connecting and for every read.
			connection.setConnectTimeout(TIMEOUT_MILLISECS);
			connection.setReadTimeout(TIMEOUT_MILLISECS);
			try {
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + code + " for " + entry.uri);
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
				try {
					// After redirects getURL() is the address that served the list, so relative
					// entries resolve against it.
					return parseM3u(reader, connection.getURL(), entry);
				} finally {
					reader.close();
				}
			} finally {
				connection.disconnect();
			}
		}

		/**
		 * The live streams an M3U list names: "#EXTINF:length,title" gives the next entry's title
		 * (else the list entry's own), other '#' lines are skipped, and relative entries are
		 * resolved against the list's URL.
		 */
		private static ArrayList<AudioItem> parseM3u(BufferedReader reader, URL base, AudioItem entry) throws IOException {
			ArrayList<AudioItem> listed = new ArrayList<>();
			String extinf_title = null;
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("#EXTINF:")) {
					int comma = line.indexOf(',');
					// "#EXTINF:-1,Radio One" gives "Radio One". A line with no comma gives no
					// title.
					extinf_title = comma >= 0 ? line.substring(comma + 1).trim() : null;
				} else if (!line.isEmpty() && !line.startsWith("#")) {
					String item_title = extinf_title != null && !extinf_title.isEmpty() ? extinf_title : entry.title;
					listed.add(new AudioItem(new URL(base, line).toString(), item_title, entry.description, AudioItem.TrackType.LIVE_STREAM));
					// A title applies to the next entry only.
					extinf_title = null;
				}
			}
			return listed;
		}
	}

	/**
	 * Writes a playlist to a private file as JSON text (with the time of writing) and reads it
	 * back whole. The state tells how far the work got; setting it to INTERRUPTED stops a read.
	 */
	public static class PlaylistStore {

		public enum FileState { FILLING, WRITING, FINISHED, FAILED, INTERRUPTED }

		/**
		 * Volatile: another thread sets INTERRUPTED while a read runs.
		 */
		public volatile FileState state = FileState.FILLING;
		public long timestamp = 0;  // When the file was written, in ms since the epoch

		private Playlist playlist;
		private String filename;

		public PlaylistStore() {
		}

		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isStoreInterrupted() {
			return state == FileState.INTERRUPTED;
		}

		/**
		 * Never overwrites INTERRUPTED.
		 */
		private synchronized void finish(FileState end) {
			if (state != FileState.INTERRUPTED) {
				state = end;
			}
		}

		public void writeToDataOutputStream(DataOutputStream out) throws IOException {
			// Set even when the write fails afterwards.
			timestamp = System.currentTimeMillis();
			try {
				JSONObject json = new JSONObject();
				json.put("timestamp", timestamp);
				// putOpt leaves out null values, so a read finds the key missing and gets null
				// back.
				json.putOpt("name", playlist.name);
				json.putOpt("path", playlist.path);
				json.putOpt("source", playlist.source);
				json.putOpt("folder", playlist.folder);
				json.putOpt("type", playlist.type);
				json.putOpt("title", playlist.title);
				json.putOpt("playlistId", playlist.playlistId);
				json.putOpt("state", nameOf(playlist.state));
				json.putOpt("shuffleMode", nameOf(playlist.shuffleMode));
				json.putOpt("repeatMode", nameOf(playlist.repeatMode));
				json.putOpt("playerState", nameOf(playlist.playerState));
				json.putOpt("introKey", playlist.introKey);
				json.putOpt("finishKey", playlist.finishKey);
				json.putOpt("beginKey", playlist.beginKey);
				json.putOpt("outroKey", playlist.outroKey);
				// Always written, since the read requires it with getInt.
				json.put("currentIndex", playlist.currentIndex);
				if (playlist.shuffleOrder != null) {
					json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
				}
				JSONArray track_array = new JSONArray();
				if (playlist.tracks != null) {
					for (AudioItem track : playlist.tracks) {
						JSONObject item = new JSONObject();
						item.putOpt("uri", track.uri);
						item.putOpt("title", track.title);
						item.putOpt("artist", track.artist);
						item.putOpt("album", track.album);
						item.putOpt("year", track.year);
						item.putOpt("description", track.description);
						item.putOpt("type", nameOf(track.type));
						track_array.put(item);
					}
				}
				json.put("tracks", track_array);
				// The stream is neither flushed nor closed here; that is left to the caller.
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		/**
		 * Reads the named private file. A missing file throws FileNotFoundException, one that
		 * can't be read or parsed an IOException (state FAILED). An interruption leaves the
		 * store without a playlist.
		 */
		public void readAndParsePlaylist(Context context, String filename) throws IOException {
			// An interrupted store reads nothing and keeps its old filename.
			if (isStoreInterrupted()) {
				return;
			}
			// Set before reading, so even a failed read leaves the name in place.
			this.filename = filename;
			try {
				// A missing file throws FileNotFoundException, an IOException, and the state
				// becomes FAILED.
				InputStream in = context.openFileInput(filename);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						if (isStoreInterrupted()) {
							// Returning inside the try still closes the stream. The state stays
							// INTERRUPTED and the playlist is not replaced.
							return;
						}
						bytes.write(buffer, 0, count);
					}
				} finally {
					in.close();
				}
				// The whole file is decoded as UTF-8 at once.
				JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				Playlist read = new Playlist();
				read.name = json.optString("name", null);
				read.path = json.optString("path", null);
				read.source = json.optString("source", null);
				read.folder = json.optString("folder", null);
				read.type = json.optString("type", null);
				read.title = json.optString("title", null);
				read.playlistId = json.optString("playlistId", null);
				// A name that matches no constant throws IllegalArgumentException, which ends as
				// FAILED.
				read.state = enumOf(PlaylistState.class, json.optString("state", null));
				read.shuffleMode = enumOf(ShuffleMode.class, json.optString("shuffleMode", null));
				read.repeatMode = enumOf(RepeatMode.class, json.optString("repeatMode", null));
				read.playerState = enumOf(AudioService.State.class, json.optString("playerState", null));
				read.introKey = json.optString("introKey", null);
				read.finishKey = json.optString("finishKey", null);
				read.beginKey = json.optString("beginKey", null);
				read.outroKey = json.optString("outroKey", null);
				// A missing currentIndex throws JSONException and fails the read.
				read.currentIndex = json.getInt("currentIndex");
				JSONArray order = json.optJSONArray("shuffleOrder");
				// An absent order stays null. checkConsistency() and the play-order moves rebuild
				// it.
				read.shuffleOrder = null;
				if (order != null) {
					read.shuffleOrder = new ArrayList<>(order.length());
					for (int i = 0; i < order.length(); i++) {
						read.shuffleOrder.add(order.getInt(i));
					}
				}
				// The tracks array is required; without it the read fails.
				JSONArray track_array = json.getJSONArray("tracks");
				read.tracks = new ArrayList<>(track_array.length());
				for (int i = 0; i < track_array.length(); i++) {
					if (isStoreInterrupted()) {
						return;
					}
					JSONObject item = track_array.getJSONObject(i);
					AudioItem track = new AudioItem(item.optString("uri", null), item.optString("title", null),
							item.optString("description", null), enumOf(AudioItem.TrackType.class, item.optString("type", null)));
					track.artist = item.optString("artist", null);
					track.album = item.optString("album", null);
					track.year = item.optString("year", null);
					read.tracks.add(track);
				}
				// Required as well. It is set only after every track has been read.
				timestamp = json.getLong("timestamp");
				// The playlist is replaced only after a complete read.
				playlist = read;
				finish(FileState.FINISHED);
			} catch (JSONException | IllegalArgumentException e) {
				finish(FileState.FAILED);
				throw new IOException("Bad playlist file " + filename, e);
			} catch (IOException e) {
				finish(FileState.FAILED);
				throw e;
			}
		}

		private static String nameOf(Enum<?> value) {
			return value != null ? value.name() : null;
		}

		private static <E extends Enum<E>> E enumOf(Class<E> type, String name) {
			// Null stays null. Otherwise the exact constant name is needed, such as "SHUFFLE".
			return name != null ? Enum.valueOf(type, name) : null;
		}
	}
}
