package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.Syrefen.Burung.Pleci.Lombok.Terbaru.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Bound and started service that owns the AudioCacheMap and passes every CacheStore call through
 * to it. It drives AudioCacheSaver, AudioCacheLoader and FileDownloader by starting them and
 * listening for their broadcasts, and it reports cache events to clients through its own
 * AudioCache broadcasts.
 */
public class AudioCacheService extends Service implements CacheStore {
	private CacheStore.CacheListener listener;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the file currently being saved, or "" when no save is running. Saver replies are
	 * matched against it.
	 */
	private String savingFile;
	private String loadingFile;
	private FileDownloaderReceiver downloaderReceiver;
	private String cacheFile = "";
	/**
	 * File to load once the current save ends. It is "" when no load is waiting.
	 */
	private String pendingFile = "";
	private boolean saving;
	private boolean loading;
	/**
	 * Starts with a fresh map, so CacheStore calls work before any cache file has been loaded.
	 */
	private CacheStore cache = new AudioCacheMap();
	private final Handler handler = new Handler();
	// -------------------------------------------------------------
	// API for Clients
	// -------------------------------------------------------------
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }
    /**
     * Returning true makes the system call onRebind, rather than onBind, when clients bind again
     * after all of them have unbound.
     */
    @Override
	public boolean onUnbind (Intent intent) {
    	// All clients have released it now
		return true;
	}
    // -------------------------------------------------------------
    // Life Cycle
	// -------------------------------------------------------------
    @Override
    public void onCreate() {
		// Start with a fresh AudioCacheMap when there is none yet or only
		// the shared empty one
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		// Set a listener on the cache to broadcast changes and chain the
		// external listener when an external listener has been set up.
		// This ensures it's called before an external listener is called.
		cache.setListener(new CacheListener() {
			@Override
			public void onStatusChanged(String file, CacheState status) {
				broadcastStatusChange(file, status);
				if (listener != null) {
					listener.onStatusChanged(file, status);
				}
			}
		});
		// To receive messages from the FileDownloader service that downloaded
    	// audio files should be cached.
    	if (downloaderReceiver == null) {
	    	IntentFilter downloaderFilter =
		    	new IntentFilter("com.Syrefen.Burung.Pleci.Lombok.Terbaru.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction(
					"com.Syrefen.Burung.Pleci.Lombok.Terbaru.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.FileDownloader.broadcast.CANCELLED");
	    	downloaderFilter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.FileDownloader.broadcast.ERROR");
	    	downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	downloaderReceiver = new FileDownloaderReceiver();
	    	if (downloaderReceiver != null) {
	    		registerAppReceiver(downloaderReceiver, downloaderFilter);
	    	}
    	}
    	// To receive messages from the AudioCacheSaver service that the
    	// cache has been saved
    	if (saverReceiver == null) {
		    IntentFilter saverFilter = new IntentFilter("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCacheSaver.broadcast.SAVED");
	    	saverFilter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCacheSaver.broadcast.CANCELLED");
	    	saverFilter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCacheSaver.broadcast.ERROR");
	    	saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    saverReceiver = new AudioCacheSaverReceiver();
		    if (saverReceiver != null) {
		    	registerAppReceiver(saverReceiver, saverFilter);
			    // The saving state is reset only when the receiver is newly registered here, so a
			    // repeated onCreate keeps any save that is already in progress.
			    saving = false;
			    savingFile = "";
		    }
    	}
    	// To receive messages from the AudioCacheLoader service that the
    	// cache has been loaded
    	if (loaderReceiver == null) {
    		IntentFilter loaderFilter =
    			new IntentFilter("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCacheLoader.broadcast.LOADED");
    		loaderFilter.addAction(
    				"com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCacheLoader.broadcast.CANCELLED");
    		loaderFilter.addAction(
    				"com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCacheLoader.broadcast.ERROR");
    		loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		loaderReceiver = new AudioCacheLoaderReceiver();
    		if (loaderReceiver != null) {
    			registerAppReceiver(loaderReceiver, loaderFilter);
    			loading = false;
    			loadingFile = "";
    		}
    	}
	}

	/**
	 * The three-argument registerReceiver with an export flag exists only from API 33.
	 * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from these receivers. Older
	 * releases only have the two-argument form.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Receivers are unregistered first, so the reply to the save started below never reaches this
	 * instance. saveCache must run before cache is set to null, because it does nothing when cache
	 * is null. It also does nothing when no cache file was ever loaded (cacheFile is still empty)
	 * or when a save of that same file is already in progress.
	 */
	@Override
	public void onDestroy () {
    	// Unregister receivers
    	if (downloaderReceiver != null) {
    		unregisterReceiver(downloaderReceiver);
    		downloaderReceiver = null;
    	}
    	if (saverReceiver != null) {
    		unregisterReceiver(saverReceiver);
    		saverReceiver = null;
    		saving = false;
    		savingFile = "";
    	}
    	if (loaderReceiver != null) {
    		unregisterReceiver(loaderReceiver);
    		loaderReceiver = null;
    		loading = false;
    		loadingFile = "";
    	}
		// Save cache
		saveCache(cacheFile);
		// Release cache listener
		if (cache != null) {
			cache.setListener(null);
		}
		cache = null;
	}
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action, because equals is called on it directly.
        final String action = intent.getAction();
        if (action.equals("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCache.action.START")) {
        	// Nothing to do if action is START
        } else if (action.equals("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCache.action.SAVE_CACHE")) {
	    	String filename =
	    		intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FILENAME");
	    	if (filename == null || filename.length() == 0) {
	    		// A missing or empty FILENAME extra falls back to the default cache file name. The
	    		// LOAD_CACHE branch below does the same.
	    		filename = "com.Syrefen.Burung.Pleci.Lombok.Terbaru_cache.dat";
	    	}
	        saveCache(filename);
        } else if (action.equals("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCache.action.LOAD_CACHE")) {
	    	String filename =
	    		intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FILENAME");
	    	if (filename == null || filename.length() == 0) {
	    		filename = "com.Syrefen.Burung.Pleci.Lombok.Terbaru_cache.dat";
	    	}
	    	loadCache(filename);
        } else if (action.equals("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCache.action.SET_ITEM")) {
        	// Nothing to do if action is SET_ITEM
        } else if (action.equals("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCache.action.DOWNLOAD")) {
        	// An audio file needs to be downloaded
	    	final String audioFile =
	    		intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FROM_URI");
	    	final boolean overwrite =
	    		intent.getBooleanExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.OVERWRITE", false);
	    	final boolean autoplay =
	        	intent.getBooleanExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.AUTOPLAY", false);
	    	downloadItem(audioFile, overwrite, autoplay);
        } else if (action.equals("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCache.action.DELETE")) {
        	// Delete a file from cache and phone
        	final String key =
        		intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FROM_URI");
        	deleteCachedFile(key);
        }
        // If the process is killed, the system does not restart this service with a null intent.
        return Service.START_NOT_STICKY;
    }
    // -------------------------------------------------------------
    // Internal Audio Cache Events and API
	// -------------------------------------------------------------
	/**
	 * Receives messages broadcast from the FileDownloader to the
	 * {@link AudioCacheService}
	 *
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// -----------------------------------------------------
			if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FROM_URI");
				// Only URIs already present in the cache map are tracked. Downloader broadcasts
				// for any other URI are ignored, and the same check appears in every branch below.
				if (fromUri != null && fromUri.length() > 0 &&
						cache.hasItem(fromUri)) {
					final String toPath =
	            		intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.TO_PATH");
					cache.setItemStatus(fromUri, CacheState.DOWNLOADING);
				    // Send download broadcast
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FROM_URI", fromUri);
					downloadingIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.TO_PATH", toPath);
					AudioCacheService.this.sendBroadcast(downloadingIntent);
				}
			}
			// -----------------------------------------------------
			if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						cache.hasItem(fromUri)) {
					final String toPath =
	            		intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.TO_PATH");
					// The downloaded flag is set before the status, so anything that reacts to the
					// DOWNLOADED status already finds the flag set.
					cache.setItemDownloaded(fromUri, true);
					cache.setItemStatus(fromUri, CacheState.DOWNLOADED);
					// Autoplay?
					final boolean autoplay =
	                	intent.getBooleanExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.AUTOPLAY", false);
				    // Send download broadcast
					Intent downloadedIntent = new Intent();
					downloadedIntent.setAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCache.broadcast.DOWNLOADED");
					downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadedIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FROM_URI", fromUri);
					downloadedIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.TO_PATH", toPath);
					downloadedIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.AUTOPLAY", autoplay);
					AudioCacheService.this.sendBroadcast(downloadedIntent);
				}
			}
			// -----------------------------------------------------
			else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Cancel download:
				String fromUri = intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						cache.hasItem(fromUri)) {
					cache.setItemStatus(fromUri, CacheState.CANCELLED);
				}
			}
			// -----------------------------------------------------
			else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.FileDownloader.broadcast.ERROR".equals(action)) {
				// Download error
				String fromUri = intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						cache.hasItem(fromUri)) {
					cache.setItemStatus(fromUri, CacheState.ERROR);
					// Send error message
					String error = intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.ERROR_MESSAGE", error);
						errorIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FILE", fromUri);
						AudioCacheService.this.sendBroadcast(errorIntent);
					}
					else {
						// Generic error message
						broadcastError();
					}
				}
			}
		}
	}
	/**
	 * Receives messages broadcast from the AudioCacheSaver service to the AudioCacheService
	 *
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// -----------------------------------------------------
			if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename =
					intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FILENAME");
				// Only replies naming the file currently being saved count; other replies are
				// dropped. Every outcome clears the saving state and then starts any load that
				// requestLoad deferred.
				if (filename != null && filename.equals(savingFile)) {
			        // Send cache saved broadcast
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FILENAME", filename);
					AudioCacheService.this.sendBroadcast(savedIntent);
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						// loadCache clears pendingFile itself when it starts that file. The
						// assignment below also clears it when loadCache skipped because that file
						// was already loading.
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// Saving was cancelled
				String filename =
					intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				// An error occurred while saving the file!
				String filename =
					intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}
	/**
	 * Receives messages broadcast from the AudioCacheLoader service to the AudioCacheService
	 *
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// -----------------------------------------------------
			if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename =
					intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FILENAME");
				// Replies for any file other than loadingFile are ignored, so an older load cannot
				// replace the cache.
				if (filename != null && filename.equals(loadingFile)) {
					// cacheFile changes only after a successful load. It names the file that
					// onDestroy and requestLoad save back to.
					cacheFile = filename;
					// The loaded map replaces the current one, so the LOADED broadcast must carry
					// an AudioCacheMap under AUDIO_CACHE. The listener below has to be attached
					// again, because the new map does not have this service's listener.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.AUDIO_CACHE");
					if (filename.equals(pendingFile)) {
						pendingFile = "";
					}
					// Set a listener on the cache to broadcast changes and chain the
					// external listener when an external listener has been set up.
					// This ensures it's called before an external listener is called.
					cache.setListener(new CacheListener() {
						@Override
						public void onStatusChanged(String file, CacheState status) {
							broadcastStatusChange(file, status);
							if (listener != null) {
								listener.onStatusChanged(file, status);
							}
						}
					});
			        // Send cache loaded broadcast
					Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCache.broadcast.LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FILENAME", filename);
					AudioCacheService.this.sendBroadcast(loadedIntent);
					loading = false;
					loadingFile = "";
				}
			}
			else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// Loading was cancelled
				String filename =
					intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loading = false;
					loadingFile = "";
				}
			}
			else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// An error occurred while loading the file!
				String filename =
					intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loading = false;
					loadingFile = "";
				}
			}
		}
	}
	// -------------------------------------------------------------
	// CacheStore API
	// -------------------------------------------------------------
	@Override
	public final CacheItem getItem(String file) {
		// When cache is null, which happens after onDestroy, every CacheStore call returns a
		// neutral value ("", false, NONE or an empty item) or does nothing.
		if (cache != null) {
			return cache.getItem(file);
		}
		else {
			return CacheItem.empty();
		}
	}
	@Override
	public final String getCachePath() {
		if (cache != null) {
			return cache.getCachePath();
		}
		return "";
	}

	@Override
	public final void setListener(CacheStore.CacheListener listener) {
		// The external listener is kept here instead of being passed to the map, so it stays in
		// place when a load swaps the map. The internal listener calls it after broadcasting the
		// status change.
		this.listener = listener;
	}
	@Override
	public final void setItemSize(String file, int size) {
		if (cache != null) {
			cache.setItemSize(file, size);
		}
	}
	@Override
	public final void setItemStatusAndSize(String file, int size, CacheState status) {
		if (cache != null) {
			cache.setItemStatusAndSize(file, size, status);
		}
	}
	@Override
	public final void setItemStatus(String file, CacheState status) {
		if (cache != null) {
			cache.setItemStatus(file, status);
		}
	}
	@Override
	public final void setItemPath(String file, String path) {
		if (cache != null) {
			cache.setItemPath(file, path);
		}
	}
	@Override
	public final void setItemDownloaded(String file, boolean downloaded) {
		if (cache != null) {
			cache.setItemDownloaded(file, downloaded);
		}
	}
	@Override
	public final boolean hasItem(String file) {
		if (cache != null) {
			return cache.hasItem(file);
		}
		return false;
	}
	@Override
	public final boolean isCached(String url) {
		if (cache != null) {
			return cache.isCached(url);
		}
		return false;
	}
	@Override
	public final CacheState getStatus(String file) {
		if (cache != null) {
			return cache.getStatus(file);
		}
		return CacheState.NONE;
	}
	@Override
	public final String getFilePath(String file) {
		if (cache != null) {
			return cache.getFilePath(file);
		}
		return "";
	}
	@Override
	public final String getTempPath(String file) {
		if (cache != null) {
			return cache.getTempPath(file);
		}
		return "";
	}
	@Override
	public final String getDownloadPath(String file) {
		if (cache != null) {
			return cache.getDownloadPath(file);
		}
		return "";
	}
	// -------------------------------------------------------------
	// Cache Object Events
	// -------------------------------------------------------------
	private void saveCache(String filename) {
		// Save the serialized AudioCacheMap
		if (filename != null && filename.length() > 0 &&
				cache != null && !filename.equals(savingFile)) {
			// Start the save service
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
    		// extra: AudioCache to save
			saverIntent.putExtra(
					"com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			saverIntent.putExtra(
					"com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FILENAME", filename);
			// The in-progress state is set before the service starts, so the reply can be matched
			// against savingFile.
			saving = true;
			savingFile = filename;
			startService(saverIntent);
		}
	}
	final void broadcastStatusChange(String file, CacheState status) {
        Intent intent = new Intent();
    	intent.setAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as the name of the enum constant, not as the enum itself.
        intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.STATUS", status.name());
    	intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FILE", file);
    	// Broadcast the intent
    	sendBroadcast(intent);
	}
	final void broadcastError() {
        Intent intent = new Intent();
    	intent.setAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FILE", "");
    	// Broadcast the intent
    	sendBroadcast(intent);
	}
	final void broadcastCancelled(String file) {
        Intent intent = new Intent();
    	intent.setAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FILENAME", file);
    	// Broadcast the intent
    	sendBroadcast(intent);
	}
	// -------------------------------------------------------------
	// Load & Save Cache
	// -------------------------------------------------------------
	private void loadCache(String filename) {
		// Load the serialized AudioCacheMap from a file
		if (filename != null && filename.length() > 0 &&
				cache != null && !filename.equals(loadingFile)) {
			// Start the load service
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
    		// extra: file to load the AudioCache from
			loaderIntent.putExtra(
					"com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FILENAME", filename);
			// As with saving, the loading state is set before the service starts, so the LOADED,
			// CANCELLED or ERROR reply can be matched.
			loading = true;
			loadingFile = filename;
			startService(loaderIntent);
			if (filename.equals(pendingFile)) {
				pendingFile = "";
			}
		}
	}
	/**
	 * newCacheFile must not be null, and an empty name is ignored. The first load starts at once.
	 * Asking for the file that is already loaded does nothing and drops any pending load. Asking
	 * for a different file saves the current one first and keeps the new name in pendingFile. The
	 * saver receiver then loads it once the save ends, whether it ends as SAVED, CANCELLED or
	 * ERROR.
	 */
	public final void requestLoad(String newCacheFile) {
		if (newCacheFile.length() > 0) {
			if (cacheFile == null || cacheFile.length() == 0) {
				// No cache file loaded yet
				loadCache(newCacheFile);
				return;
			}
			else if (newCacheFile.equals(cacheFile)) {
				// The requested file is already loaded
				pendingFile = "";
				return;
		    }
			else {
				// Save the current cache first; the new file is loaded once saving ends
			    pendingFile = newCacheFile;
			    saveCache(cacheFile);
				return;
			}
		}
	}
	// -------------------------------------------------------------
	// Cancel Download
	// -------------------------------------------------------------
	/**
	 * Cancels an ongoing download of a file.
	 * This does not delete a file. To do that, call deleteCachedFile()
	 * @param url string URL
	 */
	
	public final void cancelDownload(final String url) {
		// Ask the FileDownloader to cancel the download
		if (cache != null && url != null && url.length() > 0) {
        	final CacheState status = cache.getStatus(url);

        	// Only a download in the DOWNLOADING state gets a cancel request; QUEUED and every
        	// other state are left alone.
        	if (status == CacheState.QUEUED) {
        		// Queued downloads are not cancelled here
        	}
        	else if (status == CacheState.DOWNLOADING) {
        		Intent intent = new Intent("com.Syrefen.Burung.Pleci.Lombok.Terbaru.FileDownloader.action.CANCEL", null,
				        getApplicationContext(), FileDownloader.class);
        		intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FROM_URI", url);
		        startService(intent);
        	}
		}
	}
	// -------------------------------------------------------------
	// Download Item
	// -------------------------------------------------------------
	/**
	 * Downloads a file to the cache, or reports it as already cached
	 * when the local file exists and overwrite is false.
	 * Nothing is downloaded if downloads are not enabled.
	 * @param url string URL
	 * @return true if the file is already cached or a download was started
	 */
	public final boolean downloadItem(String url, boolean overwrite, boolean autoplay) {
		if (cache != null &&
				url != null && url.length() > 0) {
		    // A cached copy is reused only if the cache marks it as cached and the file also
		    // exists on disk. If the file is missing, the item is queued for a fresh download.
		    // This check runs before the download preference, so a cached file is still reported
		    // when downloads are off.
		    if (!overwrite && cache.isCached(url)) {
				// Send download broadcast (already in cache)
				final String path = cache.getFilePath(url);
				File f = new File(path);
				if (f.exists()) {
					cache.setItemStatus(url, CacheState.READY);
			        // Send download broadcast
			        Intent intent = new Intent();
				    intent.setAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCache.broadcast.ALREADY_IN_CACHE");
				    intent.addCategory(Intent.CATEGORY_DEFAULT);
				    intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FROM_URI", url);
				    intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.TO_PATH", path);
				    intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.AUTOPLAY", autoplay);
				    // Broadcast the intent
				    sendBroadcast(intent);
				    return true;
				}
			}
	    	// Check user prefs
	    	if (!CachePrefs.isDownloadEnabled()) {
	    		return false;
	    	}
	    	// This file wasn't in cache - download now!
			// Set file status to QUEUED to prevent multiple downloads of the same file
		    cache.setItemStatus(url, CacheState.QUEUED);
	    	// Create directory if doesn't exist
	    	File destDir = new File(cache.getCachePath());
	    	destDir.mkdirs();
	    	// Set the path of the destination file
	    	final String path = cache.getDownloadPath(url);
	    	cache.setItemPath(url, path);
	    	// Read back after setItemPath, so TO_PATH reflects the path that was just stored.
	    	final String downloadFile = cache.getFilePath(url);
			Intent intent = new Intent(this,
					FileDownloader.class);
			
    		intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FROM_URI", url);
	    	intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.TO_PATH", downloadFile);
	        // Mark the mimetype acceptable as audio/[type]
	        intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.ACCEPT_HEADER", "audio/*");
		    intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.AUTOPLAY", autoplay);
		    // The downloader always receives OVERWRITE false. The overwrite argument only decides
		    // whether an existing cached copy is reused above.
		    intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.OVERWRITE", false);
	        // Unacceptable Mime type specifier
	        ArrayList<String> unacceptableMimes = new ArrayList<String>();
	        unacceptableMimes.add("text/html");
	        // Place the array in the intent
		    intent.putStringArrayListExtra(
		    		"com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);
	        startService(intent);
	        return true;
		}
		return false;
	}
	// -------------------------------------------------------------
	// Delete Item
	// -------------------------------------------------------------
	/**
	 * Deletes a downloaded local file from the SD card.
	 * The file is set as un-downloaded in the cache
	 * @param key string URL
	 * @return true if the file was handled, false if it is not cached or downloads are not enabled
	 */
	public final boolean deleteCachedFile(String key) {
		// Returns false when downloads are off or the key is not cached. Otherwise it returns
		// true, even though the deletion itself may still be running or may later fail.
		if (cache != null && key != null && key.length() > 0) {
			if (!CachePrefs.isDownloadEnabled()) {
				// Downloads are not enabled
				return false;
			}
		    if (!cache.isCached(key)) {
				// There's no downloaded file associated
				// with this key
		    	return false;
		    }
		    // Fetch the file path
		    final String filePath = cache.getFilePath(key);
		    if (filePath != null && filePath.length() > 0) {
		    	File f = new File(filePath);
		    	// The cache says the file is downloaded but it is gone from disk, so only the
		    	// flags are reset and no DELETED broadcast is sent.
		    	if (!f.exists()) {
					// Local file doesn't exist, but the indexed file is
		    		// marked as downloaded
			    	cache.setItemDownloaded(key, false);
				    cache.setItemStatus(key, CacheState.READY);
		    		return true;
		    	}
		    	else {
			    	// Delete the file from SD card
		    		new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
		    			@Override
						public final void onComplete(boolean success) {
		    				// Runs when the deletion task finishes. The item is marked as not
		    				// downloaded only if the file was actually deleted. A failure sends an
		    				// ERROR broadcast with the message and the key, and the cache entry
		    				// stays unchanged.
		    				if (success) {
				    	    	// Mark the file as un-downloaded
								setItemDownloaded(key, false);
								// Status is ready now
								setItemStatus(key, CacheState.READY);
								// Send deleted broadcast
								Intent intent = new Intent();
								intent.setAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCache.broadcast.DELETED");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FROM_URI", key);
								intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.TO_PATH", filePath);
								AudioCacheService.this.sendBroadcast(intent);
		    				}
		    				else  {
								// Local file could not be deleted
								String errorMessage = getString(R.string.unable_to_delete_file, filePath);
								Intent intent = new Intent();
								intent.setAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCache.broadcast.ERROR");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.ERROR_MESSAGE", errorMessage);
								intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FILE", key);
								AudioCacheService.this.sendBroadcast(intent);
		    				}
		    			}
		    		}).execute(filePath);
		    		// Returned before the deletion finishes. The outcome arrives later as a
		    		// DELETED or ERROR broadcast.
		    		return true;
		    	}
		    }
			// No file path associated with the key...
			return true;
		}
		return false;
	}
}
