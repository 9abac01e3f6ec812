package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This IntentService loads, expands and saves the playlist data in a background thread,
 * so that the application stays responsive while this work is done.
 */
public class Audio322871_PlaylistManager extends IntentService {

	/** Extra data: the filename of the playlist to load or save */
	public static final String EXTRA_FILENAME = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME";

	/** Extra data: the maximum age (in milliseconds) of the saved playlist data file */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Extra data: an id (resource identifier) for a String array of files */
	public static final String EXTRA_FILES_RES_ID = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILES_RES_ID";

	/** Extra data: an id (resource identifier) for a String array of titles */
	public static final String EXTRA_TITLES_RES_ID = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.TITLES_RES_ID";

	/** Extra data: an id (resource identifier) for a String array of descriptions */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Extra data: an id (resource identifier) for a String array of track types */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Extra data: the id of the playlist */
	public static final String EXTRA_PLAYLIST_ID = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.PLAYLIST_ID";

	/** Extra data: the status of the current action */
	public static final String EXTRA_STATUS = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.STATUS";

	/** Extra data: a flag that indicates if the playlist is to be saved after it has been expanded */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Action: start playlist loading process*/
	public static final String ACTION_LOAD = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322871.PlaylistManager.action.LOAD";

	/** Action: expand the active playlist to a full playlist */
	public static final String ACTION_EXPAND = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322871.PlaylistManager.action.EXPAND";

	/** Action: save the active playlist */
	public static final String ACTION_SAVE = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322871.PlaylistManager.action.SAVE";

	/** Action: cancel the current actions */
	public static final String ACTION_CANCEL = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322871.PlaylistManager.action.CANCEL";

	/** Broadcast: The playlist is loaded and ready */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322871.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/** Broadcast: The playlist could not be loaded */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** Broadcast: The playlist has been expanded */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322871.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** Broadcast: The playlist has been saved */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322871.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** Broadcast: An error has occured during playlist loading, expanding or saving */
	public static final String BROADCAST_ERROR = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322871.PlaylistManager.broadcast.ERROR";

	/**
	 * Status is kept in private shared preferences so that the static queries below can read it
	 * from any component with a ContextWrapper, even when the service is not running.
	 */
	private static final String SHARED_PREFS = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322871.PlaylistManager";
	private static final String SHARED_PREF_STATUS = "STATUS";

	/**
	 * Static so that getPlaylist() returns the last loaded or expanded playlist after this service
	 * instance has been destroyed. It is only replaced on success.
	 */
	private static Playlist mPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader mPlaylistLoader;
	private volatile Playlist.PlaylistExpander mPlaylistExpander;
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	private volatile boolean mCancelled;

	/**
	 * Creates a PlaylistManager.
	 */
	public Audio322871_PlaylistManager() {
		super("Audio322871_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return mPlaylist;
	}

	static void setPlaylist(Playlist playlist) {
		mPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Only setStatus writes this key, always
	 * with a constant's name, so valueOf gets a valid name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(SHARED_PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving(), because an expand may be
	 * followed by a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// this method is called with the background thread
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// load a playlist file and parse it
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 24 hours, 3,600,000 * 24 = 86,400,000 ms.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 3600000L * 24); // 24 hours
				if (filename != null && !"".equals(filename)) {
					// load and parse the playlist
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading. A cancelled load reports
					// CANCELLED_LOADING and leaves the previous playlist in place.
					if (mCancelled || (mPlaylistLoader != null && mPlaylistLoader.isCancelled())
							|| (mPlaylistExpander != null && mPlaylistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
						return;
					}
					if (playlist != null) {
						// send an intent that indicates the playlist is loaded and ready for use.
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast is sent, so receivers
							// that call getPlaylist() see the new list.
							mPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					} else {
						// send an intent that the playlist has not been loaded
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// This carries the status set by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING. If the loader failed without an exception, it is still
						// LOADING.
						i.putExtra(EXTRA_STATUS, mStatus.name());
						i.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(i);
					}
				} else {
					// broadcast error
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expanding works on the current static playlist. With no playlist loaded, the
				// error carries neither a filename nor an id.
				Playlist simpleList = mPlaylist;
				String playlistId = null;
				if (simpleList != null) {
					playlistId = simpleList.id;
					// All four resource extras are needed. Resources.getStringArray throws
					// Resources.NotFoundException for an id it does not know, including the
					// default 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (mCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, simpleList.id);
						return; // do not expand playlist
					}
					if (simpleList != null) {
						// load all resources and create new expanded playlist
						Resources res = getResources();
						if (res != null) {
							mPlaylistExpander = new Playlist.PlaylistExpander(simpleList.id, simpleList.title);
							if (mPlaylistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								mPlaylistExpander.description = simpleList.description;
								mPlaylistExpander.creator = simpleList.creator;
								mPlaylistExpander.imageUrl = simpleList.imageUrl;
								mPlaylistExpander.infoUrl = simpleList.infoUrl;
								playlist = mPlaylistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives while the expander is building discards its result,
					// and the previous playlist stays active.
					if ((mPlaylistExpander != null && mPlaylistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							mPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(i);
						}
						// The save runs only after the EXPANDED broadcast, so the status moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(mPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left running. Only a load or parse in progress is cancelled.
		if (mStatus != PlaylistStatus.SAVING) {
			if (mPlaylistLoader != null && (mPlaylistLoader.isPending() || mPlaylistLoader.isRunning())) {
				mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (mPlaylistExpander != null && (mPlaylistExpander.isPending() || mPlaylistExpander.isRunning())) {
			mPlaylistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents and handles them one at a time, so a cancel must act here
		// on the main thread to stop the work already in progress. mCancelled stays set for the
		// rest of this instance's life.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// stop any running load or expand
			mCancelled = true;
			if (mPlaylistLoader != null) {
				mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (mPlaylistExpander != null) {
				mPlaylistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		mPlaylistLoader = new Playlist.PlaylistLoader();
		if (mPlaylistLoader != null) {
			try {
				// load the playlist data
				long now = System.currentTimeMillis();
				mPlaylistLoader.load(Audio322871_PlaylistManager.this, filename);
				if (mPlaylistLoader.isCancelled() || mPlaylistLoader.hasFailed()) {
					return playlist;
				}
				long age = now - mPlaylistLoader.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					// do not continue parsing if the saved data is too old
					playlist = null;
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// parse the playlist data
				playlist = mPlaylistLoader.toPlaylist(Audio322871_PlaylistManager.this);
				setStatus(PlaylistStatus.FRESH);
			} catch (final FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a missing or empty filename falls through to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			mPlaylistLoader = new Playlist.PlaylistLoader(playlist);
			if (mPlaylistLoader != null) {
				try {
					mPlaylistLoader.save(Audio322871_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(i);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a getStatus() call made right after this already sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		mStatus = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current mStatus, so setStatus must be called before sendError.
	 */
	private void sendError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, mStatus.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(i);
	}
}
