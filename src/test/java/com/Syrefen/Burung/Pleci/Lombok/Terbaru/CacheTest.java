/*
 * Drives AudioCacheService only through start intents whose actions and extras are the app prefix
 * plus fixed names, settling the Device between steps. Each test then reads the service's state
 * and the broadcasts it sent. The tests cover a download that survives a service restart and is
 * then deleted, a download of the live url cancelled while it runs, and a url that fails.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheService through its own intents: download, cancel, delete, and the saved index.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	private static final String PREFIX = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.";
	private static final String SONG = "http://localhost:8790/files/pleci_remote_1.wav";
	private Device device;

	@Before
	public void setUp() {
		StreamHostRule.start();
		device = new Device();
	}

	/**
	 * Every request carries test_cache.dat as its file name; LOAD_CACHE is sent with a null uri.
	 */
	private void send(String action, String uri) {
		device.app.startService(new Intent(PREFIX + "AudioCache.action." + action, null, device.app, AudioCacheService.class)
				.putExtra(PREFIX + "extra.FROM_URI", uri).putExtra(PREFIX + "extra.FILENAME", "test_cache.dat"));
	}

	/**
	 * Returns the cache broadcasts' suffixes in the order they were sent and clears the record, so
	 * each call sees only the broadcasts since the previous one.
	 */
	private List<String> broadcasts() {
		List<String> events = new ArrayList<>();
		for (Intent intent : shadowOf(device.app).getBroadcastIntents()) {
			if (intent.getAction().startsWith(PREFIX + "AudioCache.broadcast.")) {
				events.add(intent.getAction().substring((PREFIX + "AudioCache.broadcast.").length()));
			}
		}
		shadowOf(device.app).clearBroadcastIntents();
		return events;
	}

	@Test
	public void aDownloadIsCachedKeptInTheIndexAndDeleted() {
		send("LOAD_CACHE", null);
		device.settle();
		send("DOWNLOAD", SONG);
		device.settle();
		AudioCacheService cache = device.service(AudioCacheService.class);
		// The cached file must hold the real body, over 1000 bytes, inside the cache directory.
		File file = new File(cache.getFilePath(SONG));
		assertTrue(file.getPath(), file.length() > 1000);
		assertTrue(file.getParent().equals(cache.getCachePath()));
		assertTrue(cache.getItem(SONG).downloaded);
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(SONG));
		assertTrue(broadcasts().containsAll(List.of("LOADED", "DOWNLOADING", "DOWNLOADED")));

		// Stopping and reloading the service checks that the saved index brings the entry back
		// with the same path.
		device.app.stopService(new Intent(device.app, AudioCacheService.class));
		device.settle();
		send("LOAD_CACHE", null);
		device.settle();
		cache = device.service(AudioCacheService.class);
		assertTrue("the index is saved and loaded again", cache.isCached(SONG));
		assertEquals(file.getPath(), cache.getFilePath(SONG));

		send("DELETE", SONG);
		device.settle();
		assertFalse(file.exists());
		assertFalse(cache.getItem(SONG).downloaded);
		assertTrue(broadcasts().contains("DELETED"));
	}

	@Test
	public void aRunningDownloadIsCancelled() throws InterruptedException {
		String live = "http://localhost:8790/live";
		send("DOWNLOAD", live);
		AudioCacheService cache = device.service(AudioCacheService.class);
		// Polls up to 100 times, 50 ms apart, delivering pending work each time, until the
		// download reports DOWNLOADING; the cancel below is then called directly on the service.
		for (int wait = 0; cache.getStatus(live) != CacheItem.CacheState.DOWNLOADING && wait < 100; wait++) {
			device.deliver(false);
			Thread.sleep(50);
		}
		cache.cancelDownload(live);
		device.settle();
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(live));
		assertFalse(cache.getItem(live).downloaded);
		assertFalse(new File(cache.getFilePath(live)).exists());
	}

	@Test
	public void aUrlThatFailsReportsItsError() {
		String missing = "http://localhost:8790/files/missing.wav";
		send("DOWNLOAD", missing);
		device.settle();
		AudioCacheService cache = device.service(AudioCacheService.class);
		assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(missing));
		// The whole list is asserted: two status changes and then ERROR, with no DOWNLOADING or
		// DOWNLOADED.
		assertEquals(List.of("STATUS_CHANGE", "STATUS_CHANGE", "ERROR"), broadcasts());
	}
}
