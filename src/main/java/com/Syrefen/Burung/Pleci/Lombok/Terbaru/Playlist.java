/*
 * Keeps a screen's tracks in row order, a separate list of row numbers that shuffle permutes, and
 * a current row that next and previous move through that play order under the repeat mode.
 * AudioService holds the same object and writes its repeat mode and player state into it. Builder
 * makes one from resource arrays, PlaylistExpander first fetches any remote M3U entries, and
 * PlaylistLoader saves and reads it as JSON in the app's files.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen in row order, the current track, and the play order that shuffle
 * makes. The id is the asset folder of the screen's asset tracks.
 */
public class Playlist {
	public enum PlaylistMode {SEQUENTIAL, SHUFFLE}

	public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

	/**
	 * Why the current track moves on: a manual step always moves, the end of a track follows the
	 * repeat mode.
	 */
	public enum AdvanceReason {MANUAL, END_OF_TRACK}

	public enum LoadMode {AUTOMATIC}

	/**
	 * Also the default asset folder, and the key that matches compares.
	 */
	String id;
	String title;
	String description;
	String creator;
	String imageUrl;
	String infoUrl;
	/**
	 * AudioService opens asset tracks at folder + "/" + uri.
	 */
	String folder;
	/** When the tracks were built; a saved playlist keeps it, so its age can be told. */
	long timestamp;
	PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Written by AudioService whenever its state changes, so holders of this object can read it.
	 */
	AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/**
	 * Kept as given, not copied; Builder passes its own copy of its list.
	 */
	private final List<AudioItem> items;
	/** Row positions in play order. */
	private final List<Integer> order = new ArrayList<>();
	/**
	 * -1 means no current track.
	 */
	private int currentIndex = -1;

	Playlist(String id, List<AudioItem> items) {
		this.id = id;
		this.folder = id;
		this.items = items;
		for (int i = 0; i < items.size(); i++) {
			// Play order starts as 0..n-1 and changes only through shuffle.
			order.add(i);
		}
	}

