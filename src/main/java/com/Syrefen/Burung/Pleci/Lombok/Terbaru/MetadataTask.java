/*
 * doInBackground fetches a stream server's status page and parses listener counts and song title,
 * recording the url and an error code in fields; onPostExecute then reads those fields and hands
 * the result to one ItemCallback.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page, /7.html on the stream's server: an HTML body of seven
 * comma-separated values (current listeners, status, peak listeners, max listeners, unique
 * listeners, bitrate, song title). A stream whose page can't be read or parsed goes to onError,
 * with the stream's url, and then to onMetadata as StreamMetadata.empty().
 */
class MetadataTask extends TrackInfoTask<String, StreamMetadata> {
	/** The status page can't be read. */
	static final int ERROR_UNREADABLE = -1;
	/** The status page isn't in the expected form. */
	static final int ERROR_BAD_PAGE = -3;

	interface ItemCallback {
		void onMetadata(StreamMetadata metadata);

		/**
		 * @param url the url of the stream whose status page failed
		 */
		void onError(String url, int code);
	}

	private final ItemCallback callback;
	private String url;
	/**
	 * Stays 0 after success; it is set only when the result is null.
	 */
	private int error;

	MetadataTask(ItemCallback callback) {
		this.callback = callback;
	}

	@Override
	protected StreamMetadata doInBackground(String... urls) {
		url = urls[0];
		String page;
		try {
			page = read(new URL(new URL(url), "/7.html"));
		} catch (IOException e) {
			error = ERROR_UNREADABLE;
			return null;
		}
		StreamMetadata metadata = parse(page);
		if (metadata == null) {
			error = ERROR_BAD_PAGE;
		}
		return metadata;
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		// On failure the callback gets onError first and then empty metadata, so onMetadata runs
		// for every request.
		if (metadata == null) {
			callback.onError(url, error);
			metadata = StreamMetadata.empty();
		}
		callback.onMetadata(metadata);
	}

	static StreamMetadata parse(String page) {
		int start = page.indexOf("<body>");
		int end = page.indexOf("</body>");
		// Missing tags, or a closing tag before the opening one, mean a bad page.
		if (start == -1 || end < start) {
			return null;
		}
		// The limit of 7 keeps commas inside the title: "3,1,9,100,5,128,A, B" gives the title "A,
		// B"; fewer than seven values is a bad page.
		String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
		if (values.length != 7) {
			return null;
		}
		StreamMetadata metadata = new StreamMetadata();
		try {
			metadata.currentListeners = Integer.parseInt(values[0].trim());
			metadata.status = Integer.parseInt(values[1].trim());
			metadata.peakListeners = Integer.parseInt(values[2].trim());
			metadata.maxListeners = Integer.parseInt(values[3].trim());
			metadata.uniqueListeners = Integer.parseInt(values[4].trim());
			metadata.bitrate = Integer.parseInt(values[5].trim());
		} catch (NumberFormatException e) {
			// Any count or bitrate that is not an integer rejects the whole page.
			return null;
		}
		metadata.songTitle = values[6].trim();
		return metadata;
	}

	private static String read(URL page) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) page.openConnection();
		try (InputStream in = connection.getInputStream()) {
			// Reads the whole body into memory and decodes it as UTF-8; the connection is closed
			// even when reading fails.
			return Streams.copy(in, new ByteArrayOutputStream()).toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
