/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action in onHandleIntent. Each step records a PlaylistStatus both in
 * the status field and in private SharedPreferences under "STATUS", so the static helpers can read
 * progress from any ContextWrapper. Results go out as broadcasts, while the playlist itself is
 * kept in the static currentPlaylist, which LOAD and EXPAND replace and EXPAND and SAVE read.
 * CANCEL is acted on in onStartCommand on the main thread, which flags the running loader or
 * expander.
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

public class Audio322863_PlaylistManager
  extends IntentService
{
  /**
   * Written by the worker thread and read by onDestroy on the main thread, hence volatile;
   * loadPlaylist's catch blocks set it directly before persisting it.
   */
  private volatile PlaylistStatus status;
  /**
   * Static, so it outlives any single service instance while the process lives; every action reads
   * or replaces it.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy, on the main thread, cancel whichever loader the
   * worker thread created last.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Only ever set to true, by CANCEL, so every later LOAD or EXPAND handled by this instance
   * reports a cancellation.
   */
  private volatile boolean cancelled;

  public Audio322863_PlaylistManager()
  {
    super("Audio322863_PlaylistManager");
    // Only the field is set here; the persisted status keeps its previous value until the first
    // updateStatus call.
    this.status = PlaylistStatus.UNKNOWN;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns null when the loader is cancelled or fails, when the file is stale, missing or
   * unreadable; in the cancelled or failed case the status is left as the caller set it.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;

    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try {
        // The time is taken before load runs, so a slow load does not add to the measured age.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);

        if ((this.loader.isCancelled()) || (this.loader.hasFailed())) {
          return playlist;
        }
        // A positive maximum age rejects playlists saved too long ago (or in the future).
        long ageMillis = now - this.loader.timestamp;
        // Example: with maxAgeMillis 86400000 (one day), a playlist saved 25 hours ago gives ageMillis =
        // 90000000, which is over the limit, so it is STALE. Zero or a negative value disables the
        // check.
        if ((maxAgeMillis > 0L) && ((ageMillis < 0L) || (ageMillis > maxAgeMillis)))
        {
          updateStatus(PlaylistStatus.STALE);
          return null;
        }

        // The Playlist is built only after the age check passes, and FRESH is stored before
        // returning it.
        playlist = this.loader.toPlaylist(this);
        updateStatus(PlaylistStatus.FRESH);
        return playlist;
      }
      catch (FileNotFoundException e) {
        this.status = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e) {
        e.printStackTrace();
        this.status = PlaylistStatus.ERROR_LOADING;
      }
      // Persists the NOT_FOUND or ERROR_LOADING value that the catch block assigned.
      updateStatus(this.status);
    }

    return playlist;
  }

  /**
   * Reads the persisted status, so it works when the service is not running; an absent key gives
   * UNKNOWN, and a stored string that is not a constant name makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus ps = PlaylistStatus.UNKNOWN;

    SharedPreferences sp = wrapper.getSharedPreferences("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322863.PlaylistManager", 
      Context.MODE_PRIVATE);
    if ((sp != null) && 
      (sp.contains("STATUS"))) {
      ps = PlaylistStatus.valueOf(sp.getString("STATUS", 
        PlaylistStatus.UNKNOWN.name()));
    }

    return ps;
  }

  static void setCurrentPlaylist(Playlist p) {
    currentPlaylist = p;
  }

  /**
   * A null playlist or a null or empty filename skips straight to ERROR_SAVING; on success the
   * early return skips the error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!("".equals(filename)))) {
      updateStatus(PlaylistStatus.SAVING);
      // The loader is replaced by one wrapping the playlist to save, which is the loader onDestroy
      // and CANCEL will see.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try {
        this.loader.save(this, filename);
        updateStatus(PlaylistStatus.SAVED);

        Intent intent = new Intent();
        intent
          .setAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322863.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(
          "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME", 
          filename);
        sendBroadcast(intent);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    updateStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so getStatus called right after this returns sees the new value.
   */
  private void updateStatus(PlaylistStatus s) {
    this.status = s;

    SharedPreferences sp = getSharedPreferences("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322863.PlaylistManager", 
      Context.MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor e = sp.edit();
      if (e != null) {
        e.putString("STATUS", s.name());
        e.commit();
      }
    }
  }

  /**
   * The status extra is taken from the current field, so callers set the error status with
   * updateStatus first; filename and playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent
      .setAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322863.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(
      "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.STATUS", 
      this.status.name());
    if (filename != null) {
      intent
        .putExtra(
        "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME", 
        filename);
    }
    if (playlistId != null) {
      intent
        .putExtra(
        "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.PLAYLIST_ID", 
        playlistId);
    }
    sendBroadcast(intent);
  }

  /**
   * These predicates read only the persisted status, not the running service's fields.
   */
  static boolean isExpanding(ContextWrapper ctx) {
    return getStatus(ctx) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus ps = getStatus(ctx);
    return (ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus ps = getStatus(ctx);
    return (ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // A loader is not cancelled while the status is SAVING, so a save in progress is left to
    // finish; a pending or running expander is always cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && 
      ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && 
      ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      String action = intent.getAction();

      if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322863.PlaylistManager.action.LOAD".equals(action))
      {
        updateStatus(PlaylistStatus.LOADING);
        String filename = intent
          .getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME");
        // Without the extra, playlists older than one day are rejected.
        long maxAgeMillis = intent
          .getLongExtra(
          "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 
          86400000L);

        if ((filename == null) || ("".equals(filename))) {
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);

          // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING even if a
          // playlist was returned.
          if ((this.cancelled) || ((this.loader != null) && 
            (this.loader.isCancelled())) || ((this.expander != null) && 
            (this.expander.isCancelled())))
          {
            updateStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            Intent loadedIntent = null;
            if (playlist != null) {
              loadedIntent = new Intent();
              loadedIntent
                .setAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322863.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory("android.intent.category.DEFAULT");
              // currentPlaylist is replaced before the broadcast so receivers calling
              // getCurrentPlaylist get the new playlist.
              currentPlaylist = playlist;
              loadedIntent
                .putExtra(
                "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME", 
                filename);
              sendBroadcast(loadedIntent);
            }
          } else {
            // The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
            // when the loader failed without throwing.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent
              .setAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra(
              "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.STATUS", 
              this.status.name());
            notLoadedIntent.putExtra(
              "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME", 
              filename);
            sendBroadcast(notLoadedIntent);
          }
        }
      } else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322863.PlaylistManager.action.EXPAND".equals(action))
      {
        updateStatus(PlaylistStatus.EXPANDING);

        Playlist oldPlaylist = currentPlaylist;
        if (oldPlaylist != null) {
          Playlist newPlaylist = null;
          String oldPlaylistId = oldPlaylist.id;

          // The four ids name string-array resources read below and passed to the expander
          // together.
          int titlesResId = intent
            .getIntExtra(
            "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.TITLES_RES_ID", 
            0);
          int descriptionsResId = intent
            .getIntExtra(
            "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
            0);
          int filesResId = intent
            .getIntExtra(
            "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILES_RES_ID", 
            0);
          int trackTypesResId = intent
            .getIntExtra(
            "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
            0);

          String saveFilename = intent
            .getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME");
          // A null filename passes the empty check, in which case the later savePlaylist reports
          // ERROR_SAVING.
          boolean saveAfterExpanding = (!("".equals(saveFilename))) && 
            (intent.getBooleanExtra(
            "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
            false));

          // Checked before any resources are read, so an earlier CANCEL stops expansion here.
          if (this.cancelled) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);
            return;
          }
          else if (oldPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, 
                oldPlaylist.title);
              if (this.expander != null) {
                String[] files = resources
                  .getStringArray(filesResId);
                String[] titles = resources
                  .getStringArray(titlesResId);
                String[] descriptions = resources
                  .getStringArray(descriptionsResId);
                String[] trackTypes = resources
                  .getStringArray(trackTypesResId);

                // The old playlist's metadata is copied onto the expander so the built playlist
                // keeps it.
                this.expander.description = oldPlaylist.description;
                this.expander.creator = oldPlaylist.creator;
                this.expander.imageUrl = oldPlaylist.imageUrl;
                this.expander.infoUrl = oldPlaylist.infoUrl;

                newPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // A cancelled expander takes precedence over a built playlist.
          if ((this.expander != null) && (this.expander.isCancelled())) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylistId);
          }
          else if (newPlaylist != null) {
            updateStatus(PlaylistStatus.EXPANDED);
            if (newPlaylist != null) {
              Intent expandedIntent = new Intent();
              expandedIntent
                .setAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322863.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = newPlaylist;
              expandedIntent
                .putExtra(
                "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.PLAYLIST_ID", 
                newPlaylist.id);
              sendBroadcast(expandedIntent);
            }

            // Saving runs after the expanded broadcast, so the status goes EXPANDED, then SAVING,
            // then SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(newPlaylist, saveFilename);
            }
          }
          else {
            updateStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, oldPlaylistId);
          }
        } else {
          // EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist.
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322863.PlaylistManager.action.SAVE".equals(action))
      {
        // SAVING is stored before the filename is checked, so onDestroy leaves the loader alone
        // from here on.
        updateStatus(PlaylistStatus.SAVING);

        String filename = intent
          .getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, filename);
      } else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322863.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so CANCEL takes effect while a long job
   * is still running on the worker thread.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && 
      ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322863.PlaylistManager.action.CANCEL"
      .equals(intent.getAction()))) {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // After stopSelf, onDestroy also cancels any pending or running loader and expander; super
      // still queues the CANCEL intent, whose branch in onHandleIntent does nothing.
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
