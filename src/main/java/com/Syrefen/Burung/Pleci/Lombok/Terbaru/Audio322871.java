/*
 * Runs an audio playlist screen that shows a Playlist in a RecyclerView through PlaylistAdapter
 * and sends play, pause, stop, previous, next and seek requests to a bound AudioService, mostly as
 * intents started against the service's own class. onStart binds the service and registers three
 * broadcast receivers, and onStop unbinds and unregisters them. When the service connects, the
 * activity's playlist and the service's are reconciled before the controls are redrawn. Playlists
 * that need expanding go through Audio322871_PlaylistManager, whose load, expand and error
 * broadcasts replace the shown list and attach it to the service. Context-menu actions set a track
 * as a sound through a two-step permission chain held in pendingRequestCode and pendingTrackIndex,
 * share a description, manage cached downloads or open a track-info dialog filled by background
 * tasks, while the shuffle and repeat modes persist in shared preferences.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio322871 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Request codes 1 to 3 name the kind of sound a track should become. They travel through
     * requestSettingsPermission, saveWithPermission and ActivityCompat.requestPermissions, are
     * parked in pendingRequestCode in between, and come back in onRequestPermissionsResult, where
     * each maps to one RingtoneManager type.
     */
    protected static final int REQUEST_PERMISSIONS_FOR_RINGTONE = 1;
    protected static final int REQUEST_PERMISSIONS_FOR_NOTIFICATION_SOUND = 2;
    protected static final int REQUEST_PERMISSIONS_FOR_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen that requestSettingsPermission opens;
     * onActivityResult matches on it to decide whether to resume the parked save.
     */
    protected static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Dialog ids for the managed showDialog, onCreateDialog, onPrepareDialog and removeDialog
     * calls. They overlap numerically with the permission request codes, but dialog ids are only
     * ever passed to the dialog methods, never to permission or activity-result calls.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static boolean sEnabled = true;
    /**
     * One checker is shared by every instance of the activity; isParentReachable asks it about
     * this activity with the "material" argument.
     */
    static private ParentChecker sParentChecker = new ParentChecker();
    /**
     * Stays -1 until onCreate resolves it through AppInfo; both share paths fall back to a message
     * built from it when no track text is available.
     */
    int appNameId = -1;
    /**
     * Also painted onto the music_controls bar whenever onToolbarSwatchReady receives a swatch
     * other than -1.
     */
    private int toolbarColor;                           // background color of toolbar
    /**
     * -1 means no sound request is pending; otherwise it holds one of the
     * REQUEST_PERMISSIONS_FOR_* codes. It is always set together with pendingTrackIndex, and every
     * path that finishes or abandons a request sets both back to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist position to turn into a sound. -1 means nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart, so a preference change made elsewhere is
     * picked up the next time the activity becomes visible.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast created on first use by showToast, which replaces its text before each show.
     */
    private Toast toast = null;
    /**
     * Starting colors only. applyThemeColors, called at the end of onCreate and again from
     * onToolbarSwatchReady, overwrites accentColor from the toolbar theme or the swatch and then
     * derives iconColor from it.
     */
    private int accentColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;
    /**
     * onStop unbinds when either this flag or serviceBound is set, so a bind that was requested
     * but never reported a connection is still released.
     */
    private boolean bindRequested = false;          // flag to ensure bind is attempted in onStart
    /**
     * Set only by onServiceConnected; cleared by onServiceDisconnected and by onStop after
     * unbinding.
     */
    private boolean serviceBound = false;

    /**
     * Last text passed to setTrackTitle. It is saved in instance state and shown again by
     * onCreate, and the Stopped and now-playing handlers compare it with the no_track string to
     * decide whether a leftover streaming title must be blanked.
     */
    private String statusText;

    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it only when null, and onStop unregisters it and sets it back to null, so a
     * second onStart never registers a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Feature switches read when the context menu is built and again in onContextItemSelected, so
     * a disabled action does nothing even if its item were selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When set, onCreateOptionsMenu shows the share item as an always-visible action with its own
     * icon; when cleared, the share item is removed from the menu.
     */
    private boolean shareInMenu = true;
    /**
     * Created on the thread that constructs the activity, so runnables posted here run on that
     * thread's looper. Track-info results, failures and the missing-item notice are all posted to
     * it so dialog and view changes happen there rather than on a fetch task's thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate; it stays -1 when no default display is returned.
     */
    private int rotation = -1;
    /**
     * Bound from onStart and, when not yet bound, from playTrack. On connect it unwraps the
     * service, reconciles playlists and redraws the controls; onStop unbinds it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            // The binder carries the service in serviceRef; the cast expects an AudioService
            // behind it.
            audioService = (AudioService) binder.serviceRef.get();

            // updateSeekBar reads audioService, so the field and the bound flag are set before the
            // controls are redrawn.
            serviceBound = true;
            updateSeekBar();

            // A service that is already paused when the activity binds gets the blinking time
            // display right away, matching what the Paused broadcast would have done.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Sync the playlist with the service
            if (playlist != null && audioService != null) {
                // Three outcomes. A non-empty service playlist that matches ours replaces ours, so
                // both sides share one instance and one current index. An empty or missing service
                // playlist receives ours. A non-empty service playlist that does not match is left
                // alone, and the service keeps playing it while this screen shows its own list.
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.matches(p)) {
                        playlist = p;
                        audioService.playerType = 0;
                        audioService.setResumeOnStart(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setResumeOnStart(false);
                }

                // A refresh that was still pending when the service connected starts the first
                // track now and is cleared so it runs only once.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Both indicators are drawn from the stored modes, which getShuffleMode and
            // getRepeatMode read from preferences, even when no playlist exists yet.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes here; audioService keeps its last reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };
    private AudioService audioService;
    /**
     * On connect it keeps the cache service, marks it bound and asks it to load the cache file
     * Audio322871_cache.dat; on disconnect it clears both the bound flag and cacheStore.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.requestLoad("Audio322871_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheStore = null;
        }
    };
    /**
     * Null unless cacheConnection has connected. Download and delete actions fall back to starting
     * AudioCacheService with an intent when it is null, while stop-download and the cache step of
     * play-from-beginning are simply skipped.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheStore cacheStore;
    /**
     * Cancelled and dropped in onStop, so any later scan needs a new task instance.
     */
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Current playlist. It can be built in onCreate, replaced by the service's matching instance
     * in onServiceConnected, or replaced by the manager's result in PlaylistManagerReceiver. It
     * stays null while an expandable list is still loading, which is why most methods test it
     * first.
     */
    private Playlist playlist;
    /**
     * When true, the next refreshList or service connection plays track 0 and clears the flag;
     * onCreate always starts it as false.
     */
    private boolean refreshPending;
    /**
     * True when the track arrays need Audio322871_PlaylistManager to expand them. It chooses
     * between loading and building in onCreate, triggers savePlaylist in onStop and a reload in
     * onRestart, and is kept across recreation through instance state.
     */
    private boolean playlistExpandable;
    /**
     * Created in onCreate. playTrack, the transport buttons, the context menu and the receivers
     * all read the adapter from this view.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in every onPause.
     */
    private boolean retainingInstance;
    /*
     * Remember when a dialog is showing so it can be restored when activity
     * is recreated after rotating the screen.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track-info description. It is saved only while the dialog is
     * showing, and onPrepareDialog scrolls back to it after recreation.
     */
    int trackInfoScrollY;
    /**
     * Track-info texts read by onPrepareDialog; a null or empty value hides that section's
     * heading, divider line and text together. showTrackInfo fills them and instance state carries
     * them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is non-null while the progress dialog is up. It is
     * saved as a parcelable so a recreated activity shows the progress dialog again and
     * onPrepareDialog restarts the fetch. pendingTask is the running fetch, cancelled when that
     * dialog is cancelled or the activity is destroyed.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * URI that isNotLastBadUri compares against. It is kept in the saved state so the comparison
     * survives recreation.
     */
    volatile String lastBadHtml;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists in onCreate
     * and restored from instance state.
     */
    private boolean needRefreshAction;
    /**
     * Null when no menu has been created or the refresh item was removed; showRefreshAction and
     * hideRefreshAction act on it only when it is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh started before refreshMenuItem existed. showRefreshAction sets it and
     * clears it again once the action view is expanded, and onCreateOptionsMenu expands the action
     * later if it is still set.
     */
    private boolean progressRunning;
    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO and reused by onPrepareDialog to fill the
     * fields and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;

    /**
     * Views found lazily by the text setters and updateSeekBar. titleView and seekBar are cleared
     * in onStop, and titleView also in playTrack, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each tick flips currentTimeView between visible and invisible, making the elapsed time blink
     * while playback is paused. Stopping the blinker does not restore visibility, so every place
     * that stops it also sets the view visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Polls the service position once a second. Each run moves the seek bar and time text, then
     * reposts itself only while the service reports playing, so the loop ends when the service is
     * gone, the seek bar is null, or playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int seekPos = audioService.getPosition();
                // A position of -1 means the service has none yet; the time text then reads 0:00.
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormat.format(seekPos));
                }
                else {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText("0:00");
                }

                // Once playback pauses or stops the chain ends; updateSeekBar starts a new one on
                // the next Playing broadcast or redraw.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other row is selected
     * and sent to the service through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id to name the action and carries the row's position as its item
     * id. Nothing is added for an invalid position. Track info needs a non-null item, and the
     * ringtone entry also needs hasTelephony, so a device reporting no phone type never offers it.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group ids are Menu.NONE plus an offset; Menu.NONE is 0, so track info is group
                // 6, matching the case in onContextItemSelected.
                menu.add(Menu.NONE + 6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(Menu.NONE + 1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(Menu.NONE + 2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(Menu.NONE + 3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(Menu.NONE + 4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The group id selects the action and the item id carries the playlist position (see
     * onCreateContextMenu). Cases that return early skip the analytics calls at the end. Only the
     * play cases, and download-and-play once a download has started, reach them through break.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 cannot be a playlist position, so such items are left to the
        // superclass.
        int playlistPosition = item.getItemId();
        if (playlistPosition == -1) {
            return super.onContextItemSelected(item);
        }

        String describeTrack;
        Intent sendIntent;

        switch (item.getGroupId()) {
            // Setting a sound takes two grants. Without the write-settings grant the request is
            // parked and the system settings screen is offered, and onActivityResult later resumes
            // with saveWithPermission. With the grant, saveWithPermission goes straight to the
            // storage-permission check.
            case Menu.NONE + 1:
//              Ringtone
                if (ringtoneEnabled) {
                    if (!canWriteSettings()) {
                        requestSettingsPermission(REQUEST_PERMISSIONS_FOR_RINGTONE, playlistPosition);
                        return true;
                    }
                    saveWithPermission(REQUEST_PERMISSIONS_FOR_RINGTONE, playlistPosition);
                }
                return true;
            case Menu.NONE + 2:
//              Notification sound
                if (notificationEnabled) {
                    if (!canWriteSettings()) {
                        requestSettingsPermission(REQUEST_PERMISSIONS_FOR_NOTIFICATION_SOUND, playlistPosition);
                        return true;
                    }
                    saveWithPermission(REQUEST_PERMISSIONS_FOR_NOTIFICATION_SOUND, playlistPosition);
                }
                return true;
            case Menu.NONE + 3:
//              Alarm sound
                if (alarmEnabled) {
                    if (!canWriteSettings()) {
                        requestSettingsPermission(REQUEST_PERMISSIONS_FOR_ALARM_SOUND, playlistPosition);
                        return true;
                    }
                    saveWithPermission(REQUEST_PERMISSIONS_FOR_ALARM_SOUND, playlistPosition);
                }
                return true;
            case Menu.NONE + 4:
//              Share
                if (shareEnabled) {
                    // The share text comes from describeTrack, or from the app-name message when
                    // that is empty. A missing playlist or item shows an error toast and leaves
                    // sendIntent null.
                    describeTrack = "";
                    sendIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(playlistPosition);
                        if (selectedItem != null) {
                            // Share description of selected track
                            describeTrack = describeTrack(selectedItem);
                            if (describeTrack.length() == 0) {
                                describeTrack = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, describeTrack);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // A null intent means an error toast was already shown, so no chooser is
                    // started.
                    if (sendIntent == null) {
                        return true;
                    }
                    startActivity(sendIntent);
                }
                return true;
            // Only the item is recorded here; showDialog then calls onPrepareDialog, which starts
            // the matching info task from pendingItem.
            case Menu.NONE + 6:
//              Track Info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(playlistPosition);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            // Only cacheable, non-live items are downloaded. A bound cache service is called
            // directly; otherwise the DOWNLOAD action goes to AudioCacheService with the URI and
            // AUTOPLAY set to true. A started download breaks out to the analytics calls, while
            // any other outcome returns first.
            case Menu.NONE + 11:
//              Download and play
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(playlistPosition);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(selectedItem.uri, false, true);
                        }
                        else {
                            Intent intent = new Intent("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            // Same checks as download-and-play, but AUTOPLAY is false and the case always returns
            // without reaching the analytics calls.
            case Menu.NONE + 12:
//              Download without playing.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(playlistPosition);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(selectedItem.uri, false, false);
                        }
                        else {
                            Intent intent = new Intent("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it this does nothing, unlike the
            // download and delete cases that fall back to an intent.
            case Menu.NONE + 13:
//              Stop download
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(playlistPosition);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                return true;
            // Both group ids just play the row. Their menu items are not added in
            // onCreateContextMenu.
            case Menu.NONE + 14:
            case Menu.NONE + 15:
//              Play
                playTrack(playlistPosition);
                break;
            // Pause and stop act only when this playlist is the one the service holds and the row
            // is its current track; any other row leaves playback untouched.
            case Menu.NONE + 16:
//              Pause
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.matches(audioService.getPlaylist());
                    if (isCurrent && playlist.isCurrentIndex(playlistPosition)) {
                        audioService.playerType = 0;
                        audioService.setResumeOnStart(false);
                        // The pause is requested by starting the service with its own pause action
                        // rather than by a direct method call.
                        Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(svc);
                    }
                }
                return true;
            case Menu.NONE + 17:
//              Stop
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.matches(audioService.getPlaylist());
                    if (isCurrent && playlist.isCurrentIndex(playlistPosition)) {
                        audioService.playerType = 0;
                        audioService.setResumeOnStart(false);
                        Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(svc);
                    }
                }
                return true;
            // For the current row the service seeks to 0; for any row, a bound cache service has
            // the item's size reset to 0. Example: row 3 that is not current, with the cache
            // bound, gets its size reset and the list redrawn but no seek; with no cache service
            // nothing changes and nothing is redrawn.
            case Menu.NONE + 18:
//              Play from beginning
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.matches(audioService.getPlaylist());
                    boolean doRefresh;
                    if (isCurrent && playlist.isCurrentIndex(playlistPosition)) {
                        audioService.playerType = 0;
                        audioService.setResumeOnStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(playlistPosition), 0);
                        }

                        doRefresh = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(playlistPosition), 0);
                        doRefresh = true;
                    }
                    else {
                        doRefresh = false;
                    }

                    if (doRefresh) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletion goes to the bound cache service, or as a DELETE intent to AudioCacheService
            // when it is not bound.
            case Menu.NONE + 19:
//              Delete download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(playlistPosition);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * The share item becomes an always-shown action or is removed, depending on shareInMenu. The
     * refresh item is kept only when needRefreshAction is set, and if a refresh started before the
     * menu existed, progressRunning makes it expand now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
//              Show action item for Share
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Show action if it is currently running
            if (progressRunning) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * After the base class's delayed ad load, a content ad is also loaded into contentAdLayout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Items left with handled false are passed to the superclass, and its answer becomes the
     * result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the track the service plays from this list; says so when there is none.
                if (isPlaybackActive() && !audioService.isStopped()) {
                    // The service's current index within this playlist is scrolled to the top of
                    // the list with no offset.
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                    handled = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The visible scroll position and playback state are saved first, then the manager is
            // asked to expand the playlist again, which shows the refresh spinner until
            // PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat items need a playlist; without one the item falls through to the superclass.
            // The new mode is applied without a toast because the message argument is null.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String describeTrack = "";
                // A prepared service supplies the now-playing text, plus the URI for remote items.
                // Without one, the playlist's current item is described. If both give nothing, the
                // app name is used.
                if (audioService != null && audioService.isPrepared()) {
                    // Example: a now-playing text Song A on a remote item gives the listening_to
                    // text for Song A, a space, then the item's URI; a local item gives only the
                    // listening_to text.
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0 &&
                            !s.equals(getString(R.string.no_track))) {
                        describeTrack = getString(R.string.listening_to, s);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (describeTrack.length() > 0) {
                            describeTrack += " ";
                        }
                        describeTrack = describeTrack + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    describeTrack = describeTrack(currentItem);
                }
                // When neither the service nor the playlist gave any text, the share falls back to
                // the listening_to message with the app name.
                if (describeTrack.length() == 0) {
                    describeTrack = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, describeTrack);
                startActivity(sendIntent);
                handled = true;
                break;
            // Shuffle items change the mode without a toast and then also reach the superclass,
            // because handled stays false.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop needs a bound service; the item counts as handled either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }


    /**
     * Ticks the shuffle and repeat submenu entries that match the stored modes, so the menu agrees
     * with the indicators. Repeat defaults to the off entry for any mode other than ONE_TRACK or
     * ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int checkedId = (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The transport and indicator buttons share this listener and are told apart by view id; a
     * null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();

        // Play hands the activity's playlist to the service first and then starts the play action
        // with the playlist's current index, or 0 when there is no playlist. Before the service is
        // bound nothing happens.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                svc.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.TRACK_INDEX", trackIndex);
                svc.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.PLAYER_TYPE", 0);
                startService(svc);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(svc);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(svc);
            }
        }
        else if (id == R.id.prev) {
            // With this playlist active in the service, previous and next go to the service as
            // actions. Otherwise only the local selection moves and the list is redrawn, so a
            // later play starts from the new position; a missing playlist shows an error toast.
            if (isPlaybackActive()) {
                Intent svc = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(svc);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlaybackActive()) {
                Intent svc = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(svc);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and confirms the new state
            // with a toast.
            if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * A swatch of -1 leaves the controls bar color unchanged. The text color is always passed on,
     * and a value of 0xffffffff makes applyThemeColors take the toolbar theme's color instead.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio322871_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Return names of all possible parent classes
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the controls and list, restores dialog and refresh state, then either starts loading
     * an expandable playlist or builds a fixed one from resource arrays, and finally applies theme
     * colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio322871_activity_title);

        // The music controls live in a ViewStub; if inflation yields no view, the stub itself is
        // hidden.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout instead
            // of taking the stub's.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility later; the other buttons only need the click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);

        // Declares that adapter changes never alter the view's own size, so RecyclerView need not
        // re-measure itself on each change.
        playlistView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Resolved once per instance. The app name id feeds the fallback share text.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Becomes true when a track-info fetch was in progress before recreation; it forces an
        // immediate reload below.
        boolean hasDialog = false;

        if (savedInstanceState != null) {
            // activity is being recreated
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // These keys must match the ones written in onSaveInstanceState; an absent key reads
            // as null, false or the given default.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            hasDialog = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is shown again through setTrackTitle, which also keeps it in
            // statusText for the next save.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // Try loading playlist
        boolean isLoading = Audio322871_PlaylistManager.isLoading(this);
        // While the manager is already loading, no second load is started; the flags are reset
        // only on a fresh start, and the spinner is shown if an expansion is running.
        if (!isLoading) {
            // Expandable track lists are loaded through the manager, and the result arrives later
            // as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Example: 24 * 60 * 60 * 1000
            // is 86,400,000 ms, while 0 is passed when a dialog is being restored.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio322871_track_types, R.array.Audio322871_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Use a 24 hour maximum age unless a dialog is being restored; then refresh
                // right away
                loadPlaylist(!showingTrackInfo && !hasDialog ? 24 * 60 * 60 * 1000 : 0);
            }
            else {
                // Fixed track lists are built here from the resource arrays with the stored
                // shuffle and repeat modes and shown at once through refreshList.
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.id = "Audio322871/playlist_804323_697570_322871";
                expander = expander.addTracks(this, R.array.Audio322871_track_files,
                        R.array.Audio322871_track_titles,
                        R.array.Audio322871_track_descriptions,
                        R.array.Audio322871_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.playlistMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Activity just created; reset expandable flag
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio322871_track_types, R.array.Audio322871_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio322871_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Customize toolbar and elements
        applyThemeColors(0xffffffff);
    }

    /**
     * Passing 0xffffffff asks for the toolbar theme's text color; if the theme attribute is not
     * found, accentColor keeps its current value. Any other color becomes accentColor directly.
     * iconColor is then the theme's secondary color derived from accentColor, or accentColor
     * itself without a theme. Transport buttons, title and times take accentColor, while the
     * shuffle and repeat indicators take iconColor.
     */
    private void applyThemeColors(int swatchTextColor) {
        if (swatchTextColor == 0xffffffff) {
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                swatchTextColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
                accentColor = swatchTextColor;
            }
        }
        else {
            accentColor = swatchTextColor;
        }
        iconColor = accentColor;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), accentColor);
        }

        // Set playback control colors to match text
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {

            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {

            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Managed dialogs. The track-info dialog is built once and refilled by onPrepareDialog on
     * every show, while the progress dialog is removed after use, so each showDialog creates a new
     * one and triggers a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or on cancel keeps a recreated activity
                                // from reopening the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch, forgets the item and
                // removes the dialog; when no task is pending nothing is cleared.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }


    /**
     * The track-info branch copies the stored fields into the dialog; the progress branch starts
     * the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // The dialog is filled only while showingTrackInfo is set and its view exists. Each
            // section's heading, divider line and text are shown together for a non-empty value
            // and hidden together otherwise.
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // A null or empty title shows the track_has_no_title string instead.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Show/hide and set artist information
                View ah = trackInfoView.findViewById(R.id.artist_heading);
                View al = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (ah != null) ah.setVisibility(View.VISIBLE);
                    if (al != null) al.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (ah != null) ah.setVisibility(View.GONE);
                    if (al != null) al.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                // Show/hide and set album information
                View alh = trackInfoView.findViewById(R.id.album_heading);
                View alb = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (alh != null) alh.setVisibility(View.VISIBLE);
                    if (alb != null) alb.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (alh != null) alh.setVisibility(View.GONE);
                    if (alb != null) alb.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                // Show/hide and set year information
                View yh = trackInfoView.findViewById(R.id.year_heading);
                View yb = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yh != null) yh.setVisibility(View.VISIBLE);
                    if (yb != null) yb.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yh != null) yh.setVisibility(View.GONE);
                    if (yb != null) yb.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                View sch = trackInfoView.findViewById(R.id.shoutcast_heading);
                View scb = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (sch != null) sch.setVisibility(View.VISIBLE);
                    if (scb != null) scb.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (sch != null) sch.setVisibility(View.GONE);
                    if (scb != null) scb.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                View dh = trackInfoView.findViewById(R.id.description_heading);
                View db = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (dh != null) dh.setVisibility(View.VISIBLE);
                    if (db != null) db.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Scroll description as far as before rotation
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until the view has been laid out, so the
                            // restored offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (dh != null) dh.setVisibility(View.GONE);
                    if (db != null) db.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Chooses the fetcher by item kind. Live streams use MetadataTask unless the URI
            // equals lastBadHtml, in which case empty metadata is shown at once. Asset items use
            // AssetInfoTask on an asset file descriptor, other items RemoteInfoTask on the URI,
            // and each task reports back through its callback.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNotLastBadUri(item.uri)) {
                        pendingItem = item;
                        MetadataItemCallback callback = new MetadataItemCallback(this, item);
                        MetadataTask task = new MetadataTask(callback);
                        pendingTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    Audio322871TrackInfoCallback callback = new Audio322871TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        try {
                            String fromAssetPath = item.uri;
                            // Asset paths are prefixed with a non-empty playlist folder. Example:
                            // folder sounds and URI bird.mp3 open sounds/bird.mp3.
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                fromAssetPath = playlist.folder + "/" + fromAssetPath;
                            }
                            task.execute(getAssets().openFd(fromAssetPath));
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the pending state is cleared and a
                            // failure notice is posted to the handler, so the progress dialog does
                            // not wait for a result that never comes.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoFailure(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // With no pending item, a MissingTrackInfoItem is posted to the handler instead of
                // starting any fetch.
                handler.post(new MissingTrackInfoItem(this));
            }
        }
    }

    /**
     * A running info fetch is cancelled, and the references to the pending item and the service
     * are dropped after the base class has finished.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings request is handled here; every result still reaches the
        // superclass afterwards.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (!canWriteSettings()) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            else if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                // pendingTrackIndex holds the playlist position.
                // Saving only resumes if both pending values survived the trip to the settings
                // screen. Any button or cancel in the confirm dialog resets them to -1, and so
                // does a missing grant above.
                saveWithPermission(pendingRequestCode, pendingTrackIndex);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request codes 1 to 3 choose the RingtoneManager type, and pendingTrackIndex supplies the
     * playlist position saved by saveWithPermission. grantResults is empty when the request was
     * interrupted, and that counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
// Save to external storage
            case REQUEST_PERMISSIONS_FOR_RINGTONE:
                // A grant turns the parked position into the sound type that belongs to this
                // request code.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSIONS_FOR_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSIONS_FOR_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are reset on every outcome, including denial, an empty result and
        // unknown codes.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Each pause stores the first visible row and the playlist's playback state in the activity
     * preferences.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. An EXPANDED status reruns expansion
        // and a SAVED status reloads the saved file with a 24-hour maximum age; other statuses
        // leave the list as it is.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio322871_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called when Activity will be restarted; save state for new instance
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, refresh and title state under the same keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is stored only while a fetch is pending; otherwise onCreate reads null and
        // shows no progress dialog.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is refreshed only while the dialog is visible; otherwise the key is
        // not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Save current scroll position
            View tiv = trackInfoView.findViewById(R.id.scrollview);
            if (tiv != null) {
                trackInfoScrollY = tiv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the service once, registers the three receivers and redraws the seek bar; every step
     * here is undone in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Refresh the player type preference
        streamType = PodcastPreferences.getPlayerType(this);

        // Both flags guard against a second bind while one is pending or connected.
        // BIND_AUTO_CREATE creates the service if it is not running, and the START action and
        // PLAYER_TYPE extra travel on the bind intent.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.Syrefen.Burung.Pleci.Lombok.Terbaru.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The service's state, now-playing text, position, track and error broadcasts all go
            // to one receiver, which ignores them unless this playlist is active.
            IntentFilter iFilter = new IntentFilter("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.STATE_CHANGED");
            iFilter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.ERROR");

            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, iFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            // SetRingtoneService reports success or failure with these two actions.
            IntentFilter iFilter = new IntentFilter("com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, iFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // The playlist manager reports load, failed load, save, expansion and errors with
            // these actions.
            IntentFilter iFilter = new IntentFilter("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322871.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322871.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322871.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322871.PlaylistManager.broadcast.ERROR");

            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, iFilter);
            }
        }
        // Before the service connects this only disables the seek bar, because updateSeekBar needs
        // an active playlist in the service.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless a save is already running.
        if (playlistExpandable && !Audio322871_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Stop cache sync, if active
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The paused blinking stops here; binding again on the next start restarts it.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Unbinding also runs for a bind that was requested but not yet connected; both flags are
        // cleared so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are cleared so lookups after the next start find them again; updateSeekBar
        // reads the title from the service only when titleView is null.
        titleView = null;
        seekBar = null;

        // A spinner left expanded is collapsed, and the pending flag is cleared so it does not
        // reappear with the next menu.
        hideRefreshAction();
    }

    /**
     * The first call installs a PlaylistAdapter that reports clicks and builds context menus
     * through this activity; later calls swap the playlist into the existing adapter. Without a
     * list view nothing happens.
     */
    private void refreshList() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio322871));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to saved position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The saved row comes from the activity's own preferences, not the file from getPrefs,
            // and defaults to row 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start playing the first track if a refresh was pending
        if (refreshPending && playlist != null && audioService != null) {
            Playlist playing = audioService.getPlaylist();
            boolean samePlaylist = playlist.matches(playing);
            // A pending refresh plays track 0 only if the service is stopped, or paused on a
            // different playlist. Example: a service paused on this same playlist is not
            // restarted, but the flag is still cleared.
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
            refreshPending = false;
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text still reaches
     * instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to the display names used in error toasts; any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String result = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Second step of setting a sound, after the write-settings grant. requestCode picks the sound
     * type (one of the REQUEST_PERMISSIONS_FOR_* values) and trackIndex is the playlist position.
     * Both are parked in the pending fields because the storage-permission answer arrives later in
     * onRequestPermissionsResult, which reads the position from pendingTrackIndex.
     */
    private void saveWithPermission(int requestCode, int trackIndex) {
        // Parked here because both the rationale dialog and the permission result read them later.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Request "dangerous" permission at runtime, if we don't already have permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation asynchronously.
                String message = getString(R.string.file_save_permission_request);
                // When Android asks for a rationale, the request waits for this dialog. OK
                // requests the storage permission with the parked code, while Cancel, any other
                // button or cancelling clears both pending fields.
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // After user acknowledges this dialog, request the permission
                                        ActivityCompat.requestPermissions(Audio322871.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // User declined. Invalidate
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

                // After the user responds to this request, onRequestPermissionsResult
                // will be called.
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // With storage already granted the sound is set at once, and the pending fields
                // are cleared here because no permission result will arrive.
                case REQUEST_PERMISSIONS_FOR_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSIONS_FOR_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSIONS_FOR_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * trackIndex is the playlist position and ringtoneType is a RingtoneManager type. Any type
     * other than ringtone, notification or alarm makes getSoundTypeName throw on the error paths.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        // Checks run in order: mounted external storage, a playlist, a valid index, a non-live
        // item, then telephony for ringtones only. Passing all of them starts SetRingtoneService
        // with the item, the playlist folder and the type, and its result comes back as a
        // broadcast to SetRingtoneReceiver.
        String externalState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalState)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds skip the telephony check; only a ringtone
                        // on a device without a phone type is refused with the
                        // unable_to_set_ringtone_on_wifi toast.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Live streams cannot become a sound; the toast names the requested sound
                        // type through getSoundTypeName.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /*
     * Shows a dialog explaining why a permission needs to be granted, with positive and
     * negative buttons, and a listener to clean up when the dialog is canceled.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancel) {
        // OK and Cancel share one listener, which tells them apart by the which argument;
        // dismissing the dialog goes to the separate cancel listener.
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancel);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Shared-preferences file holding the PLAYLIST_MODE and REPEAT_MODE keys; it is separate from
     * the activity preferences used for the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row and, when a playlist exists, its player state name and
     * current index in the activity preferences.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        // When no row is fully visible the layout manager reports RecyclerView.NO_POSITION, which
        // is stored as 0 so refreshList scrolls to the top.
        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleItem == RecyclerView.NO_POSITION) {
            firstVisibleItem = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisibleItem);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously and the stored row is used by the next refreshList.
                editor.commit();
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in iconColor, ONE_TRACK the repeat-one icon in accentColor,
     * and ALL_TRACKS the plain icon in accentColor. The final setColorFilter applies the chosen
     * color in every mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // Update repeat indicator
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int color = iconColor;
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Makes the given position current and asks the service to play it.
     */
    private void playTrack(int playlistPosition) {
        // The index moves before the adapter lookup. If the adapter or the item is missing,
        // nothing is sent to the service, but the playlist keeps the new index.
        if (playlist != null) {
            playlist.setCurrentIndex(playlistPosition);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ?
                (AudioItem) adapter.getItem(playlistPosition) : null;

        if (item == null) {
            return;
        }

        // The service gets this playlist and a play action carrying the position; without a
        // service the method stops after selecting the row.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setResumeOnStart(false);
            Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svc.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.TRACK_INDEX", playlistPosition);
            startService(svc);
            // Null out cached title view so it is looked up again
            titleView = null;
            // If the service is not bound, the same play intent is used to bind, so
            // onServiceConnected syncs the controls; otherwise the seek bar is redrawn right away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(svc, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise progressRunning stays
     * true and onCreateOptionsMenu expands it later.
     */
    private void showRefreshAction() {
        progressRunning = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        }
    }

    /**
     * Collapses the refresh action if present and always clears the pending flag.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Pause shows only while the service is playing this playlist; in every other case play shows.
     * Example: a service playing another playlist leaves the play button visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean activePlayback = isPlaying && isPlaybackActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (activePlayback) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (activePlayback) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * seekBar is looked up again on each call. It is enabled only while this playlist is active in
     * the service, its maximum is the track duration, and -1 for position or duration shows as
     * 0:00.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlaybackActive()) {
                seekBar.setEnabled(true);

                // Until the service is prepared the bar only resets to 0, since position and
                // duration are not read yet.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is read from the service only after titleView was cleared by
                    // onStop or playTrack.
                    if (titleView == null) {
                        // Show title
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentTimeMs = audioService.getPosition();
                    String timeText;
                    if (currentTimeMs != -1) {
                        seekBar.setProgress(currentTimeMs);
                        timeText = TimeFormat.format(currentTimeMs);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int totalTimeMs = audioService.getDuration();
                    if (totalTimeMs != -1) {
                        timeText = TimeFormat.format(totalTimeMs);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);
                    // While playing, progressUpdater first runs one second later and keeps itself
                    // going from there.
                    if (audioService.isPlaying()) {
                        // Start updating progress bar
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only while this playlist is active, but the time
                // text follows the thumb either way. The empty touch callbacks are required by the
                // interface.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlaybackActive()) {
                                        audioService.seekTo(progress);
                                    }
                                    String timeText = TimeFormat.format(progress);
                                    setCurrentTimeText(timeText);
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent
     * starts, so the manager finds it when it runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322871.PlaylistManager.action.SAVE",
                null, this, Audio322871_PlaylistManager.class);
        intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME", "Audio322871_playlist.json");
        Audio322871_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when the service is bound and holds a playlist that matches() accepts as this
     * one. Broadcast handling and transport buttons depend on it.
     */
    private boolean isPlaybackActive() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Expansion starts from an empty built playlist carrying the id, class name and stored modes,
     * plus the track resource array ids. SAVE_AFTER_EXPANDING asks the manager to save the result,
     * which comes back as PLAYLIST_EXPANDED while the spinner shows.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322871.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio322871_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.id = "Audio322871/playlist_804323_697570_322871";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio322871_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio322871_track_files);
        intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio322871_track_titles);
        intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio322871_track_descriptions);
        intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio322871_track_types);
        intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME", "Audio322871_playlist.json");
        intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * False for a null URI as well as for one equal to lastBadHtml. Example: with lastBadHtml
     * null, every non-null URI passes.
     */
    private boolean isNotLastBadUri(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Clears the pending fetch at once, then posts the dialog work to the handler. The shown title
     * is the item title, joined by two line breaks to the stream's song title when one is known;
     * artist, album and year are blanked and the description comes from the item.
     */
    void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Dismiss "getting metadata" dialog
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                String tiShoutcast = "";

                // Only metadata other than the StreamMetadata.empty() instance fills the listener
                // block; empty metadata leaves the shoutcast section hidden.
                if (metadata != null && metadata != StreamMetadata.empty()) {
                    // We have shoutcast metadata
                    String newLine = System.getProperty("line.separator");
                    trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                            item.title + newLine + newLine + metadata.getSongTitle() : item.title;

                    // Listener status
                    boolean online = metadata.status != 0;
                    // A status of 0 means offline and any other value means online. The lines that
                    // follow list current/unique, peak, max listeners and bitrate, one per line.
                    tiShoutcast = getString(online ? R.string.metadata_status_online :
                            R.string.metadata_status_offline);

                    // Current listeners
                    tiShoutcast += newLine;
                    tiShoutcast += getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners);

                    // Peak listeners
                    tiShoutcast += newLine;
                    tiShoutcast += getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners);

                    // Max listeners
                    tiShoutcast += newLine;
                    tiShoutcast += getString(R.string.metadata_max_listeners,
                            metadata.maxListeners);

                    // Bitrate
                    tiShoutcast += newLine;
                    tiShoutcast += getString(R.string.metadata_bitrate,
                            metadata.bitrate);
                } else {
                    trackInfoTitle = item.title;
                }
                trackInfoShoutcast = tiShoutcast;

                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNotLastBadUri(item.uri);
            }
        });
    }

    /**
     * Builds the share line: title, then artist, album and year in parentheses separated by
     * commas, then the URI for remote items. Example: title Song, artist Ann and year 1999 give
     * Song (Ann, 1999). Without a title the URI is used alone; with neither, an empty string goes
     * into the listening_to text.
     */
    private String describeTrack(AudioItem item) {
        String describeTrack = "";
        if (item != null) {
            String line1 = item.title;
            if (line1 != null && line1.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Title found -- describe track
                if (hasArtist || hasAlbum || hasYear) {
                    line1 += " (";
                    String sep = ", ";
                    if (hasArtist) {
                        line1 += artist;
                        if (hasAlbum) {
                            line1 += sep + album;
                        }
                        if (hasYear) {
                            line1 += sep + year;
                        }
                    }
                    else if (hasAlbum) {
                        line1 += album;
                        if (hasYear) {
                            line1 += sep + year;
                        }
                    }
                    else if (hasYear) {
                        line1 += year;
                    }
                    line1 += ")";
                }
                if (item.isRemote()) {
                    describeTrack = (line1.length() > 0 ? line1 + " " : line1) + item.uri;
                }
                else {
                    describeTrack = line1;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                describeTrack = item.uri;
            }
        }
        return getString(R.string.listening_to, describeTrack);
    }

    /**
     * The local list is reshuffled whenever SHUFFLE is chosen. The service's list gets the same
     * mode and is reshuffled only when there is no local list or hasSameOrder reports that its
     * order differs from the local one.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
        if (serviceList != null) {
            serviceList.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE &&
                    (playlist == null || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // The mode is stored by enum name under PLAYLIST_MODE, which getShuffleMode parses back
        // with valueOf.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator and stores the
     * enum name under REPEAT_MODE, then shows the toast if a message was given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored name wins and defaults to OFF; a stored name outside the enum makes valueOf throw
     * IllegalArgumentException. The playlist and service fallbacks run only when getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode under PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast is reused with the new text.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Below API 23 the write-settings grant is not checked and counts as given; from API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean manualGrant = Settings.System.canWrite(this);
            if (!manualGrant) {
                canWrite = false;
            }
        }

        return canWrite;
    }

    /**
     * Parks the request, then explains why the grant is needed. OK opens
     * ACTION_MANAGE_WRITE_SETTINGS for this package with REQUEST_WRITE_SETTINGS_PERMISSION, so
     * onActivityResult can resume; Cancel, any other button or cancelling clear the parked
     * request.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.Syrefen.Burung.Pleci.Lombok.Terbaru"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * True when no TelephonyManager is returned or the phone type is anything but PHONE_TYPE_NONE.
     * Example: a device reporting PHONE_TYPE_NONE gets false, so the ringtone entry is hidden from
     * the context menu.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * SEQUENTIAL resets the shuffle icon and tints it with iconColor; SHUFFLE keeps the current
     * drawable and switches to accentColor.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        // Update shuffle indicator
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    // Make it look dimmer
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the manager to load the saved playlist file with the given maximum age. The outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expansion.
     */
    private void loadPlaylist(long expiredAgeMillis) {
        Intent intent = new Intent("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322871.PlaylistManager.action.LOAD",
                null, this, Audio322871_PlaylistManager.class);
        intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME", "Audio322871_playlist.json");
        intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", expiredAgeMillis);
        startService(intent);
    }

    /*
     * Hands the given playlist to the service, keeping the service's current track
     * selected when the service holds a matching playlist.
     */
    private void attachPlaylistToService(Playlist p) {
        if (audioService != null && p != null) {
            Playlist serviceList = audioService.getPlaylist();
            // If the service's list is neither equal to the activity's playlist field nor matching
            // p, the method returns and the service keeps its own list. A service without a list
            // simply receives p.
            if (serviceList != null) {
                Playlist.checkState();
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.matches(p)) {
                        return;
                    }
                    int trackIndex = serviceList.getCurrentIndex();
                    // When the service's index is -1 or no longer points at the service's current
                    // item, that item is looked up in p, first as an item and then by URI.
                    // Example: the service's current item found at index 2 in p makes 2 the new
                    // current index; if it is not found, p keeps its own index.
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(serviceList.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        // Look up the service's current item in the new playlist
                        AudioItem currentItem =
                                audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = p.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = p.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    if (p.isValidIndex(trackIndex)) {
                        p.setCurrentIndex(trackIndex);
                    }
                }
                // p takes over the service's playback state so its rows show the right status.
                p.playerState = audioService.getState();
            }
            // The service receives p whenever the early return was not taken, even when its old
            // list was equal to the activity's.
            audioService.setPlaylist(p);
            audioService.playerType = 0;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Lowercases Audio and appends _event, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Ignores every broadcast unless this playlist is the one in the service, so another list's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean active = isPlaybackActive();
            if (!active) {
                // Not interested in playback state changes since current playlist is not in service
                return;
            }

            if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.STATE");
                intent.getIntExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.PLAYER_TYPE", 0);

                // Each state updates the title, buttons, blinker and seek bar as needed; the list
                // is redrawn afterwards so rows follow the new state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the pause button, stops blinking and resets the time to 0:00
                    // before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing restarts position polling through updateSeekBar and stops any
                        // blinking left from a pause.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // Stopped resets the seek bar and time, shows the play button and stops
                        // the blinker.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear any streaming status
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            // A leftover streaming title is blanked unless the title already shows
                            // the no_track string.
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position defaults to 0 when the extra is missing, and it is applied
                    // only once a seek bar has been found.
                    int seekPosition = intent.getIntExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String npText = intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string. If the service is stopped while a
                // streaming title is still shown, the title is cleared instead.
                if (npText == null || npText.length() == 0) {
                    npText = getString(R.string.no_track);

                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))) {
                    // Clear any streaming status
                    npText = "";
                }

                setTrackTitle(npText);
            } else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title; a missing message leaves the
                // title as it is.
                String errorMessage = intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts while the activity is
     * between onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the manager's load, expand, save and error broadcasts while the activity is
     * started.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322871.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it tells whether the service held no
                // list or the old one. The stored modes then override the loaded list's, the list
                // is attached and shown, and the service takes the new list only if it followed
                // the old one.
                boolean serviceFollowsList = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist p = Audio322871_PlaylistManager.getPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist locally
                    savePlaylist();

                    // A service that had no list or the old one takes the new list
                    if (serviceFollowsList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateSeekBar();

                    // A service paused on the newly attached list starts the blinker, as
                    // onServiceConnected does.
                    if (audioService != null && isPlaybackActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            // Seed blinker
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the list is rebuilt by expansion, whose result
                // arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322871.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as after a load, without the local save or the seek-bar and
                // blinker steps, since expansion already saves through SAVE_AFTER_EXPANDING.
                boolean serviceFollowsList = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist p = Audio322871_PlaylistManager.getPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A service that had no list or the old one takes the new list
                    if (serviceFollowsList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The refresh spinner is hidden even when no playlist came back.
                hideRefreshAction();
            } else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322871.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322871.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING hides the spinner; a missing status is ignored.
                String statusString = intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles cache records with the playlist and the service in the background and reports
     * whether the list needs redrawing. Every loop checks isCancelled, so the cancel in onStop
     * ends the scan between items.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio322871 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean updateList = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With a service, each playlist item the cache knows is checked: a downloaded
                // record whose file is missing is marked not downloaded, queued items start
                // downloading when downloads are enabled, and PLAYING or STREAMING records not
                // matching the service's current track become STOPPED.
                boolean checkExists = CachePrefs.isCachingEnabled();
                boolean downloadQueued = CachePrefs.isDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // The service's current item is taken only when this playlist is the one the
                    // service holds; isCurrentTrack compares each item against it.
                    AudioItem currentItem = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // reallyCached also requires checkExists, so with caching
                                    // disabled every downloaded record is marked not downloaded.
                                    boolean reallyCached = checkExists &&
                                            activity.audioCacheService != null &&
                                            (uri != null && uri.length() > 0) &&
                                            (new File(activity.audioCacheService.getFilePath(uri))).exists();
                                    if (!reallyCached) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        updateList = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Only queued items that are cacheable and not live streams are
                                // downloaded, without autoplay.
                                if (downloadQueued && status == CacheItem.CacheState.QUEUED) {
                                    // Launch download of a queued item that isn't a live stream
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.downloadItem(item.uri,
                                                    false, false);
                                        }
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    // Clear playing state of items the service isn't playing
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.
                                                setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updateList = true;
                                    }
                                }
                            }
                            // The current track takes STREAMING or PLAYING from a playing service,
                            // or PAUSED from a paused one; a stopped service leaves its record as
                            // it is.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        updateList = true;
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        updateList = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    updateList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-file check runs.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean reallyCached = checkExists &&
                                            activity.audioCacheService != null &&
                                            (uri != null && uri.length() > 0) &&
                                            (new File(activity.audioCacheService.getFilePath(uri))).exists();
                                    if (!reallyCached) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        updateList = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    if (activity.audioCacheService != null) {
                    }
                }
            }
            // True whenever any record was changed, which asks onPostExecute to redraw the list.
            return updateList;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean from doInBackground redraws the list only when something changed and the
            // task was not cancelled.
            Boolean updateList = (Boolean) result;

            if (!isCancelled()) {
                if (updateList && activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
