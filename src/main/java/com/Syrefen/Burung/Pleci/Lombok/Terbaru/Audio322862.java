/*
 * An Android activity that lists a set of audio tracks and plays them through a bound audio
 * service, with play, pause, previous, next, seek, shuffle and repeat controls. The playlist is
 * either built directly from resource arrays or, when those resources are expandable, obtained
 * from a playlist manager service that loads, expands and saves it and replies with broadcasts
 * handled by PlaylistManagerReceiver. The activity keeps its own Playlist and the service's
 * Playlist in step whenever either side changes. Player state comes back through
 * AudioServiceReceiver broadcasts and a once-a-second position poll that update the seek bar, time
 * labels and title. Per-track context menu entries set a sound after a write-settings and
 * storage-permission chain, share a track, manage its cache entry or open a track info dialog
 * filled by a background lookup. Binding and receiver registration happen in onStart and are
 * undone in onStop, while shuffle and repeat modes persist in shared preferences.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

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
import android.content.res.AssetFileDescriptor;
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

public class Audio322862 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * File name handed to the playlist manager by loadPlaylist, expandPlaylist and savePlaylist,
     * so all three operate on the same stored playlist.
     */
    private static final String playlistFilename = "Audio322862_playlist.json";
    /**
     * Name the cache service is asked to load as soon as cacheConnection delivers the service.
     */
    private static final String cacheFilename = "Audio322862_cache.dat";
    /**
     * Id given to each playlist this activity builds: the resource-built list in onCreate and the
     * placeholder published by expandPlaylist.
     */
    private static final String groupId = "Audio322862/playlist_804323_697570_322862";

    private static boolean initialized = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * delegates to it with this activity and the string material.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Playlist and player state
    private Playlist playlist;
    /**
     * Set from the local binder in onServiceConnected and cleared in onDestroy. Many methods
     * null-check it because clicks, menu actions and broadcasts can arrive before the bind has
     * completed.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheStore cacheStore;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so a non-null field means the receiver is currently
     * registered.
     */
    private AudioServiceReceiver serviceBroadcastReceiver;
    private SetRingtoneReceiver setRingtoneBroadcastReceiver;
    private PlaylistManagerReceiver playlistLoaderBroadcastReceiver;
    private CacheSyncTask cacheTask;
    /**
     * serviceBinding turns true when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true and
     * then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set and cleared by cacheConnection; cacheService itself keeps its last reference after a
     * disconnect.
     */
    private boolean cacheServiceBound;

    // Which context menu and options menu items are enabled
    private boolean ringtoneEnabled = true;
    /**
     * Together with ringtoneEnabled, these flags decide both which entries onCreateContextMenu
     * adds and whether onContextItemSelected acts on the matching group.
     */
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the action
     * bar.
     */
    private boolean showShareAction = true;
    /**
     * True from the moment showTrackInfo opens the info dialog until the dialog's OK or cancel. It
     * is saved with the instance state, so onPrepareDialog refills a recreated dialog and onCreate
     * requests the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    // Views
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private Toast toast = null;
    /**
     * activeColor tints the transport buttons and the title and time text; inactiveColor tints the
     * shuffle and repeat indicators when their mode is off. applyThemeColors recomputes both.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    int appNameId = -1;
    private int toolbarColor;
    /**
     * Read and then flipped by each blinker tick, so the current-time view alternates between
     * visible and invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so runnables posted to it from lookup callbacks
     * run on that thread's looper instead of the caller's thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    // Track info and metadata task
    private View trackInfoView;
    /**
     * Contents of the track info dialog. showTrackInfo fills them, onSaveInstanceState stores them
     * and onCreate reads them back, so an open dialog survives recreation. onPrepareDialog hides
     * each section whose value is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is compared
     * with the no_track string to decide whether a stop or a now-playing update clears the title.
     */
    private String statusText;
    /**
     * The lookup currently running for the info dialog, with pendingItem as the track it is for.
     * Both are cleared when a result is shown, when the progress dialog is cancelled, when an
     * asset cannot be opened and in onDestroy.
     */
    TrackInfoTask metadataTask;
    AudioItem pendingItem;
    /**
     * Sound request type (one of the three REQUEST_ sound codes) and track index waiting on a
     * permission answer; -1 means nothing is pending. Every end of the permission flow, whether
     * granted, denied or cancelled, resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Instance state
    private boolean startProgressWhenReady;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item; onCreate sets it whenever the
     * playlist resources are expandable.
     */
    private boolean needRefreshAction;
    /**
     * Set true when the base class is asked for a retained instance during a configuration change,
     * and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the track resources are expandable. This decides whether onCreate uses the playlist
     * manager or builds the list in place, and whether onStop saves and onRestart reloads the
     * playlist.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point where both the playlist and the service are available starts track
     * 0. onServiceConnected and refreshPlaylistAdapter each check it and clear it.
     */
    private boolean pendingRefresh;

    /**
     * isNotLastBadUri compares a live stream's URI against this value; on a match the info dialog
     * shows empty stream metadata instead of starting a lookup. It is saved and restored with the
     * instance state.
     */
    volatile String lastBadHtml;

    /**
     * Ids for managed dialogs. showDialog with one of these calls onCreateDialog the first time
     * and onPrepareDialog on every show, and onPrepareDialog is where the track info lookup
     * starts.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The three sound codes also serve as runtime-permission request codes, which lets
     * onRequestPermissionsResult tell which sound type to set. The code 50 is reserved for the
     * result of the write-settings screen and must stay distinct from them.
     */
    private final static int REQUEST_RINGTONE = 1;
    private final static int REQUEST_NOTIFICATION_SOUND = 2;
    private final static int REQUEST_ALARM_SOUND = 3;
    private final static int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Connection to the audio service. On connect it installs the service reference, refreshes the
     * seek bar and reconciles this activity's playlist with the one the service already holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is the service's in-process LocalBinder, so the service object is
            // obtained through the reference it carries instead of through IPC.
            LocalBinder localBinder = (LocalBinder) binder;
            audioService = (AudioService) localBinder.serviceRef.get();
            serviceBound = true;

            // Update the state after UI controls are initialized
            initSeekBar();
            // The service may already be paused when the activity binds, so blinking starts here
            // instead of waiting for a Paused state broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Sync with the service's playlist if we have one
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When matches holds, the service's object replaces ours so both sides share
                    // one instance, and the adapter is pointed at it. A non-empty service playlist
                    // that does not match ours is left untouched.
                    if (playlist.matches(servicePlaylist)) {
                        // Swap the playlists
                        playlist = servicePlaylist;
                        // Every place that hands a playlist to the service also sets playerType to
                        // 0. Most also call setResumeOnStart(false). Keep these together when
                        // adding new hand-over points.
                        audioService.playerType = 0;
                        audioService.setResumeOnStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // No service playlist; just load it with ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setResumeOnStart(false);
                }
                // Serves a refresh that was requested before the bind completed, by starting
                // playback at the first track.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Sync with the repeat and shuffle modes
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            LocalBinder localBinder = (LocalBinder) binder;
            cacheService = (AudioCacheService) localBinder.serviceRef.get();
            cacheServiceBound = true;
            // Asks the cache service to load its state file as soon as the connection is up.
            cacheService.requestLoad(cacheFilename);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // Drops the cache store along with the flag, so nothing reads it from a service that
            // is gone.
            cacheStore = null;
        }
    };

    /**
     * Runs while playback is paused. stopBlinking stops it and forces the time view visible, so
     * the label does not stay hidden after playback resumes or the activity stops.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays, posting itself on the seek bar. It
     * stops rescheduling as soon as isPlaying is false, and once onStop clears seekBar the next
     * run does nothing, which ends the chain. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Still playing, so restart the timer
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track: the title, then artist, album and year in brackets
     * separated by commas with empty parts left out, and for remote items a space and the URI.
     * Example: title Song, no artist, album Hits, year 1999, remote URI u gives Song (Hits, 1999)
     * u. Without a title only the URI is used. The text is always wrapped in the listening_to
     * string, so an item with neither title nor URI still yields that string with an empty
     * argument.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (!audioItem.isRemote()) {
                    nowPlaying = title;
                }
                else {
                    nowPlaying += (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
            }
            else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Sets the track's sound at once when storage write permission is held. Otherwise it stores
     * the request and asks for the permission, first showing a rationale when the platform says
     * one is due. The request type is passed as the permission request code, and
     * onRequestPermissionsResult finishes the job using pendingTrackIndex.
     */
    private void setSoundWithPermissionCheck(int requestType, int index) {
        pendingRequestType = requestType;
        pendingTrackIndex = index;
        boolean hasWriteExternalStorage = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        if (!hasWriteExternalStorage) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String text = getString(R.string.file_save_permission_request);
                showPermissionRationale(text, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int button) {
                        // Both buttons share this listener, so the button id decides: OK requests
                        // the permission and anything else drops the pending request.
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio322862.this,
                                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
        else {
            // Only the three sound codes set a sound; any other value just clears the pending
            // fields below.
            switch (requestType) {
                case REQUEST_RINGTONE:
                    setSoundFromPlaylist(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setSoundFromPlaylist(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setSoundFromPlaylist(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the stored playlist file, passing a maximum age in
     * milliseconds. PlaylistManagerReceiver handles the loaded broadcast and answers a not-loaded
     * broadcast by expanding the playlist.
     */
    private void loadPlaylist(long expiryMilliseconds) {
        Intent intent = new Intent("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322862.PlaylistManager.action.LOAD",
                null, this, Audio322862_PlaylistManager.class);
        intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryMilliseconds);
        startService(intent);
    }

    /**
     * Takes a lookup result for the info dialog. It clears the task and pending item at once and
     * then posts the dialog work to handler, so the caller need not be on the UI thread. Artist,
     * album and year are set to empty here, so only the title, the stream status and the
     * description can appear in the dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata lookupResult) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The shared empty result, passed for instance when a stream lookup is
                    // skipped, takes the plain branch with the track title alone and no status
                    // text.
                    if (lookupResult != null && lookupResult != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        // With a song title present, the dialog title is the track title, a blank
                        // line and then the song title; for example, Radio X and Song Y give Radio
                        // X, two line breaks, then Song Y.
                        trackInfoTitle = lookupResult.getSongTitle().length() > 0
                                ? item.title + newline + newline + lookupResult.getSongTitle() : item.title;
                        String status;
                        // The status text has five lines: online or offline depending on whether
                        // status is nonzero, current and unique listeners, peak, maximum and, last
                        // and without a trailing separator, the bitrate.
                        status = getString(lookupResult.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        status += getString(R.string.metadata_current_listeners,
                                lookupResult.currentListeners, lookupResult.uniqueListeners) + newline;
                        status += getString(R.string.metadata_peak_listeners, lookupResult.peakListeners) + newline;
                        status += getString(R.string.metadata_max_listeners, lookupResult.maxListeners) + newline;
                        status += getString(R.string.metadata_bitrate, lookupResult.bitrate);
                        trackInfoShoutcast = status;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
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
    }

    /**
     * Turning shuffle on changes only the tint, to the active color. Sequential mode and any other
     * mode reset the shuffle icon and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode shuffle) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffle) {
                // Set indicator image and color based on shuffle state
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to our playlist and to the service's, shuffling when shuffle is turned on.
     * It then redraws the indicator, stores the mode name under PLAYLIST_MODE for getShuffleMode,
     * and shows a toast only when text is given. The service list is shuffled on its own only when
     * there is no local list or its order differs from our newly shuffled one.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String toastText) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call straight after sees the
                // new mode.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive tint. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeat) {
                // Set indicator image and color based on repeat state
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and to our playlist, redraws the indicator and stores the
     * mode name under REPEAT_MODE, where getRepeatMode looks first. The options menu passes null
     * text, so no toast appears for its choices.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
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
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shows the rationale with OK and Cancel. The single click listener receives both buttons and
     * must tell them apart by button id, while a cancel such as the back key goes to
     * cancelListener.
     */
    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of the play and pause buttons. Playing counts only when the service plays
     * this activity's playlist, so while another list plays this screen keeps Play visible. The
     * buttons are looked up lazily because they live in the controls inflated from a stub.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Update the playback buttons, but only if it's the current playlist
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and the file path the
     * service gives for it exists on disk. CacheSyncTask uses it to clear downloaded flags whose
     * files are gone.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * False for a null URI or one equal to lastBadHtml; while lastBadHtml is null, any non-null
     * URI passes.
     */
    private boolean isNotLastBadUri(String newItem) {
        return newItem != null && !newItem.equals(lastBadHtml);
    }

    /**
     * Used when the app may not write system settings. It stores the request, explains why access
     * is needed, and on OK opens the platform screen for this package's write-settings access.
     * onActivityResult for REQUEST_MANAGE_WRITE_SETTINGS checks again and resumes the stored
     * request.
     */
    private void showWriteSettingsRationale(final int requestType, final int index) {
        pendingRequestType = requestType;
        pendingTrackIndex = index;
        String text = getString(R.string.write_settings_permission_request);
        showPermissionRationale(text, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dlg, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Syrefen.Burung.Pleci.Lombok.Terbaru"));
                        startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dlg) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service holds a different list object, the new list must match the
                // service's list, or nothing is handed over. The service's index is kept when the
                // item at it is still the one playing; otherwise the playing item is looked up in
                // the new list first as an item, then by URI. Example: the service index is 3 but
                // it plays B, which sits at 5 in the new list, so 5 is selected. An index not
                // valid for the new list leaves its own current index untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, including when both lists are
                // equal.
                newPlaylist.playerState = audioService.getState();
            }
            // With no service playlist at all, the new list is simply installed.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Reuses one Toast and only updates its text instead of creating one per message; null or
     * empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means the active color is derived as the contrast color of the toolbar theme.
     * It keeps its previous value when there is no toolbar theme.
     */
    private void applyThemeColors(int color) {
        // With a toolbar theme, inactive becomes the theme's secondary color derived from the
        // active one; without a theme both are the same. Play, pause, previous, next, the title
        // and both time labels take the active color, while the shuffle and repeat indicators
        // start in the inactive color until their update methods redraw them.
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
                activeColor = color;
            }
        }
        else {
            activeColor = color;
        }
        inactiveColor = activeColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), activeColor);
        }
        ImageView ctl = (ImageView)findViewById(R.id.play);
        if (ctl != null) {
            ctl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ctl = (ImageView)findViewById(R.id.pause);
        if (ctl != null) {
            ctl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        ctl = (ImageView)findViewById(R.id.prev);
        if (ctl != null) {
            ctl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ctl = (ImageView)findViewById(R.id.next);
        if (ctl != null) {
            ctl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ctl = (ImageView)findViewById(R.id.indicator_shuffle);
        if (ctl != null) {
            ctl.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ctl = (ImageView)findViewById(R.id.indicator_repeat);
        if (ctl != null) {
            ctl.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Each refusal is reported by a long toast: external storage not mounted, no playlist, an
     * index outside the list, a live stream, or a ringtone on a device without telephony.
     * Otherwise SetRingtoneService is started with the item, the playlist folder and the
     * RingtoneManager type; SetRingtoneReceiver listens for its set and error broadcasts.
     */
    private void setSoundFromPlaylist(int pos, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
                if (audioItem != null) {
                    boolean isRadio = audioItem.type.isLiveStream();
                    if (isRadio) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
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
     * Selects the index in our list and sends the service a play intent carrying TRACK_INDEX. The
     * adapter supplies the item check, so an index it cannot resolve, or a missing service, plays
     * nothing.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setResumeOnStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes initSeekBar write the service's now-playing
            // text again, because it sets the title only while this field is null.
            trackTitleView = null;
            // If the connection has dropped, the activity binds again with the same intent and
            // leaves seek bar setup to onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            initSeekBar();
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

    /**
     * Always returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Throws IllegalArgumentException for anything but the three RingtoneManager types, so callers
     * must pass one of them.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Stores the text in statusText before touching the view, so the saved instance state keeps
     * the title even when the view cannot be found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Publishes a placeholder playlist with this screen's id, modes and class name through the
     * manager's static setter, then sends EXPAND with the file, title, description and type
     * resource arrays, asking for the result to be saved. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322862.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio322862_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.id = groupId;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio322862_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio322862_track_files);
        intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio322862_track_titles);
        intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio322862_track_descriptions);
        intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio322862_track_types);
        intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity as click listener and context-menu
     * creator, and afterwards only swaps its playlist. It then scrolls to the row
     * savePlaybackState stored, defaulting to the top.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio322862));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null){
                adapter.setPlaylist(playlist);
            }
        }

        // See if there's a bookmarked position to jump to
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Do we have a pending refresh?
        if (pendingRefresh && playlist != null && audioService != null) {
            boolean playingThis = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
                playTrack(0);
            }
            pendingRefresh = false;
        }
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from
     * getPreferences, which holds this activity's list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored REPEAT_MODE wins, and OFF is used when nothing is stored. valueOf throws on a
     * stored string that is not a RepeatMode name. The playlist, service and OFF fallbacks are
     * reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeat = null;
        }
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            }
            else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * This is the same rule as for the repeat mode. The stored PLAYLIST_MODE must be a PlaylistMode
     * name, and the fallbacks apply only when no preferences object is returned.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode shuffle = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffle = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        else {
            shuffle = null;
        }
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.playlistMode;
            }
            else if (audioService != null) {
                shuffle = audioService.getPlaylistMode();
            }
            else {
                shuffle = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the player state
     * name and current index, in this activity's private preferences; refreshPlaylistAdapter reads
     * listIndex back. Nothing is stored before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The guard used before acting on player state or broadcasts: true only when the service is
     * present and holds a playlist that matches ours.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Forces the time label visible after stopping, since the last tick may have hidden it.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Below API 23 the permission is granted at install, so the answer is true; from API 23 on it
     * depends on the user's system setting for the app.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a phone type of NONE hides the
     * ringtone entry and refuses a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the refresh menu item does not exist yet, the flag makes onCreateOptionsMenu start the
     * animation once it finds the item. The flag is also saved with the instance state for the
     * same reason.
     */
    private void startRefreshAnimation() {
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            startProgressWhenReady = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Resets progress and the current-time label to zero; the total time label is left as it is.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Clears the deferred-start flag as well, so a menu rebuilt later does not restart the
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Enables the seek bar only when the service plays our list. Once the player is prepared, it
     * sets the maximum to the duration, shows the position and total time (-1 shown as 0:00),
     * fills the title if the view was cleared, and starts the one-second poll if playing. Called
     * from onStart, after binding, after playTrack, after a playlist load and on a Playing
     * broadcast.
     */
    private void initSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Set the current time from the player position
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    pos = audioService.getDuration();
                    setTotalTimeText(pos != -1 ? TimeFormat.format(pos) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Seek to the selected position
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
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
     * The playlist goes to the manager through its static setter rather than the intent, so it is
     * set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322862.PlaylistManager.action.SAVE",
                null, this, Audio322862_PlaylistManager.class);
        intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME", playlistFilename);
        Audio322862_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored; any other index goes to playTrack, which checks it against
        // the adapter.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds entries whose group id names the action and whose item id is the track index: 6 for
     * info (only for a non-null item), 1 for ringtone (also needing telephony), 2 for
     * notification, 3 for alarm and 4 for share. An invalid index adds nothing.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio322862_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen resumes the stored sound request only if access
        // was granted and both pending values are set; otherwise the request is dropped.
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermissionCheck(pendingRequestType, pendingTrackIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets our playlist before the play intent, so the index sent
                    // refers to this list; with no playlist the index is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.TRACK_INDEX", index);
                    intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            }
            if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return;
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return;
            }
            else if (id == R.id.prev) {
                // When the service plays another list or none, previous and next only move our
                // list's current index and redraw the rows, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
                return;
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
                return;
            }
            else if (id == R.id.indicator_shuffle) {
                // The toast states the new mode; the check uses the stored preference, not the
                // playlist's field.
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
                }
                return;
            }
        }
    }

    /**
     * Process menu option selections from context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group id carries the action, matching how
        // onCreateContextMenu adds its entries. An id of -1 is not a track and goes to the base
        // class.
        int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }
        String message;
        Intent intent = null;
        switch (item.getGroupId()) {
            case 1:     // Ringtone
                // Sound entries first need write-settings access and then storage permission; the
                // chain carries the request through the pending fields, and the selection counts
                // as handled at once.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermissionCheck(REQUEST_RINGTONE, pos);
                    }
                    else {
                        showWriteSettingsRationale(REQUEST_RINGTONE, pos);
                    }
                    return true;
                }
                break;
            case 2:     // Notification sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermissionCheck(REQUEST_NOTIFICATION_SOUND, pos);
                    }
                    else {
                        showWriteSettingsRationale(REQUEST_NOTIFICATION_SOUND, pos);
                    }
                    return true;
                }
                break;
            case 3:     // Alarm sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermissionCheck(REQUEST_ALARM_SOUND, pos);
                    }
                    else {
                        showWriteSettingsRationale(REQUEST_ALARM_SOUND, pos);
                    }
                    return true;
                }
                break;
            case 6:     // Track info
                // Track info only records the item and shows the progress dialog; onPrepareDialog
                // for that dialog starts the lookup that matches the item's type.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 4:     // Share
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            // When the built text is empty, the share text falls back to the
                            // listening-to string with the app's name.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            message = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    return true;
                }
                break;
            case 11:    // Download now and play
                // The download entries act only on cacheable, non-live items. They call the bound
                // cache service directly and fall back to a start intent when it is not bound;
                // AUTOPLAY tells the two download kinds apart.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(audioItem.uri, false, true);
                        }
                        else {
                            intent = new Intent("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:    // Download without playing
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(audioItem.uri, false, false);
                        }
                        else {
                            intent = new Intent("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            case 19:    // Remove from cache
                // Removal calls the bound cache service directly or sends a DELETE intent when it
                // is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            intent = new Intent("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:    // Play
            // Groups 14 and 15 both play the chosen track.
            case 15:
                playTrack(pos);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:    // Pause the current track
                // Pause and stop act only when the service plays this list and the row is its
                // current track; otherwise the selection still returns true through the break.
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.playerType = 0;
                        audioService.setResumeOnStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 17:    // Stop the current track
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.playerType = 0;
                        audioService.setResumeOnStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 18:    // Reset the position
                // Reset seeks the player to 0 when the row is the playing track, and sets the
                // stored cache size for the row's URI to 0 whenever the cache service is bound.
                // The rows are redrawn and the selection handled when either reset happened.
                if (audioService != null && playlist != null) {
                    boolean actOnPlayer = false;
                    boolean actOnCache = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        actOnPlayer = true;
                    }
                    if (actOnPlayer) {
                        audioService.playerType = 0;
                        audioService.setResumeOnStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(pos), 0);
                        }
                        actOnCache = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(pos), 0);
                        actOnCache = true;
                    }
                    if (actOnCache) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the controls from their stub, wires button clicks to onClick, sets up the list,
     * restores dialog and refresh state, and obtains a playlist, from the manager when the
     * resources are expandable and from the resource arrays otherwise. Binding to the service is
     * left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio322862_activity_title);

        // Inflate the music controls view stub
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of giving it
            // the stub's inflated id.
            controlsStub.setInflatedId(View.NO_ID);
            View view = controlsStub.inflate();
            if (view == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Wire up the playback button click events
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Set up the list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, which lets RecyclerView skip relayout
        // on item changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The app name resource id is looked up once and reused by the share fallbacks.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Restore instance state
        boolean isGettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored pending item means the progress dialog was open; it decides the playlist
            // max age below.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            isGettingTrackInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A refresh is never carried over from a previous instance.
        pendingRefresh = false;

        // Load the playlist unless the playlist manager already has it
        if (!Audio322862_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio322862_track_types, R.array.Audio322862_track_files);
            if (playlistExpandable) {
                // Load the saved playlist if it exists
                needRefreshAction = true;
                // When a dialog is being restored, the max age is 0 instead of 86400000 ms (24
                // hours).
                loadPlaylist(showingTrackInfo || isGettingTrackInfo ? 0 : 86400000L);
            }
            else {
                // Build a static playlist from the track resources
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.id = groupId;
                // addTracks takes the file, title, description and type arrays used by the
                // manager's expand request, so both paths describe tracks from the same resources.
                Playlist.Builder resourceExpander = expander.addTracks(this, R.array.Audio322862_track_files,
                        R.array.Audio322862_track_titles, R.array.Audio322862_track_descriptions,
                        R.array.Audio322862_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.playlistMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // On a fresh start while the manager is busy, expandability is recomputed; after
            // recreation the saved values are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio322862_track_types,
                        R.array.Audio322862_track_files);
            }
            // An expansion already in progress shows the refresh animation, which the EXPANDED or
            // ERROR_EXPANDING broadcast stops.
            if (Audio322862_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Turn on hardware volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad layout
        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, ad);

        // Remember the display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the tint from the toolbar theme until onToolbarSwatchReady supplies a text
        // color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dlg, int result) {
                            // OK and cancel both clear the flag, so a later recreation does not
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dlg) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup, forgets the pending item and
                        // removes the dialog, so the next request builds a fresh one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dlg;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Inflate the menu items for use in the action bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu resource
        MenuInflater inflater = getMenuInflater();
        // Share is pinned to the bar when enabled; refresh stays only for expandable playlists.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is recorded so startRefreshAnimation and stopRefreshAnimation can expand
        // and collapse it later; a start requested before the menu existed is served here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, ad);
    }

    /**
     * Cancels any running lookup and drops the service reference after the base class has been
     * torn down.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            // Share prefers the service's now-playing text when it is prepared, skipping the
            // no_track placeholder and appending a remote item's URI. Otherwise it uses our
            // playlist's current item, and with nothing else it shares the app name inside the
            // listening_to string.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(audioItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                processed = true;
                break;
            // The shuffle choices leave processed false, so the base class also sees the selection
            // and its result decides the return value.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat choices count as handled only when a playlist exists; otherwise the
                // base class decides.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.goto_current_track:
                // Scrolls to the track the service plays from this list; says so when there is none.
                if (isPlayingCurrentPlaylist() && !audioService.isStopped()) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                    processed = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                processed = true;
                break;
            case R.id.refresh:
                // The list position is saved before expansion, so refreshPlaylistAdapter can
                // scroll back to it when the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
        }
        if (!processed) {
            if (!super.onOptionsItemSelected(item)) {
                // Otherwise defer to the base class implementation
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the list position and player state every time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs every time a managed dialog is shown: it fills the info dialog from the stored fields,
     * or starts the lookup behind the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The info fields are applied only while showingTrackInfo is set; each section is
                // hidden together with its heading and divider line when its value is null or
                // empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistValue = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistValue != null) {
                            artistValue.setText(trackInfoArtist);
                            artistValue.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistValue != null) {
                            artistValue.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumValue = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumValue != null) {
                            albumValue.setText(trackInfoAlbum);
                            albumValue.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumValue != null) {
                            albumValue.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearValue = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearValue != null) {
                            yearValue.setText(trackInfoYear);
                            yearValue.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearValue != null) {
                            yearValue.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its text; otherwise there is nothing to scroll yet.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // The lookup depends on the item type. A live stream is queried with
                // MetadataTask, an asset inside the APK with AssetInfoTask, and anything else
                // with RemoteInfoTask. Each reports back through its part (Audio322862ItemCallback, Audio322862TrackInfoCallback).
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNotLastBadUri(item.uri)) {
                            pendingItem = item;
                            MetadataTask streamInfoTask = new MetadataTask(new Audio322862ItemCallback(this, item));
                            metadataTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, StreamMetadata.empty());
                        return;
                    }
                    pendingItem = item;
                    final TrackInfoCallback callback = new Audio322862TrackInfoCallback(this, item);
                    boolean isLocal = item.isAsset();
                    if (isLocal) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        metadataTask = assetInfoTask;
                        try {
                            final String from = item.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            String uri = from;
                            // Assets are opened relative to the playlist folder when it is set;
                            // for example folder audio and file a.mp3 give audio/a.mp3.
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + from;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio322862FallbackRunnable(this, item));
                            }
                        }
                    }
                    else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        metadataTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }
                else {
                    // With no pending item, Audio322862ErrorRunnable is posted instead of starting
                    // a lookup.
                    if (handler != null) {
                        handler.post(new Audio322862ErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Called to prepare the menu for display.
     *
     * @param menu The options menu as last shown or first initialized by onCreateOptionsMenu().
     * @return You must return true for the menu to be displayed; if you return false it will not be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle submenu entry for the stored mode, and the repeat entry for ONE_TRACK
        // or ALL_TRACKS, with any other repeat value checking off.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = subMenu.findItem(
                        getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        subItem = subMenu.findItem(R.id.repeat_mode_single);
                        if (subItem != null) {
                            subItem.setChecked(true);
                        }
                        break;
                    case ALL_TRACKS:
                        subItem = subMenu.findItem(R.id.repeat_mode_all);
                        if (subItem != null) {
                            subItem.setChecked(true);
                        }
                        break;
                    default:
                        subItem = subMenu.findItem(R.id.repeat_mode_off);
                        if (subItem != null) {
                            subItem.setChecked(true);
                        }
                        break;
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound request type. A grant sets that sound for
        // pendingTrackIndex and a denial does nothing; both pending fields are reset afterwards
        // for every code, including codes passed to the base class.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists reload: the stored manager status picks expansion or a load
        // with the 24-hour max age, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio322862_PlaylistManager.readStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that the instance is being retained for a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog state, the refresh flags and the title text that onCreate reads back under
     * the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Instance information
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is captured only while the info dialog is showing; otherwise the
        // value from the last capture is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the player service, registers the service, ringtone and playlist receivers, and
     * refreshes the seek bar; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read the player type preference
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the player service
        if (!serviceBound && !serviceBinding) {
            // The bind intent carries the START action and player type 0, so a service created by
            // this bind sees them.
            serviceBinding = true;
            Intent intent = new Intent("com.Syrefen.Burung.Pleci.Lombok.Terbaru.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register service broadcast listener
        if (serviceBroadcastReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.STATE_CHANGED");
            filter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceBroadcastReceiver = new AudioServiceReceiver();
            if (serviceBroadcastReceiver != null) {
                registerReceiver(serviceBroadcastReceiver, filter);
            }
        }

        // Register ringtone broadcast listener
        if (setRingtoneBroadcastReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneBroadcastReceiver = new SetRingtoneReceiver();
            if (setRingtoneBroadcastReceiver != null) {
                registerReceiver(setRingtoneBroadcastReceiver, filter);
            }
        }

        // Register playlist broadcast receiver
        if (playlistLoaderBroadcastReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322862.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322862.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322862.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322862.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistLoaderBroadcastReceiver = new PlaylistManagerReceiver();
            if (playlistLoaderBroadcastReceiver != null) {
                registerReceiver(playlistLoaderBroadcastReceiver, filter);
            }
        }

        // Do late initialization
        initSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
     * stops blinking, unbinds, unregisters the receivers and drops cached views; the next onStart
     * rebuilds them.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist if it's expandable
        if (playlistExpandable && !Audio322862_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancel the cache sync task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The paused blinking stops here; binding again on the next start restarts it.
        stopBlinking();
        // Unbind from the player service
        if (serviceBound || serviceBinding) {
            // An unbind is also needed while binding is still in progress, since bindService
            // already registered the connection.
            unbindService(audioConnection);
            serviceBound = serviceBinding = false;
        }

        // Unregister service broadcast listener
        if (serviceBroadcastReceiver != null) {
            unregisterReceiver(serviceBroadcastReceiver);
            serviceBroadcastReceiver = null;
        }

        // Unregister ringtone broadcast listener
        if (setRingtoneBroadcastReceiver != null) {
            unregisterReceiver(setRingtoneBroadcastReceiver);
            setRingtoneBroadcastReceiver = null;
        }

        // Unregister playlist broadcast receiver
        if (playlistLoaderBroadcastReceiver != null) {
            unregisterReceiver(playlistLoaderBroadcastReceiver);
            playlistLoaderBroadcastReceiver = null;
        }

        // Release UI hooks
        trackTitleView = null;
        // Clearing seekBar ends the position poll at its next run, and clearing trackTitleView
        // makes initSeekBar rewrite the title after restart.
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the controls background unchanged; the text color is always
        // applied, and -1 there means a color derived from the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.RINGTONE_SET".equals(actionName)) {
            }
            else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.ERROR".equals(actionName)) {
            }
        }
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded playlist replaces ours and is
     * synced to the service, a not-loaded reply triggers expansion, and an expansion error stops
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322862.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName)) {
                // local must be computed before playlist is replaced, because it compares the
                // service's list with the old one; it is true when the service has no list or was
                // playing ours.
                boolean local = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaylistMode shuffle = getShuffleMode();
                Playlist pl = Audio322862_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    // The modes stored in preferences override whatever the loaded list carries.
                    playlist.repeatMode = repeat;
                    playlist.playlistMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    // Sync with the repeat and shuffle modes
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded list is saved straight back through the manager.
                    savePlaylist();

                    // The service was on our list, so it receives the new object directly, even
                    // when syncServicePlaylist returned early.
                    if (local) {
                        // The service was using the same playlist, so hand it the new version
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    initSeekBar();

                    // A service already paused on this list gets the blinking time as soon as the
                    // list arrives.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionName)) {
                expandPlaylist();
            }
            else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322862.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionName)) {
                boolean local = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaylistMode shuffle = getShuffleMode();
                Playlist pl = Audio322862_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeat;
                    playlist.playlistMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    // Sync with the repeat and shuffle modes
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (local) {
                        // The service was using the same playlist, so hand it the new version
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322862.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionName)) {

            }
            else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322862.PlaylistManager.broadcast.ERROR".equals(actionName)) {
                String statusName = intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf requires the STATUS extra to be a PlaylistStatus name; only
                    // ERROR_EXPANDING changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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
     * Mirrors the player's broadcasts onto the controls, but only while the service plays this
     * activity's playlist; broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.STATE_CHANGED".equals(actionName)) {
                String stateName = intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.STATE");
                intent.getIntExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.PLAYER_TYPE", 0);
                // valueOf requires the STATE extra to be a PlaybackState name. Preparing shows
                // pause and resets the time, Stopped resets the bar and clears the title unless it
                // shows no_track, Playing reruns initSeekBar, and Paused shows play and starts
                // blinking.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        initSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so the adapter can show the new state of
                // the current row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.POSITION_CHANGED".equals(actionName)) {
                if (seekBar != null) {
                    // A missing position extra moves the bar to 0.
                    int position = intent.getIntExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName)) {
                String text = intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; a stopped service with a real title clears the title
                // instead, keeping the stopped screen blank.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.TRACK_CHANGED".equals(actionName)) {
            }
            else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.ERROR".equals(actionName)) {
                // Errors replace the title text; a broadcast without a message leaves it as it is.
                String errorMessage = intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the player and the cached files
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground reads the activity's fields
         * without a null check.
         */
        Audio322862 activity;

        /**
         * Runs on a worker thread and returns whether any cache entry changed. With a player, each
         * row has a downloaded flag cleared when its file is gone or caching is off, a queued
         * download started when later downloads are allowed, a stale PLAYING or STREAMING state
         * set to STOPPED, and the current track marked STREAMING, PLAYING or PAUSED. Without a
         * player, only the downloaded flags are checked. Cancellation is checked between rows.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePrefs.isCachingEnabled();
                boolean downloadLater = CachePrefs.isDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingThis = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A downloaded entry stays marked only while caching is enabled
                                // and its file still exists.
                                if (cacheItem.downloaded && !(cacheEnabled && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadLater && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThis || !isCurrentTrack)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state is set after the stale check above, so it
                            // ends up matching the live player.
                            if (isPlayingThis && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Sync the cache while there is no player
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(cacheEnabled && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setItemDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The adapter is redrawn only for a run that was not cancelled and changed at least one
         * entry while the list still exists.
         */
        @Override
        protected final void onPostExecute(Object arg) {
            Boolean result = (Boolean) arg;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
