/*
 * Drives the app's Robolectric tests from the system side. The constructor mounts storage,
 * registers each WAV asset's length and tags with the media shadows, and binds AudioService. After
 * that, settle, deliver and play run the main looper, started and stopped services and the
 * IntentService worker loopers until a pass finds nothing left. Services are created lazily by
 * class name and kept in one map, which deliver also trims when a service has stopped itself after
 * its latest start. Start ids come from one counter shared by all services.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The system's part under Robolectric: it runs the services the app starts and binds, as Android
 * would, has its external storage mounted and a media store, and gives MediaPlayer and MediaMetadataRetriever what a device reads from a track: the
 * length and tags of the app's WAV assets, and for remote tracks the length REMOTE_MILLIS.
 */
final class Device {
	static final int REMOTE_MILLIS = 60000;
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Registered under MediaStore.AUTHORITY, so the app's content resolver calls on media store
	 * URIs reach this provider's rows.
	 */
	final MediaStoreProvider mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	/**
	 * Holds a controller only while its service is created and not destroyed. Insertion order
	 * decides the order in which deliver visits worker loopers.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	/**
	 * The latest start id handed to each service class, compared in deliver with the id the
	 * service passed to stopSelf.
	 */
	private final Map<String, Integer> lastStartIds = new LinkedHashMap<>();
	/**
	 * Shared by every service, so ids rise across classes: starting A, then B, then A gives A the
	 * ids 1 and 3.
	 */
	private int startId;

	Device() {
		// Background tasks run on the caller's thread; their results still come back through
		// the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// An asset's descriptor is the app package's at the asset's offset in it.
		DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The second MediaInfo argument is the preparation delay, so remote sources prepare at
		// once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(REMOTE_MILLIS, 0));
		try {
			// Must follow the descriptor transform, since addAssets builds its keys in the same
			// "asset@offset" form that the transform yields when the app opens an asset
			// descriptor. A failure to list or read assets aborts the Device.
			addAssets("");
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		// The screens bind AudioService alone.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service(AudioService.class).onBind(new Intent(app, AudioService.class)));
	}

	/**
	 * Typed view of the lazily created instance. The cast holds because the map key is the class's
	 * own name.
	 */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		return (T) service(type.getName());
	}

	/**
	 * Builds and creates the service on first use, so onCreate runs once per Device until the
	 * service is destroyed; a later start then builds a fresh instance.
	 */
	private Service service(String className) {
		ServiceController<? extends Service> controller = services.get(className);
		if (controller == null) {
			try {
				controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			services.put(className, controller);
		}
		return controller.get();
	}

	/**
	 * Runs main-looper work, started services and their worker threads until nothing is left.
	 */
	Device settle() {
		// Each pass may post more work, so the loop ends only on a pass that delivered nothing and
		// left the main looper idle.
		while (deliver(true)) {
			// until nothing more comes
		}
		return this;
	}

	/**
	 * Runs what is due on the main looper and hands started and stopped services their intents;
	 * with workers, also waits for the services' worker threads. Returns whether anything came.
	 */
	boolean deliver(boolean workers) {
		// Idles the main looper first, so startService and stopService calls made by due
		// main-thread work are queued before the intents are drained.
		shadowOf(Looper.getMainLooper()).idle();
		boolean busy = false;
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
				intent = shadowOf(app).getNextStartedService()) {
			String className = intent.getComponent().getClassName();
			// The id is pre-incremented, so the first start gets 1 and no id is ever 0.
			lastStartIds.put(className, ++startId);
			service(className).onStartCommand(intent, 0, startId);
			busy = true;
		}
		for (Intent intent = shadowOf(app).getNextStoppedService(); intent != null;
				intent = shadowOf(app).getNextStoppedService()) {
			// A stop for a service that was never created, or is already gone, is ignored and does
			// not count as activity.
			ServiceController<? extends Service> stopped = services.remove(intent.getComponent().getClassName());
			if (stopped != null) {
				stopped.destroy();
				busy = true;
			}
		}
		// Iterates over a copy, because entries are removed inside the loop and the map's own
		// iterator would then fail.
		for (Map.Entry<String, ServiceController<? extends Service>> entry : services.entrySet().toArray(new Map.Entry[0])) {
			Service service = entry.getValue().get();
			if (workers && service instanceof IntentService) {
				// Reads the IntentService's private worker looper by reflection, so its queued
				// intents run here on the test thread.
				Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
				shadowOf(worker).idle();
				// Only a stopSelf with the latest start id ends the service. If the service stops
				// with an older id while a newer start is outstanding, it stays alive.
				if (shadowOf(service).getStopSelfId() == lastStartIds.getOrDefault(entry.getKey(), -1)) {
					// The system ends a service that stopped itself after its last start.
					entry.getValue().destroy();
					services.remove(entry.getKey());
					busy = true;
				}
			}
		}
		// Also reports work that services or workers posted back to the main looper during this
		// pass.
		return busy || !shadowOf(Looper.getMainLooper()).isIdle();
	}

