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
 * An {@link android.app.IntentService} subclass for handling asynchronous task
 * requests in
 * a service on a separate handler thread. 
 */
public class Audio322868_PlaylistManager extends IntentService {

	
    // === Local broadcasts === //
	// Broadcast actions
    // Broadcast action for notifying listeners that an error has occured
	public static final String ERROR_BROADCAST = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322868.PlaylistManager.broadcast.ERROR";
	// Broadcast action for notifying listeners that a playlist has been loaded
	public static final String PLAYLIST_LOADED_BROADCAST = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322868.PlaylistManager.broadcast.PLAYLIST_LOADED";
	// Broadcast action for notifying listeners that a playlist has not been loaded
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	// Broadcast action for notifying listeners that a playlist has been expanded
	public static final String PLAYLIST_EXPANDED_BROADCAST = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322868.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	// Broadcast action for notifying listeners that a playlist has been saved
	public static final String PLAYLIST_SAVED_BROADCAST = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322868.PlaylistManager.broadcast.PLAYLIST_SAVED";
	// Extras
	// Extra for returning a playlist filename
	public static final String FILENAME = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME";
	// Extra for returning a playlist id
	public static final String PLAYLIST_ID = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.PLAYLIST_ID";
	// Extra for returning a status code
	public static final String STATUS = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.STATUS";
	// === Local broadcasts === //
	
	
	// Actions that can be performed on the service
	// Action to load a playlist file
	private static final String ACTION_LOAD_PLAYLIST_FILE = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322868.PlaylistManager.action.LOAD";
	// Action to expand the current playlist
	private static final String ACTION_EXPAND_PLAYLIST = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322868.PlaylistManager.action.EXPAND";
	// Action to save the current playlist
	private static final String ACTION_SAVE_PLAYLIST = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322868.PlaylistManager.action.SAVE";
	// Cancel loading or expanding the playlist
	private static final String ACTION_CANCEL = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322868.PlaylistManager.action.CANCEL";
			
	// Extras
	// Extra for loading a playlist file
	private static final String EXTRA_PLAYLIST_FILENAME = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME";
	// Extra for expanding a playlist using resources
	// Extra for the resource id of the array of file names to use for expanding a playlist 
	private static final String EXTRA_FILES_RES_ID = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILES_RES_ID";
	// Extra for the resource id of the array of titles to use for expanding a playlist 
	private static final String EXTRA_TITLES_RES_ID = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.TITLES_RES_ID";
	// Extra for the resource id of the array of descriptions to use for expanding a playlist 
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	// Extra for the resource id of the array of track types to use for expanding a playlist 
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// Extra for whether to save the playlist after expanding it
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Extra for the maximum allowable age in milliseconds
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Preference data for tracking the status of the playlist
    private static final String PLAYLIST_MGR_PREF_FILE = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322868.PlaylistManager";
    /**
     * The status is stored as the enum constant's name and read back with valueOf, so renaming a
     * PlaylistStatus constant makes an already stored value throw IllegalArgumentException in
     * readStatus.
     */
    private static final String PLAYLIST_MGR_PREF_DATA_STATUS = "STATUS";
	
	// The currently loaded and/or expanded playlist
	private static Playlist currentPlaylist;
	// The current playlist loader
	private volatile Playlist.PlaylistLoader loader;
	// The current playlist expander
	private volatile Playlist.PlaylistExpander expander;
	// Whether loading or expanding has been cancelled
	private volatile boolean cancelled;
	// The status of the playlist
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio322868_PlaylistManager() {
		super("Audio322868_PlaylistManager");
	}
	
