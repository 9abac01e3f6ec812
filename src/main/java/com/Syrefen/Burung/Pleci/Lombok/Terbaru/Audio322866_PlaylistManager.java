/*
 * Runs playlist work in the background: LOAD, EXPAND and SAVE intents are handled one after
 * another on the IntentService worker thread, and each outcome is reported by broadcast. A loaded
 * or expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE then work on,
 * so a LOAD has to come before them. Progress is stored as a STATUS name in private shared
 * preferences, so the static readers can query it from any ContextWrapper. CANCEL is caught in
 * onStartCommand on the main thread, which cancels the active loader or expander and stops the
 * service.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import static com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio322866_PlaylistManager extends IntentService {

  /**
   * Last status written by setStatus; broadcastError and the not-loaded broadcast copy its name,
   * and onDestroy reads it from the main thread while the worker writes it.
   */
  private volatile PlaylistStatus status = UNKNOWN;

  /**
   * Replaced by every load and save; onStartCommand and onDestroy may set its state to CANCELLED
   * from the main thread.
   */
  private volatile Playlist.PlaylistLoader fileStore;

  private volatile Playlist.PlaylistExpander expander;

  /**
   * Set only by a CANCEL intent and never cleared, so every later request to this instance is
   * reported as cancelled.
   */
  private volatile boolean cancelled;

  /**
   * Static, so it outlives a single service instance; set after a successful load or expand and
   * read by expand and save.
   */
  private static Playlist currentPlaylist;

  public Audio322866_PlaylistManager() {
    super("Audio322866_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns a playlist only when the loader finished without cancel or failure and the file is
   * within maxAge; otherwise null, with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
   * when the loader was cancelled or failed without throwing.
   */
  private Playlist loadPlaylist(String path, long maxAge) {
    fileStore = new Playlist.PlaylistLoader();
    Playlist pl = null;
    if (fileStore != null) {
      PlaylistStatus errorStatus = null;
      try {
        // Taken before loading, so load time does not add to the age; with maxAge 86400000 and a
        // timestamp 90000000 ms before now, age exceeds maxAge and the result is STALE, while
        // maxAge 0 or less skips the check.
        long now = System.currentTimeMillis();
        fileStore.load(this, path);
        if (fileStore.isCancelled() == false && fileStore.hasFailed() == false) {
          long age = now - fileStore.timestamp;
          // a stored playlist older than maxAge (or dated in the future) is not used
          if (maxAge > 0 && (age < 0 || age > maxAge)) {
            setStatus(STALE);
          } else {
            pl = fileStore.toPlaylist(this);
            setStatus(FRESH);
          }
        }
      } catch (FileNotFoundException e) {
        errorStatus = NOT_FOUND;
      } catch (IOException e) {
        e.printStackTrace();
        errorStatus = ERROR_LOADING;
      }
      if (errorStatus != null) {
        setStatus(errorStatus);
      }
    }
    return pl;
  }

  /**
   * Gives UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the stored
   * string is not a constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper ctx) {
    PlaylistStatus currentStatus = UNKNOWN;
    SharedPreferences prefs = ctx.getSharedPreferences("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322866.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      currentStatus = PlaylistStatus.valueOf(prefs.getString(
          "STATUS", UNKNOWN.name()));
    }
    return currentStatus;
  }

  static void setCurrentPlaylist(Playlist p) {
    currentPlaylist = p;
  }

  /**
   * A null playlist, or a null or empty path, yields ERROR_SAVING and an error broadcast without
   * touching the loader; success yields SAVED and a PLAYLIST_SAVED broadcast carrying the path.
   */
  private void savePlaylist(Playlist p, String path) {
    if (p != null && path != null && !"".equals(path)) {
      setStatus(SAVING);
      fileStore = new Playlist.PlaylistLoader(p);
      if (fileStore != null) {
        try {
          fileStore.save(this, path);
          setStatus(SAVED);
          Intent savedIntent = new Intent();
          savedIntent.setAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322866.PlaylistManager.broadcast.PLAYLIST_SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME", path);
          sendBroadcast(savedIntent);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(ERROR_SAVING);
          broadcastError(path, null);
        }
      }
    } else {
      setStatus(ERROR_SAVING);
      broadcastError(path, null);
    }
  }

  /**
   * commit writes synchronously, so a readStatus call made after this returns sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences p = this.getSharedPreferences(
        "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322866.PlaylistManager", Context.MODE_PRIVATE);
    if (p !=  null) {
      Editor e = p.edit();
      if (e != null) {
        e.putString("STATUS", status.name());
        e.commit();
      }
    }
  }

  /**
   * The STATUS extra comes from the field, so callers set the status first; path and playlist id
   * are added only when non-null.
   */
  private void broadcastError(String path, String plId) {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322866.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.STATUS", status.name());
    if (path != null) {
      errorIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME", path);
    }
    if (plId != null) {
      errorIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.PLAYLIST_ID", plId);
    }
    sendBroadcast(errorIntent);
  }

  /**
   * These checks read the stored preference, not the field, so they work from any context without
   * a service instance.
   */
  static boolean isExpanding(ContextWrapper ctx) {
    return readStatus(ctx) == EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus currentStatus = readStatus(ctx);
    return currentStatus == LOADING || currentStatus == EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus currentStatus = readStatus(ctx);
    return currentStatus == SAVING || currentStatus == EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A loader that is saving is left alone, so shutdown does not mark an in-progress write as
    // cancelled.
    if (status != SAVING) {
      if (fileStore != null
          && (fileStore.isPending() || fileStore.isRunning())) {
        fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null
        && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322866.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(LOADING);
        String filename = intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME");
        // Default maximum age is one day, 86,400,000 ms.
        long maxAge = intent.getLongExtra(
            "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000L);
        if (filename != null && !"".equals(filename)) {
          Playlist pl = loadPlaylist(filename, maxAge);
          // Cancellation is checked before the null result, so a cancelled load reports
          // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
          if (cancelled
              || (fileStore != null && fileStore.isCancelled())
              || (expander != null && expander.isCancelled())) {
            setStatus(CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (pl == null) {
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Status here is STALE, NOT_FOUND, ERROR_LOADING or LOADING, telling receivers why
            // nothing was loaded.
            notLoadedIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.STATUS", status.name());
            notLoadedIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(notLoadedIntent);
          } else if (pl != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322866.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast, so receivers calling getCurrentPlaylist see the new
            // playlist.
            setCurrentPlaylist(pl);
            loadedIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(loadedIntent);
          }
        } else {
          setStatus(ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322866.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(EXPANDING);
        Playlist p = getCurrentPlaylist();
        Playlist newPl = null;
        String plId = null;
        String filename = null;
        if (p !=  null) {
          plId = p.id;
          int filesResource = intent.getIntExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResource = intent.getIntExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResource = intent.getIntExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResource = intent.getIntExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          filename = intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME");
          // A missing filename is null, which passes the empty-string test, so doSave can be true
          // and savePlaylist then reports ERROR_SAVING.
          boolean doSave = !"".equals(filename)
            && intent.getBooleanExtra(
              "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          // A CANCEL already received stops the request before any resources are read.
          if (cancelled) {
            setStatus(CANCELLED_EXPANDING);
            broadcastError(null, plId);
            return;
          } else if (p != null) {
            Resources res = getResources();
            if (res != null) {
              expander = new Playlist.PlaylistExpander(p.id, p.title);
              if (expander != null) {
                String[] files = res.getStringArray(filesResource);
                String[] titles = res.getStringArray(titlesResource);
                String[] descriptions = res.getStringArray(descriptionsResource);
                String[] trackTypes = res.getStringArray(trackTypesResource);
                // Carries the source playlist's description, creator, image and info urls into the
                // expanded one.
                expander.description = p.description;
                expander.creator = p.creator;
                expander.imageUrl = p.imageUrl;
                expander.infoUrl = p.infoUrl;
                // The four arrays are handed to the expander, and build produces the new playlist.
                newPl = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel arriving during expand wins over any result, and the new playlist is
          // discarded.
          if (expander != null && expander.isCancelled()) {
            setStatus(CANCELLED_EXPANDING);
            broadcastError(null, plId);
          } else if (newPl != null) {
            setStatus(EXPANDED);
            if (newPl != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322866.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(newPl);
              expandedIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.PLAYLIST_ID", newPl.id);
              sendBroadcast(expandedIntent);
            }
            // Saving follows the PLAYLIST_EXPANDED broadcast, so receivers get the expanded event
            // before the saved or error event.
            if (doSave) {
              savePlaylist(newPl, filename);
            }
          } else {
            setStatus(ERROR_EXPANDING);
            broadcastError(null, plId);
          }
        } else {
          setStatus(ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322866.PlaylistManager.action.SAVE".equals(action)) {
        // Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
        // ERROR_SAVING.
        setStatus(SAVING);
        String path = intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME");
        savePlaylist(getCurrentPlaylist(), path);
      } else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322866.PlaylistManager.action.CANCEL".equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so CANCEL takes effect even while the
   * worker is busy; the CANCEL intent is still passed on and ignored in onHandleIntent.
   */
  @Override
  public int onStartCommand(Intent i, int flags, int startId) {
    if (i != null) {
      String action = i.getAction();
      if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322866.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (fileStore != null) {
          fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Stops the service, which leads to onDestroy.
        stopSelf();
      }
    }
    return super.onStartCommand(i, flags, startId);
  }
}
