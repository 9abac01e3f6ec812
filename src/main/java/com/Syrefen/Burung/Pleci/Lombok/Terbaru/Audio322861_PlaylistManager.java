/*
 * Loads, expands and saves one playlist on the IntentService worker thread and reports each
 * outcome through broadcasts. Every step is also written as a status name into private
 * SharedPreferences, so other components can query it through the static helpers. The playlist
 * being worked on lives in the static currentPlaylist. LOAD fills it from a file, EXPAND reads it,
 * builds an expanded copy from four string-array resources and swaps it in, and SAVE writes it
 * out. A playlist must therefore be loaded or set before EXPAND or SAVE can succeed. Cancellation
 * comes through onStartCommand on the main thread and reaches the running loader or expander
 * through volatile fields.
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

public class Audio322861_PlaylistManager extends IntentService {
    static final String ACTION_LOAD = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322861.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322861.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322861.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322861.PlaylistManager.action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOADED = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322861.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322861.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322861.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322861.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_FILES_RES_ID = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_FILENAME = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * This is static, so it outlives each service instance and is the hand-off point for
     * receivers, which read it with getPlaylist after a LOADED or EXPANDED broadcast.
     */
    private static Playlist currentPlaylist = null;
    /**
     * This is the in-memory copy that is put into broadcasts; setStatus keeps it and the persisted
     * copy in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This is set on the main thread and read on the worker thread. Nothing on this instance
     * resets it, so any later LOAD or EXPAND it handles reports as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * These fields hold the current worker objects so that the main thread (cancel, onDestroy) can
     * reach the loader or expander in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio322861_PlaylistManager() {
        super("Audio322861_PlaylistManager");
    }

    /**
     * The helpers read the persisted status rather than the instance field. They work without a
     * running service, but they show whatever was last written, which may be from a finished run.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio322861_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio322861_PlaylistManager.getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio322861_PlaylistManager.getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // The preference file name and the "STATUS" key must match those in setStatus; a missing
        // key reads as UNKNOWN.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322861.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override public void onCreate() {
        super.onCreate();
    }

    /**
     * A loader is left alone while saving, so a write that is under way is not interrupted when
     * the service stops. A loader is cancelled by setting its state directly, while an expander is
     * cancelled through cancel().
     */
    @Override public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * onStartCommand runs on the main thread before super queues the intent, so a cancel takes
     * effect even while the worker is busy with an earlier intent. The cancel intent itself is
     * still queued, and onHandleIntent ignores it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String actionString = intent.getAction();
            if (ACTION_LOAD.equals(actionString)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age of 86400000 ms is 24 hours.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.sendErrorBroadcast(filename, null);
                    return;
                }
                Playlist playlist = this.loadPlaylist(filename, maxAgeMilliseconds);
                // The checks run after loading returns, so a cancel that arrives mid-load discards
                // any result. The expander check also sees an expander left over from an earlier
                // EXPAND on this instance.
                if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.sendErrorBroadcast(filename, null);
                    return;
                }
                // A null result carries its reason in status, as set by loadPlaylist: STALE,
                // NOT_FOUND or ERROR_LOADING. After a cancelled or failed load without an
                // exception, the status is still LOADING.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // The playlist is stored before the broadcast goes out, so receivers that
                        // call getPlaylist see the new one.
                        Audio322861_PlaylistManager.setPlaylist(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        this.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    this.sendBroadcast(broadcast);
                }
                return;
            }
            if (ACTION_EXPAND.equals(actionString)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                Playlist playlist = Audio322861_PlaylistManager.getPlaylist();
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // The four extras must name string-array resources, since each is passed to
                    // getStringArray below.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so saveAfterExpanding can be true.
                    // savePlaylist then rejects the null name with ERROR_SAVING, after the
                    // EXPANDED broadcast has already been sent.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendErrorBroadcast(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.description = playlist.description;
                                this.expander.imageUrl = playlist.imageUrl;
                                this.expander.creator = playlist.creator;
                                this.expander.infoUrl = playlist.infoUrl;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // This catches a cancel() issued from the main thread while expand was
                    // running.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendErrorBroadcast(null, playlist.id);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // As with loading, the expanded playlist replaces the stored one
                            // before receivers are told its id.
                            Audio322861_PlaylistManager.setPlaylist(expandedPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.sendBroadcast(broadcast);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.sendErrorBroadcast(null, playlistId);
                        return;
                    }
                    // Saving runs on the same worker thread right after expansion, so the status
                    // moves on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.sendErrorBroadcast(null, null);
                }
                return;
            }
            if (ACTION_SAVE.equals(actionString)) {
                this.setStatus(PlaylistStatus.SAVING);
                // This saves whatever playlist is currently stored. With no playlist or no
                // filename, savePlaylist reports ERROR_SAVING.
                this.savePlaylist(Audio322861_PlaylistManager.getPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            if (ACTION_CANCEL.equals(actionString)) return;
        }
    }

    /**
     * commit writes synchronously, so getStatus callers see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322861.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The new loader is published in the field before load, so a cancel from the main thread can
     * reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            PlaylistStatus errorStatus;
            try {
                // The clock is read before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // A saved playlist older than maxAgeMillis (or dated in the future) is stale
                    long age = now - this.loader.timestamp;
                    // A maxAgeMillis of zero or less turns the age check off. Example: with a
                    // limit of 86400000 and a timestamp 25 hours old, age is 90000000, which
                    // exceeds the limit, so the status becomes STALE and the result is null.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.loader.toPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    return playlist;
                }
                // A cancelled or failed load returns null here without changing the status.
                return playlist;
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException, its superclass, or the
                // compiler rejects the later clause.
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(errorStatus);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The field is reused for the saving loader; because status is SAVING, onDestroy will
            // not cancel it.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra(EXTRA_FILENAME, filename);
                this.sendBroadcast(broadcast);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // This is reached for a null playlist, an empty or null filename, or an IOException during
        // save.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.sendErrorBroadcast(filename, null);
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        // The broadcast carries the status as it stands at send time, so callers must set the
        // failure status first.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.sendBroadcast(intent);
    }

}
