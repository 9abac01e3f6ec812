/*
 * Checks how a Playlist moves its current index under the repeat modes and under shuffle, on a
 * three-track list. The single test walks one list through every mode in turn, so each step starts
 * from the index the step before left behind.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

/**
 * The rules by which the current track moves on.
 */
public class PlaylistTest {
	private static Playlist threeTracks() {
		// Each of the four arrays holds one entry per track, in the same order, so index 0 is
		// "a.wav" titled "A".
		Playlist.Builder builder = new Playlist.Builder(null);
		builder.id = "list";
		return builder.addTracks(new String[]{"a.wav", "b.wav", "c.wav"}, new String[]{"A", "B", "C"},
				new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"}).build();
	}

	@Test
	public void stepsFollowTheRepeatAndShuffleModes() {
		Playlist list = threeTracks();
		list.setCurrentIndex(2);
		// No repeat mode has been set yet, so at the last index an end of track has nowhere to go
		// and next returns false.
		assertFalse("the last track ends the list", list.next(Playlist.AdvanceReason.END_OF_TRACK));
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// With all tracks repeating, the end of index 2 wraps round to index 0.
		assertTrue(list.next(Playlist.AdvanceReason.END_OF_TRACK));
		assertEquals(0, list.getCurrentIndex());
		list.previous();
		assertEquals("all tracks repeat backwards too", 2, list.getCurrentIndex());
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(list.next(Playlist.AdvanceReason.END_OF_TRACK));
		assertEquals("one track repeats when it ends", 2, list.getCurrentIndex());
		// One-track repeat only holds the index for END_OF_TRACK; previous still steps back, here
		// from 2 to 1.
		list.previous();
		assertEquals("a manual step moves on", 1, list.getCurrentIndex());
		list.repeatMode = Playlist.RepeatMode.OFF;
		list.setCurrentIndex(0);
		list.previous();
		assertEquals("the first track stays first", 0, list.getCurrentIndex());

		list.playlistMode = Playlist.PlaylistMode.SHUFFLE;
		Set<Integer> played = new HashSet<>();
		// Index -1 puts no track in play before the first step, so the first MANUAL step can pick
		// any of the three.
		list.setCurrentIndex(-1);
		// The loop runs until next returns false; a repeated index makes the set's add return
		// false and fails the test.
		while (list.next(Playlist.AdvanceReason.MANUAL)) {
			assertTrue("each track plays once", played.add(list.getCurrentIndex()));
		}
		assertEquals(3, played.size());
	}
}
