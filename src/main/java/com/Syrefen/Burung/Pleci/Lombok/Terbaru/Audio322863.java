/*
 * Drives a music screen: a track list plus play, pause, previous, next, shuffle, repeat and a seek
 * bar. Playback is handed to a bound AudioService through action intents, and the list comes
 * either from resource arrays or from the Audio322863_PlaylistManager service. onStart binds the
 * audio service and registers three receivers, and onStop undoes both. Service broadcasts drive
 * the seek bar, title, play/pause buttons and the time that blinks while paused; manager
 * broadcasts swap in loaded or expanded playlists and sync them with the service. The activity and
 * the service may hold one shared Playlist or two matching ones, so shuffle and repeat changes go
 * to both and into shared preferences. Per-track context actions set ringtone, notification or
 * alarm sounds after a write-settings check and a storage permission request, share a description,
 * fetch track info through async tasks and two dialogs, and manage cache downloads.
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

/**
 * The activity itself is the click listener for the control buttons. Through the three this
 * arguments passed in refreshList, it is also the adapter's item click handler and its context
 * menu creator.
 */
public class Audio322863 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Static, so every instance shares one checker; isParentReachable asks it, with the "material"
     * key, whether the parent activity can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last swatch color from onToolbarSwatchReady, used as the background of the music controls; a
     * swatch of -1 never overwrites it.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle. It is kept even when the title view is missing, so it
     * survives in the saved bundle and lets the service receiver tell a real title from the
     * no-track text.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    /**
     * Resource id of the app name, looked up once in onCreate and used for the fallback share
     * text.
     */
    int appNameId;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the playlist can be expanded; the refresh menu item is kept only then, and the
     * flag is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers that the refresh animation was asked for before the options menu existed;
     * onCreateOptionsMenu replays it once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Refresh item whose action view is expanded to show progress; null when the menu has no
     * refresh item or has not been created yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Content view of track info dialog 2, inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View infoView;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Item whose track info is being fetched. It is non-null from the track-info menu choice until
     * showTrackInfo or a failure clears it, and it is saved under "GettingTrackInfo" so the lookup
     * starts again after recreation.
     */
    AudioItem pendingItem;
    /**
     * True while the track info dialog is shown; its OK button or a cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's scroll view; saved on state save and reapplied after
     * the description text is set.
     */
    int infoScrollY;
    /**
     * The trackInfo strings are filled by populateTrackInfo or the track info callbacks and read
     * by onPrepareDialog; a null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Running lookup task for track info; cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri checked by isNotLastBadUri; a live stream whose uri equals it skips the metadata fetch.
     * volatile makes a write on one thread visible to reads on others.
     */
    volatile String lastBadHtml;
    /**
     * pendingRequestCode (1 ringtone, 2 notification, 3 alarm) and pendingItemIndex (list
     * position) hold a sound request while permission dialogs or the write-settings screen are
     * open; -1 in either means none pending.
     */
    private int pendingItemIndex;
    private int pendingRequestCode;
    /**
     * The receivers are created and registered in onStart and unregistered and dropped in onStop,
     * so each is registered at most once at a time.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Whether the track resource arrays describe a playlist that needs expanding; it decides
     * between loading through the playlist manager and building the list in place.
     */
    private boolean playlistExpandable;
    /**
     * Bound playback service, set in onServiceConnected and cleared in onDestroy; most controls do
     * nothing while it is null.
     */
    private AudioService service;
    /**
     * serviceBound is true once the connection arrives; bindPending is true from bindService until
     * onStop. Together they prevent a second bind and tell onStop whether to unbind.
     */
    private boolean serviceBound;
    private boolean bindPending;
    /**
     * The activity's playlist. onServiceConnected can replace it with the service's own object
     * when both match, and then both sides share one playlist.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * When true, the first point at which both playlist and service exist starts track 0; onCreate
     * always resets it to false.
     */
    private boolean autoPlayPending;
    private AudioCacheService cacheService;
    private CacheStore cacheStore;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean notificationEnabled;
    private boolean ringtoneEnabled;
    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Single reused toast for showToast, created on first use.
     */
    private Toast toast;
    private boolean alarmEnabled;
    /**
     * shareEnabled adds the share entry to each row's context menu; shareMenuEnabled keeps the
     * share action in the options menu.
     */
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Cache reconciliation task; cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * enabledColor tints active controls and disabledColor the inactive shuffle and repeat
     * indicators; applyThemeColors sets both.
     */
    private int enabledColor;
    private int disabledColor;
    /**
     * Visibility that the next blink tick applies to the current time view.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the thread that builds the activity; the dialog
     * changes requested by track info callbacks go through it.
     */
    private final Handler handler;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int lastRotation;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Repeatedly runs the toggle runnable while the service is paused; startBlinking starts it and
     * showCurrentTime stops it.
     */
    private BlinkTimer blinker;
    /**
     * Self-reposting runnable that moves the seek bar once a second while the service plays.
     */
    private Runnable seekUpdater;

    /**
     * -1 in appNameId, pendingRequestCode, pendingItemIndex and lastRotation means "not
     * set". enabledColor and disabledColor start equal until applyThemeColors derives them from
     * the theme.
     */
    public Audio322863() {
        this.appNameId = -1;
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
        this.playbackMode = PlayerType.STREAM;
        this.toast = null;
        this.enabledColor = -536870913;
        this.disabledColor = -536870913;
        this.serviceBound = false;
        this.bindPending = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder carries the service, read through serviceRef.
                Audio322863.this.service = (AudioService) ((LocalBinder) iBinder).serviceRef.get();
                Audio322863.this.serviceBound = true;
                // The seek bar is synced first, so a paused track shows its position before
                // blinking starts.
                Audio322863.this.updateSeekBar();
                if (Audio322863.this.service.getState() == AudioService.PlaybackState.Paused) {
                    Audio322863.this.startBlinking();
                }
                // Three outcomes. A service without a playlist receives this one. A service whose
                // playlist matches keeps its own object, which the activity and adapter adopt so
                // the current index and state stay with the service. Any other service playlist is
                // left untouched.
                if (Audio322863.this.playlist != null && Audio322863.this.service != null) {
                    Playlist servicePlaylist = Audio322863.this.service.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Audio322863.this.service.setPlaylist(Audio322863.this.playlist);
                        Audio322863.this.service.playerType = 0;
                        Audio322863.this.service.setResumeOnStart(false);
                    } else if (Audio322863.this.playlist.matches(servicePlaylist)) {
                        Audio322863.this.playlist = servicePlaylist;
                        Audio322863.this.service.playerType = 0;
                        Audio322863.this.service.setResumeOnStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio322863.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // Autoplay waits here when refreshList ran before the service was connected.
                    if (Audio322863.this.autoPlayPending) {
                        Audio322863.this.playTrackAt(0);
                        Audio322863.this.autoPlayPending = false;
                    }
                }
                // Icons are retinted from the stored modes once the service is connected.
                Audio322863.this.updateIcons();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag drops; the service field keeps its last reference until onDestroy.
                Audio322863.this.serviceBound = false;
            }
        };
        // On connect, the cache service is asked to load its records from Audio322863_cache.dat. A
        // disconnect also drops cacheStore.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Audio322863.this.cacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceRef.get();
                Audio322863.this.cacheBound = true;
                Audio322863.this.cacheService.requestLoad("Audio322863_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Audio322863.this.cacheBound = false;
                Audio322863.this.cacheStore = null;
            }
        };
        // Each tick shows or hides the current time view according to blinkVisible, then flips the
        // flag. Starting from false, the ticks go invisible, visible, invisible, and so on.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio322863.this.currentTimeView != null) {
                    Audio322863.this.currentTimeView.setVisibility(
                            (Audio322863.this.blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                    Audio322863.this.blinkVisible = !Audio322863.this.blinkVisible;
                }
            }
        });
        this.seekUpdater = new Runnable() {
            @Override
            public final void run() {
                // Returns quietly when the service or seek bar is gone, for example after onStop
                // cleared seekBar, which also ends the repost loop.
                if (service == null || seekBar == null) {
                    return;
                }
                final int position = Audio322863.this.service.getPosition();
                // getPosition gives -1 when there is no position; the time text then reads 0:00.
                if (position != -1) {
                    Audio322863.this.seekBar.setProgress(position);
                    Audio322863.this.setCurrentTimeText(TimeFormat.format(position));
                } else {
                    Audio322863.this.seekBar.setProgress(position);
                    Audio322863.this.setCurrentTimeText("0:00");
                }
                // Reposts only while playing, so the loop ends on pause or stop; updateSeekBar
                // starts it again.
                if (Audio322863.this.service.isPlaying()) {
                    Audio322863.this.seekBar.postDelayed(Audio322863.this.seekUpdater, 1000L);
                }
            }
        };
    }

    /**
     * Storage step of the sound-setting flow, reached once write-settings access exists. It stores
     * the request, then either sets the sound at once or waits for the storage permission. The
     * request code goes to the system unchanged, so onRequestPermissionsResult receives 1, 2 or 3
     * and maps it the same way as the switch below.
     */
    private void requestStorageThenSetRingtone(int requestCode, int pendingItemIndex) {
        pendingRequestCode = requestCode;
        this.pendingItemIndex = pendingItemIndex;
        // When the permission is already granted, the ringtone is set at once and the pending
        // fields are cleared.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // True after an earlier refusal; the user then sees an explanation dialog before the
            // system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // The positive button asks the system for the permission. The
                                // negative button, any other answer, or a cancel drops the pending
                                // request.
                                switch (which) {
                                    default:
                                        Audio322863.this.pendingRequestCode = -1;
                                        Audio322863.this.pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio322863.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Audio322863.this.pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio322863.this.pendingRequestCode = -1;
                                        Audio322863.this.pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio322863.this.pendingRequestCode = -1;
                                Audio322863.this.pendingItemIndex = -1;
                            }
                        }
                );
                return;
            }
            // No explanation needed, so ask at once; the answer arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Example: requestCode 2 with index 4 sets item 4 as the notification sound. A code other
        // than 1 to 3 sets nothing, but the pending fields are still cleared.
        switch (requestCode) {
            case 1:
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; PlaylistManagerReceiver
     * handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts. maxAgeMillis goes along as
     * the MAX_AGE_MILLISECS extra, and callers pass either 0 or 86400000.
     */
    private void startPlaylistLoad(final long maxAgeMillis) {
        final Intent intent = new Intent(
                "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322863.PlaylistManager.action.LOAD", null,
                this, Audio322863_PlaylistManager.class);
        intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME",
                "Audio322863_playlist.json");
        intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info-dialog fields from an item and optional stream metadata. Without metadata
     * (null or the empty instance), the title is the item's title and the stream section is empty.
     * With metadata and a song title "T", an item titled "Radio" gets "Radio", two line breaks,
     * then "T"; the stream section lists online or offline, current and unique listeners, peak,
     * maximum and bitrate, one per line.
     */
    private void populateTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        } else {
            final String lineSeparator = System.getProperty("line.separator");
            if (streamMetadata.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamMetadata.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // A status of 0 reads as offline; any other value reads as online.
            trackInfoShoutcast = getString((streamMetadata.status != 0)
                    ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners,
                            streamMetadata.currentListeners, streamMetadata.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, streamMetadata.bitrate);
        }
        // Artist, album and year are set empty, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called by the lookup callbacks once data is ready. The pending lookup is cleared at once;
     * then, on the handler's thread, progress dialog 3 is removed, the fields are filled, the
     * scroll resets to the top and info dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than a dismiss, so a later showDialog(3) builds a fresh
                    // progress dialog through onCreateDialog.
                    Audio322863.this.removeDialog(3);
                    Audio322863.this.populateTrackInfo(audioItem, streamMetadata);
                    Audio322863.this.infoScrollY = 0;
                    Audio322863.this.showingTrackInfo = true;
                    Audio322863.this.showDialog(2);
                    Audio322863.this.isNotLastBadUri(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current image and tints it with enabledColor; SEQUENTIAL and any other
     * value reset the shuffle image and tint it with disabledColor.
     */
    private void updateShuffleIcon(final Playlist.PlaylistMode playOrder) {
        final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (playOrder) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(enabledColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a play order to the activity playlist and, separately, to the service's playlist. It
     * then updates the icon, stores the order under PLAYLIST_MODE and shows the message when it is
     * non-empty.
     */
    private void setShuffleMode(final Playlist.PlaylistMode playOrder, final String message) {
        if (playlist != null) {
            playlist.playlistMode = playOrder;
            if (playOrder == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (service != null) {
            servicePlaylist = service.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playOrder;
            if (playOrder == Playlist.PlaylistMode.SHUFFLE) {
                if (playlist != null) {
                    // When the service holds a list in the same order as the freshly shuffled
                    // activity playlist, for instance the very same object, it is not shuffled a
                    // second time; otherwise it gets its own shuffle.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(playOrder);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playOrder.name());
                // commit stores the value before returning, so a getShuffleMode call right after
                // sees the new order.
                edit.commit();
            }
        }
        // Menu choices pass null, so only the shuffle button shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat image in disabledColor, ONE_TRACK the repeat-one image in
     * enabledColor, and ALL_TRACKS the plain image in enabledColor.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(enabledColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(enabledColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and to the activity playlist, updates the icon,
     * stores the mode under REPEAT_MODE and shows a non-empty message.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (service != null) {
            service.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; a dismissal
     * without a button reaches the cancel listener.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener onClickListener,
                                      final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Pause shows only when playing is true and the service plays this activity's playlist;
     * otherwise play shows. Example: the service plays another playlist and playing is true, yet
     * this screen still shows play. Exactly one of the two buttons is visible when both exist.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only with a cache service, a non-empty uri and an existing file at the path the cache
     * service gives for that uri.
     */
    private boolean hasCachedFile(final String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 &&
                new File(this.cacheService.getFilePath(uri)).exists();
    }

    /**
     * False for a null uri; otherwise true unless the uri equals lastBadHtml.
     */
    private boolean isNotLastBadUri(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * First step of the sound-setting flow when the app may not change system settings. After the
     * explanation, the positive button opens the system screen for this package with request code
     * 50. onActivityResult then checks canWriteSettings again and, if allowed, continues with
     * requestStorageThenSetRingtone using the stored code and index.
     */
    private void requestWriteSettingsThenSetRingtone(final int requestCode, final int pendingItemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = pendingItemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            default:
                                Audio322863.this.pendingRequestCode = -1;
                                Audio322863.this.pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.Syrefen.Burung.Pleci.Lombok.Terbaru"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio322863.this.pendingRequestCode = -1;
                                Audio322863.this.pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio322863.this.pendingRequestCode = -1;
                        Audio322863.this.pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Hands newPlaylist to the service while keeping it on the track it plays. When the service's
     * list is not equal to the activity's current one but matches newPlaylist, the current index
     * carries over; when it does not match, the method returns and the service keeps its own list.
     * The player state is copied whenever the service has a playlist.
     */
    private void syncPlaylistWithService(final Playlist newPlaylist) {
        if (service != null && newPlaylist != null) {
            final Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item the service
                    // plays; otherwise that item is searched in newPlaylist, first as an item and
                    // then by uri. Example: the service plays item X at index 3, and X sits at 5
                    // in newPlaylist, so newPlaylist's current index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), service.getCurrentItem())) {
                        final AudioItem currentItem = service.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid for newPlaylist, such as -1 when nothing plays,
                    // leaves its current index alone.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = service.getState();
            }
            service.setPlaylist(newPlaylist);
            service.playerType = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the shown text instead of queueing another
     * toast.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A color of -1 means derive the enabled color from the toolbar theme's text color; without
     * that theme attribute, enabledColor keeps its earlier value. The disabled color is the
     * theme's secondary color for that enabled color, or equals it when there is no theme. Play,
     * pause, prev, next, the title and both times get enabledColor; the shuffle and repeat
     * indicators get disabledColor until updateIcons tints the active ones.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            final int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
                this.enabledColor = color;
            }
        } else {
            this.enabledColor = color;
        }
        this.disabledColor = this.enabledColor;
        final int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.disabledColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeResId),
                    this.enabledColor);
        }
        final ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.enabledColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.enabledColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.enabledColor);
        }
        final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.enabledColor);
        }
        final ImageView imageView3 = (ImageView) this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.enabledColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView) this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.enabledColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.disabledColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.disabledColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView) this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.enabledColor);
        }
    }

    /**
     * Checks in this order: external storage mounted, a playlist, a valid index, not a live
     * stream, and for TYPE_RINGTONE a phone radio; each failure shows a long toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type; SetRingtoneReceiver
     * listens for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setRingtone(final int index, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and kept; nothing happens when the layout lacks it.
     */
    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Builds the share text for an item. With a title, any artist, album and year join in
     * brackets: title "A", artist "B", year "C" gives "A (B, C)", and album "D" alone gives "A
     * (D)". A remote item appends a space and its uri. Without a title, the uri alone is used, or
     * an empty string. The result is always wrapped in the listening_to format string.
     */
    private String describeNowPlaying(final AudioItem audioItem) {
        String string = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                String description = title;
                if (hasArtist || hasAlbum || hasYear) {
                    description = title + " (";
                    if (hasArtist) {
                        String withDetails = description + artist;
                        if (hasAlbum) {
                            withDetails = withDetails + ", " + album;
                        }
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                        description = withDetails;
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                string = description;
                if (audioItem.isRemote()) {
                    string = description;
                    if (description.length() > 0) {
                        string = description + " ";
                    }
                    string = string + audioItem.uri;
                }
            } else {
                final String uri = audioItem.uri;
                string = "";
                if (uri != null) {
                    string = "";
                    if (uri.length() > 0) {
                        string = audioItem.uri;
                    }
                }
            }
        }
        return this.getString(R.string.listening_to, string);
    }

    /**
     * Plays a list position. It moves the activity playlist's cursor and takes the item at the
     * same index from the adapter. Only when both an item and a service exist does the service
     * receive this playlist and a play intent carrying TRACK_INDEX.
     */
    private void playTrackAt(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        // recyclerView is set in onCreate and used without a null check from then on.
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(index);
        }
        if (audioItem != null && service != null) {
            service.setPlaylist(playlist);
            service.playerType = 0;
            service.setResumeOnStart(false);
            final Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
            intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateSeekBar fetch the service's now-playing
            // text once the track is prepared.
            trackTitleView = null;
            // An unbound service is bound with the same play intent; an already bound one just
            // gets its seek bar resynced.
            if (!serviceBound) {
                bindPending = true;
                // bindPending stops onStart from binding a second time before the connection
                // arrives.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
        }
    }

    /**
     * statusText is stored before the view lookup, so a missing view still leaves the text ready
     * for the bundle and for the no-track comparisons.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Builds an empty playlist shell with this list's id, the stored modes and the class name, and
     * sets it as the manager's current playlist. It then asks the manager to expand the resource
     * arrays of files, titles, descriptions and types and to save the result to the JSON file. The
     * refresh animation starts here and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322863.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio322863_PlaylistManager.class);
        final Playlist.Builder fromResources = new Playlist.Builder(this);
        fromResources.id = "Audio322863/playlist_804323_697570_322863";
        fromResources.loadMode = Playlist.LoadMode.AUTOMATIC;
        fromResources.playlistMode = this.getShuffleMode();
        fromResources.repeatMode = this.getRepeatMode();
        fromResources.className = this.getClass().getName();
        Audio322863_PlaylistManager.setCurrentPlaylist(fromResources.build());
        intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio322863_track_files);
        intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio322863_track_titles);
        intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio322863_track_descriptions);
        intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio322863_track_types);
        intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME",
                "Audio322863_playlist.json");
        intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows the current playlist: the first call creates the adapter with this activity as click
     * and menu handler, and later calls swap the playlist into it. The list then scrolls to the
     * row saved as listIndex, or to 0 when none is saved.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio322863));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Pending autoplay starts track 0 only when the service is stopped, or paused on another
        // playlist; a service paused on this list keeps its place. The flag clears once it has
        // been checked either way.
        if (autoPlayPending && playlist != null && service != null) {
            final boolean isServicePlaylist = playlist.matches(service.getPlaylist());
            if (service.isStopped() || (service.isPaused() && !isServicePlaylist)) {
                playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; the list position lives in the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default; valueOf throws IllegalArgumentException if the
     * stored name is not a RepeatMode. The playlist, service and OFF fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (service != null) {
                repeatMode = service.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup for PLAYLIST_MODE, with SEQUENTIAL as the default and the same exception on an
     * unknown stored name.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode playOrder = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            playOrder = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.playlistMode;
            } else if (service != null) {
                playOrder = service.getPlaylistMode();
            } else {
                playOrder = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * Stores the list's scroll position, the first fully visible row or 0 when none is fully
     * visible (-1 from the layout manager), together with the playlist's player state name and
     * current index. Nothing is stored without a layout manager.
     */
    private void savePlaybackPosition() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service's playlist matches this activity's playlist; many controls and
     * every service broadcast depend on it.
     */
    private boolean isPlaylistActive() {
        return service != null && playlist != null && playlist.matches(service.getPlaylist());
    }

    // Stops the blinking of the current time and leaves it visible.
    private void showCurrentTime() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so writing counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Without a telephony manager, the device is treated as
     * having a radio.
     */
    private boolean hasPhoneRadio() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu does it later.
     */
    private void startRefreshAnimation() {
        boolean startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }

    /**
     * Zeroes the seek bar and the time text, looking the seek bar up again if onStop cleared it.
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
     * Also clears startProgressWhenReady, so a later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on every call; it is enabled only while the service plays this
     * playlist. For a prepared track, max becomes the duration, progress and current time show the
     * position (0:00 for -1), the total shows the duration (0:00 for -1), and the once-a-second
     * updater starts if playing. An unprepared track shows progress 0.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (service != null && isPlaylistActive()) {
                this.seekBar.setEnabled(true);
                if (service.isPrepared()) {
                    this.seekBar.setMax(service.getDuration());
                    // The title is pulled from the service only when the view reference was
                    // cleared, as playTrackAt and onStop do.
                    if (trackTitleView == null) {
                        this.setTrackTitle(service.getNowPlayingText());
                    }
                    final int position = service.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = service.getDuration();
                    String string;
                    if (duration != -1) {
                        string = TimeFormat.format(duration);
                    } else {
                        string = "0:00";
                    }
                    this.setTotalTimeText(string);
                    if (service.isPlaying()) {
                        this.seekBar.postDelayed(this.seekUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek. The active check repeats at drag time, because the service
                // may have switched playlists since the listener was set; the time text follows
                // the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                        if (fromUser && service != null) {
                            if (isPlaylistActive()) {
                                service.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(service.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Sets the activity playlist as the manager's current one and then starts a SAVE to the JSON
     * file; the PLAYLIST_SAVED broadcast leads to no action in PlaylistManagerReceiver.
     */
    private void savePlaylistFile() {
        final Intent intent = new Intent(
                "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322863.PlaylistManager.action.SAVE", null, this,
                Audio322863_PlaylistManager.class);
        intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME",
                "Audio322863_playlist.json");
        Audio322863_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Tints both indicators from the stored modes.
     */
    private void updateIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(final ContextMenu contextMenu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio as well as ringtoneEnabled.
            if (ringtoneEnabled && hasPhoneRadio()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio322863_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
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

    /**
     * Request code 50 comes from requestWriteSettingsThenSetRingtone; every result is still passed
     * on to the base class.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.requestStorageThenSetRingtone(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons; clicks on any other view do nothing.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            switch (view.getId()) {
                default:
                    return;
                case R.id.pause:
                    if (service != null) {
                        startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                        return;
                    }
                    return;
                case R.id.play:
                    // Play gives the service this playlist and starts at its current index, or at
                    // 0 when there is no playlist.
                    if (service != null) {
                        service.setPlaylist(playlist);
                        service.playerType = 0;
                        final Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                        int currentIndex = 0;
                        if (playlist != null) {
                            currentIndex = playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.TRACK_INDEX", currentIndex);
                        intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.PLAYER_TYPE", 0);
                        this.startService(intent);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case R.id.stop:
                    if (service != null) {
                        this.startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                        return;
                    }
                    return;
                case R.id.prev:
                    // With the service on this playlist, prev and next go to the service;
                    // otherwise they only move this playlist's cursor and redraw the list,
                    // starting no playback.
                    if (this.isPlaylistActive()) {
                        this.startService(new Intent(service.getPreviousAction(), null, this, service.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.next:
                    if (this.isPlaylistActive()) {
                        this.startService(new Intent(service.getNextAction(), null, this, service.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.indicator_shuffle:
                    // The shuffle button toggles between the two orders.
                    if (this.getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    return;
                case R.id.indicator_repeat:
                    // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                    switch (this.getRepeatMode()) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
            }
        }
    }

    /**
     * Handles context entries by group id, with the item id as the list position; an item id of -1
     * and unknown groups go to the base class. Each handled group returns true even when its
     * enabled flag is off.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Ringtone, notification and alarm share one flow: without write-settings access it
            // starts at the settings screen, otherwise at the storage permission step.
            case 1:
                if (ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStorageThenSetRingtone(1, itemId);
                    } else {
                        this.requestWriteSettingsThenSetRingtone(1, itemId);
                    }
                }
                return true;
            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStorageThenSetRingtone(2, itemId);
                    } else {
                        this.requestWriteSettingsThenSetRingtone(2, itemId);
                    }
                }
                return true;
            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStorageThenSetRingtone(3, itemId);
                    } else {
                        this.requestWriteSettingsThenSetRingtone(3, itemId);
                    }
                }
                return true;
            // Sharing builds the describeNowPlaying text and sends it as plain text through
            // ACTION_SEND.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String describeNowPlaying = this.describeNowPlaying(audioItem);
                            if (describeNowPlaying.length() == 0) {
                                describeNowPlaying = this.getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", describeNowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            // Track info sets pendingItem and opens progress dialog 3; onPrepareDialog for id 3
            // starts the actual lookup.
            case 6:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        this.showDialog(3);
                    }
                }
                return true;
            // Groups 11 and 12 download a cacheable, non-live item, 11 with autoplay and 12
            // without, through the bound cache service or, when none is bound, a DOWNLOAD intent
            // to AudioCacheService.
            case 11:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(audioItem.uri, false, true);
                        } else {
                            final Intent intent = new Intent(
                                    "com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.AUTOPLAY", true);
                            this.startService(intent);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(audioItem.uri, false, false);
                        } else {
                            final Intent intent = new Intent(
                                    "com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                return true;
            // Cancelling needs a bound cache service; without one the choice does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Groups 14 and 15 both play the chosen position.
            case 14:
            case 15:
                this.playTrackAt(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the chosen row is the current track of a service
            // playing this playlist.
            case 16:
                if (service != null && playlist != null && playlist.matches(service.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    service.playerType = 0;
                    service.setResumeOnStart(false);
                    this.startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                }
                return true;
            case 17:
                if (service != null && playlist != null && playlist.matches(service.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    service.playerType = 0;
                    service.setResumeOnStart(false);
                    this.startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
                return true;
            // Group 18 rewinds. For the current track of the active playlist it seeks to 0, and
            // for any row it resets the cached size to 0 when a cache service exists. The list
            // redraws only if something changed.
            case 18:
                if (service != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        service.playerType = 0;
                        service.setResumeOnStart(false);
                        service.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Delete goes to the bound cache service, or as a DELETE intent when none is bound.
            case 19:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            final Intent intent = new Intent(
                                    "com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Sets up the controls and list, restores saved dialog and menu state, then obtains the
     * playlist. While the manager is busy nothing new starts; otherwise an expandable playlist is
     * loaded through the manager, and a plain one is built from the resource arrays and shown at
     * once.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio322863_activity_title);
        // The music controls stub is inflated in place; a failed inflate hides the stub.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain the recycler view; later code uses recyclerView without null
        // checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(this));
        boolean restoringTrackInfo = false;
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }
        // Bundle keys match onSaveInstanceState. A restored pendingItem counts as restoring track
        // info, which makes the playlist load below pass a maximum age of 0.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            infoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        autoPlayPending = false;
        // When the manager is already loading or expanding, no second request is made here.
        if (!Audio322863_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio322863_track_types, R.array.Audio322863_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis;
                // 0 while track info is being shown or restored; otherwise 86400000 ms, that is 24
                // hours.
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillis = 0L;
                } else {
                    maxAgeMillis = 86400000L;
                }
                startPlaylistLoad(maxAgeMillis);
            } else {
                final Playlist.Builder fromResources =
                        new Playlist.Builder(this);
                fromResources.id = "Audio322863/playlist_804323_697570_322863";
                final Playlist.Builder tracks = fromResources.addTracks(
                        this,
                        R.array.Audio322863_track_files,
                        R.array.Audio322863_track_titles,
                        R.array.Audio322863_track_descriptions,
                        R.array.Audio322863_track_types
                );
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.playlistMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes expandability; after recreation the saved flags stand.
            if (bundle == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio322863_track_types, R.array.Audio322863_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh animation for an expansion already under way.
            if (Audio322863_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys control media volume here.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Records the display rotation at creation.
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 derives the control colors from the toolbar theme until onToolbarSwatchReady supplies
        // a text color.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and clears showingTrackInfo on OK or cancel; dialog 3 is an
     * indeterminate progress dialog whose cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        if (id == 2) {
            infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(infoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialogInterface, final int which) {
                            Audio322863.this.showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialogInterface) {
                            Audio322863.this.showingTrackInfo = false;
                        }
                    }).create();
        }
        if (id == 3) {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialogInterface) {
                    // The cleanup runs only while a lookup task exists; cancel(true) allows the
                    // running task to be interrupted.
                    if (Audio322863.this.pendingTask != null) {
                        Audio322863.this.pendingTask.cancel(true);
                        Audio322863.this.pendingTask = null;
                        Audio322863.this.pendingItem = null;
                        Audio322863.this.removeDialog(3);
                    }
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The share action is either always shown with its icon or removed. The refresh item is kept
     * only when needRefreshAction is set, and a pending refresh animation is replayed once that
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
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
     * Cancels a running lookup and drops references; the service binding itself ends in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        service = null;
    }

    /**
     * Shuffle choices leave handled false, so the base class sees them too. Every other recognised
     * item returns true without it, except the repeat items when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the track the service plays from this list; says so when there is none.
                if (isPlaylistActive() && !service.isStopped()) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                    handled = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first, so refreshList can scroll back to it once the
                // expanded list arrives.
                this.savePlaybackPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // The share text prefers the service's now-playing text plus a remote uri, then
                // the playlist's current item, then a text built from the app's name.
                String text = "";
                if (service != null && service.isPrepared()) {
                    final String nowPlaying = service.getNowPlayingText();
                    // The no_track text counts as no title and is not shared.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = service.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = this.describeNowPlaying(playlist.getCurrentItem());
                }
                String shareText = text;
                // An empty text falls back to the app's name in the listening_to format.
                if (text.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (service != null) {
                    this.startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position on every pause, so refreshList can restore it on the next load.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each optional section's heading, line and text are hidden when its value is empty.
            if (this.showingTrackInfo && infoView != null) {
                final TextView textView = (TextView) infoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the track_has_no_title text.
                    String title = this.trackInfoTitle;
                    if (title == null || title.length() <= 0) {
                        title = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }
                final View viewById = this.infoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.infoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView) this.infoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                final View viewById3 = this.infoView.findViewById(R.id.album_heading);
                final View viewById4 = this.infoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView) this.infoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.VISIBLE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.GONE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                final View viewById5 = this.infoView.findViewById(R.id.year_heading);
                final View viewById6 = this.infoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView) this.infoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.VISIBLE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.GONE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                final View viewById7 = this.infoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.infoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView) this.infoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.VISIBLE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.GONE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                final View viewById9 = this.infoView.findViewById(R.id.description_heading);
                final View viewById10 = this.infoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView) this.infoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.VISIBLE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        // The scroll is applied in a posted runnable so it runs after the current
                        // pass, once the view holds its new text; this restores infoScrollY after
                        // recreation.
                        final ScrollView scrollView = (ScrollView) this.infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio322863.this.infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.GONE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // pendingItem is set by the track-info menu action or restored from the saved bundle,
            // so after recreation the lookup starts again here. Live streams fetch stream metadata
            // unless the uri equals lastBadHtml; in that case the dialog shows with empty
            // metadata.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNotLastBadUri(item.uri)) {
                        this.pendingItem = item;
                        // Audio322863ItemCallback's onMetadata goes through showTrackInfo, which posts the dialog
                        // switch to the handler.
                        final MetadataTask metadataTask = new MetadataTask(new Audio322863ItemCallback(this, item));
                        this.pendingTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, StreamMetadata.empty());
                    }
                    return;
                }
                this.pendingItem = item;
                final TrackInfoCallback trackInfoListener = new Audio322863TrackInfoCallback(this, item);
                // Asset paths are relative to the playlist folder when one is set: folder "audio"
                // and uri "a.mp3" open "audio/a.mp3". Without a folder, the uri is used as is.
                if (item.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                    this.pendingTask = assetInfoTask;
                    try {
                        final String uri = item.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = uri;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + uri;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException exception) {
                        exception.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio322863FallbackRunnable(this, item));
                        }
                        return;
                    }
                }
                // Any other item is read by RemoteInfoTask from its uri.
                final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
                this.pendingTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, Audio322863ErrorRunnable is posted instead.
            if (this.handler != null) {
                this.handler.post(new Audio322863ErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the radio entries that match the stored shuffle and repeat modes; OFF and any other
     * repeat value check repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedShuffleItem = subMenu.findItem((this.getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu2 = repeatItem.getSubMenu();
            if (subMenu2 != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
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
                final MenuItem checkedRepeatItem = subMenu2.findItem(checkedId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 set the matching sound only if the first result is granted. The pending fields
     * clear for every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * On return to the screen an expandable playlist is refreshed: status EXPANDED expands again,
     * SAVED reloads the file with a maximum age of 86400000 ms, and any other status starts
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio322863_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog state, the texts and the menu flags under the keys onCreate reads. The scroll
     * offset is saved only while the info dialog is up with its view.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            final View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Re-reads the player type, binds to AudioService with a START action unless a bind is done or
     * pending, registers each of the three receivers once, and syncs the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            final Intent intent = new Intent("com.Syrefen.Burung.Pleci.Lombok.Terbaru.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.PLAYER_TYPE", 0);
            // The connection callback, not this call, sets service; until it arrives the controls
            // see a null service.
            this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322863.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322863.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322863.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322863.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        this.updateSeekBar();
    }

    /**
     * Saves the playlist file when it is expandable and the manager is not already saving or
     * expanding, cancels the cache task, unbinds, unregisters the receivers and drops cached view
     * references.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio322863_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The paused blinking stops here; binding again on the next start restarts it.
        showCurrentTime();
        // bindPending counts too, because bindService was already called even if the connection
        // never arrived.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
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
        // Nulling the cached views makes the next updateSeekBar and setTrackTitle look them up
        // again, and seekUpdater returns on its next run because seekBar is null.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the controls' background alone; the text color goes to
     * applyThemeColors, where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts; onReceive
     * only compares the action and changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts. Loaded or expanded playlists replace the
     * activity's, a missing saved file leads to expansion from resources, and an expansion error
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322863.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when a service exists and either has
                // no playlist or one matching the old activity playlist. A service on some other
                // playlist is not moved to the new one.
                final boolean assignToService = !(service == null
                        || (service.getPlaylist() != null && !service.getPlaylist().matches(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistMode shuffleMode = getShuffleMode();
                final Playlist currentPlaylist = Audio322863_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // The stored repeat and shuffle modes override whatever the loaded playlist
                    // carries.
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    // playlist already is the new object here, so syncPlaylistWithService compares
                    // the service's list against it.
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateIcons();
                    // The loaded playlist, with the applied modes, is handed back to the manager
                    // for saving.
                    savePlaylistFile();
                    if (assignToService) {
                        service.setPlaylist(playlist);
                        service.playerType = 0;
                    }
                    updateSeekBar();
                    // A service paused on this playlist makes the current time blink.
                    if (service != null && isPlaylistActive() && service.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No saved playlist, so expand from the resource arrays instead.
            if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Expansion mirrors loading but skips the save, since expandPlaylist already asked for
            // SAVE_AFTER_EXPANDING, and it ends the refresh animation.
            if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322863.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean assignToService = !(service == null
                        || (service.getPlaylist() != null && !service.getPlaylist().matches(playlist)));
                final Playlist.RepeatMode repeatMode2 = getRepeatMode();
                final Playlist.PlaylistMode shuffleMode2 = getShuffleMode();
                final Playlist currentPlaylist2 = Audio322863_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    playlist = currentPlaylist2;
                    playlist.repeatMode = repeatMode2;
                    playlist.playlistMode = shuffleMode2;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateIcons();
                    if (assignToService) {
                        service.setPlaylist(playlist);
                        service.playerType = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no reaction. For ERROR, the STATUS extra is parsed with
            // valueOf, which throws on a name that is not a PlaylistStatus; only ERROR_EXPANDING
            // stops the animation.
            if (!"com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322863.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322863.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Updates the controls from the playback service's broadcasts, ignoring all of them while the
     * service plays some other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.STATE");
                intent.getIntExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.PLAYER_TYPE", 0);
                // valueOf throws if STATE is missing or unknown. Preparing shows the service's
                // title and the pause button with the time reset; Stopped resets the bar and
                // clears a real title; Playing resyncs the bar; Paused shows play and starts
                // blinking. The list redraws after every state change.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (service != null) {
                            setTrackTitle(service.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        showCurrentTime();
                        // A title is blanked only if it is not already the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED moves the bar and time only while the seek bar reference
                // exists.
                if (seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(intExtra);
                    setCurrentTimeText(TimeFormat.format(intExtra));
                }
            } else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String string;
                // Empty text becomes the no-track text. Real text arriving while stopped, with a
                // real title shown, becomes blank instead: stopped with "Song A" shown, an
                // incoming "Song B" gives an empty title.
                if ((string = intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.NOW_PLAYING_TEXT")) == null || string.length() == 0) {
                    string = getString(R.string.no_track);
                } else if (service != null && service.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    string = "";
                }
                setTrackTitle(string);
            } else if (!"com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.TRACK_CHANGED".equals(action)) {
                if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.ERROR".equals(action)) {
                    final String stringExtra = intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.ERROR_MESSAGE");
                    if (stringExtra != null) {
                        setTrackTitle(stringExtra);
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with the service's state, off the UI thread.
     * owner must be set before execute. The Boolean result says whether any record changed, and
     * onPostExecute then redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio322863 owner;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;
            // Without a playlist or a cache service there is nothing to reconcile, and the result
            // is false.
            if (owner.playlist == null || owner.cacheService == null) {
                return changed;
            }
            final boolean cacheAccessible = CachePrefs.isCachingEnabled();
            final boolean autoDownload = CachePrefs.isDownloadEnabled();
            if (owner.service != null) {
                final boolean isServicePlaylist = owner.playlist.matches(owner.service.getPlaylist());
                AudioItem currentItem;
                // When the service plays another playlist, AudioItem.empty() is the item each row
                // is compared against instead of the service's current item.
                if (isServicePlaylist) {
                    currentItem = owner.service.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }
                final int count = owner.playlist.size();
                for (int i = 0; i < count; ++i) {
                    // Cancellation is checked before each item, so the cancel in onStop ends the
                    // loop at the next row.
                    if (this.isCancelled()) {
                        break;
                    }
                    final AudioItem audioItem = owner.playlist.getItem(i);
                    if (audioItem != null) {
                        final String uri = audioItem.uri;
                        final boolean isCurrent = audioItem.isSameAs(currentItem);
                        if (owner.cacheService.hasItem(uri)) {
                            final CacheItem cacheItem = owner.cacheService.getItem(uri);
                            // A downloaded flag is cleared when caching is off or the file is
                            // gone, so records of missing files stop claiming a download.
                            if (cacheItem.downloaded && (!cacheAccessible || !owner.hasCachedFile(uri))) {
                                owner.cacheService.setItemDownloaded(uri, false);
                                changed = true;
                            }
                            final CacheItem.CacheState state = cacheItem.state;
                            // With auto download on, queued cacheable non-live items start
                            // downloading; otherwise a PLAYING or STREAMING record that is not the
                            // service's current item drops to STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    owner.cacheService.downloadItem(audioItem.uri, false, false);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrent)) {
                                owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. In any other state, continue skips
                        // marking a change.
                        if (isServicePlaylist && isCurrent) {
                            if (owner.service.isPlaying()) {
                                if (owner.service.isStreaming()) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!owner.service.isPaused()) {
                                    continue;
                                }
                                owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                }
            } else {
                // Without a service, only the file check runs.
                final int count = owner.playlist.size();
                for (int j = 0; j < count; ++j) {
                    if (this.isCancelled()) {
                        break;
                    }
                    final AudioItem audioItem = owner.playlist.getItem(j);
                    if (audioItem != null) {
                        final String uri = audioItem.uri;
                        if (owner.cacheService.hasItem(uri)) {
                            final CacheItem cacheItem = owner.cacheService.getItem(uri);
                            if (cacheItem.downloaded && (!cacheAccessible || !owner.hasCachedFile(uri))) {
                                owner.cacheService.setItemDownloaded(uri, false);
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

        @Override
        protected final void onPostExecute(final Object result) {
            // result is the Boolean returned by doInBackground.
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
