/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome by broadcast. The Intent's action picks a branch in onHandleIntent. Loading goes through
 * loadPlaylist, saving through savePlaylist, and expanding builds a new playlist with
 * PlaylistExpander from string-array resources. The static currentPlaylist is shared with callers
 * through getPlaylist and setPlaylist. Every step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, which the static helpers read. Cancellation arrives in
 * onStartCommand on the main thread and flags the active loader and expander.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.Syrefen.Burung.Pleci.Lombok.Terbaru.Playlist.PlaylistExpander;
import com.Syrefen.Burung.Pleci.Lombok.Terbaru.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling playlist loading in a background thread and posting Intents indicating the result.
 */
public class Audio322865_PlaylistManager extends IntentService {
	/**
	 * Actions handled in onHandleIntent, except that ACTION_CANCEL does its work in onStartCommand
	 * and is a no-op once it reaches the queue.
	 */
	public static final String ACTION_LOAD = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322865.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322865.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322865.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322865.PlaylistManager.action.CANCEL";
	/**
	 * Result broadcasts; ERROR and PLAYLIST_NOT_LOADED carry the status name in EXTRA_STATUS, and
	 * the others carry a filename or playlist id.
	 */
	public static final String PLAYLIST_LOADED = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322865.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322865.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322865.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ERROR = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322865.PlaylistManager.broadcast.ERROR";
	/**
	 * Extra keys; the resource-id extras are read with a default of 0 when absent.
	 */
	static final String EXTRA_STATUS = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILENAME = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Private preferences file that holds the last status under PREF_STATUS, so other components
	 * can read it through getStatus.
	 */
	private static final String PREFS_NAME = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322865.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Used when a load Intent sets no EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long MAX_PLAYLIST_AGE = DateUtils.DAY_IN_MILLIS; // 1 day
	/**
	 * Static, so the playlist outlives this service instance and is visible through getPlaylist;
	 * load and expand write it, while expand and save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these fields on the worker thread.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * In-memory status that is reported by sendErrorBroadcast and the not-loaded broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	static void setPlaylist( Playlist pl ) {
		currentPlaylist = pl;
	}
	/**
	 * Returns UNKNOWN until a status has been stored; valueOf throws IllegalArgumentException if
	 * the stored string names no constant.
	 */
	static PlaylistStatus getStatus( ContextWrapper ctxWrapper ) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxWrapper.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if ( prefs != null && prefs.contains( PREF_STATUS ) )
			stat = PlaylistStatus.valueOf( prefs.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name() ) );
		return stat;
	}
	/**
	 * These helpers read the persisted status, so they reflect the last setStatus call even from
	 * another component.
	 */
	static boolean isLoadingOrExpanding( ContextWrapper ctxWrapper ) {
		PlaylistStatus stat = Audio322865_PlaylistManager.getStatus( ctxWrapper );
		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding( ContextWrapper ctxWrapper ) {
		PlaylistStatus stat = Audio322865_PlaylistManager.getStatus( ctxWrapper );
		return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding( ContextWrapper ctxWrapper ) {
		return Audio322865_PlaylistManager.getStatus( ctxWrapper ) == PlaylistStatus.EXPANDING;
	}

	public Audio322865_PlaylistManager() {
		// The name passed to IntentService names its worker thread.
		super( "Audio322865_PlaylistManager" );
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// Handled here because onStartCommand runs at once on the main thread, while queued
		// intents wait behind the one in progress; flagging the loader and expander lets a running
		// load or expand stop.
		if ( intent != null && ACTION_CANCEL.equals( intent.getAction() ) ) {
			cancelled = true;
			if ( playlistLoader != null )
				playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
			if ( playlistExpander != null )
				playlistExpander.cancel();
			// Stopping leads to onDestroy, which cancels any loader or expander still pending or
			// running.
			stopSelf();
		}
		// The cancel Intent is still passed on, so it is also queued and later reaches the empty
		// ACTION_CANCEL branch.
		return super.onStartCommand( intent, flags, startId );
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// The loader is left alone while the status is SAVING, so a save in progress is not
		// cancelled; only pending or running work is cancelled.
		if ( status != PlaylistStatus.SAVING && playlistLoader != null && ( playlistLoader.isPending() || playlistLoader.isRunning() ) )
			playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
		if ( playlistExpander != null && ( playlistExpander.isPending() || playlistExpander.isRunning() ) )
			playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * Run playlist loading in the background. Broadcast Intents to notify of result.
	 *
	 * @param intent The Intent that launched the service.
	 */
	@Override
	protected void onHandleIntent( Intent intent ) {
		if ( intent == null )
			return;
		final String action = intent.getAction();
		if ( ACTION_LOAD.equals( action ) ) {
			// LOADING is stored first, so isLoadingOrExpanding is true for the whole load.
			setStatus( PlaylistStatus.LOADING );
			final String filename = intent.getStringExtra( EXTRA_FILENAME );
			// maximum playlist age in milliseconds before it is considered stale
			final long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE );
			// A missing or empty filename fails at once with ERROR_LOADING; the error broadcast
			// has no filename extra when it is null.
			if ( filename == null || "".equals( filename ) ) {
				setStatus( PlaylistStatus.ERROR_LOADING );
				sendErrorBroadcast( filename, null );
			} else {
				final Playlist newPlaylist = loadPlaylist( filename, maxAgeMillis );
				// After the load, the cancel flag, the loader state and any expander state are all
				// checked, and any of them turns the result into CANCELLED_LOADING even if a
				// playlist was built.
				if ( cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled() ) {
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					sendErrorBroadcast( filename, null );
				} else if ( newPlaylist != null ) {
					if ( newPlaylist != null ) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( PLAYLIST_LOADED );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// The playlist is published before the broadcast so that PLAYLIST_LOADED
						// receivers can read it with getPlaylist; the status stays FRESH from
						// loadPlaylist.
						setPlaylist( newPlaylist );
						broadcastIntent.putExtra( EXTRA_FILENAME, filename );
						sendBroadcast( broadcastIntent );
					}
				} else {
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction( PLAYLIST_NOT_LOADED );
					notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
					// Carries STALE, NOT_FOUND or ERROR_LOADING. It is still LOADING if load()
					// ended cancelled or failed, because that path sets no status.
					notLoadedIntent.putExtra( EXTRA_STATUS, status.name() );
					notLoadedIntent.putExtra( EXTRA_FILENAME, filename );
					sendBroadcast( notLoadedIntent );
				}
			}
		} else if ( ACTION_EXPAND.equals( action ) ) {
			Playlist newPlaylist = null;
			setStatus( PlaylistStatus.EXPANDING );
			// Works on a local snapshot of the shared playlist, so a later setPlaylist does not
			// change it during the expand.
			final Playlist oldPlaylist = currentPlaylist;
			if ( oldPlaylist != null ) {
				final String playlistId = oldPlaylist.id;
				// Each id must name a string-array resource for getStringArray below.
				int newFilesArrayResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
				final int newTitlesArrayResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
				final int newDescrArrayResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
				final int newTracks_TypesArrayResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// Saving needs the flag and a filename that is not empty. A null filename still
				// passes this test, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals( filename ) &&
						intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
				// A cancel that arrived before expanding began ends here with CANCELLED_EXPANDING
				// and the old playlist id.
				if ( cancelled ) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					sendErrorBroadcast( null, oldPlaylist.id );
					return;
				} else if ( oldPlaylist != null ) { // do re-check
					final Resources res = getResources();
					if ( null != res ) {
						// The expander is stored in the field before it runs, so onStartCommand or
						// onDestroy can cancel it mid-run.
						playlistExpander = new PlaylistExpander( oldPlaylist.id, oldPlaylist.title );
						if ( null != playlistExpander ) {
							final String[] newFiles = res.getStringArray( newFilesArrayResId );
							final String[] newTitles = res.getStringArray( newTitlesArrayResId );
							final String[] newDescriptions = res.getStringArray( newDescrArrayResId );
							final String[] newTrackTypes = res.getStringArray( newTracks_TypesArrayResId );
							final PlaylistExpander expander = playlistExpander;
							// The expanded playlist inherits description, creator, imageUrl and infoUrl
							// from the old one.
							expander.description = oldPlaylist.description;
							expander.creator = oldPlaylist.creator;
							expander.imageUrl = oldPlaylist.imageUrl;
							expander.infoUrl = oldPlaylist.infoUrl;
							newPlaylist = expander.expand( newFiles, newTitles, newDescriptions, newTrackTypes ).build();
						}
					}
				}
				// Cancellation takes priority over a built playlist: the result is dropped and the
				// shared playlist keeps the old one.
				if ( playlistExpander != null && playlistExpander.isCancelled() ) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					sendErrorBroadcast( null, playlistId );
				} else if ( newPlaylist != null ) {
					// EXPANDED is set before the optional save, which then moves the status on to
					// SAVING and then SAVED or ERROR_SAVING.
					setStatus( PlaylistStatus.EXPANDED );
					if ( newPlaylist != null ) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( PLAYLIST_EXPANDED );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						setPlaylist( newPlaylist );
						broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, newPlaylist.id );
						sendBroadcast( broadcastIntent );
					}
					if ( saveAfterExpanding )
						savePlaylist( newPlaylist, filename );
				} else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					sendErrorBroadcast( null, playlistId );
				}
			} else {
				// There is no current playlist to expand, so the error broadcast carries neither a
				// filename nor an id.
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				sendErrorBroadcast( null, null );
			}
		} else if ( ACTION_SAVE.equals( action ) ) {
			// Saves whatever playlist is current at the moment this request is handled.
			setStatus( PlaylistStatus.SAVING );
			final String filename = intent.getStringExtra( EXTRA_FILENAME );
			savePlaylist( currentPlaylist, filename );
		} else if ( ACTION_CANCEL.equals( action ) ) {
			// cancellation is handled in onStartCommand
		}
	}

	/**
	 * Load a playlist from the given file unless it is stale.
	 * 
	 * @param filename The name of the file/resource to load
	 * @param maxAgeMillis (Optional) maximum age in milliseconds used to determine whether the stored playlist is still fresh
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis ) {
		// Returns a playlist only when it loaded and is fresh. Otherwise it returns null and sets
		// STALE, NOT_FOUND or ERROR_LOADING, or leaves LOADING when the loader was cancelled or
		// failed.
		Playlist playlist = null;
		// Kept in the field so onStartCommand and onDestroy can cancel the load.
		playlistLoader = new PlaylistLoader();
		if ( null == playlistLoader )
			return null;
		try {
			// Taken before load(), so the time load() takes does not count toward staleness.
			final long now = System.currentTimeMillis();
			playlistLoader.load( this, filename );
			if ( playlistLoader.isCancelled() || playlistLoader.hasFailed() )
				return playlist;
			// With maxAgeMillis of 86,400,000, a timestamp 90,000,000 ms before now gives
			// staleness 90,000,000 and is STALE; one 1,000 ms after now gives -1,000 and is also
			// STALE. A maxAgeMillis of 0 or less turns the check off.
			final long staleness = now - playlistLoader.timestamp;
			if ( maxAgeMillis > 0 && ( staleness < 0 || staleness > maxAgeMillis ) ) { // the file time lies in the future or is older than the allowed age
				setStatus( PlaylistStatus.STALE );
				return null;
			}
			// The playlist is built only after the freshness check passes.
			playlist = playlistLoader.toPlaylist( this );
			setStatus( PlaylistStatus.FRESH );
		} catch ( FileNotFoundException ex ) {
			setStatus( PlaylistStatus.NOT_FOUND );
		} catch ( IOException e ) {
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_LOADING );
		}
		return playlist;
	}

	private void savePlaylist( Playlist pl, String filename ) {
		// A null playlist or a null or empty filename is rejected before any loader is made, with
		// ERROR_SAVING and an error broadcast.
		if ( pl == null || filename == null || "".equals( filename ) ) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			sendErrorBroadcast( filename, null );
		} else {
			setStatus( PlaylistStatus.SAVING );
			// The SAVING status set just above makes onDestroy leave this loader running.
			playlistLoader = new PlaylistLoader( pl );
			if ( null == playlistLoader )
				return;
			try {
				playlistLoader.save( this, filename );
				// On success the status becomes SAVED, and PLAYLIST_SAVED carries the filename.
				setStatus( PlaylistStatus.SAVED );
				final Intent intent = new Intent();
				intent.setAction( PLAYLIST_SAVED );
				intent.addCategory( Intent.CATEGORY_DEFAULT );
				intent.putExtra( EXTRA_FILENAME, filename );
				sendBroadcast( intent );
			} catch ( IOException ex ) {
				ex.printStackTrace();
				setStatus( PlaylistStatus.ERROR_SAVING );
				sendErrorBroadcast( filename, null );
			}
		}
	}

	/**
	 * Save the provided status in memory and persistently (for the UI thread).
	 *
	 * @param stat The PlaylistStatus reflecting the last action performed by the caller
	 */
	private void setStatus( PlaylistStatus stat ) {
		status = stat;
		final SharedPreferences prefs = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if ( prefs != null ) {
			final SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString( PREF_STATUS, stat.name() );
				// commit writes synchronously, so the stored status is in place before any
				// broadcast that follows it.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast whatever error status was set last.
	 * @param filename The optional filename to report along
	 * @param playlistId The optional identifier of the playlist to report along
	 */
	private void sendErrorBroadcast( String filename, String playlistId ) {
		final Intent intent = new Intent();
		intent.setAction( ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		// The status is read at send time, so each caller sets the error status first; the
		// filename and id are added only when not null.
		intent.putExtra( EXTRA_STATUS, status.name() );
		if ( filename != null )
			intent.putExtra( EXTRA_FILENAME, filename );
		if ( playlistId != null )
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		sendBroadcast( intent );
	}
}