	/**
	 * A list is expandable when one of its entries is a remote playlist that must be fetched.
	 */
	static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesArrayId);
		String[] files = resources.getStringArray(filesArrayId);
		// Stops at the shorter array; a type name that is no TrackType throws
		// IllegalArgumentException.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Comparisons need no preparation; kept for the screens that call it before comparing.
	 */
	static void checkState() {}

	int size() {
		return items.size();
	}

	AudioItem getItem(int index) {
		// Out-of-range indexes, -1 among them, give null instead of throwing.
		return isValidIndex(index) ? items.get(index) : null;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		// An invalid index clears the current track instead of keeping the old one.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// First row whose type, uri and title equal the item's; a null item finds nothing.
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	int indexOf(String uri) {
		// A null uri skips the loop and gives -1.
		for (int i = 0; uri != null && i < items.size(); i++) {
			if (uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The same list: the same id, whatever its tracks are now.
	 */
	boolean matches(Playlist other) {
		// A list with a null id matches nothing, not even itself.
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * The very same playlist object, as the screen and the service share it.
	 */
	boolean isEqualTo(Object other) {
		return other == this;
	}

	boolean hasSameOrder(Playlist other) {
		// Compares the stored permutations only, whatever the playlist modes are.
		return other != null && order.equals(other.order);
	}

	/**
	 * A new random play order; the rows stay where they are.
	 */
	void shuffle() {
		// The current row stays the same; only its place in play order moves.
		Collections.shuffle(order);
	}

	/**
	 * Moves to the next track in play order. At the end of the list it starts again only when all
	 * tracks repeat. Returns false when there is no next track.
	 */
	boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// ONE_TRACK keeps the same row at the end of a track and returns true, so the caller
		// replays it; a manual next ignores ONE_TRACK.
		if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		// With no current row indexOf gives -1, so the step is 0 and the first track in play order
		// is chosen. Example with three rows in sequence: current 2 gives step 3, which ends the
		// list unless all tracks repeat, and then wraps to step 0.
		int step = playOrder().indexOf(currentIndex) + 1;
		if (step >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			step = 0;
		}
		currentIndex = playOrder().get(step);
		return true;
	}

	/**
	 * Moves to the previous track in play order; the first track stays unless all tracks repeat.
	 */
	void previous() {
		if (items.isEmpty()) {
			return;
		}
		int step = playOrder().indexOf(currentIndex) - 1;
		if (step < 0) {
			// From the first track it wraps to the last only under ALL_TRACKS, otherwise it stays
			// on step 0; no current row lands here too, as -1 - 1 = -2.
			step = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
		}
		currentIndex = playOrder().get(step);
	}

	private List<Integer> playOrder() {
		// Sequential order is rebuilt as 0..n-1 on each call, so a shuffled order is kept but not
		// used until the mode is SHUFFLE again.
		if (playlistMode == PlaylistMode.SHUFFLE) {
			return order;
		}
		List<Integer> rows = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			rows.add(i);
		}
		return rows;
	}

	/**
	 * Builds a playlist from a screen's four parallel arrays: files, titles, descriptions and
	 * track types.
	 */
	public static class Builder {
		String id;
		String title;
		String description;
		String creator;
		String imageUrl;
		String infoUrl;
		LoadMode loadMode = LoadMode.AUTOMATIC;
		PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String className;
		final List<AudioItem> items = new ArrayList<>();
		/**
		 * Set by PlaylistExpander when a fetch fails; build then returns null.
		 */
		boolean failed;

		/**
		 * The context is not stored, so PlaylistExpander can pass null.
		 */
		Builder(Context context) {}

		Builder addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
					resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
		}

		Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// files sets the count; a shorter titles, descriptions or types array throws
			// ArrayIndexOutOfBoundsException, and an unknown type name throws
			// IllegalArgumentException.
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromName(types[i])));
			}
			return this;
		}

		Playlist build() {
			if (failed) {
				return null;
			}
			// The list is copied, so tracks added to the builder later don't reach a built
			// playlist.
			Playlist playlist = new Playlist(id, new ArrayList<>(items));
			playlist.title = title;
			playlist.description = description;
			playlist.creator = creator;
			playlist.imageUrl = imageUrl;
			playlist.infoUrl = infoUrl;
			playlist.playlistMode = playlistMode;
			playlist.repeatMode = repeatMode;
			// Stamped at build time; PlaylistLoader saves it and reads it back.
			playlist.timestamp = System.currentTimeMillis();
			// Shuffled once here; a SEQUENTIAL build keeps rows in order.
			if (playlistMode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}
	}

	/**
	 * Expands the arrays of an expandable list: each playlist entry is fetched and replaced by the
	 * tracks its M3U text names (remote files, titled by their #EXTINF line); other entries are
	 * kept as they are. When a playlist can't be fetched, the builder expand returns builds null.
	 */
	public static class PlaylistExpander {
		private enum State {PENDING, RUNNING, DONE, CANCELLED}

		/**
		 * Volatile, so a cancel from another thread stops the loop in expand before the next
		 * entry.
		 */
		private volatile State state = State.PENDING;
		private final Builder builder = new Builder(null);
		String description;
		String creator;
		String imageUrl;
		String infoUrl;

		PlaylistExpander(String id, String title) {
			builder.id = id;
			builder.title = title;
		}

		boolean isPending() {
			return state == State.PENDING;
		}

		boolean isRunning() {
			return state == State.RUNNING;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		void cancel() {
			state = State.CANCELLED;
		}

		Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Only a pending expander becomes running; a cancelled one stays cancelled and the
			// loop stops early, returning the tracks gathered so far without marking failure.
			if (state == State.PENDING) {
				state = State.RUNNING;
			}
			// Metadata is taken when expand runs, so set these fields first.
			builder.description = description;
			builder.creator = creator;
			builder.imageUrl = imageUrl;
			builder.infoUrl = infoUrl;
			// Tracks from repeated calls pile up in the one builder.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);
				if (type != AudioItem.TrackType.PLAYLIST) {
					builder.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					continue;
				}
				try {
					addM3uTracks(files[i], descriptions[i]);
				} catch (IOException e) {
					e.printStackTrace();
					// The first failed fetch ends expansion at once; build then returns null.
					builder.failed = true;
					return builder;
				}
			}
			// A cancel during the loop keeps CANCELLED instead of DONE.
			if (state == State.RUNNING) {
				state = State.DONE;
			}
			return builder;
		}

		private void addM3uTracks(String url, String description) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
				String title = null;
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					line = line.trim();
					// "#EXTINF:120,Some Title" gives the title "Some Title"; it applies only to
					// the next uri line and is then cleared.
					if (line.startsWith("#EXTINF:")) {
						title = line.substring(line.indexOf(',') + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						String uri = new URL(new URL(url), line).toString();
						// Without an #EXTINF title the entry's text itself becomes the title;
						// every track gets the playlist entry's description.
						builder.items.add(new AudioItem(uri, title != null ? title : line, description,
								AudioItem.TrackType.FILE));
						title = null;
					}
				}
			} finally {
				connection.disconnect();
			}
		}
	}

	/**
	 * Reads and writes a playlist as a JSON file in the app's files folder.
	 */
	public static class PlaylistLoader {
		enum LoaderState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

		volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded playlist was built. */
		long timestamp;
		private Playlist playlist;
		/**
		 * Set by load and read by toPlaylist, so toPlaylist needs a successful load first.
		 */
		private JSONObject json;

		PlaylistLoader() {}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isPending() {
			return state == LoaderState.PENDING;
		}

		boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		/**
		 * Reads the file; FileNotFoundException when there is none, IOException when it can't be
		 * read or parsed.
		 */
		void load(Context context, String filename) throws IOException {
			// A missing file throws FileNotFoundException, an IOException, and sets FAILED like
			// any read or JSON error; a missing "timestamp" key is a JSON error too.
			state = LoaderState.RUNNING;
			try (InputStream in = context.openFileInput(filename)) {
				json = new JSONObject(Streams.copy(in, new ByteArrayOutputStream()).toString("UTF-8"));
				timestamp = json.getLong("timestamp");
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			// A CANCELLED set by another thread during the read is kept.
			if (state == LoaderState.RUNNING) {
				state = LoaderState.DONE;
			}
		}

		/**
		 * The playlist that load read, or null when it holds no valid playlist.
		 */
		Playlist toPlaylist(Context context) {
			try {
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					// uri and type are required; optString without a default gives "" for a
					// missing title or description, so a track saved with a null title comes back
					// with "".
					AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
							track.optString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
					// save's put with a null value leaves the key out, and the null default reads
					// it back as null.
					item.album = track.optString("album", null);
					item.artist = track.optString("artist", null);
					item.year = track.optString("year", null);
					items.add(item);
				}
				// The rebuilt list has default modes, unshuffled order, no current track and its
				// id as folder, since none of these are saved.
				Playlist loaded = new Playlist(json.getString("id"), items);
				loaded.title = json.optString("title", null);
				loaded.description = json.optString("description", null);
				loaded.creator = json.optString("creator", null);
				loaded.imageUrl = json.optString("imageUrl", null);
				loaded.infoUrl = json.optString("infoUrl", null);
				loaded.timestamp = timestamp;
				return loaded;
			} catch (JSONException | IllegalArgumentException e) {
				// An unknown type name throws IllegalArgumentException and is handled like
				// malformed JSON.
				state = LoaderState.FAILED;
				return null;
			}
		}

		/**
		 * Needs a loader made with a playlist; the file is replaced whole and written as UTF-8 to
		 * match load.
		 */
		void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name())
							.put("album", item.album).put("artist", item.artist).put("year", item.year));
				}
				JSONObject saved = new JSONObject().put("id", playlist.id).put("title", playlist.title)
						.put("description", playlist.description).put("creator", playlist.creator)
						.put("imageUrl", playlist.imageUrl).put("infoUrl", playlist.infoUrl)
						.put("timestamp", playlist.timestamp).put("tracks", tracks);
				out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
		}
	}
}
