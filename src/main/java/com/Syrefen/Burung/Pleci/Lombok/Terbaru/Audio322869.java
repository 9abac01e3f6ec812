/*
 * Shows a fixed audio playlist and drives playback through a bound AudioService, reflecting its
 * broadcasts in a seek bar, a track title and play/pause buttons. The playlist is either built in
 * onCreate from four resource arrays, or loaded, expanded and saved by
 * Audio322869_PlaylistManager, which reports back through broadcasts handled by
 * PlaylistManagerReceiver. The activity's own playlist field and the service's playlist are
 * reconciled with matches(), so commands reach the service only when both refer to the same list.
 * The activity binds in onStart and unbinds in onStop. A context-menu chain asks for
 * write-settings and storage permissions before asking SetRingtoneService to set a track as a
 * ringtone, notification or alarm sound, and a dialog pair fetches and shows track info through
 * async tasks. Repeat and shuffle modes persist in SharedPreferences as enum names.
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
import java.util.concurrent.TimeUnit;

/**
 * The activity is the click listener for every control button, and also the playlist adapter's
 * item-click listener and context-menu creator, so adapter positions arrive in onItemClick and
 * onCreateContextMenu and are passed along as playlist indexes.
 */
public class Audio322869 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Both mode keys live in the getPrefs file and hold enum names; getRepeatMode and
     * getShuffleMode read them back with valueOf.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * The same file name goes into every LOAD, EXPAND and SAVE request sent to the playlist
     * manager, so the three requests work on one stored copy.
     */
    private static final String PLAYLIST_FILENAME = "Audio322869_playlist.json";
    /**
     * Handed to the cache service through requestLoad as soon as that service connects.
     */
    private static final String CACHE_FILENAME = "Audio322869_cache.dat";
    /**
     * These three keys are written to the activity-private preferences by savePlaybackState. Of
     * the three, refreshAdapter reads back only the list index, which it uses to restore the
     * scroll position.
     */
    private static final String LISTITEM_INDEX_PREFERENCE = "listIndex";
    private static final String PLAYER_STATE_PREFERENCE = "playerState";
    private static final String CURRENT_TRACK_PREFERENCE = "currentTrack";
    /**
     * Used as the playlist id by both the direct builder in onCreate and the builder sent to the
     * expander.
     */
    private static final String PLAYLIST_ID = "Audio322869/playlist_804323_697570_322869";
    /**
     * The Bundle keys from here through PLAYLIST_IS_EXPANDABLE_KEY are written in
     * onSaveInstanceState and read in onCreate, so track-info and refresh state survive
     * recreation.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_ACTION_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * Dialog ids for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Activity-result code for the system write-settings screen. It is kept apart from the codes 1
     * to 3, which serve as both permission-request codes and the value held in pendingRequestCode.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    private static final int REQUEST_SET_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_SET_ALARM_SOUND_PERMISSION = 3;
    /**
     * Context-menu group ids. Each menu entry's item id carries the playlist position, and
     * onContextItemSelected switches on the group to pick the action.
     */
    private static final int CONTEXT_MENU_RINGTONE_ID = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND_ID = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND_ID = 3;
    private static final int CONTEXT_MENU_SHARE_ID = 4;
    private static final int CONTEXT_MENU_TRACK_INFO_ID = 6;
    private static final int CONTEXT_MENU_CACHE_DOWNLOAD_STREAM_ID = 11;
    private static final int CONTEXT_MENU_CACHE_DOWNLOAD_FILE_ID = 12;
    private static final int CONTEXT_MENU_CACHE_CANCEL_DOWNLOAD_ID = 13;
    private static final int CONTEXT_MENU_PLAY_SONG_ID = 14;
    private static final int CONTEXT_MENU_PLAY_SELECTED_SONG_ID = 15;
    private static final int CONTEXT_MENU_PAUSE_SONG_ID = 16;
    private static final int CONTEXT_MENU_STOP_SONG_ID = 17;
    private static final int CONTEXT_MENU_CACHE_STOP_ID = 18;
    private static final int CONTEXT_MENU_CACHE_DELETE_ID = 19;
    /**
     * getEventName lower-cases this value to build "audio_event".
     */
    private static final String EVENT_CATEGORY = "Audio";
    private static boolean sFirstRun = true;
    /**
     * This helper is static, so one instance serves every copy of the activity; isParentReachable
     * asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Every command path
     * checks it for null first, because the service may not be connected yet.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * These two fields track the optional cache service, which is bound through
     * cacheServiceConnection and used directly by the cache context-menu actions when it is
     * present.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop so that no cache scan outlives the visible activity.
     */
    private CacheUpdateTask cacheTask;
    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog. onSaveInstanceState reads its
     * ScrollView offset while the info dialog is showing.
     */
    private View trackInfoView;
    /**
     * Text and scroll position for the track-info dialog. The fields are kept here rather than in
     * the dialog so they can be saved in the Bundle and restored into a rebuilt dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds the item whose info is being fetched. It is set before the progress dialog opens,
     * because onPrepareDialog reads it to start the fetch, and it is saved in the Bundle so a
     * recreated activity restarts that fetch.
     */
    AudioItem pendingItem;
    /**
     * Holds the running info task so that it can be cancelled from the progress dialog's cancel
     * listener or from onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * volatile, so a value written on any thread is visible on the next read here.
     * isNotLastBadHtml compares a uri against it to skip a metadata fetch for that stream.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays describe a list that the playlist manager must expand.
     * It decides between the load path and the direct build path, and it gates saving in onStop
     * and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter refresh starts playback at track 0 and
     * then clears the flag.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item shows progress through its expandable action view. When progress is
     * requested before the menu exists, startProgressPending remembers the request and
     * onCreateOptionsMenu applies it.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open. The dialog's OK and cancel listeners clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the RecyclerView. When the service already holds a list that matches, this
     * field is replaced by the service's instance so that both share one current index and state.
     */
    private Playlist playlist;
    private CacheStore cacheLoadTask;
    /**
     * These views are found lazily and cached. onStop and playTrackAt reset trackTitleView, and
     * onStop resets seekBar, so the next setup looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves it through AppInfo.
     */
    int appNameId = -1;
    /**
     * -1 means no ringtone request is in flight. Otherwise this holds a REQUEST_SET_*_PERMISSION
     * code, and pendingTrackIndex holds the playlist position.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds a playlist position that stays valid while pendingRequestCode is not -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * showToast reuses this single Toast and replaces its text each time, instead of creating a
     * new toast per message.
     */
    private Toast toast = null;
    /**
     * Initial colours, kept until applyThemeColors replaces both from the theme or the toolbar
     * swatch.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * bindRequested covers the gap between bindService and the connection callback, so onStart and
     * playTrackAt do not bind twice, and onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which context-menu entries and which share action appear. Each enable
     * flag is checked again when its entry is selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Toggled on every blinker tick to alternate the elapsed-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * A Handler created without a Looper argument attaches to the thread that constructs the
     * activity, the main thread, so work posted from the info tasks' callbacks runs on the UI
     * thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Records the display rotation in onCreate.
     */
    private int lastRotation = -1;

    /**
     * On connect, reconciles the activity's playlist with the service's and refreshes the
     * controls. On disconnect, only clears the bound flag.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance comes from the binder's serviceRef, which means the binder must
            // be a LocalBinder from the same process.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            setupSeekBar();

            // onStop halts the blinker, so a service that is already paused when the activity
            // binds again needs blinking restarted here.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Three outcomes are possible. If the service holds a non-empty list matching ours,
            // the activity adopts the service's instance. If the service holds nothing, the
            // service receives our list. If the service is busy with a different list, neither
            // list is touched.
            if ((playlist != null) && (audioService != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();

                if ((audioPlaylist != null) && (audioPlaylist.size() != 0)) {
                    if (playlist.matches(audioPlaylist)) {
                        playlist = audioPlaylist;
                        // playerType is set to 0 here, just as at every other place in this class
                        // that hands a list to the service.
                        audioService.playerType = 0;
                        audioService.setResumeOnStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setResumeOnStart(false);
                }

                // Playback deferred by refreshPending starts here, once the service is connected
                // and holds the list.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // The icons are redrawn from the stored preferences, which by now agree with whichever
            // list won the reconciliation above.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }

    };

    /**
     * Once the cache service connects, it is told to load its cache file. A disconnect clears the
     * bound flag and cacheLoadTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestLoad(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheLoadTask = null;
        }

    };

    // Makes the elapsed time blink while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // currentTimeView is null until setCurrentTime or setupSeekBar first looks it up, so a
            // tick that arrives before then changes nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * Updates the seek bar and elapsed time once a second, posting itself again while the service
     * reports playing. The loop ends on the first tick that sees the service not playing, and
     * setupSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();

                    // A position of -1 means the service has none to report; the label then shows
                    // "0:00".
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormat.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }

    };

    /**
     * Builds the share text for an item as "title (album, artist, year)" with only the parts that
     * are present, then appends the uri for remote items, and finally wraps everything in the
     * listening_to format string. For example, title "Song", no album, artist "Bird" and no year
     * give "Song (Bird)".
     */
    private String describeTrack(AudioItem item) {
        String trackName = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                String trackTitle = title;

                // Parentheses are added only when at least one of album, artist and year is
                // non-empty; a bare title stays as it is.
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";

                    // The separators follow whichever part comes first. With album missing, artist
                    // "A" and year "Y" give "(A, Y)", and with year alone the result is "(Y)".
                    if (hasAlbum) {
                        trackTitle += album;

                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }

                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;

                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                trackName = trackTitle;

                // For remote items the uri is appended after a space, so a shared remote track
                // names its source.
                if (item.isRemote()) {
                    String streamTitle = item.uri;

                    if (trackName.length() > 0) {
                        trackName += " ";
                    }

                    trackName += streamTitle;
                }
            } else {
                // An item without a title falls back to its uri. A null item, or one with neither
                // title nor uri, leaves trackName empty.
                String trackUri = item.uri;

                if ((trackUri != null) && (trackUri.length() > 0)) {
                    trackName = item.uri;
                }
            }
        }

        // The result is always run through listening_to, so even an empty trackName yields that
        // format string's text.
        return getString(R.string.listening_to, trackName);
    }

    /**
     * requestCode is one of the REQUEST_SET_*_PERMISSION codes and doubles as the permission request
     * code. trackIndex is the playlist position of the chosen track.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        // The pending fields are stored first because the rationale dialog's buttons and
        // onRequestPermissionsResult run later and read them instead of the arguments.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Ringtone files need external-storage write access. When that access is already granted,
        // the ringtone service starts straight away in the else branch.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // When a rationale is due, the permission request waits for the OK button. It is
                // made with pendingRequestCode, so the result comes back under the same code that
                // onRequestPermissionsResult switches on.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                ActivityCompat.requestPermissions(Audio322869.this, new String[]{
                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingRequestCode);
                                break;

                            // Cancel, like dismissing the dialog in onCancel, drops the pending
                            // request so that a stale index cannot be used later.
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                }, requestCode);
            }
        } else {
            // With permission in hand, the request code alone picks the RingtoneManager type; a
            // code outside the three cases starts nothing.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE_PERMISSION:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION_SOUND_PERMISSION:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM_SOUND_PERMISSION:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The request is finished at this point, so the pending pair is reset to -1.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing a maximum age in
     * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the second of these triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322869.PlaylistManager.action.LOAD", null, this, Audio322869_PlaylistManager.class);
        loadIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Finishes an info fetch. The pending fields are cleared at once so that a state save after
     * this point does not restart the fetch. The dialog work is posted to the UI thread, which
     * lets task callbacks call this method from elsewhere.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        pendingTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public final void run() {
                    // removeDialog discards the progress dialog rather than hiding it, so the next
                    // fetch gets a new one from onCreateDialog.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    // The check against empty() compares references, so only the shared empty
                    // instance and null count as having no metadata.
                    if ((info == null) || (info == StreamMetadata.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String delim = System.getProperty("line.separator");
                        // When the stream reports a song, the title becomes the item title, two
                        // line separators and the song title, for example "Radio", a blank line,
                        // then "Tune". Otherwise only the item title is shown.
                        trackInfoTitle = ((info.getSongTitle().length() > 0) ? item.title + delim + delim + info.getSongTitle() : item.title);
                        // The stream section lists one line each for the online or offline status
                        // (a status of 0 means offline), current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = getString(((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)) + delim + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + delim + getString(R.string.metadata_peak_listeners, info.peakListeners) + delim + getString(R.string.metadata_max_listeners, info.maxListeners) + delim + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year are cleared so that nothing from a previously shown
                    // track remains in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll offset is reset to the top for the new content before
                    // showingTrackInfo lets onPrepareDialog fill the dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNotLastBadHtml(item.uri);
                }

            });
        }
    }

    /**
     * SHUFFLE tints the button with the accent colour and leaves its drawable as it is. SEQUENTIAL
     * and any other mode set the shuffle drawable and the secondary tint colour.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, refreshes the icon,
     * stores the mode, and shows the status text as a toast when it is non-empty. The menu paths
     * pass null for the status, so they show no toast.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String status) {
        if (playlist != null) {
            playlist.playlistMode = mode;

            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;

        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.playlistMode = mode;

            // When the service holds the same instance as the activity, that list was shuffled
            // just above and hasSameOrder is true, so it is not shuffled a second time. A separate
            // copy is shuffled only when its order differs, or when the activity has no list.
            if ((mode == Playlist.PlaylistMode.SHUFFLE) && ((playlist != null) ? !audioPlaylist.hasSameOrder(playlist) : true)) {
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences sp = getPrefs();

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                // The mode is stored as the enum name because getShuffleMode reads it back with
                // Playlist.PlaylistMode.valueOf, which throws on any other string.
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so a getShuffleMode call made right afterwards
                // reads the new value.
                editor.commit();
            }
        }

        if ((status != null) && (status.length() > 0)) {
            showToast(status);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS use the accent tint with their own drawables; OFF and any other
     * value use the plain repeat drawable with the secondary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);

        if (image != null) {
            switch (mode) {
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and to the local list, redraws the icon, and stores
     * the mode name so getRepeatMode returns it. A toast is shown only for a non-empty status.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences sp = getPrefs();

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((status != null) && (status.length() > 0)) {
            showToast(status);
        }
    }

    /**
     * The same listener handles both buttons and tells them apart by the which argument. Back or a
     * touch outside the dialog reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only while the service is playing this activity's list, and in every
     * other case the play button shows; exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean showPause = (isPlaying && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null uri, and also for the uri most recently stored in lastBadHtml.
     * onPrepareDialog uses this to skip a metadata fetch for that stream.
     */
    private boolean isNotLastBadHtml(String uri) {
        return ((uri != null) && !uri.equals(lastBadHtml));
    }

    /**
     * Used when the system write-settings permission is missing. After confirmation, the system
     * settings screen opens for this package, and onActivityResult with
     * REQUEST_WRITE_SETTINGS_PERMISSION continues the chain from the stored pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri points the settings screen at this app's own entry.
                        settingsIntent.setData(Uri.parse("package:com.Syrefen.Burung.Pleci.Lombok.Terbaru"));
                        startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

        });
    }

    // Hands the loaded playlist to the service, keeping its current track if it is the same list.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Nothing happens until both a service and a new list are present. When the service held
        // no list, the new one is handed over as it is.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.checkState();

                // When the service's list is the activity's current one, no index remapping is
                // needed, and only the playback state is carried across below.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    // A service busy with a list that does not match the new one keeps its own
                    // list. The new list is not handed over, and playerType is left alone.
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The old list's index is trusted only when it still points at the item the
                    // service is playing. Otherwise the current item is looked up in the new list
                    // by item, then by uri. For example, a track playing as old index 4 that sits
                    // at index 2 in the new list makes 2 the new index.
                    int index = oldPlaylist.getCurrentIndex();

                    if ((index == -1) || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state, so later checks on
                // playerState (for example in savePlaybackState) reflect what is playing.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Empty or null status text shows nothing.
     */
    private void showToast(String status) {
        if ((status != null) && (status.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(status);
                toast.show();
            }
        }
    }

    /**
     * A swatchColor of -1 means no swatch: the accent colour is then taken from the toolbar
     * theme's text colour if that theme exists, and otherwise the previous accent stays. The tint
     * is the toolbar theme's secondary colour for that accent, or the accent itself when there is
     * no theme.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                accentColor = swatchColor;
            }
        } else {
            accentColor = swatchColor;
        }

        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);
        }

        // The accent colour goes to play, pause, previous, next, the title and both time labels,
        // and the tint goes to the shuffle and repeat indicators. Views missing from the layout
        // are skipped.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(accentColor);
        }
    }

    /**
     * position is a playlist index, the same value carried in pendingTrackIndex. Checks run in
     * this order, and each failure shows its own toast:
     */
    private void startRingtoneService(int position, int ringtoneType) {
        AudioItem item = null;
        // The first check is that external storage is mounted; the toast for that case names the
        // sound type through getTypeName.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (mounted) {
            if (playlist != null) {
                // An out-of-range position leaves item null, which leads to the
                // could-not-get-selected-item toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // Live streams are refused, and so are ringtones on devices where
                    // hasPhoneService reports no phone radio. Notification and alarm sounds are
                    // still allowed on such devices.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder and the
                        // RingtoneManager type; the result comes back as a RINGTONE_SET or ERROR
                        // broadcast.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up once and reuses it; nothing happens if the layout lacks it.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the local cursor to the position and, if the adapter has an item there and a service
     * is known, hands the whole list to the service and sends a play action carrying the index.
     * Without an adapter item or a service, only the cursor moves.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = ((adapter != null) ? (AudioItem) adapter.getItem(position) : null);

        if ((selectedItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setResumeOnStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.TRACK_INDEX", position);
            startService(playIntent);
            // setupSeekBar reloads the title only when trackTitleView is null, so clearing it here
            // makes the new track's title appear.
            trackTitleView = null;

            // If the service is not yet bound, it is bound here; otherwise the seek bar is
            // refreshed for the new track.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                setupSeekBar();
            }
        }
    }

    /**
     * Looks the elapsed-time label up once and reuses it, so the blinker and progressUpdater work
     * on the same view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Lower-cases the category and adds a suffix, turning "Audio" into "audio_event".
     */
    private static String getEventName() {
        return EVENT_CATEGORY.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Any other value throws
     * IllegalArgumentException, so callers pass only the three types handled below.
     */
    private String getTypeName(int item) {
        switch (item) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + item);
        }
    }

    /**
     * statusText records the last title so that it can be saved in the Bundle and compared with
     * no_track by the broadcast handler.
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
     * Publishes an empty playlist with this screen's id, modes and class name as the manager's
     * current playlist, then sends EXPAND with the four track resource arrays and a request to
     * save afterwards. Refresh progress shows until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
     */
    private void expandPlaylist() {
        Intent startIntent = new Intent("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322869.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio322869_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.id = PLAYLIST_ID;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio322869_PlaylistManager.setCurrentPlaylist(expander.build());
        startIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio322869_track_files);
        startIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio322869_track_titles);
        startIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio322869_track_descriptions);
        startIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio322869_track_types);
        startIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        startIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call, with this activity as the click listener and menu
     * creator, and otherwise swaps in the current playlist. It then restores the saved scroll
     * position, which defaults to 0.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio322869));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);

            if (sp != null) {
                int listIndex = sp.getInt(LISTITEM_INDEX_PREFERENCE, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A deferred start plays track 0 when the service is stopped, or when it is paused on
            // a different list. A service playing, or paused on this list, is left alone, and the
            // flag is cleared either way.
            if (refreshPending) {
                if ((playlist != null) && (audioService != null)) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    boolean isStopped = audioService.isStopped();

                    if (isStopped || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(0);
                    }

                    refreshPending = false;
                }
            }
        }
    }

    /**
     * Named preferences file that holds the repeat and shuffle modes, kept apart from the
     * activity-private preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins, with OFF as the default when nothing is stored. The playlist, service
     * and OFF fallbacks apply only when the preferences object is null. A stored string that is
     * not a RepeatMode name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sp = getPrefs();
        Playlist.RepeatMode mode = null;
        mode = ((sp != null) ? Playlist.RepeatMode.valueOf(sp.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null);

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
     * This works like getRepeatMode. The default is SEQUENTIAL, and a stored string that is not a
     * Playlist.PlaylistMode name makes valueOf throw.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        // The stored name wins, with SEQUENTIAL as the default when nothing is stored; the
        // fallbacks apply only when the preferences object is null.
        SharedPreferences sp = getPrefs();
        Playlist.PlaylistMode shuffle_mode = null;
        shuffle_mode = ((sp != null) ? Playlist.PlaylistMode.valueOf(sp.getString(PREF_PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name())) : null);

        if (shuffle_mode == null) {
            if (playlist != null) {
                shuffle_mode = playlist.playlistMode;
            } else if (audioService != null) {
                shuffle_mode = audioService.getPlaylistMode();
            } else {
                shuffle_mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return shuffle_mode;
    }

    /**
     * Stores the first completely visible row, or 0 when none is completely visible, together with
     * the player state name and the current index when a playlist exists. Nothing is written
     * before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleListItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = (firstVisibleListItem != RecyclerView.NO_POSITION) ? firstVisibleListItem : 0;
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);

            if (sp != null) {
                SharedPreferences.Editor ed = sp.edit();

                if (ed != null) {
                    ed.putInt(LISTITEM_INDEX_PREFERENCE, listIndex);

                    if (playlist != null) {
                        ed.putString(PLAYER_STATE_PREFERENCE, playlist.playerState.name());
                        ed.putInt(CURRENT_TRACK_PREFERENCE, playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * True only with a connected service whose list matches the activity's. Commands that act on
     * the service's current track check this first.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23, writing system settings needed no runtime grant, so this returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service. PHONE_TYPE_NONE, as on a device
     * without a phone radio, counts as none.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * If the menu item is not there yet, the request is kept in startProgressPending for
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean progressPending = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }

        startProgressPending = progressPending;
    }

    /**
     * Also drops any deferred progress request, so a later menu build does not show progress
     * again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressPending = false;
    }

    /**
     * Finds the seek bar again on every call, since onStop clears it. The bar is disabled unless
     * the service is playing this list. When the track is prepared, it sets the maximum to the
     * duration, the position, both time labels and the progress loop.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService == null) || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPos = audioService.getPosition();

                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormat.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 leaves the total-time label at "0:00".
                    int time = audioService.getDuration();
                    String timeString = "0:00";

                    if (time != -1) {
                        timeString = TimeFormat.format(time);
                    }

                    setTotalTime(timeString);
                    // The progress loop starts only while playing; a paused track keeps a static
                    // position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks the service only while it plays this list, but the elapsed
                // label follows the thumb either way. Programmatic changes arrive with fromUser
                // false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormat.format(progress));
                            }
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
        }
    }

    /**
     * The activity's playlist is published as the manager's current one before SAVE, because the
     * save request carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322869.PlaylistManager.action.SAVE", null, this, Audio322869_PlaylistManager.class);
        saveIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio322869_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position, and onContextItemSelected reads it back. Track
        // info is offered only when the row has an item, and ringtone only on devices with phone
        // service.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(CONTEXT_MENU_RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUND_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_SHARE_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio322869_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent screen's class names come from a resource array.
     */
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
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Coming back from the write-settings screen, the result code is ignored and canWriteSettings
     * is checked again. If writing is now allowed and a request is pending, the chain continues to
     * the storage permission; otherwise the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1)) {
                        requestRingtonePermission(this.pendingRequestCode, this.pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, returnedIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control-bar buttons. Play, pause and stop go to the service as start intents.
     * Previous and next go to the service when it plays this list, or otherwise only move the
     * local cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the play intent carries index 0.
                    playIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and shows a toast for the new
                // state.
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = getRepeatMode();

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                switch (repeat) {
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
                        break;
                }
            }
        }
    }

    /**
     * The group id picks the action and the item id is the playlist position. An item id of -1
     * goes to super. A case that breaks out still reaches the final return true, so the selection
     * counts as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case CONTEXT_MENU_TRACK_INFO_ID:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);

                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        // Only pendingItem is set here; opening the progress dialog leads to
                        // onPrepareDialog, which starts the fetch for this item.
                        pendingItem = selectedItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }

                break;

            // The three sound types share one chain. The write-settings grant comes first (API 23
            // and later), then external-storage permission, and then SetRingtoneService.
            case CONTEXT_MENU_RINGTONE_ID:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_SET_RINGTONE_PERMISSION, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE_PERMISSION, itemId);
                    }

                    return true;
                }

                break;

            case CONTEXT_MENU_NOTIFICATION_SOUND_ID:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_SET_NOTIFICATION_SOUND_PERMISSION, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND_PERMISSION, itemId);
                    }

                    return true;
                }

                break;

            case CONTEXT_MENU_ALARM_SOUND_ID:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_SET_ALARM_SOUND_PERMISSION, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND_PERMISSION, itemId);
                    }

                    return true;
                }

                break;

            // Shares describeTrack's text for the chosen row as plain text, with toasts when the
            // list or the item is missing.
            case CONTEXT_MENU_SHARE_ID: {
                if (shareMenuEnabled) {
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);

                        if (selectedItem != null) {
                            String statusText = describeTrack(selectedItem);

                            if (statusText.length() == 0) {
                                statusText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }

                break;
            }

            // Downloads a cacheable, non-live item with autoplay requested: directly through the
            // bound cache service, or otherwise by starting that service with a DOWNLOAD intent.
            case CONTEXT_MENU_CACHE_DOWNLOAD_STREAM_ID: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);

                    if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(selectedItem.uri, false, true);
                        } else {
                            Intent cacheIntent = new Intent("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.AUTOPLAY", true);
                            startService(cacheIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }

                break;
            }

            // Same as the stream download above, but without autoplay.
            case CONTEXT_MENU_CACHE_DOWNLOAD_FILE_ID: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);

                    if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(selectedItem.uri, false, false);
                        } else {
                            Intent cacheIntent = new Intent("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }

                        return true;
                    }
                }

                break;
            }

            // Cancelling works only through a bound cache service.
            case CONTEXT_MENU_CACHE_CANCEL_DOWNLOAD_ID: {
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem selectedItem = playlist.getItem(itemId);

                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }

                break;
            }

            case CONTEXT_MENU_PLAY_SONG_ID:
            case CONTEXT_MENU_PLAY_SELECTED_SONG_ID: {
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Pause and stop act only when the chosen row is the current track of the list the
            // service is playing.
            case CONTEXT_MENU_PAUSE_SONG_ID: {
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 0;
                        audioService.setResumeOnStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                }

                break;
            }

            case CONTEXT_MENU_STOP_SONG_ID: {
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 0;
                        audioService.setResumeOnStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }
                }

                break;
            }

            // For the current track, the service seeks to 0 and the cached size is zeroed. For
            // another track, only the size is zeroed, and that needs the cache service. Either
            // change redraws the rows.
            case CONTEXT_MENU_CACHE_STOP_ID: {
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 0;
                        audioService.setResumeOnStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                        }

                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;
            }

            // Deletes the cached file through the bound service when there is one, or through a
            // DELETE intent otherwise.
            case CONTEXT_MENU_CACHE_DELETE_ID: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);

                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                            return true;
                        }

                        Intent cacheIntent = new Intent("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FROM_URI", selectedItem.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }

                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio322869_activity_title);
        // The controls stub is inflated before the buttons are looked up, so that those lookups
        // can find views from music_controls.
        ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps the id of its own root view.
            musicControlsViewStub.setInflatedId(View.NO_ID);
            View stationControlsLayout = musicControlsViewStub.inflate();

            if (stationControlsLayout == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows keep a fixed size, and the linear layout manager is kept in a field for scrolling
        // and for savePlaybackState.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // True while track info is shown or still being fetched.
        boolean trackInfoPending;

        // Restores track-info state. A saved pendingItem alone makes trackInfoPending true, so a
        // fetch interrupted by recreation counts as pending.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);

            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean(START_PROGRESS_ACTION_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        } else {
            trackInfoPending = false;
        }

        // Cleared so that no automatic start happens from creation itself.
        refreshPending = false;

        // When the manager is idle, an expandable list is loaded from its saved file, and a plain
        // list is built here from the four resource arrays. When the manager is busy, no new
        // request is made; on a fresh start the flags are recomputed, and an expansion in progress
        // shows refresh progress.
        if (!Audio322869_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio322869_track_types, R.array.Audio322869_track_files);

            if (this.playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is one day (86,400,000 ms) normally, and 0 while track info is
                // shown or pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? TimeUnit.DAYS.toMillis(1) : 0L);
            } else {
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.id = PLAYLIST_ID;
                expander = expander.addTracks(this, R.array.Audio322869_track_files, R.array.Audio322869_track_titles, R.array.Audio322869_track_descriptions, R.array.Audio322869_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.playlistMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio322869_track_types, R.array.Audio322869_track_files);
            }

            if (Audio322869_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive colours from the theme until onToolbarSwatchReady
        // supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * TRACK_INFO builds an OK dialog around a freshly inflated view kept in trackInfoView. GETTING
     * builds an indeterminate progress dialog whose cancel stops the task and removes the dialog,
     * but only when a task is pending.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();

            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }

                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * When enabled, share is always shown as an action. The refresh item stays only when
     * needRefreshAction is set, and any deferred progress is applied once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the item and service references.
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

    /**
     * Refresh saves the scroll and playback state before expanding. The shuffle items change the
     * mode but leave consumed false, so super also receives them; the repeat items count as
     * consumed only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                consumed = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }

                break;

            case R.id.goto_current_track:
                // Scrolls to the track the service plays from this list; says so when there is none.
                if (isPlayingPlaylist() && !audioService.isStopped()) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                    consumed = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            case R.id.share:
                String statusText = "";

                // With a prepared service, the share text is the now-playing text (unless it is
                // empty or no_track) plus the uri of a remote current item. Otherwise the local
                // current item is described.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        statusText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (statusText.length() > 0) {
                            statusText += " ";
                        }

                        statusText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && (playlist.getCurrentIndex() != -1)) {
                        statusText = describeTrack(playlist.getCurrentItem());
                    } else {
                        statusText = "";
                    }
                }

                // With no track to describe, the text falls back to the app name.
                if (statusText.length() == 0) {
                    statusText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(sendIntent);
                consumed = true;
                break;

            default:
                break;
        }

        if (!consumed) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback state are written on every pause.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills the info dialog each time it is shown. The title falls back to track_has_no_title, and
     * each of the artist, album, year, stream and description sections shows its heading, divider
     * and text only when its value is non-empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if ((!showingTrackInfo) || (trackInfoView == null)) {
                return;
            }

            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (textView != null) {
                textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View header = trackInfoView.findViewById(R.id.artist_heading);
            View divider = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }

                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }

                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            header = trackInfoView.findViewById(R.id.album_heading);
            divider = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);

            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }

                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }

                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            header = trackInfoView.findViewById(R.id.year_heading);
            divider = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);

            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }

                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }

                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            header = trackInfoView.findViewById(R.id.shoutcast_heading);
            divider = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }

                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }

                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            header = trackInfoView.findViewById(R.id.description_heading);
            divider = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);

            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }

                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        // The scroll is posted so that it runs after the new description text has
                        // been laid out; scrolling earlier could be clamped to the old height.
                        scrollView.post(new Runnable() {

                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }

                        });
                    }
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }

                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Starts the fetch for pendingItem. A live stream uses MetadataTask, unless its uri is
            // the one stored in lastBadHtml, which shows empty info at once. An asset uses
            // AssetInfoTask on an asset file descriptor, and any other item uses RemoteInfoTask on
            // its uri.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (!isNotLastBadHtml(item.uri)) {
                        showTrackInfo(item, StreamMetadata.empty());
                    } else {
                        pendingItem = item;
                        MetadataTask task = new MetadataTask(new Audio322869ItemCallback(this, item));
                        pendingTask = task;
                        task.execute(new String[]{
                                item.uri
                        });
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback listener = new Audio322869TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;

                        try {
                            String streamUri = item.uri;
                            String rootDir = playlist != null ? playlist.folder : null;
                            // A folder "audio" and uri "a.mp3" give "audio/a.mp3". A null or empty
                            // folder leaves the uri unchanged.
                            String fullName = ((rootDir != null) && !"".equals(rootDir)) ? rootDir + "/" + streamUri : streamUri;
                            task.execute(new AssetFileDescriptor[]{
                                    getAssets().openFd(fullName)
                            });
                        } catch (IOException e) {
                            // If the asset cannot be opened, the pending fields are cleared and a
                            // fallback runnable is posted so that the dialog flow can still
                            // finish.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Audio322869FallbackRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{
                                item.uri
                        });
                    }
                }
            } else if (uiHandler != null) {
                // A missing pendingItem, for example after an interrupted restore, posts the error
                // runnable instead.
                uiHandler.post(new Audio322869ErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        {
            // Checks the submenu entry that matches the stored shuffle mode, and below, the one
            // for the stored repeat mode, defaulting to off.
            MenuItem item = menu.findItem(R.id.shuffle_mode);

            if (item != null) {
                SubMenu shuffleSubMenu = item.getSubMenu();

                if (shuffleSubMenu != null) {
                    int id = (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) ?
                            R.id.shuffle_mode_off :
                            R.id.shuffle_mode_on;

                    MenuItem child = shuffleSubMenu.findItem(id);

                    if (child != null) {
                        child.setChecked(true);
                    }
                }
            }
        }

        {
            MenuItem item = menu.findItem(R.id.repeat_mode);

            if (item != null) {
                SubMenu repeatSubMenu = item.getSubMenu();

                if (repeatSubMenu != null) {
                    Playlist.RepeatMode mode = getRepeatMode();
                    int id = R.id.repeat_mode_off;

                    switch (mode) {
                        case ALL_TRACKS:
                            id = R.id.repeat_mode_all;
                            break;

                        case ONE_TRACK:
                            id = R.id.repeat_mode_single;
                            break;

                        default:
                            break;
                    }

                    MenuItem child = repeatSubMenu.findItem(id);

                    if (child != null) {
                        child.setChecked(true);
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code picks the sound type, and pendingTrackIndex holds the position. A
        // denied or empty result does nothing.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE_PERMISSION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case REQUEST_SET_NOTIFICATION_SOUND_PERMISSION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case REQUEST_SET_ALARM_SOUND_PERMISSION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, including denials and unknown codes, so
        // each request is handled at most once.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only for expandable lists: an EXPANDED status runs expansion again, and a SAVED status
     * reloads the file if it is less than one day old. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio322869_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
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
        // Marks the instance as retained across a configuration change; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is saved only when a fetch is underway, so onCreate can tell whether it
        // should restart one.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }

        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // The scroll offset is read from the live dialog only while info is showing; otherwise no
        // offset is written and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_ACTION_KEY, startProgressPending);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds once per start with a START action; BIND_AUTO_CREATE creates the service if it is
        // not running. Each receiver is registered only if not already present, and the seek bar
        // is refreshed at the end from whatever state is already known.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.Syrefen.Burung.Pleci.Lombok.Terbaru.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.STATE_CHANGED");
            filter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322869.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322869.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322869.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322869.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        setupSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding
        // it.
        if (playlistExpandable && !Audio322869_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The paused blinking stops here; binding again on the next start restarts it.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Unbinds once when bound or when a bind is still pending, then clears both flags so that
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so that the next start looks them up again, and refresh
        // progress is hidden.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int baseColor, int themeColor) {
        // A baseColor of -1 leaves the controls' background unchanged. themeColor goes to
        // applyThemeColors, where -1 likewise falls back to the theme.
        if (baseColor != -1) {
            toolbarColor = baseColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's result actions and unregistered in onStop.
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
     * Handles the playlist manager's results. A loaded list is adopted, reconciled with the
     * service, shown, saved and, if the service was idle or on the same list, handed to it. A
     * missing saved list triggers expansion, and an expanded list is adopted the same way without
     * saving before refresh progress hides.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322869.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // changePlaylist is computed before the playlist field is replaced, so it compares
                // the service's list with the list the activity showed before this broadcast.
                boolean changePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist audioPlaylist = Audio322869_PlaylistManager.getCurrentPlaylist();

                if (audioPlaylist != null) {
                    playlist = audioPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saving right after a load keeps the stored copy in step with the modes
                    // applied above.
                    savePlaylist();

                    if (changePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    setupSeekBar();

                    if ((audioService != null) && isPlayingPlaylist()) {
                        if ((audioService.getState() == AudioService.PlaybackState.Paused) && (blinker != null)) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322869.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean changePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist audioPlaylist = Audio322869_PlaylistManager.getCurrentPlaylist();

                if (audioPlaylist != null) {
                    playlist = audioPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (changePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                hideRefreshProgress();
            } else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322869.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322869.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.STATUS");

                if (playlistStatus != null) {
                    // The status extra must be a PlaylistStatus name, because valueOf throws
                    // otherwise. Only ERROR_EXPANDING has an effect: it hides refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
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
     * Applies service broadcasts to the controls, ignoring all of them while the service is not
     * playing this list. State changes update buttons, blinker, seek bar and title, and then
     * redraw the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.STATE");
                intent.getIntExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.PLAYER_TYPE", 0);

                // The state extra must name a PlaybackState; a missing extra makes valueOf throw
                // NullPointerException.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing resets the elapsed time to zero and shows pause ahead of playback,
                    // and stops any blinking left over from a pause.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A stopped track blanks the title unless it already shows no_track.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    case Playing: {
                        // Playing re-runs setupSeekBar, which sets the new duration and restarts
                        // the progress loop.
                        setupSeekBar();
                        updatePlayPauseButtons(true);

                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.NOW_PLAYING_TEXT");

                // An empty now-playing text shows no_track. When the service is stopped and a real
                // title is shown, the update is blanked instead.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            } else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title.
                String error = intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }

    }

    /**
     * Reconciles cache records with the playlist on a background thread. Downloaded flags are
     * cleared where caching is off or the file is gone, queued items are downloaded when the queue
     * is enabled, and play states are corrected. onPostExecute then redraws the rows if anything
     * changed.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio322869 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changedList = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean cachingEnabled = CachePrefs.isCachingEnabled();
                boolean downloadQueueEnabled = CachePrefs.isDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item for the isSameAs comparisons below.
                    final AudioItem current = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    // Both loops also check isCancelled, so a cancel from onStop ends the scan at
                    // the next item.
                    for (int i = 0, n = activity.playlist.size(); (i < n) && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.isSameAs(current);

                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);

                                if (cacheItem.downloaded) {
                                    // A downloaded record stays downloaded only with caching
                                    // enabled, a non-empty key and an existing file at the
                                    // service's path for that key.
                                    boolean fileAvailable = cachingEnabled && (activity.audioCacheService != null) && (key != null) && (key.length() > 0) && new File(activity.audioCacheService.getFilePath(key)).exists();

                                    if (!fileAvailable) {
                                        activity.audioCacheService.setItemDownloaded(key, false);
                                        changedList = true;
                                    }
                                }

                                CacheItem.CacheState cacheStatus = cacheItem.state;

                                if (downloadQueueEnabled && (cacheStatus == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if (((cacheStatus == CacheItem.CacheState.PLAYING) || (cacheStatus == CacheItem.CacheState.STREAMING)) && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    changedList = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing (depending on isStreaming), and PAUSED while paused.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                        changedList = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                        changedList = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    changedList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the downloaded-file check runs.
                    for (int i = 0, n = activity.playlist.size(); (i < n) && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String key = item.uri;

                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);

                                if (cacheItem.downloaded) {
                                    boolean fileAvailable = cachingEnabled && (activity.audioCacheService != null) && (key != null) && (key.length() > 0) && new File(activity.audioCacheService.getFilePath(key)).exists();

                                    if (!fileAvailable) {
                                        activity.audioCacheService.setItemDownloaded(key, false);
                                        changedList = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    final AudioCacheService service = activity.audioCacheService;
                }
            }

            return changedList;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedList = (Boolean) result;

            // The rows are redrawn only for a task that was not cancelled, that reported a change,
            // and whose list view still exists.
            if (!isCancelled() && changedList && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
