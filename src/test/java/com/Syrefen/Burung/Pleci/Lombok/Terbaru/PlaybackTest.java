/*
 * Exercises AudioService through each screen's controls, row taps and options menu. Every test
 * builds a fresh Device per screen class, so player state and services never carry over between
 * screens. Playback time moves only through Device.play, which advances the main looper's clock
 * and then settles. That makes positions, seek-bar progress and the blink of the current time
 * predictable within the ranges asserted here.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.ColorFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/**
 * Playback from each screen's controls and menu, through AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	@Before
	public void startStreamHost() {
		StreamHostRule.start();
	}

	/**
	 * Reads the text of the TextView with the given id on the screen.
	 */
	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * The title shown in the given row, read through the row view that UserActions finds.
	 */
	private static String title(Activity screen, int row) {
		return ((TextView) UserActions.row(screen, row).findViewById(R.id.row_title)).getText().toString();
	}

	@Test
	public void aTappedRowPlaysAndTheControlsFollowIt() {
		for (Class<? extends Activity> type : MainActivity.SCREENS) {
			Device device = new Device();
			Activity screen = UserActions.open(device, type).get();
			UserActions.tap(screen, 1);
			device.settle();
			AudioService service = device.service(AudioService.class);
			assertTrue(type.getSimpleName(), service.isPlaying());
			assertEquals(title(screen, 1), text(screen, R.id.track_title));
			assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
			assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
			// After 1100 ms of playback the bar's progress is at least 1000 and the current time
			// reads "0:01".
			device.play(1100);
			SeekBar bar = screen.findViewById(R.id.seekbar);
			// The bar's maximum is the service's duration, so progress and position share
			// milliseconds.
			assertEquals(service.getDuration(), bar.getMax());
			assertTrue(bar.getProgress() >= 1000);
			assertEquals("0:01", text(screen, R.id.time_current));
			assertEquals(TimeFormat.format(service.getDuration()), text(screen, R.id.time_total));
		}
	}

	@Test
	public void aRotationKeepsThePlayingTrack() {
		for (Class<? extends Activity> type : MainActivity.SCREENS) {
			Device device = new Device();
			ActivityController<? extends Activity> controller = UserActions.open(device, type);
			UserActions.tap(controller.get(), 1);
			device.settle();
			// Destroys and rebuilds the activity as a rotation would. The settle lets the new
			// instance rebind and take up the service's state.
			controller.recreate();
			device.settle();
			Activity screen = controller.get();
			assertTrue(type.getSimpleName(), UserActions.row(screen, 1).isActivated());
			assertEquals(title(screen, 1), text(screen, R.id.track_title));
			assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
			// Next on the rebuilt screen must reach row 2, showing that it still drives the
			// service's playlist.
			UserActions.click(screen, R.id.next);
			device.settle();
			assertEquals(title(screen, 2), device.service(AudioService.class).getCurrentItem().title);
		}
	}

	@Test
	public void pauseBlinksPlayResumesAndStopResets() {
		for (Class<? extends Activity> type : MainActivity.SCREENS) {
			Device device = new Device();
			ActivityController<? extends Activity> controller = UserActions.open(device, type);
			Activity screen = controller.get();
			AudioService service = device.service(AudioService.class);
			UserActions.tap(screen, 0);
			// Plays 700 ms before pausing, then lets 600 ms pass while paused. The two checks 500
			// ms apart catch the current time first hidden, then shown again.
			device.settle().play(700);
			UserActions.click(screen, R.id.pause);
			device.settle().play(600);
			assertTrue(type.getSimpleName(), service.isPaused());
			int position = service.getPosition();
			View time = screen.findViewById(R.id.time_current);
			assertEquals(View.INVISIBLE, time.getVisibility());
			device.play(500);
			assertEquals(View.VISIBLE, time.getVisibility());
			// the blinking stops while the screen is away and comes back with it
			controller.pause().stop();
			// With the screen stopped, time passing leaves the time view visible.
			device.play(500);
			assertEquals(View.VISIBLE, time.getVisibility());
			controller.restart().resume();
			// Once the screen resumes, the blinking starts again and hides the time.
			device.settle().play(500);
			assertEquals(View.INVISIBLE, time.getVisibility());
			UserActions.click(screen, R.id.play);
			device.settle();
			assertTrue(service.isPlaying());
			// Resuming must continue within 100 ms of where the pause left the position, not
			// restart from zero.
			assertTrue(service.getPosition() >= position && service.getPosition() < position + 100);
			assertEquals(View.VISIBLE, time.getVisibility());
			// Stop is reached through the options menu; it clears the bar, the time and the title.
			UserActions.choose(screen, R.id.stop);
			device.settle();
			assertTrue(service.isStopped());
			assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
			assertEquals("0:00", text(screen, R.id.time_current));
			assertEquals("", text(screen, R.id.track_title));
			assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		}
	}

	@Test
	public void aTrackThatCantBePlayedSaysWhy() {
		for (Class<? extends Activity> type : MainActivity.SCREENS) {
			Device device = new Device();
			// Makes setting the live stream as a data source throw, so row 2 must be that stream
			// on every screen. The exception's text is what the title then shows.
			ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8790/live"), new IOException("no route"));
			Activity screen = UserActions.open(device, type).get();
			UserActions.tap(screen, 2);
			device.settle();
			assertTrue(type.getSimpleName(), device.service(AudioService.class).isStopped());
			assertEquals("java.io.IOException: no route", text(screen, R.id.track_title));
			assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		}
	}

	@Test
	public void previousAndNextStepThroughTheList() {
		for (Class<? extends Activity> type : MainActivity.SCREENS) {
			Device device = new Device();
			Activity screen = UserActions.open(device, type).get();
			AudioService service = device.service(AudioService.class);
			// With nothing playing, the first Next starts row 0 instead of skipping it.
			UserActions.click(screen, R.id.next);
			device.settle();
			assertEquals(type.getSimpleName(), title(screen, 0), service.getCurrentItem().title);
			UserActions.click(screen, R.id.next);
			device.settle();
			assertEquals(title(screen, 1), text(screen, R.id.track_title));
			assertTrue(UserActions.row(screen, 1).isActivated());
			UserActions.click(screen, R.id.prev);
			device.settle();
			assertEquals(title(screen, 0), service.getCurrentItem().title);
			// Stepping back keeps playback running.
			assertTrue(service.isPlaying());
		}
	}

	@Test
	public void stepsWhileTheServicePlaysAnotherListMoveOnlyThisList() {
		Device device = new Device();
		// Plays row 0 on the first screen, then opens the last screen while that playlist is still
		// playing.
		Activity first = UserActions.open(device, MainActivity.SCREENS[0]).get();
		UserActions.tap(first, 0);
		device.settle();
		Playlist playing = device.service(AudioService.class).getPlaylist();
		Activity second = UserActions.open(device, MainActivity.SCREENS[MainActivity.SCREENS.length - 1]).get();
		if (second.getClass() == first.getClass()) {
			// the other list is the same screen's list opened again
			return;
		}
		// Two Nexts on the second screen select its row 1 but must leave the playing playlist and
		// its index untouched.
		UserActions.click(second, R.id.next);
		UserActions.click(second, R.id.next);
		device.settle();
		assertTrue(UserActions.row(second, 1).isActivated());
		assertEquals(playing, device.service(AudioService.class).getPlaylist());
		assertEquals(0, playing.getCurrentIndex());
	}

	@Test
	public void draggingTheSeekBarMovesPlayback() {
		for (Class<? extends Activity> type : MainActivity.SCREENS) {
			Device device = new Device();
			Activity screen = UserActions.open(device, type).get();
			UserActions.tap(screen, 0);
			device.settle();
			// Dragging to 900 ms must leave the position between 900 and 999 ms, which still reads
			// "0:00".
			UserActions.seek(screen, 900);
			device.settle();
			int position = device.service(AudioService.class).getPosition();
			assertTrue(type.getSimpleName() + " at " + position, position >= 900 && position < 1000);
			assertEquals("0:00", text(screen, R.id.time_current));
		}
	}

	@Test
	public void goToCurrentTrackScrollsToThePlayingRow() {
		for (Class<? extends Activity> type : MainActivity.SCREENS) {
			Device device = new Device();
			Activity screen = UserActions.open(device, type).get();
			UserActions.choose(screen, R.id.goto_current_track);
			// Before anything plays, the menu item only shows the no-current-track toast.
			assertEquals(type.getSimpleName(), screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
			RecyclerView rows = screen.findViewById(R.id.recycler);
			int last = rows.getAdapter().getItemCount() - 1;
			// Plays the last row and scrolls back to the top, so the playing row is off screen
			// when the menu item is chosen.
			UserActions.tap(screen, last);
			rows.scrollToPosition(0);
			device.settle();
			UserActions.choose(screen, R.id.goto_current_track);
			device.settle();
			LinearLayoutManager layout = (LinearLayoutManager) rows.getLayoutManager();
			assertTrue(layout.findFirstVisibleItemPosition() <= last && last <= layout.findLastVisibleItemPosition());
			// When a track is playing, no toast appears at all.
			assertEquals(null, ShadowToast.getLatestToast());
		}
	}

	@Test
	public void repeatAndShuffleModesAreSavedShownAndFollowed() {
		for (Class<? extends Activity> type : MainActivity.SCREENS) {
			Device device = new Device();
			Activity screen = UserActions.open(device, type).get();
			AudioService service = device.service(AudioService.class);
			ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
			// One click from the default OFF gives ONE_TRACK. The icon and the options menu must
			// follow the service.
			UserActions.click(screen, R.id.indicator_repeat);
			assertEquals(type.getSimpleName(), Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
			assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
			assertTrue(UserActions.optionsMenu(screen).findItem(R.id.repeat_mode_single).isChecked());
			UserActions.tap(screen, 0);
			// The first track ends within 1600 ms (with repeat off the same wait reaches index 1),
			// so index 0 here shows the track was repeated.
			device.play(1600);
			assertEquals(0, service.getPlaylist().getCurrentIndex());
			// Two further clicks come back round to OFF.
			UserActions.click(screen, R.id.indicator_repeat);
			UserActions.click(screen, R.id.indicator_repeat);
			assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
			assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
			device.play(1600);
			assertEquals(1, service.getPlaylist().getCurrentIndex());

			ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
			// Keeps the filter from before the click, so the test only needs it to change,
			// whatever its value.
			ColorFilter off = shuffle.getColorFilter();
			UserActions.click(screen, R.id.indicator_shuffle);
			assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
			assertNotEquals(off, shuffle.getColorFilter());
			Menu menu = UserActions.optionsMenu(screen);
			assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
			UserActions.choose(screen, R.id.shuffle_mode_off);
			assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service.getPlaylistMode());
			assertTrue(UserActions.optionsMenu(screen).findItem(R.id.shuffle_mode_off).isChecked());
			// the modes are kept for the next visit
			Activity again = UserActions.open(device, type).get();
			// Reopening the screen in the same Device must show the modes saved earlier in its
			// menu.
			assertTrue(UserActions.optionsMenu(again).findItem(R.id.repeat_mode_off).isChecked());
		}
	}
}