	/**
	 * Static, so activities in the same process can reach the playlist after this service has
	 * stopped; it is replaced only by a loaded or expanded broadcast.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * These checks read the persisted status, not an instance field, so they work with no service
	 * running; they report the last value written, even if that operation never finished.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (Audio322868_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audio322868_PlaylistManager.readStatus(context); 
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audio322868_PlaylistManager.readStatus(context); 
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
     * Read the persisted playlist status from the shared preferences.
     * 
     * @param context - Context containing the shared preferences object
     * @return the stored status, UNKNOWN if none is stored
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus rc = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MGR_PREF_FILE, Context.MODE_PRIVATE);
 
    	if ((prefs != null) && prefs.contains(PLAYLIST_MGR_PREF_DATA_STATUS))
    	{
    		// The default is used only if the key holds null; any stored string that is not a
    		// constant name makes valueOf throw.
    		rc = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MGR_PREF_DATA_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return rc;
    }
    
	/*
	 * Load a playlist file, rejecting it if it is older than the given maximum age
	 */
    private Playlist loadPlaylist(String filename, long maxStalenessMilliseconds)
    {
    	Playlist playlist = null;
    	
    	// Assigned to the field before load() so a cancel arriving in onStartCommand can mark this
    	// loader cancelled while it runs on the worker thread.
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null)
    	{
			try {
				// Taken before load() so the time spent opening does not add to the playlist's
				// age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// Returns null here without changing the status, so it stays LOADING until the
				// caller sets it.
				if (loader.isCancelled() || loader.hasFailed())
				{
					// Cancelled, abort
					return playlist;
				}
					
				long playListTime = loader.timestamp;
				long stalenessMilliseconds = currentTime - playListTime;
				// A maximum of zero or less disables the age check. With the default 86,400,000
				// ms, a file stamped 25 hours ago gives 90,000,000 ms and is rejected; a negative
				// age means a timestamp in the future and is rejected too.
				if ((maxStalenessMilliseconds > 0) && ((stalenessMilliseconds < 0) || (stalenessMilliseconds > maxStalenessMilliseconds)))
				{
					// Too old (or from the future), don't use it
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	
    	return playlist;
    }

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			// This isn't dealt with in onHandleIntent() since that gets called after the intent has been queued
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null)
			{
				expander.cancel();
			}
			
			// stopSelf() without a start id ends the service even with intents still queued.
			stopSelf();
		}
		
