/*
 * Plays the current track of a shared Playlist with one MediaPlayer. Start commands move the
 * playlist's cursor and call playCurrent, which loads the asset or url and prepares it
 * asynchronously; onPrepared starts playback, onCompletion asks the playlist for the next track,
 * and errors stop. Every state change goes through setState, which copies the state into the
 * playlist object that screens also hold and broadcasts it. Track, now-playing text, position and
 * error broadcasts go out the same way, limited to this app's package.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays a screen's playlist. Screens bind to it for its state and start it with the play, pause,
 * stop, previous and next actions; it reports what it does in broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlaybackState {Preparing, Playing, Paused, Stopped}

	static final String PREFIX = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.";
	static final String ACTION_START = PREFIX + "audio.action.START";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/** Player type of the next start; 0 is the app's own player (PlayerType.STREAM). */
	public int playerType;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Created on the first playCurrent with this service as its listeners, reused for every track
	 * after reset, and released only in onDestroy.
	 */
	private MediaPlayer player;
	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	/**
	 * True only between onPrepared and the next reset; position, duration, seeking and resume
	 * check it, so they never use a player that holds no prepared track.
	 */
	private boolean prepared;
	private boolean resumeOnStart;
	/**
	 * Set by stop from the player's position, applied by onPrepared only when resumeOnStart is on,
	 * and cleared after each prepare and at the end of a track.
	 */
	private int resumePosition;

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A missing intent or action does nothing; with START_NOT_STICKY a killed service is not
		// recreated unless new start intents are pending.
		String action = intent != null ? intent.getAction() : null;
		if (action == null) {
			return START_NOT_STICKY;
		}
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (action.equals(getPlayAction())) {
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			// Paused with no index, or with the index already current, resumes in place; any other
			// PLAY reloads a track. Example: paused on row 2, PLAY with index 2 resumes, while
			// index 4 loads row 4.
			if (state == PlaybackState.Paused && (index == -1 || playlist.isCurrentIndex(index))) {
				resume();
			} else if (playlist != null) {
				// An invalid index falls back to the current row, or to row 0 when none is set:
				// current -1 and index -1 give max(-1, 0) = 0.
				playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : Math.max(playlist.getCurrentIndex(), 0));
				playCurrent();
			}
		} else if (action.equals(getPauseAction())) {
			pause();
		} else if (action.equals(getStopAction())) {
			stop();
		} else if (action.equals(getPreviousAction())) {
			if (playlist != null) {
				// On a non-empty list previous always lands on a row, so the track always reloads;
				// on the first row with repeat off this restarts it.
				playlist.previous();
				playCurrent();
			}
		} else if (action.equals(getNextAction())) {
			// next returns false at the end of the list unless all tracks repeat, and then the
			// playing track carries on.
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				playCurrent();
			}
		}
		return START_NOT_STICKY;
	}

	String getPlayAction() {
		return PREFIX + "audio.action.PLAY";
	}

	String getPauseAction() {
		return PREFIX + "audio.action.PAUSE";
	}

	String getStopAction() {
		return PREFIX + "audio.action.STOP";
	}

	String getPreviousAction() {
		return PREFIX + "audio.action.PREVIOUS";
	}

	String getNextAction() {
		return PREFIX + "audio.action.NEXT";
	}

	Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * A new list stops the track of the old one; the same list keeps playing.
	 */
	void setPlaylist(Playlist newPlaylist) {
		// matches compares ids, so a rebuilt list of the same screen keeps playing, while a list
		// of another screen, or null, stops the current track first.
		if (playlist != null && !playlist.matches(newPlaylist)) {
			stop();
		}
		playlist = newPlaylist;
		if (playlist != null) {
			// The service's repeat mode and state overwrite the new list's own values, so they
			// survive a swap of lists.
			playlist.repeatMode = repeatMode;
			playlist.playerState = state;
		}
	}

	/**
	 * Whether a track that starts again resumes where it was stopped.
	 */
	void setResumeOnStart(boolean resume) {
		resumeOnStart = resume;
	}

	PlaybackState getState() {
		return state;
	}

	boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	boolean isPrepared() {
		return prepared;
	}

	boolean isStreaming() {
		AudioItem item = getCurrentItem();
		return item != null && item.isRemote() && state != PlaybackState.Stopped;
	}

	void setRepeatMode(Playlist.RepeatMode mode) {
		repeatMode = mode;
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	Playlist.RepeatMode getRepeatMode() {
		return repeatMode;
	}

	Playlist.PlaylistMode getPlaylistMode() {
		return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
	}

	AudioItem getCurrentItem() {
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	String getNowPlayingText() {
		AudioItem item = getCurrentItem();
		if (item == null || state == PlaybackState.Stopped) {
			return getString(R.string.no_track);
		}
		// A null or empty title falls back to the uri.
		return item.title != null && item.title.length() > 0 ? item.title : item.uri;
	}

	/**
	 * Milliseconds into the track, or -1 when nothing is loaded.
	 */
	int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/**
	 * The track's length in milliseconds, or -1 when unknown.
	 */
	int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	/**
	 * Ignored until prepared; the broadcast carries the requested millis, not the position the
	 * player settles on.
	 */
	void seekTo(int millis) {
		if (prepared) {
			player.seekTo(millis);
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, millis);
			broadcast(intent);
		}
	}

	private void playCurrent() {
		AudioItem item = getCurrentItem();
		// No current item, as with an empty list or row -1, stops playback instead.
		if (item == null) {
			stop();
			return;
		}
		if (player == null) {
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		}
		// reset returns the player to idle, where setDataSource is accepted, and prepared stays
		// false until the new track reports ready.
		player.reset();
		prepared = false;
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// Asset tracks live under the playlist's folder: folder "songs" and uri "a.mp3"
				// open "songs/a.mp3"; with no folder the uri is the asset path itself.
				String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
				try (AssetFileDescriptor descriptor = getAssets().openFd(path)) {
					player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
							descriptor.getLength());
				}
			} else {
				player.setDataSource(item.uri);
			}
		} catch (IOException | IllegalStateException e) {
			// A track that can't be opened goes straight to reportError without preparing, leaving
			// the service Stopped.
			reportError(e.toString());
			return;
		}
		// Listeners learn of the Preparing state, the new track and its text before prepareAsync,
		// which returns at once; onPrepared or onError follows later.
		setState(PlaybackState.Preparing);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		broadcastNowPlayingText();
		player.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		prepared = true;
		if (resumeOnStart && resumePosition > 0) {
			// Seeking before start makes a restarted track begin at its saved position.
			player.seekTo(resumePosition);
		}
		resumePosition = 0;
		player.start();
		setState(PlaybackState.Playing);
		broadcastNowPlayingText();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		resumePosition = 0;
		// With ONE_TRACK, next(END_OF_TRACK) keeps the same row and returns true, so the track
		// replays; at the end of the list without ALL_TRACKS playback stops.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.END_OF_TRACK)) {
			playCurrent();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		reportError("MediaPlayer error " + what + " (" + extra + ")");
		// Returning true marks the error as handled, so MediaPlayer does not follow it with
		// onCompletion, which would move on to the next track.
		return true;
	}

	private void resume() {
		if (prepared) {
			player.start();
			setState(PlaybackState.Playing);
		}
	}

	private void pause() {
		// Only a playing track can pause, so Paused always means a prepared player that resume can
		// start again.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		if (player != null) {
			// Saving the position before reset is what lets setResumeOnStart continue the track
			// where it stopped.
			resumePosition = prepared ? player.getCurrentPosition() : 0;
			player.reset();
		}
		prepared = false;
		if (state != PlaybackState.Stopped) {
			setState(PlaybackState.Stopped);
			broadcastNowPlayingText();
		}
	}

	private void reportError(String message) {
		// Unlike stop, an error saves no resume position and always broadcasts Stopped, even when
		// already stopped.
		if (player != null) {
			player.reset();
		}
		prepared = false;
		setState(PlaybackState.Stopped);
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(intent);
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
	}

	private void broadcastNowPlayingText() {
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		// Only this app's receivers get these, and their intent filters must list the default
		// category, since every category on an intent must appear in a filter for it to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
}