	/** Lets playback time pass. */
	Device play(long millis) {
		// Advances the main looper's clock by the given time, running tasks as they fall due;
		// settle then drains whatever they started.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
		return settle();
	}

	/**
	 * Walks the asset tree depth first. Any name not ending in ".wav" is listed as a folder, and
	 * listing a plain file yields nothing, so other files add no entries.
	 */
	private void addAssets(String folder) throws IOException {
		for (String name : app.getAssets().list(folder)) {
			String path = folder.isEmpty() ? name : folder + "/" + name;
			if (!name.endsWith(".wav")) {
				addAssets(path);
				continue;
			}
			String source;
			// The descriptor's start offset inside the package makes the same key the app's player
			// will see for this asset.
			try (AssetFileDescriptor descriptor = app.getAssets().openFd(path)) {
				source = "asset@" + descriptor.getStartOffset();
			}
			byte[] wav;
			try (InputStream in = app.getAssets().open(path)) {
				wav = in.readAllBytes();
			}
			addWav(DataSource.toDataSource(source), wav);
		}
	}

	/**
	 * Gives the player the WAV's length and the retriever its LIST INFO tags.
	 */
	static void addWav(DataSource source, byte[] wav) {
		ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		// Reads the byte-rate field at offset 28 of a canonical RIFF WAVE header, which assumes
		// the fmt chunk comes first. A byte rate of 0 makes the duration division throw
		// ArithmeticException.
		int byteRate = buffer.getInt(28);
		// Chunks start after the 12-byte RIFF header. Each has a 4-byte id and a 4-byte size, and
		// the walk stops once fewer than 8 bytes remain.
		for (int at = 12; at + 8 <= wav.length; ) {
			String id = new String(wav, at, 4, StandardCharsets.US_ASCII);
			int size = buffer.getInt(at + 4);
			if (id.equals("data")) {
				// Duration in ms is the data size over the byte rate, computed in long to avoid
				// overflow. For example, 88200 bytes at 44100 bytes per second gives 2000 ms.
				ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo((int) (size * 1000L / byteRate), 0));
			} else if (id.equals("LIST")) {
				// Sub-chunks begin 12 bytes in, past the LIST header and its 4-byte list type, and
				// end at at + 8 + size.
				for (int tag = at + 12; tag + 8 <= at + 8 + size; ) {
					int length = buffer.getInt(tag + 4);
					// Strips the NUL terminators and padding that the stored text carries.
					String value = new String(wav, tag + 8, length, StandardCharsets.UTF_8).replace("\0", "");
					Integer key = TAG_KEYS.get(new String(wav, tag, 4, StandardCharsets.US_ASCII));
					if (key != null) {
						ShadowMediaMetadataRetriever.addMetadata(source, key, value);
					}
					// Sub-chunks are padded to even length: a 5-byte value advances by 8 + 5 + 1 =
					// 14.
					tag += 8 + length + length % 2;
				}
			}
			// Same even-length padding rule for top-level chunks.
			at += 8 + size + size % 2;
		}
	}

	/**
	 * Only these four INFO ids become retriever metadata; any other tag is skipped.
	 */
	private static final Map<String, Integer> TAG_KEYS = Map.of(
			"INAM", MediaMetadataRetriever.METADATA_KEY_TITLE,
			"IART", MediaMetadataRetriever.METADATA_KEY_ARTIST,
			"IPRD", MediaMetadataRetriever.METADATA_KEY_ALBUM,
			"ICRD", MediaMetadataRetriever.METADATA_KEY_YEAR);

	/**
	 * The device's media store: keeps the rows added to it, each with its file on external storage
	 * (RELATIVE_PATH/DISPLAY_NAME), tells their MIME types and opens their files.
	 */
	public static final class MediaStoreProvider extends ContentProvider {
		/**
		 * A row's id is its list position plus one. Rows are only ever appended, so ids stay
		 * stable.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		private ContentValues row(Uri uri) {
			long id = ContentUris.parseId(uri);
			// Id 1 maps to index 0; id 0, negative ids or ids past the end give null.
			return id > 0 && id <= rows.size() ? rows.get((int) id - 1) : null;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			ContentValues row = new ContentValues(values);
			// The file path is built as external storage / RELATIVE_PATH / DISPLAY_NAME, so both
			// values must be present in the inserted values.
			row.put(MediaStore.MediaColumns.DATA, new File(new File(Environment.getExternalStorageDirectory(),
					values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)),
					values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath());
			rows.add(row);
			// The returned id equals the new row count, matching the lookup in row().
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public String getType(Uri uri) {
			ContentValues row = row(uri);
			return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			ContentValues row = row(uri);
			if (row == null) {
				// Ids with no row fail the way a missing file does.
				throw new FileNotFoundException(uri.toString());
			}
			File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
			// Creates the parent folders first, so opening a new row for writing succeeds in a
			// fresh storage tree.
			file.getParentFile().mkdirs();
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
