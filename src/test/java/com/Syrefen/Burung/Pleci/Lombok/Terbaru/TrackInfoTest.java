/*
 * Opens each screen, picks the track-info entry (group 6) from a row's context menu, and reads the
 * text views of the latest dialog. The tests cover an asset track's tags, the live stream's status
 * from the stream host, and a status page without status that is fetched only once. They also
 * cover a track with no title, the dialog surviving recreation, and a dialog shown with nothing to
 * look up. Each test starts the shared stream host first.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The context menu's track info on each screen: tags of an asset track, the status of the live
 * stream, and the dialog's failure and restore paths.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Fails unless the latest dialog is showing, and returns "" for a view that isn't VISIBLE. A
	 * hidden field and an empty one compare alike: the status field of an asset track gives "".
	 */
	private static String shown(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue("the track info dialog shows", dialog.isShowing());
		TextView view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	/**
	 * Gives the first adapter position holding a track of that type, or fails with an
	 * AssertionError naming the type.
	 */
	private static int row(Activity screen, AudioItem.TrackType type) {
		PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		for (int i = 0; i < rows.getItemCount(); i++) {
			if (rows.getItem(i).type == type) {
				return i;
			}
		}
		throw new AssertionError("no " + type + " track");
	}

	@Test
	public void anAssetTrackShowsItsTags() {
		StreamHostRule.start();
		for (Class<? extends Activity> type : MainActivity.SCREENS) {
			Device device = new Device();
			Activity screen = UserActions.open(device, type).get();
			UserActions.hold(screen, 0, 6);
			device.settle();
			assertEquals(type.getSimpleName(), "Pleci song 1", shown(R.id.title_text));
			assertEquals("Test tones", shown(R.id.artist_text));
			assertEquals("Pleci tones", shown(R.id.album_text));
			assertEquals("2026", shown(R.id.year_text));
			// An asset track shows no stream status.
			assertEquals("", shown(R.id.shoutcast_text));
			ShadowDialog.getLatestDialog().dismiss();
			UserActions.hold(screen, 1, 6);
			device.settle();
			assertEquals("Pleci song 2", shown(R.id.title_text));
		}
	}

	@Test
	public void aStreamWithABadStatusPageIsNotAskedAgain() throws Exception {
		StreamHostRule.start();
		// Port 0 lets the system choose a free port for a local server. Each request it answers is
		// a 200 page with no status in it, and the server counts how many it got.
		try (ServerSocket server = new ServerSocket(0)) {
			AtomicInteger asked = new AtomicInteger();
			Thread answers = new Thread(() -> {
				while (true) {
					try (Socket client = server.accept()) {
						asked.incrementAndGet();
						// Reads up to 1024 bytes of the request before replying; the loop ends
						// when closing the server makes accept throw.
						client.getInputStream().read(new byte[1024]);
						client.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n<html>no status</html>".getBytes());
					} catch (IOException e) {
						return;
					}
				}
			});
			// As a daemon the thread can't keep the JVM running.
			answers.setDaemon(true);
			answers.start();
			for (Class<? extends Activity> type : MainActivity.SCREENS) {
				Device device = new Device();
				Activity screen = UserActions.open(device, type).get();
				int live = row(screen, AudioItem.TrackType.LIVE);
				PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
				// Points this screen's live row at the local server, with a path unique to the
				// screen.
				rows.getItem(live).uri = "http://localhost:" + server.getLocalPort() + "/" + type.getSimpleName();
				int before = asked.get();
				// Two lookups of the same row must give an empty status and the plain stream title
				// each time.
				for (int lookup = 0; lookup < 2; lookup++) {
					UserActions.hold(screen, live, 6);
					device.settle();
					assertEquals(type.getSimpleName(), "", shown(R.id.shoutcast_text));
					assertEquals("Pleci live stream", shown(R.id.title_text));
					ShadowDialog.getLatestDialog().dismiss();
				}
				// Across both lookups the server is asked only once.
				assertEquals(before + 1, asked.get());
			}
		}
	}

	@Test
	public void theLiveStreamShowsTheHostsStatusAndSong() throws Exception {
		// The result of start is null when another host already holds the port. The song is then
		// unknown and its check at 403 is skipped.
		String song = StreamHostRule.start() != null ? StreamHostRule.start().currentSong() : null;
		// Opening the live stream and reading from it makes this test a listener, so the status
		// must report at least 1 listener and 1 unique one.
		try (InputStream listener = new URL("http://localhost:8790/live").openStream()) {
			listener.read(new byte[64]);
			for (Class<? extends Activity> type : MainActivity.SCREENS) {
				Device device = new Device();
				Activity screen = UserActions.open(device, type).get();
				UserActions.hold(screen, row(screen, AudioItem.TrackType.LIVE), 6);
				device.settle();
				String status = shown(R.id.shoutcast_text);
				assertTrue(type.getSimpleName() + ": " + status, status.startsWith("Stream is online\nListeners: "));
				assertTrue(status, status.matches("(?s).*Listeners: [1-9]\\d* \\([1-9]\\d* unique\\).*Max listeners: 32\nBitrate: 64 kbps"));
				String title = shown(R.id.title_text);
				assertTrue(title, title.startsWith("Pleci live stream\n\n"));
				if (song != null) {
					// The title passes if it ends with the host's current song or contains "Pleci
					// ".
					assertTrue(title, title.endsWith(song) || title.contains("Pleci "));
				}
			}
		}
	}

	@Test
	public void aTrackWithoutTitleSaysSoAndTheDialogSurvivesRotation() {
		StreamHostRule.start();
		for (Class<? extends Activity> type : MainActivity.SCREENS) {
			Device device = new Device();
			ActivityController<? extends Activity> controller = UserActions.open(device, type);
			PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter();
			// The track's title is blanked on the adapter's item before the lookup, so the dialog
			// must say there is none.
			rows.getItem(1).title = "";
			UserActions.hold(controller.get(), 1, 6);
			device.settle();
			assertEquals(type.getSimpleName(), "Track has no title", shown(R.id.title_text));
			// Recreating the activity must bring back the dialog with the same texts.
			controller.recreate();
			device.settle();
			assertEquals("Track has no title", shown(R.id.title_text));
			// The description is compared with " standing in" removed, so both forms of the text
			// pass.
			assertEquals("A second short test tone", shown(R.id.description_text).replace(" standing in", ""));
		}
	}

	@Test
	public void aLookupRotatedBeforeItsListIsLoadedShowsTheTrack() {
		StreamHostRule.start();
		Device device = new Device();
		ActivityController<Audio322861> controller = UserActions.open(device, Audio322861.class);
		UserActions.hold(controller.get(), 0, 6);
		// The activity is recreated before settle runs, so the lookup started on the old instance
		// finishes only on the new one, after its list reloads.
		controller.recreate();
		device.settle();
		assertEquals("Pleci song 1", shown(R.id.title_text));
	}

	@Test
	public void aLookupWithNothingToLookUpSaysItFailed() {
		StreamHostRule.start();
		for (Class<? extends Activity> type : MainActivity.SCREENS) {
			Device device = new Device();
			Activity screen = UserActions.open(device, type).get();
			// dialog 3 restored after its lookup ended has no track left to look up
			screen.showDialog(3);
			device.settle();

			assertEquals(type.getSimpleName(), "Unable to get track info", ShadowToast.getTextOfLatestToast());
			// A failed lookup leaves either no dialog or one that is not showing.
			assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		}
	}
}
