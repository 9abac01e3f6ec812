/*
 * An IntentService that loads, expands and saves playlists on its worker thread. onHandleIntent
 * picks the work by the action string of each intent and reports the outcome through broadcasts
 * that carry filename, playlist id or status extras. setStatus writes each step as a
 * PlaylistStatus name to private SharedPreferences, so the static helpers can read progress from
 * any ContextWrapper. The static currentPlaylist holds the last loaded or expanded result. EXPAND
 * uses it as its source and SAVE writes it out, so a LOAD or setCurrentPlaylist has to come first.
 * onStartCommand handles CANCEL by flagging and cancelling the work in progress.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.</p>
 */
public class Audio322873_PlaylistManager extends IntentService {
    /**
     * Read by onDestroy on the main thread while onHandleIntent writes it on the worker thread,
     * hence volatile.
     */
    private volatile PlaylistStatus status;
    /**
     * Holds the loader of the latest load or save. onStartCommand and onDestroy reach into it from
     * the main thread to mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never reset here, so every later LOAD or EXPAND handled by this
     * instance ends as cancelled. SAVE does not check it.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance and is shared with callers in the same
     * process.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the loader finished without cancel or failure and its timestamp
     * is at most cacheMaxAge old. A cacheMaxAge of zero or less accepts any age. For example, a
     * limit of 86400000 with a file 90000000 ms old sets STALE and returns null. A timestamp in
     * the future gives a negative age, which also counts as stale when a limit is set.
     */
    private Playlist loadPlaylist(String filename, long cacheMaxAge) {
        Playlist playlist = null;
        // Taken before loading, so the time spent in load does not count toward the age.
        final long now = System.currentTimeMillis();
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                loader.load(this, filename);
                // On cancel or failure the status is left as the caller set it, normally LOADING,
                // and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    if (cacheMaxAge <= 0 || (age >= 0 && age <= cacheMaxAge)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass, so a missing file is
                // reported as NOT_FOUND, not as a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the file that setStatus writes and returns UNKNOWN until a STATUS has been stored.
     * valueOf throws IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String statusString = PlaylistStatus.UNKNOWN.name();
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322873.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            statusString = prefs.getString("STATUS", statusString);
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Each query reads the preferences again, so the answer reflects the last committed status,
     * not this instance's field.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist tracklist) {
        currentPlaylist = tracklist;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio322873_PlaylistManager() {
        super("Audio322873_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish so the file is not cut short. A loader in any
        // other phase is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * commit() writes synchronously, so once this returns, readStatus in another component sees
     * the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322873.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name as the cause, so callers must call setStatus before this.
     * Filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322873.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * A null playlist or a null or empty filename skips the save and falls through to
     * ERROR_SAVING. An IOException from save does the same.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Wrapping the playlist in a loader while status is SAVING keeps onDestroy from
            // cancelling the write.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    // PLAYLIST_SAVED is sent only after save returned without throwing.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322873.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
    }

    /**
     * Runs on the single worker thread, one intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322873.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, which is 24 hours.
                final long maxCacheAge = intent.getLongExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxCacheAge);
                    // Checked after loading, so a CANCEL that arrived during the load discards a
                    // result even if one was built.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322873.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // The status extra tells why nothing was loaded, such as STALE,
                            // NOT_FOUND or ERROR_LOADING. It stays LOADING when the loader failed
                            // without an exception.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }
            } else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322873.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A local copy, so a setCurrentPlaylist call during expansion does not change the
                // source.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    final String sourcePlaylistId = sourcePlaylist.id;
                    // The ids default to 0. getStringArray throws Resources.NotFoundException for
                    // an id that does not exist, so callers must pass all four array resources.
                    final int filesId = intent.getIntExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descrId = intent.getIntExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId = intent.getIntExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveFilename = intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty check, so a missing filename with the flag
                    // set still attempts a save, which then ends in ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                final String[] paths = res.getStringArray(filesId);
                                final String[] titles = res.getStringArray(titlesId);
                                final String[] descr = res.getStringArray(descrId);
                                final String[] trackTypes = res.getStringArray(trackTypesId);
                                // Carries the source playlist's metadata over, so the expanded
                                // playlist keeps them.
                                expander.description = sourcePlaylist.description;
                                expander.creator = sourcePlaylist.creator;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expander.infoUrl = sourcePlaylist.infoUrl;
                                playlist = expander.expand(paths, titles, descr, trackTypes).build();
                            }
                        }
                    }
                    // The cancel check comes first, so a playlist built by an expander that was
                    // cancelled mid-run is dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322873.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers
                            // reading getCurrentPlaylist see the expanded list.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Saves the expanded playlist, not the one that was loaded before it.
                            savePlaylist(playlist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    // No current playlist exists, so the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322873.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself. Setting it here records the request
                // before the checks.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322873.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread when the intent arrives, before it is queued. That lets
            // it flag the loader or expander that the worker thread is running.
            if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322873.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which again cancels a pending or running expander,
                // and a loader that is not saving.
                stopSelf();
            }
        }
        // The super call queues every intent, CANCEL included, and onHandleIntent ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
