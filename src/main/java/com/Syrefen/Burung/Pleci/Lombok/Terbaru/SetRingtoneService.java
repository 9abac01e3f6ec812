package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies its audio to the
 * shared folder for that sound, adds it to the media store and sets it as the default. Replies
 * with a RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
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
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent reply;
		try {
			Uri uri = addToMediaStore(item, copyAudio(item, folder, type), type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			reply = new Intent(RINGTONE_SET);
		} catch (IOException | RuntimeException e) {
			reply = new Intent(ERROR);
			reply.putExtra(ERROR_MESSAGE, e.toString());
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.setPackage(getPackageName());
		sendBroadcast(reply);
	}

	private File copyAudio(AudioItem item, String folder, int type) throws IOException {
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: Environment.DIRECTORY_RINGTONES;
		File target = new File(Environment.getExternalStoragePublicDirectory(directory),
				new File(Uri.parse(item.uri).getPath()).getName());
		target.getParentFile().mkdirs();
		InputStream in = item.isAsset()
				? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
				: item.isRemote() ? new URL(item.uri).openStream() : new java.io.FileInputStream(item.uri);
		try (InputStream source = in; OutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[8192];
			for (int n = source.read(buffer); n != -1; n = source.read(buffer)) {
				out.write(buffer, 0, n);
			}
		}
		return target;
	}

	private Uri addToMediaStore(AudioItem item, File file, int type) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
		if (uri == null) {
			throw new IllegalStateException("The media store did not take " + file);
		}
		return uri;
	}
}
