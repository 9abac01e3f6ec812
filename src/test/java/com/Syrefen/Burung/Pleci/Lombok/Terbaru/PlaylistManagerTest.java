/*
 * Checks each screen's playlist manager service through the broadcasts it sends, the files it
 * writes and the status it saves. Audio322861 is driven by opening its screen, with the saved JSON
 * file made stale, unreadable or absent. Every screen's manager is also driven directly: the test
 * sets or clears its static playlist by reflection, then sends EXPAND, LOAD and CANCEL intents.
 * Device.settle runs each intent and the worker thread between checks, and broadcasts() clears
 * what it has read, so each assertion sees only the events since the previous call.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The expandable list of Audio322861 through its playlist manager, and every screen's manager
 * through its own intents.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix of every extra key the managers read and write, followed by names such as FILENAME or
	 * STATUS.
	 */
	private static final String EXTRA = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.";
	private Device device;

	@Before
	public void setUp() {
		StreamHostRule.start();
		device = new Device();
	}

	/** The manager broadcasts sent since the last call, as "EVENT" or "EVENT STATUS". */
	private List<String> broadcasts() {
		List<String> events = new ArrayList<>();
		for (Intent intent : shadowOf(device.app).getBroadcastIntents()) {
			String action = intent.getAction();
			if (action.contains(".PlaylistManager.broadcast.")) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// Keeps only the action's last segment: an action ending
				// ".broadcast.PLAYLIST_NOT_LOADED" with STATUS "NOT_FOUND" becomes
				// "PLAYLIST_NOT_LOADED NOT_FOUND".
				events.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
			}
		}
		shadowOf(device.app).clearBroadcastIntents();
		return events;
	}

	private int rows(Activity screen) {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
	}

	@Test
	public void theListIsExpandedSavedAndLoadedAgainWithinADay() throws Exception {
		File saved = new File(device.app.getFilesDir(), "Audio322861_playlist.json");
		ActivityController<Audio322861> screen = UserActions.open(device, Audio322861.class);
		// The first open finds no saved file, so the list is expanded and then saved.
		assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
		assertTrue(saved.exists());
		assertEquals(5, rows(screen.get()));
		screen.pause().stop().destroy();
		device.settle();
		assertEquals("leaving the screen saves its list", List.of("PLAYLIST_SAVED"), broadcasts());
		screen = UserActions.open(device, Audio322861.class);
		// Reopening within a day loads the saved list and then saves it again.
		assertEquals(List.of("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts());
		assertEquals(5, rows(screen.get()));

		JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
		// Moves the saved timestamp two days back (86400000 ms per day), past the one-day limit.
		json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
		// Three cases: an outdated but valid file, text that is not JSON, and no file at all. Each
		// must fall back to expanding and saving.
		for (String content : new String[]{json.toString(), "not a playlist", null}) {
			screen.pause().stop().destroy();
			device.settle();
			// Discards the save broadcast that leaving the screen produced.
			broadcasts();
			if (content != null) {
				Files.write(saved.toPath(), content.getBytes(StandardCharsets.UTF_8));
			} else {
				saved.delete();
			}
			screen = UserActions.open(device, Audio322861.class);
			// The reason is STALE for JSON content, ERROR_LOADING for other text, and NOT_FOUND
			// when the file was deleted.
			String why = content == null ? "NOT_FOUND" : content.startsWith("{") ? "STALE" : "ERROR_LOADING";
			assertEquals(List.of("PLAYLIST_NOT_LOADED " + why, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
			assertEquals(5, rows(screen.get()));
		}
	}

	@Test
	public void refreshExpandsAgainWithItsSpinner() {
		Activity screen = UserActions.open(device, Audio322861.class).get();
		broadcasts();
		UserActions.choose(screen, R.id.refresh);
		MenuItem refresh = UserActions.optionsMenu(screen).findItem(R.id.refresh);
		// The refresh item's action view stays expanded while expanding runs, since the worker has
		// not yet been settled.
		assertTrue(refresh.isActionViewExpanded());
		device.settle();
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(5, rows(screen));

		// With the stream host stopped, expanding fails. The spinner closes, but the screen stays
		// open and keeps its five rows.
		StreamHostRule.stop();
		UserActions.choose(screen, R.id.refresh);
		device.settle();
		assertEquals("a playlist that can't be fetched", List.of("ERROR ERROR_EXPANDING"), broadcasts());
		assertFalse(refresh.isActionViewExpanded());
		assertFalse(screen.isFinishing());
		assertEquals(5, rows(screen));
	}

	/**
	 * Finds a static method by exact return and parameter types and opens it for reflection. If
	 * several methods match, the first in getDeclaredMethods order wins, and that order is not
	 * specified.
	 */
	private static Method staticMethod(Class<?> manager, Class<?> returns, Class<?>... parameters) {
		for (Method method : manager.getDeclaredMethods()) {
			if (java.lang.reflect.Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
					&& java.util.Arrays.equals(method.getParameterTypes(), parameters)) {
				method.setAccessible(true);
				return method;
			}
		}
		throw new AssertionError(manager + " has no static playlist accessor");
	}

	@Test
	public void everyManagerExpandsSavesLoadsAndCancelsThroughItsIntents() throws Exception {
		for (Class<? extends Activity> type : MainActivity.SCREENS) {
			String name = type.getSimpleName();
			// Each screen's manager class is named after the screen with "_PlaylistManager"
			// appended.
			Class<?> manager = Class.forName(type.getName() + "_PlaylistManager");
			Method setPlaylist = staticMethod(manager, void.class, Playlist.class);
			Method getPlaylist = staticMethod(manager, Playlist.class);
			String action = "com.Syrefen.Burung.Pleci.Lombok.Terbaru." + name + ".PlaylistManager.action.";
			String file = name + "_test.json";
			// Gives the manager a playlist holding only its id, which an EXPAND intent then fills.
			Playlist.Builder skeleton = new Playlist.Builder(device.app);
			skeleton.id = name + "/playlist";
			setPlaylist.invoke(null, skeleton.build());
			Intent expand = new Intent(action + "EXPAND", null, device.app, manager)
					.putExtra(EXTRA + "FILENAME", file)
					.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
			for (String kind : new String[]{"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
				// Builds the resource array name: "TRACK_TYPES" becomes "track_types" and then
				// "types", giving name + "_track_types"; the other kinds keep their lower-case
				// name.
				String array = name + "_track_" + kind.toLowerCase().replace("track_", "");
				expand.putExtra(EXTRA + kind + "_RES_ID", device.app.getResources().getIdentifier(array, "array", device.app.getPackageName()));
			}
			device.app.startService(expand);
			device.settle();
			assertEquals(name, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
			assertTrue(new File(device.app.getFilesDir(), file).exists());

			// Clears the static playlist, so LOAD must rebuild it from the file.
			setPlaylist.invoke(null, (Playlist) null);
			device.app.startService(new Intent(action + "LOAD", null, device.app, manager).putExtra(EXTRA + "FILENAME", file));
			device.settle();
			assertEquals(name, List.of("PLAYLIST_LOADED"), broadcasts());
			Playlist loaded = (Playlist) getPlaylist.invoke(null);
			assertNotNull(loaded);
			assertEquals(device.app.getResources().getStringArray(device.app.getResources().getIdentifier(
					name + "_track_titles", "array", device.app.getPackageName()))[0], loaded.getItem(0).title);

			device.app.startService(expand);
			// Both intents reach onStartCommand in one pass before the worker looper runs, so the
			// cancel arrives while the expand is still queued.
			device.app.startService(new Intent(action + "CANCEL", null, device.app, manager));
			device.settle();
			assertEquals(name, List.of("ERROR CANCELLED_EXPANDING"), broadcasts());

			// Without a playlist to expand, EXPAND fails, and the failure is both broadcast and
			// kept as STATUS in the manager's preferences.
			setPlaylist.invoke(null, (Playlist) null);
			device.app.startService(expand);
			device.settle();
			assertEquals(name, List.of("ERROR ERROR_EXPANDING"), broadcasts());
			assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), device.app.getSharedPreferences(
					"com.Syrefen.Burung.Pleci.Lombok.Terbaru." + name + ".PlaylistManager", Context.MODE_PRIVATE)
					.getString("STATUS", null));
		}
	}
}
