/*
 * Handles each request on the IntentService's worker thread, one at a time. It reads the
 * AudioItem, asset folder and sound type from the intent, inserts a media-store audio row flagged
 * for that type, streams the track's bytes into it and makes its uri the system default for the
 * type. Success, or any IO or runtime failure, is reported as a broadcast limited to this package;
 * the error broadcast carries the exception's text.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: adds a copy of its audio to
 * the media store's folder for that sound and sets it as the default. Replies
 * with a RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Every extra key and broadcast action below is this prefix plus a suffix; receivers must
	 * match the full string.
	 */
	static final String PREFIX = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.";
	static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String ERROR = PREFIX + "ERROR";
	static final String ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// A missing type falls back to the ringtone.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent reply;
		try {
			// addSound runs before the default is changed, so a failure to add the sound leaves
			// the current default as it was.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, addSound(item, folder, type));
			reply = new Intent(RINGTONE_SET);
		} catch (IOException | RuntimeException e) {
			reply = new Intent(ERROR);
			reply.putExtra(ERROR_MESSAGE, e.toString());
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// setPackage keeps the reply from reaching other apps' receivers.
		reply.setPackage(getPackageName());
		sendBroadcast(reply);
	}

	/**
	 * Adds a copy of the track's audio to the media store's folder for the sound type.
	 */
	private Uri addSound(AudioItem item, String folder, int type) throws IOException {
		ContentValues values = new ContentValues();
		// The display name is the last segment of the item's uri path, e.g. a uri ending in
		// /files/a.wav gives a.wav; the MIME type below is guessed from that name.
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(Uri.parse(item.uri).getPath()).getName());
		// Alarms and notifications go to their own folders; every other type goes to the ringtones
		// folder.
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: Environment.DIRECTORY_RINGTONES);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE,
				URLConnection.guessContentTypeFromName(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		// insert returns null when the store refuses the row; that is turned into an IOException,
		// so onHandleIntent sends an ERROR broadcast.
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			throw new IOException("The media store did not take " + item.uri);
		}
		// Asset items are read from the given asset folder when one is set, e.g. folder sounds and
		// uri a.mp3 open sounds/a.mp3. Other items are fetched from their url.
		InputStream in = item.isAsset()
				? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
				: new URL(item.uri).openStream();
		// Both streams are closed even when the copy fails.
		try (InputStream source = in; OutputStream out = getContentResolver().openOutputStream(uri)) {
			Streams.copy(source, out);
		}
		return uri;
	}
}