		// The cancel intent is still queued and reaches onHandleIntent, which does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// Cancel actions we can't do anything with anymore
		if (status != PlaylistStatus.SAVING) 
		{
			// While SAVING, the loader field holds the saver, and it is left running so a save is
			// not cut short.
			if ((loader != null) && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST_FILE.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// The default is computed in int arithmetic; it fits, but a larger constant here
				// would need a long operand to avoid overflow.
				final long maxStalenessMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000)); // 1 day
				final Playlist playlist;
				// A null or empty filename skips loading; the error broadcast then carries no
				// FILENAME extra when it was null.
				if ((playlistFilename != null) && !"".equals(playlistFilename))
				{
					playlist = loadPlaylist(playlistFilename, maxStalenessMilliseconds);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				
				// Checked after loading, because a cancel can arrive at any point while
				// loadPlaylist runs.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
				{
					// Cancelled, don't process
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
				}
				else if (playlist != null)
				{
					// Broadcast this to interested activities
					if (playlist != null)
					{
						// Broadcast this to interested activities
						broadcastPlaylistLoaded(playlistFilename, playlist);
					}
				}
				else
				{
					// Broadcast this to interested activities
					broadcastPlaylistLoadFailure(playlistFilename);
				}
				
				return;
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = Audio322868_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist == null)
				{
					// Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String currentPlaylistId = currentPlaylist.id;
				// All four ids are required: the default 0 is not a valid resource, and
				// getStringArray throws Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String playlistFilename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// A null filename passes this test, and savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !("".equals(playlistFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedList = null;
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else if (currentPlaylist != null)
				{
					// Get the resources
					Resources resources = this.getResources();
					if (resources != null)
					{
						// Stored in the field before expand() so onStartCommand and onDestroy can
						// cancel it.
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						
						if (expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
						
							expander.description = currentPlaylist.description;
							expander.imageUrl = currentPlaylist.imageUrl;
							expander.creator = currentPlaylist.creator;
							expander.infoUrl = currentPlaylist.infoUrl;
							
							// The arrays are passed by position; the array named by
							// EXTRA_TRACK_TYPES_RES_ID goes in fourth place.
							expandedList = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// If cancelled then set the status again ...
				if ((expander != null) && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);						
				}
				else if (expandedList != null)
				{
					// broadcastPlaylistExpanded makes the expanded list the current playlist, so a
					// later save action writes the expanded list.
					setStatus(PlaylistStatus.EXPANDED);
					// Keep a reference to this
					if (expandedList != null)
					{
						// Broadcast this to interested activities
						broadcastPlaylistExpanded(expandedList);
					}
					
					if (saveAfterExpanding)
					{
						// savePlaylist overwrites EXPANDED with SAVED or ERROR_SAVING, so the
						// persisted status ends up showing the result of the save.
						savePlaylist(expandedList, playlistFilename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
				
				return;
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) 
			{
				// Saves whatever is currently held in the static playlist; if nothing has been
				// loaded or expanded, this ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Audio322868_PlaylistManager.getCurrentPlaylist();
				final String playlistFilename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				savePlaylist(playlist, playlistFilename);
			}
				
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand()
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Save the playlist by name
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		// Reached on a null playlist, on a null or empty filename, or after an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
    /**
     * Store the status in persistent storage (using SharedPreferences) so it survives e.g. the screen turning.
     * 
     * @param status - the new status
     */
	private void setStatus(PlaylistStatus status)
	{
		// The field is set first because the broadcast methods read it for the STATUS extra, so
		// setStatus must run before any broadcast.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MGR_PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null)
		{
	    	SharedPreferences.Editor editor = prefs.edit(); 
	    	if (editor != null)
	    	{
	    		editor.putString(PLAYLIST_MGR_PREF_DATA_STATUS, status.name());
	    		// commit() writes synchronously, so readStatus sees the new value as soon as
	    		// setStatus returns.
	    		editor.commit();
	    	}
    	}
	}
	
	/*
	 * Broadcast that an error has occurred and the playlist wasn't correctly loaded/expanded/saved
	 */
	private void broadcastError(String filename, String id)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS, status.name());
		
		if (filename != null)
		{
			broadcastIntent.putExtra(FILENAME, filename);
		}
		
		if (id != null)
		{
			broadcastIntent.putExtra(PLAYLIST_ID, id);
		}
		
		sendBroadcast(broadcastIntent);
	}
	
	/*
	 * Broadcast that a playlist has been successfully loaded
	 */
	private void broadcastPlaylistLoaded(final String playlistFilename, Playlist playlist)
	{
		if (playlist != null)
		{
			// Broadcast this to interested activities
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Keep a reference to this
			Audio322868_PlaylistManager.setCurrentPlaylist(playlist);
			broadcastIntent.putExtra(FILENAME, playlistFilename);
			sendBroadcast(broadcastIntent);
		}
	}

	/*
	 * Broadcast that a playlist has not been loaded
	 */
	private void broadcastPlaylistLoadFailure(final String playlistFilename)
	{
		// Broadcast this to interested activities
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status loadPlaylist left, for example STALE, NOT_FOUND, ERROR_LOADING, or
		// still LOADING when the loader failed without throwing.
		broadcastIntent.putExtra(STATUS, status.name());
		broadcastIntent.putExtra(FILENAME, playlistFilename);
		sendBroadcast(broadcastIntent);		
	}
	
	/*
	 * Broadcast that a playlist has been expanded
	 */
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			// Broadcast this to interested activities
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Keep a reference to this
			Audio322868_PlaylistManager.setCurrentPlaylist(playlist);
			// Receivers get only the id; the playlist itself is reached through
			// getCurrentPlaylist.
			broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
			sendBroadcast(broadcastIntent);
		}
	}
	
	/*
	 * Broadcast that a playlist was saved
	 */
	private void broadcastPlaylistSaved(String playlistFilename)
	{
		// Broadcast this to interested activities
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FILENAME, playlistFilename);
		sendBroadcast(broadcastIntent);
	}
}
