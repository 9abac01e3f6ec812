/*
 * IntentService that loads the saved cache index on its worker thread and answers by broadcast.
 * The request names the file in extra FILENAME. The reply is limited to this app's package and
 * carries that filename back, along with either the map or the ERROR action.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to FILENAME and replies LOADED with it
 * (AUDIO_CACHE), or ERROR. A file that isn't there yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
	static final String PREFIX = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		Intent reply = new Intent(PREFIX + "AudioCacheLoader.broadcast.LOADED");
		try {
			reply.putExtra(PREFIX + "extra.AUDIO_CACHE", read(filename));
		} catch (IOException | RuntimeException e) {
			reply.setAction(PREFIX + "AudioCacheLoader.broadcast.ERROR");
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.setPackage(getPackageName());
		reply.putExtra(PREFIX + "extra.FILENAME", filename);
		sendBroadcast(reply);
	}

	private AudioCacheMap read(String filename) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The whole file is buffered in memory, because Parcel.unmarshall needs a byte array.
		try (InputStream in = openFileInput(filename)) {
			Streams.copy(in, bytes);
		} catch (FileNotFoundException e) {
			return new AudioCacheMap();
		}
		Parcel parcel = Parcel.obtain();
		try {
			parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
			// After unmarshall the position is at the end, so it is rewound before reading.
			parcel.setDataPosition(0);
			return AudioCacheMap.CREATOR.createFromParcel(parcel);
		} finally {
			parcel.recycle();
		}
	}
}
