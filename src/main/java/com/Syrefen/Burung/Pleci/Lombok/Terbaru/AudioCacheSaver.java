/*
 * Runs on the IntentService worker thread, one request at a time: it flattens the given
 * AudioCacheMap into a Parcel, writes the parcel's raw bytes to a private app file, and broadcasts
 * SAVED or ERROR to this app's own package with the file name, so a receiver can match the reply
 * to its request.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap it is given (AUDIO_CACHE) to the app's file FILENAME, as the map's
 * parcel, and replies SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	static final String PREFIX = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra(PREFIX + "extra.AUDIO_CACHE");
		String result = "SAVED";
		Parcel parcel = Parcel.obtain();
		try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
			map.writeToParcel(parcel, 0);
			out.write(parcel.marshall());
		} catch (IOException | RuntimeException e) {
			// A missing map fails inside writeToParcel with a RuntimeException, so it also ends as
			// ERROR instead of ending the worker.
			result = "ERROR";
		} finally {
			parcel.recycle();
		}
		Intent reply = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.setPackage(getPackageName());
		reply.putExtra(PREFIX + "extra.FILENAME", filename);
		sendBroadcast(reply);
	}
}
