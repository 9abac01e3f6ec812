/*
 * Downloads queued by start intents run one by one on the IntentService worker thread, while
 * CANCEL is caught in onStartCommand on the main thread, before queueing, and marks its url in a
 * shared set that the worker checks between chunks. Each download streams into a ".part" file that
 * is renamed over the target only after the whole body has arrived. Every outcome is broadcast to
 * this app with the request's FROM_URI, TO_PATH and AUTOPLAY.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one download at a time, and reports DOWNLOADING,
 * DOWNLOADED, CANCELLED or ERROR. A response of an UNACCEPTABLE_MIME_TYPES type is an error.
 * The CANCEL action stops the download of its FROM_URI, running or queued.
 */
public class FileDownloader extends IntentService {
	static final String PREFIX = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.";
	static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
	/**
	 * Synchronized because the main thread adds and the worker removes; a mark stays until a check
	 * for that url removes it, so it ends one download.
	 */
	private static final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra(PREFIX + "extra.FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
		// The CANCEL intent still reaches this queue; its work was done in onStartCommand, so it
		// ends here.
		if (ACTION_CANCEL.equals(intent.getAction()) || fromUri == null) {
			return;
		}
		String toPath = intent.getStringExtra(PREFIX + "extra.TO_PATH");
		File target = new File(toPath);
		// Without OVERWRITE an existing target counts as done and is not fetched again.
		if (!intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false) && target.exists()) {
			reply("DOWNLOADED", intent, null);
			return;
		}
		File part = new File(toPath + ".part");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			try {
				// Any status other than 200, 206 included, is an error.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException(fromUri + ": HTTP " + connection.getResponseCode());
				}
				ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
				String type = connection.getContentType();
				// Only the media type before any parameters is compared: "text/html;
				// charset=utf-8" is matched as "text/html".
				if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
					throw new IOException(fromUri + ": unacceptable type " + type);
				}
				// DOWNLOADING goes out only once the response has been accepted.
				reply("DOWNLOADING", intent, null);
				target.getParentFile().mkdirs();
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
					byte[] buffer = new byte[8192];
					for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
						// Checked once per read of up to 8 KB, so a cancel takes effect before the
						// next chunk is written.
						if (cancelled.remove(fromUri)) {
							throw new InterruptedIOException();
						}
						out.write(buffer, 0, n);
					}
				}
			} finally {
				connection.disconnect();
			}
			// Catches a cancel that arrived after the last chunk but before the rename.
			if (cancelled.remove(fromUri)) {
				throw new InterruptedIOException();
			}
			// The target only ever appears complete; a failed rename is reported as ERROR.
			if (!part.renameTo(target)) {
				throw new IOException("Can't write " + target);
			}
			reply("DOWNLOADED", intent, null);
		} catch (InterruptedIOException e) {
			// This subclass is caught before IOException, so a cancel reports CANCELLED rather
			// than ERROR; either way the ".part" file is deleted.
			part.delete();
			reply("CANCELLED", intent, null);
		} catch (IOException e) {
			part.delete();
			reply("ERROR", intent, e.getMessage());
		}
	}

	private void reply(String event, Intent request, String error) {
		Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + event);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		intent.putExtra(PREFIX + "extra.FROM_URI", request.getStringExtra(PREFIX + "extra.FROM_URI"));
		intent.putExtra(PREFIX + "extra.TO_PATH", request.getStringExtra(PREFIX + "extra.TO_PATH"));
		intent.putExtra(PREFIX + "extra.AUTOPLAY", request.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
		// ERROR_MESSAGE is null except in ERROR replies.
		intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", error);
		sendBroadcast(intent);
	}

	/** A download stopped by CANCEL. */
	private static final class InterruptedIOException extends IOException {}
}
