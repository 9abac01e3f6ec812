package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** This IntentService loads a Playlist asynchronously and broadcasts an Intent when it is finished. <br><br>
 *  It can also "expand" a Playlist (by looking up several properties of each playlist item in the resources). <br><br>
 *  
 *  To use this class, create a new Intent, set its action (based on what you want to do), set any extras if needed, and send it to startService():<br>
 *  <blockquote><code>Intent intent = new Intent();<br>
 *  intent.setAction(Audio322869_PlaylistManager.ACTION_LOAD);<br>
 *  intent.putExtra(Audio322869_PlaylistManager.EXTRA_FILENAME, someFilename);<br>
 *  intent.putExtra(Audio322869_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000);<br>
 *  startService(intent);</code></blockquote>
 *  
 *  You should also register a BroadcastReceiver so you can receive Intents back from the service when it's done: 
 *  <blockquote><code>// Sets up a broadcast listener to wait for load-related Intents and update the UI
 *  broadcastReceiver = new BroadcastReceiver() {
 *  &nbsp;&nbsp;&nbsp;@Override
 *  &nbsp;&nbsp;&nbsp;public void onReceive(Context context, Intent intent) {
 *  &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;// Do something with each of the Intent possibilities
 *  &nbsp;&nbsp;&nbsp;}
 *  &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;};
 *  
 *  // Registers the BroadcastReceiver
 *  IntentFilter intentFilter = new IntentFilter();
 *  intentFilter.addAction(Audio322869_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
 *  intentFilter.addAction(Audio322869_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
 *  intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
 *  registerReceiver(broadcastReceiver, intentFilter);</code></blockquote><br><br> */
public class Audio322869_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
	 * worker thread; both read and write these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives this service instance and stays reachable through
	 * getCurrentPlaylist after onDestroy.
	 */
	private static Playlist currentPlaylist;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	// Intent Actions
	public static final String ACTION_LOAD = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322869.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322869.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322869.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322869.PlaylistManager.action.CANCEL";
    
    // Extras
    public static final String EXTRA_FILENAME = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.PLAYLIST_ID";
   
    // Broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322869.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322869.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322869.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322869.PlaylistManager.broadcast.ERROR";

	public Audio322869_PlaylistManager() {
        super("Audio322869_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// If the playlist is being read in from a file, try to stop any reading
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// If we're in the middle of expanding a Playlist with PlaylistExpander (e.g. adding additional properties), try to stop that
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		
		
		// For ACTION_LOAD, we'll load the specified filename into currentPlaylist.  If the service receives
		// the ACTION_CANCEL Intent while LOADING, it will cancel.
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Default is 24 hours (24 × 60 × 60 × 1000 = 86400000 ms).
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylistFile(filename, maxAge);
				
				// If cancelled, broadcast that loading was cancelled and exit (ignoring playlist)
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Otherwise, check if the Playlist was properly loaded
				if (playlist == null) {
					// If not, broadcast that it wasn't and exit
					Intent bcastIntent = new Intent();
					bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status set by loadPlaylistFile tells receivers why: STALE, NOT_FOUND or
					// ERROR_LOADING.
					bcastIntent.putExtra(EXTRA_STATUS, status.name());
					bcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(bcastIntent);
					return;
				}
				
				// If so, set that as the current playlist and broadcast its availability
				if (playlist != null) {
					Intent bcastIntent = new Intent();
					bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Set before broadcasting so receivers calling getCurrentPlaylist see the new
					// playlist.
					currentPlaylist = playlist;
					
					bcastIntent.putExtra(EXTRA_FILENAME, filename);
					
					sendBroadcast(bcastIntent);
				}
				
				return;
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
		}
		
		
		// For ACTION_EXPAND, we'll add all properties specified by the arrays to currentPlaylist.  If the service
		// receives the ACTION_CANCEL Intent while EXPANDING, it will cancel and NOT save the Playlist to a file.
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Works on a snapshot, so a concurrent setCurrentPlaylist does not change what is
			// being expanded.
			Playlist origPlaylist = currentPlaylist;
			
			// Without a current playlist there is nothing to expand
			if (origPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String origPlaylistId = origPlaylist.id;
			
			// Each id must name a string-array resource; a missing extra gives 0, which
			// getStringArray rejects with Resources.NotFoundException.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// A null filename passes this check; savePlaylistFile then rejects it and broadcasts
			// ERROR_SAVING.
			if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
				saveAfterExpanding = true;
			}
			
			Playlist expandedPlaylist = null;
			
			// If cancelled, broadcast that expanding was cancelled
			if (cancelled) {
				expandedPlaylist = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, origPlaylist.id);
				return;
			} else {
				Resources res = getResources();
				
				// If we have the resources, we can expand the playlist by looking up properties on each item
				if (res != null) {
					expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						
						expander.description = origPlaylist.description;
						expander.creator = origPlaylist.creator;
						expander.imageUrl = origPlaylist.imageUrl;
						
						expander.infoUrl = origPlaylist.infoUrl;
						
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// If cancelled, broadcast that expanding was cancelled and exit (ignoring playlist)
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, origPlaylistId);
				return;
			}
			
			// If not cancelled, broadcast whether or not it was expanded
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// If we have a new playlist, set it as current and broadcast that
				if (expandedPlaylist != null) {
					Intent bcastIntent = new Intent();
					bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Replaced before the broadcast so receivers see the expanded playlist; status
					// then moves on to SAVING/SAVED if a save follows.
					currentPlaylist = expandedPlaylist;
					
					bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					
					sendBroadcast(bcastIntent);
				}
				
				// If desired, save the expanded Playlist (providing there was a filename)
				if (saveAfterExpanding) {
					savePlaylistFile(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, origPlaylistId);
			}
			
			return;
		}
		
		
		// For ACTION_SAVE, we'll write currentPlaylist to the specified filename
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// A null current playlist or missing filename ends in an ERROR_SAVING broadcast.
			savePlaylistFile(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		}
		
		
		// Unlike other Actions, ACTION_CANCEL is handled in onStartCommand() since the service will already be running.
		// If it gets here, it's just ignored
		if (ACTION_CANCEL.equals(action)) {
			return;
		}
	}
	
	
	
	/**
	 * Loads a Playlist from the given file, unless the file is older than the maximum age.
	 * 
	 * @param filename The name of the file to load.
	 * @param maxAgeMilliseconds The maximum age (in milliseconds) the file should be to load it from a file; 0 or less disables the check.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		
		// Creates a PlaylistLoader to load the file into a Playlist and try to load it
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Checks the "Last Modified" date to determine if we should read in the file or not
				long now = System.currentTimeMillis();  // in milliseconds
				
				// Opens the file
				loader.load(this, filename);
				
				// If loading was cancelled or failed, exit
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}
				
				// Example: modified 25 hours ago gives 90000000 ms, over the 86400000 default, so
				// the file is STALE.
				long fileAge = now - loader.timestamp;  // in milliseconds
				
				// If the file is too old, don't load it (so we can re-download it) and exit
				if (maxAgeMilliseconds > 0 && (fileAge < 0 || fileAge > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				// Otherwise, return the Playlist
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	
	
	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED; a null playlist, empty filename or
	 * IOException falls through to ERROR_SAVING.
	 */
	private void savePlaylistFile(Playlist playlist, String filename) {
		// Creates a PlaylistLoader to write the Playlist to a file
		if (playlist != null && (filename != null && !"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces any loader from an earlier load, so a later cancel targets this save.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null) {
				return;
			}
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcasts that the Playlist has been saved
				Intent bcastIntent = new Intent();
				bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(bcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	
	/**
	 * Called when an Intent is delivered to the service.  This manages a CANCEL when the service is already running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Never reset here, so it also makes later LOAD or EXPAND Intents handled by this
				// instance report as cancelled.
				cancelled = true;
				
				// Cancels the loading of a file into a Playlist by setting the state to CANCELLED
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// Cancels the expanding of the Playlist
				if (expander != null) {
					expander.cancel();
				}
				
				// Leads to onDestroy, which signals the loader and expander again.
				stopSelf();
			}
		}
		
		// super queues the Intent, so CANCEL also reaches onHandleIntent, where it is ignored.
		return super.onStartCommand(intent, flags, startId);
	}

	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	
	/**
	 * Persisted so other components can query progress through readStatus without binding to the
	 * service.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// The preferences name and the "STATUS" key must match readStatus; commit writes
		// synchronously, so a read right after sees the new value.
		SharedPreferences sp = getSharedPreferences("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322869.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}
	
	
	
	/**
	 * Sends whatever status is current, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	
		bcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(bcastIntent);
	}
	
	
	
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = wrapper.getSharedPreferences("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322869.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		
		// Reads only the last persisted status, which can stay LOADING or EXPANDING if the process
		// died mid-task.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	
	
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		
		return (status == PlaylistStatus.EXPANDING);
	}
	
	
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
