/*
 * Runs playlist jobs in the background: it loads a playlist file, expands the loaded playlist from
 * string-array resources, and saves a playlist to a file. It keeps one process-wide current
 * playlist in a static field. Each step's status is written to shared preferences so other
 * components can poll it through the static readers, and each outcome is announced by a broadcast.
 * onHandleIntent runs LOAD, EXPAND and SAVE one at a time on the worker thread. CANCEL is acted on
 * in onStartCommand on the main thread, so it can flag a job that is still running. EXPAND and
 * SAVE work on whatever playlist an earlier LOAD, EXPAND or setCurrentPlaylist stored.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio322874_PlaylistManager extends IntentService {
    public Audio322874_PlaylistManager() {
        super("Audio322874_PlaylistManager");
    }

    /**
     * Shared by every instance and kept for as long as the process lives. It is replaced only on a
     * successful LOAD or EXPAND, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the last value given to setStatus. broadcastError and onDestroy read it,
     * the latter on the main thread while the worker writes it, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand. It is checked after a load finishes and
     * before an expansion starts.
     */
    private volatile boolean cancelled = false;
    /**
     * Held in a field so the main-thread cancel paths can reach the loader of the job in progress.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null whenever no usable playlist results. On cancel or loader failure it sets no
     * status, so LOADING stays in place. Stale, missing and unreadable files set STALE, NOT_FOUND
     * or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Assigned to the field before load runs, so a CANCEL arriving during the read can mark
        // this loader.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            PlaylistStatus errorStatus;

            try {
                // The clock is read before the load, so the age is measured from when loading
                // began.
                long nowMillis = System.currentTimeMillis();

                loader.load(this, filename);
                
                if (loader.isCancelled() || loader.hasFailed())
                    return null;

                long playlistAgeMillis = (nowMillis - loader.timestamp);

                // With the default one-day limit of 86400000 ms, a file stamped 25 hours earlier
                // has age 90000000 and is STALE. A timestamp in the future gives a negative age
                // and is also STALE. A limit of zero or less turns the check off.
                if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                Playlist loaded = loader.toPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                return loaded;
            } catch (FileNotFoundException fe) {
                // FileNotFoundException is caught ahead of its superclass IOException, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ie) {
                ie.printStackTrace();

                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Only the two catch paths reach here; every normal path has already returned.
            setStatus(errorStatus);
        }

        return null;
    }

    /**
     * Reads the status from the same preferences file that setStatus writes, giving UNKNOWN when
     * no status was ever stored. valueOf throws if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                context.getSharedPreferences("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322874.PlaylistManager",
                                             Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());

            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Only the success path returns early, after the PLAYLIST_SAVED broadcast. A null playlist, a
     * null or empty filename, or an IOException ends at ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename))
            setStatus(PlaylistStatus.ERROR_SAVING);
        else {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
                return;

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();

                intent.setAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322874.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME", filename);

                sendBroadcast(intent);

                return;
            } catch (IOException io) {
                io.printStackTrace();
            }

            setStatus(PlaylistStatus.ERROR_SAVING);
        }

        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a readStatus call made right after this returns already sees
     * the new value. It blocks only the worker thread that calls it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs =
                getSharedPreferences("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322874.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());

                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers must call setStatus first. The filename
     * and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322874.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME", filename);

        if (playlistId != null)
            intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * These pollers read the persisted status, so they work from any component.
     * isSavingOrExpanding is also true during an EXPAND that will not save.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while status is SAVING, so a save in progress is not cut off.
        // The expander is cancelled whenever it is pending or running.
        if (status != PlaylistStatus.SAVING)
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322874.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis =
                        intent.getLongExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                            86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation wins over a result: even a playlist that loaded fine is dropped and
                // reported as CANCELLED_LOADING. The expander test sees any expander left over
                // from an earlier EXPAND in this instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);
                } else if (playlist != null) {
                    Intent broadcast;

                    if (playlist != null) {
                        broadcast = new Intent();

                        broadcast.setAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322874.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before sending, so a receiver that calls getCurrentPlaylist
                        // already gets the new playlist.
                        currentPlaylist = playlist;

                        broadcast.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME", filename);

                        sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();

                    broadcast.setAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // The status here is STALE, NOT_FOUND or ERROR_LOADING. It is still LOADING
                    // when the loader reported failure, because loadPlaylist sets no status in
                    // that case.
                    broadcast.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(broadcast);
                }
            } else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322874.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlistToExpand = currentPlaylist;

                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                    return;
                }

                // Captured before expansion so that error broadcasts name the playlist that was
                // being expanded.
                String currentPlaylistId =
                        (playlistToExpand != null ? playlistToExpand.id : null);

                // The four resource ids name string arrays that are read together and passed to
                // expand as files, titles, descriptions and track types.
                int filesResId =
                        intent.getIntExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId =
                        intent.getIntExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
                int audioDescriptionsResId =
                        intent.getIntExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId =
                        intent.getIntExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveFilename =
                        intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME");
                // A missing filename is null, not empty, so saveAfterExpanding can still be true here.
                // The later save then reports ERROR_SAVING.
                boolean saveAfterExpanding =
                        (!"".equals(saveFilename) &&
                         intent.getBooleanExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                false));

                Playlist expandedPlaylist = null;

                // Checked before any resources are read, so a cancel that came in earlier ends the
                // job without building anything.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, (playlistToExpand != null ? playlistToExpand.id : null));

                    return;
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        expander =
                        new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                        
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] audioDescriptions = resources.getStringArray(audioDescriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The header fields are copied from the source playlist; only the
                            // track lists come from the resources.
                            expander.creator = playlistToExpand.creator;
                            expander.infoUrl = playlistToExpand.infoUrl;
                            expander.description = playlistToExpand.description;
                            expander.imageUrl = playlistToExpand.imageUrl;

                            expandedPlaylist =
                                    expander.expand(files, titles, audioDescriptions, trackTypes).build();
                        }
                    }
                }

                // Checked before the result, so a cancelled expansion is reported as
                // CANCELLED_EXPANDING even if a playlist was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, currentPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();

                        broadcast.setAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322874.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced before the broadcast goes out, so receivers see the expanded
                        // playlist through getCurrentPlaylist.
                        currentPlaylist = expandedPlaylist;

                        broadcast.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.PLAYLIST_ID",
                                           expandedPlaylist.id);
                        
                        sendBroadcast(broadcast);
                    }

                    // The save runs after the EXPANDED broadcast, so the status moves EXPANDED,
                    // then SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, saveFilename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, currentPlaylistId);
                }
            } else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322874.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds; if none is set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist,
                             intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME"));
            } else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322874.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do here; cancelling is done in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322874.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                // The loader is cancelled by setting its state directly, which the running load
                // checks through isCancelled.
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // stopSelf leads to onDestroy, which cancels any loader or expander still pending
                // or running, except a loader during a save.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
