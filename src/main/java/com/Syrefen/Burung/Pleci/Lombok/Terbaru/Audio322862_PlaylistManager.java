/*
 * Loads a playlist from a named file, expands the current playlist with string-array resources,
 * and saves it back, reporting each outcome by broadcast. onHandleIntent dispatches on the intent
 * action: LOAD runs loadPlaylist and publishes the result into the static playlist, EXPAND builds
 * a new playlist from the current one and can chain into savePlaylist, and SAVE writes the current
 * playlist. Each stage records its status through setStatus in a private SharedPreferences file,
 * so the static helpers such as isLoading can read progress without a service instance. A CANCEL
 * intent is acted on in onStartCommand, where it flags the service and cancels the live loader or
 * expander, and the worker thread checks those flags after its work.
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

public class Audio322862_PlaylistManager
  extends IntentService
{
  /**
   * Set only by onStartCommand when a CANCEL intent arrives, and read on the worker thread, hence
   * volatile; nothing in this class resets it once set.
   */
  private volatile boolean cancelled;
  /**
   * Replaced by each expand, and cancelled through this reference by onStartCommand or onDestroy.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Replaced by each load or save, so a cancel always targets the loader of the most recent
   * operation.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Static so the playlist outlives this service instance. Other code reaches it through
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist mPlaylist;
  /**
   * In-memory copy of the last status given to setStatus, which broadcastError reports; the
   * persisted copy read by readStoredStatus can outlive this instance.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio322862_PlaylistManager()
  {
    // The string passed to the superclass names the worker thread.
    super("Audio322862_PlaylistManager");
  }
  
  /**
   * Returns a playlist only when the load finishes without cancellation or failure and is young
   * enough; otherwise it returns null after setting STALE, NOT_FOUND or ERROR_LOADING, or leaves
   * the status as LOADING when the loader was cancelled or failed without an exception.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        long startMillis = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Age is measured from just before the load started; with a one-day maximum of 86400000
          // and a timestamp 90000000 ms earlier, the age exceeds the limit and the result is
          // STALE, and a timestamp in the future gives a negative age, also STALE.
          long ageMillis = startMillis - this.loader.timestamp;
          // a non-positive maximum age accepts a playlist of any age
          if ((maxAgeMillis > 0L) && ((ageMillis < 0L) || (ageMillis > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.loader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          return playlist;
        }
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Only reached from a catch block, since every normal path returns inside the try.
      setStatus(failureStatus);
    }
    return playlist;
  }
  
  /**
   * commit writes synchronously, so the new status is on disk before any broadcast that follows,
   * and receivers reading it through readStoredStatus see the current stage.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322862.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStoredStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus storedStatus = readStoredStatus(wrapper);
    // EXPANDING counts as loading here and as saving in isSaving, matching an EXPAND request that
    // can end in a save.
    return (storedStatus == PlaylistStatus.LOADING) || (storedStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus storedStatus = readStoredStatus(wrapper);
    return (storedStatus == PlaylistStatus.SAVING) || (storedStatus == PlaylistStatus.EXPANDING);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return mPlaylist;
  }
  
  /**
   * Returns UNKNOWN when no status has been stored yet; stored values are written by setStatus as
   * enum names, so valueOf maps them back.
   */
  static PlaylistStatus readStoredStatus(ContextWrapper wrapper)
  {
    PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322862.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return storedStatus;
  }
  
  /**
   * A null playlist or a null or empty file name skips the save and goes straight to ERROR_SAVING
   * with an error broadcast; a successful save broadcasts PLAYLIST_SAVED with the file name.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322862.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory("android.intent.category.DEFAULT");
        savedIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME", fileName);
        sendBroadcast(savedIntent);
        // Returning here keeps a successful save away from the error path below.
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    // Reached for invalid arguments or after an IOException from the loader.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    mPlaylist = playlist;
  }
  
  /**
   * The current status name tells receivers which stage failed; the file name and playlist id are
   * added only when non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322862.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    errorIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      errorIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      errorIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(errorIntent);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }
  
  @Override
  public void onDestroy()
  {
    // The loader is not cancelled while saving, so destroying the service does not interrupt a
    // save in progress.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Runs on the worker thread, handling queued intents one at a time.
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322862.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME");
        // Without the extra, the maximum age defaults to one day in milliseconds.
        long maxAgeMillis = intent.getLongExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A null or empty file name ends the request with ERROR_LOADING.
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
          // Cancellation is checked after the load returns, so a cancel during loading yields
          // CANCELLED_LOADING instead of a loaded or not-loaded broadcast.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            // The not-loaded broadcast carries the status left by loadPlaylist: STALE, NOT_FOUND,
            // ERROR_LOADING, or still LOADING.
            if (loadedPlaylist == null)
            {
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              notLoadedIntent.addCategory("android.intent.category.DEFAULT");
              notLoadedIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.STATUS", this.status.name());
              notLoadedIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME", fileName);
              sendBroadcast(notLoadedIntent);
            } else {
              if (loadedPlaylist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322862.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // The playlist is stored before the broadcast, so receivers calling getCurrentPlaylist
                // get the new one.
                setCurrentPlaylist(loadedPlaylist);
                loadedIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(loadedIntent);
              }
            }
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322862.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion starts from the static playlist; with none set, the request ends with
        // ERROR_EXPANDING and no playlist id.
        Playlist sourcePlaylist = mPlaylist;
        if (sourcePlaylist != null)
        {
          String sourceId = sourcePlaylist.id;
          boolean saveAfterExpanding = false;
          int filesResId = intent.getIntExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME");
          // A null file name passes this check, and savePlaylist then rejects it with
          // ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          Playlist expandedPlaylist;
          // A cancel that arrived before expansion started stops here without building anything.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            expandedPlaylist = null;
            return;
          }
          else if (sourcePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expander starts from the source id and title, and the source's creator, links
              // and description are copied onto it before expanding.
              this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander currentExpander = this.expander;
                currentExpander.creator = sourcePlaylist.creator;
                currentExpander.infoUrl = sourcePlaylist.infoUrl;
                currentExpander.description = sourcePlaylist.description;
                currentExpander.imageUrl = sourcePlaylist.imageUrl;
                // The four resource arrays are passed in this order to expand, and build produces
                // the new playlist.
                expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // Checked after expanding, so a cancel during expansion discards the result instead of
          // publishing it.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourceId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322862.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              // The playlist is stored before the broadcast, as in the LOAD path.
              setCurrentPlaylist(expandedPlaylist);
              expandedIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              sendBroadcast(expandedIntent);
            }
            // The save runs on the same worker thread after PLAYLIST_EXPANDED is sent, and its
            // SAVING and SAVED statuses replace EXPANDED.
            if (saveAfterExpanding)
            {
              savePlaylist(expandedPlaylist, fileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, sourceId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322862.PlaylistManager.action.SAVE".equals(action))
      {
        // SAVING is set here and again inside savePlaylist; a null current playlist ends in
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(mPlaylist, intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME"));
        return;
      }
      // cancelling is handled in onStartCommand
      "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322862.PlaylistManager.action.CANCEL".equals(action);
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs before the intent is queued, so a CANCEL takes effect while an earlier
    // intent is still being handled; it is still passed to the superclass and later reaches
    // onHandleIntent, which does nothing for it.
    if ((intent != null) && ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322862.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // Stopping the service leads to onDestroy, which repeats the cancel checks for the loader
      // and expander.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
