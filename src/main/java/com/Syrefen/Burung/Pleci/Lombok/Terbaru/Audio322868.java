/*
 * Runs an Android audio playlist screen. It builds or loads a playlist, shows it in a
 * RecyclerView, and sends play, pause, stop, seek and skip requests to a bound AudioService
 * through start-service intents. Receivers registered in onStart and removed in onStop carry
 * service state, position, now-playing text and playlist manager results back into the seek bar,
 * title, buttons and list. Shuffle and repeat modes are stored in a named SharedPreferences file
 * and copied onto both the activity's playlist and the service's playlist. The context menu adds
 * ringtone, notification and alarm assignment behind permission steps, cache downloads through a
 * bound cache service, and a track info dialog filled by background tasks.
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

/**
 * The activity is the click listener for its own transport buttons and also the item-click and
 * context-menu callback for its PlaylistAdapter. The adapter therefore reports row positions to
 * onItemClick and onCreateContextMenu, and those positions are used as playlist indexes.
 */
public class Audio322868 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

	// ============================================================================
	//		Constants
	// ============================================================================

	private final static String EVENT_TYPE = "Audio";
	/**
	 * Builds the analytics event name from EVENT_TYPE by lower-casing it and adding a suffix, so
	 * "Audio" becomes "audio_event".
	 */
	private static String getEventName() {
		return EVENT_TYPE.toLowerCase() + "_event";
	}

	// ----------------------------------------
	// Saved instance state keys
	// ----------------------------------------

	private final static String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate. GETTING_TRACK_INFO_KEY
	 * stores the parcelled pendingItem rather than a boolean, and its presence tells onCreate that
	 * a track info lookup was in progress.
	 */
	private final static String LAST_BAD7_HTML_KEY = "LastBad7Html";
	private final static String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private final static String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private final static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private final static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private final static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private final static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private final static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private final static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private final static String STATUS_TEXT_KEY = "StatusText";
	private final static String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
	private final static String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private final static String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

	// ----------------------------------------
	// Settings
	// ----------------------------------------

	private static final String SETTINGS_NAME = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioActivity";

	/**
	 * Keys inside the SETTINGS_NAME preferences file. Values are stored with the enum's name() and
	 * parsed with valueOf, so renaming a PlaylistMode or RepeatMode constant leaves an old stored
	 * name that valueOf rejects with IllegalArgumentException.
	 */
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	/**
	 * Keys in the activity's own getPreferences file, which is separate from SETTINGS_NAME.
	 * savePlaybackState writes all three, and refreshAdapter reads LIST_INDEX_KEY to restore the
	 * list scroll position.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";

	/**
	 * File name that loadPlaylist, savePlaylist and requestPlaylistExpansion pass to the playlist
	 * manager. ASSETS_ROOT serves as the id of every playlist built in this class.
	 */
	private static final String PLAYLIST_FILENAME = "Audio322868_playlist.json";
	private static final String ASSETS_ROOT = "Audio322868/playlist_804323_697570_322868";

	// Maximum age of a saved playlist before it is refreshed (one day)
	private static final long PLAYLIST_REFRESH_AGE_MS = 86400000L;

	// ----------------------------------------
	// Intent actions and extras
	// ----------------------------------------

	private static final String ACTION_PLAYLIST_LOAD = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322868.PlaylistManager.action.LOAD";
	/**
	 * Service actions sent to Audio322868_PlaylistManager. Each one is answered asynchronously by
	 * one of the broadcast actions below, which PlaylistManagerReceiver handles.
	 */
	private static final String ACTION_PLAYLIST_EXPAND = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322868.PlaylistManager.action.EXPAND";
	private static final String ACTION_PLAYLIST_SAVE = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322868.PlaylistManager.action.SAVE";

	/**
	 * Broadcasts sent back by the playlist manager. The filter built in onStart subscribes to all
	 * five, but only LOADED, NOT_LOADED, EXPANDED and ERROR change anything.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322868.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322868.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322868.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_ERROR = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322868.PlaylistManager.broadcast.ERROR";

	/**
	 * Extras on playlist manager intents. MAX_AGE carries milliseconds, and a value of 0 turns off
	 * the timestamp check.
	 */
	private static final String EXTRA_PLAYLIST_FILENAME = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_MAX_AGE = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_STATUS = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.STATUS";

	/**
	 * Broadcasts from the audio service. AudioServiceReceiver ignores all of them unless the
	 * service is playing this activity's playlist.
	 */
	private static final String ACTION_STATE_CHANGED = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.STATE_CHANGED";
	private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String ACTION_POSITION_CHANGED = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.POSITION_CHANGED";
	private static final String ACTION_TRACK_CHANGED = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.TRACK_CHANGED";
	private static final String ACTION_ERROR = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.ERROR";

	/**
	 * Extras placed on intents to the audio service and the cache service. EXTRA_TRACK_INDEX is a
	 * zero-based playlist index.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.PLAYER_TYPE";
	private static final String EXTRA_FROM_URI = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.AUTOPLAY";

	/**
	 * Results from SetRingtoneService. They are received but produce no visible change.
	 */
	private static final String ACTION_RINGTONE_SET = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.RINGTONE_SET";
	private static final String ACTION_RINGTONE_ERROR = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.ERROR";

	/**
	 * Cache actions used only as a fallback, when cacheService is not bound and the request must
	 * go through startService instead.
	 */
	private static final String ACTION_CACHE_DOWNLOAD = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCache.action.DOWNLOAD";
	private static final String ACTION_CACHE_DELETE = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCache.action.DELETE";

	// ----------------------------------------
	// Dialogs, menu groups and request codes
	// ----------------------------------------

	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Dialog ids for showDialog. Showing the waiting dialog is what starts a lookup, because
	 * onPrepareDialog launches the task.
	 */
	private static final int DIALOG_WAITING_FOR_TRACK_INFO = 3;

	/**
	 * Context menu group ids that onContextItemSelected decodes. Ids 1, 2 and 3 also serve as
	 * permission request codes, and ContextMenu.FIRST (1), FIRST + 1 (2) and FIRST + 2 (3) line up
	 * with them exactly.
	 */
	private static final int SET_AS_RINGTONE_MENU_GROUP_ID = 1;
	private static final int SET_AS_NOTIFICATION_SOUND_MENU_GROUP_ID = 2;
	private static final int SET_AS_ALARM_SOUND_MENU_GROUP_ID = 3;
	private static final int SHARE_MENU_GROUP_ID = 4;
	private static final int TRACK_INFO_MENU_GROUP_ID = 6;
	private static final int DOWNLOAD_AND_PLAY_MENU_GROUP_ID = 11;
	private static final int DOWNLOAD_QUEUE_MENU_GROUP_ID = 12;
	private static final int DOWNLOAD_CANCEL_MENU_GROUP_ID = 13;
	private static final int TRACK_LIST_DOWNLOAD_MENU_GROUP_ID = 14;
	private static final int TRACK_LIST_STREAM_MENU_GROUP_ID = 15;
	private static final int PAUSE_MENU_GROUP_ID = 16;
	private static final int STOP_MENU_GROUP_ID = 17;
	private static final int TRACK_LIST_CLEAR_RESUME_MENU_GROUP_ID = 18;
	private static final int DOWNLOAD_DELETE_MENU_GROUP_ID = 19;

	/**
	 * Request code for the system write-settings screen. onActivityResult checks for it before
	 * continuing a pending sound assignment.
	 */
	private final static int CHANGE_WRITE_SETTINGS = 50;

	// ----------------------------------------------------------------------------
	// Instance variables
	// ----------------------------------------------------------------------------

	private static boolean defaultState = true;
	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is kept even when no title view exists yet, is saved
	 * in the bundle, and is compared with the no_track string to decide whether a stopped track's
	 * title should be cleared.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared to null only in onDestroy. After a disconnect it keeps
	 * its last value, so serviceBound is the flag that tells whether the binding is live.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheService is set only by cacheConnection, and cacheStore is cleared when that connection
	 * drops.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Root view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
	 * and onSaveInstanceState reads its scroll offset.
	 */
	View trackInfoView;
	/**
	 * Scroll offset of the track info dialog. It is saved across recreation, restored into the
	 * ScrollView, and reset to 0 for each new result.
	 */
	int trackInfoScrollY;
	/**
	 * Text fields of the track info dialog, filled by fillTrackInfo and shown by onPrepareDialog.
	 * An empty or null field hides its row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched. A non-null value means a lookup is pending, and it
	 * is parcelled into the bundle so the lookup can start again after recreation.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with an item's uri by isDifferentFromLastHtml. A live stream whose uri matches is
	 * not fetched again, and its title is shown with empty metadata instead.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resource arrays describe a playlist that the manager must expand. Only
	 * then are saving in onStop and reloading in onRestart performed.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next call to onServiceConnected or refreshAdapter that has both a playlist
	 * and a service starts track 0 and clears the flag. onCreate resets it to false.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress made before the refresh menu item existed.
	 * onCreateOptionsMenu replays it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu item is kept. onCreateOptionsMenu removes the item when this is
	 * false.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheStore cacheStore;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means the app name id has not been looked up yet. onCreate fills it once.
	 */
	int appNameId = -1;
	/**
	 * Sound assignment waiting on a permission step: the request code (1 to 3) and the track
	 * index. -1 in both means nothing is pending, and every outcome of the permission dialogs
	 * resets them to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint colors for the controls. They start as a translucent white and are replaced by
	 * applyColorTheme.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBinding is set as soon as bindService is called, so onStart does not bind twice and
	 * onStop unbinds even when the connection has not yet arrived.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Visibility applied on the next blink tick. It alternates on every tick.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	// Defines callbacks for audio service binding, passed to bindService()
	private ServiceConnection audioConnection = new ServiceConnection() {

		// Called once the audio service binding completes. It takes the service instance, enables
		// the seek bar, resumes blinking for a paused track, and then reconciles playlists: a
		// non-empty service playlist that matches the local one replaces it, otherwise the local
		// playlist is handed to the service. A pending refresh then starts track 0.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to the service, cast the IBinder and get the service instance
			audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
			serviceBound = true;
			Audio322868.this.setupSeekBar();
			// onStop stopped the blink timer, so a service that is still paused when binding again
			// needs it restarted here.
			if (audioService.getState() == AudioService.PlaybackState.Paused)
				startBlinking();
			if (playlist != null && audioService != null) {
				// Set up the saved and/or selected track
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service playlist that is non-empty but does not match leaves both playlists as
				// they are, so the service keeps playing its own list.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Use service playlist instead if it is the same
					if (playlist.matches(servicePlaylist)) {
						// From here on, the activity's playlist field holds the object returned by
						// the service, and the adapter is pointed at that same object.
						playlist = servicePlaylist;
						Audio322868.this.audioService.playerType = 0;
						Audio322868.this.audioService.setResumeOnStart(false);
						// Update the playlist in the RecyclerView
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else {
					Audio322868.this.audioService.setPlaylist(playlist);
					Audio322868.this.audioService.playerType = 0;
					Audio322868.this.audioService.setResumeOnStart(false);
				}
				// refreshAdapter may have run before the service was bound. In that case the
				// deferred start of track 0 happens here.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}

			// Update the indicators according to the current settings
			updateIndicators();
		} // connection established

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its last reference until onDestroy
			// nulls it.
			serviceBound = false;
		} // connection lost
	}; // audio connection

	/**
	 * Binding to the cache service. When the connection arrives, it asks the service to load its
	 * cache file. That file is separate from the playlist JSON.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.requestLoad("Audio322868_cache.dat");
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Losing the cache service also drops cacheStore. cacheService itself keeps its last
			// reference.
			cacheBound = false;
			cacheStore = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// Runs on each BlinkTimer tick and toggles the current-time text between visible and
		// invisible. stopBlinking forces it back to visible.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and the current-time text from the service position, then schedules
	 * itself again one second later only while the service is playing. A pause or stop therefore
	 * ends the loop, and setupSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null)
				return;
			if (seekBar != null) {
				int currentTimeMilliSecs = audioService.getPosition();
				// A position of -1 means the service has no position, so the time text shows 0:00.
				if (currentTimeMilliSecs != -1) {
					seekBar.setProgress(currentTimeMilliSecs);
					setCurrentTimeText(TimeFormat.format(currentTimeMilliSecs));
				}
				else {
					seekBar.setProgress(currentTimeMilliSecs);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	// ----------------------------------------------------------------------------
	// Interface methods
	// ----------------------------------------------------------------------------

	@Override
	public final void onItemClick(int position) {

		// Ignore invalid position - if header is showing there may be negative positions
		if (position < 0)
			return;

		// Play the selected track
		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry carries the row position as its item id and its action as its group id, and
	 * onContextItemSelected decodes both. Nothing is added for an invalid position. A null item
	 * still gets the sound and share entries under a generic header, but not the track info entry.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {

		// Look up item from its position
		if (playlist != null && playlist.isValidIndex(position)) {
			// getItem can return null even for an index that passed isValidIndex, so the header
			// falls back to a generic title.
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_MENU_GROUP_ID, position, 0,
						 R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Don't set as ringtone if user is on a Wi-Fi-only device
			if (this.ringtoneEnabled && isPhoneAvailable())
				menu.add(SET_AS_RINGTONE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
			if (this.notificationEnabled)
				menu.add(SET_AS_NOTIFICATION_SOUND_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
			if (this.alarmEnabled)
				menu.add(SET_AS_ALARM_SOUND_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(SHARE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The item id holds the playlist row and the group id selects the action. Group ids not
	 * handled here go to the superclass, and its result is returned. Every handled group returns
	 * true, including cases whose guard conditions skip the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem audioItem;
		Intent svc;

		// Get selected row index, which is in item ID
		int rowIndex = item.getItemId();
		// Rows added by onCreateContextMenu carry their position as the item ID. An ID of -1 is
		// left to the superclass.
		if (rowIndex == -1)
			return super.onContextItemSelected(item);

		// Handle item based on its group ID
		boolean sendEvent = false;
		// In each case, a missing playlist, a missing item or a disabled feature skips the action
		// quietly, except in share, which shows a toast.
		switch (item.getGroupId()) {

		// The lookup is not started here. Showing the waiting dialog triggers onPrepareDialog,
		// which starts the task for pendingItem.
		case TRACK_INFO_MENU_GROUP_ID:
			if (playlist != null) {
				audioItem = playlist.getItem(rowIndex);
				if (audioItem != null) {
					audioItem.type.isLiveStream();

					// Store the item and keep it around for async callback
					this.pendingItem = audioItem;

					// Show the waiting dialog
					showDialog(DIALOG_WAITING_FOR_TRACK_INFO);
				}
			}
			break;

		// Shares buildNowPlayingText for the selected row through an ACTION_SEND chooser. An empty
		// text falls back to a message built from the app name.
		case SHARE_MENU_GROUP_ID:
			if (this.shareEnabled)
			{
				String text = null;
				if (playlist != null) {
					audioItem = playlist.getItem(rowIndex);
					if (audioItem != null)
						text = buildNowPlayingText(audioItem);
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				if (text != null)
				{
					if (text.length() == 0)
						text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, text);
					startActivity(intent);
				}
			}
			break;

		// With write-settings access, it goes straight to the storage-permission step. Without it,
		// an explanation dialog can open the system settings screen, and onActivityResult then
		// continues with the stored request code and row.
		case SET_AS_RINGTONE_MENU_GROUP_ID:
			if (this.ringtoneEnabled) {
				if (canWriteSettings()) {
					// ContextMenu.FIRST is 1, equal to SET_AS_RINGTONE_MENU_GROUP_ID, so the
					// request code maps back to the ringtone type in setAsSoundWithPermission and
					// onRequestPermissionsResult. FIRST + 1 and FIRST + 2 map to notification and
					// alarm the same way.
					setAsSoundWithPermission(ContextMenu.FIRST, rowIndex);
					return true;
				}
				else {
					requestWriteSettingsPermission(ContextMenu.FIRST, rowIndex);
					return true;
				}
			}
			break;

		case SET_AS_NOTIFICATION_SOUND_MENU_GROUP_ID:
			if (this.notificationEnabled) {
				if (canWriteSettings()) {
					setAsSoundWithPermission(ContextMenu.FIRST + 1, rowIndex);
					return true;
				}
				else {
					requestWriteSettingsPermission(ContextMenu.FIRST + 1, rowIndex);
					return true;
				}
			}
			break;

		case SET_AS_ALARM_SOUND_MENU_GROUP_ID:
			if (this.alarmEnabled) {
				if (canWriteSettings()) {
					setAsSoundWithPermission(ContextMenu.FIRST + 2, rowIndex);
					return true;
				}
				else {
					requestWriteSettingsPermission(ContextMenu.FIRST + 2, rowIndex);
					return true;
				}
			}
			break;

		// Only cacheable, non-live items are downloaded. The bound cache service is called
		// directly with autoplay set. Otherwise an intent with EXTRA_AUTOPLAY true starts the
		// cache service. This is one of the two actions that set sendEvent.
		case DOWNLOAD_AND_PLAY_MENU_GROUP_ID:
			// Download the selected item
			if (playlist != null) {
				audioItem = playlist.getItem(rowIndex);
				// don't download live streams
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					if (cacheService != null) {
						// Use the cache service. Nothing else to do on the UI thread.
						cacheService.downloadItem(audioItem.uri, false, true);
					}
					else {
						Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
						downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
						startService(downloadIntent);
					}
					sendEvent = true;
				}
			}
			break;

		// Same as download-and-play, but with autoplay false, so the item is only queued.
		case DOWNLOAD_QUEUE_MENU_GROUP_ID:
			// Enqueue the selected item for download
			if (playlist != null) {
				audioItem = playlist.getItem(rowIndex);
				// don't download live streams
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.downloadItem(audioItem.uri, false, false);
					}
					else {
						Intent queueIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
						queueIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
						queueIntent.putExtra(EXTRA_AUTOPLAY, false);
						startService(queueIntent);
					}
				}
			}
			break;

		// Cancelling goes only through a bound cache service. Without one, the request is dropped.
		case DOWNLOAD_CANCEL_MENU_GROUP_ID:
			// Unenqueue or cancel a download
			if (playlist != null && cacheService != null) {
				audioItem = playlist.getItem(rowIndex);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;

		// Both list actions play the row the same way. Whether it downloads or streams is left to
		// the service.
		case TRACK_LIST_DOWNLOAD_MENU_GROUP_ID:
		case TRACK_LIST_STREAM_MENU_GROUP_ID:
			playTrackAt(rowIndex);
			sendEvent = true;
			break;

		// Pauses only when the row is the current track of the playlist the service is playing.
		// Any other row is ignored.
		case PAUSE_MENU_GROUP_ID:
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex)) {
				audioService.playerType = 0;
				audioService.setResumeOnStart(false);
				final String action = audioService.getPauseAction();
				svc = new Intent(action, null, Audio322868.this, audioService.getClass());
				startService(svc);
			}
			break;

		case STOP_MENU_GROUP_ID:
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex)) {
				audioService.playerType = 0;
				audioService.setResumeOnStart(false);
				final String action = audioService.getStopAction();
				svc = new Intent(action, null, Audio322868.this, audioService.getClass());
				startService(svc);
			}
			break;

		// For the service's current track it seeks to 0 and, when the cache service is bound,
		// zeroes the stored size. For any other row it only zeroes the size, and only with a bound
		// cache service. The visible rows are redrawn only if one of these happened.
		case TRACK_LIST_CLEAR_RESUME_MENU_GROUP_ID:
			if (audioService != null && playlist != null) {
				boolean cleared = false;
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex)) {
					audioService.playerType = 0;
					audioService.setResumeOnStart(false);
					audioService.seekTo(0);
					if (cacheService != null)
						cacheService.setItemSize(playlist.getUri(rowIndex), 0);
					cleared = true;
				}
				else if (cacheService != null) {
					cacheService.setItemSize(playlist.getUri(rowIndex), 0);
					cleared = true;
				}
				if (cleared) {
					// Notify the adapter to update contents of currently visible rows.
					final RecyclerView.Adapter adapterTemp = Audio322868.this.recyclerView.getAdapter();
					if (adapterTemp != null)
						adapterTemp.notifyDataSetChanged();
				}
			}
			break;

		case DOWNLOAD_DELETE_MENU_GROUP_ID:
			// Delete the selected item from cache
			if (playlist != null) {
				audioItem = playlist.getItem(rowIndex);
				if (audioItem != null) {
					if (cacheService != null) {
						// Use the cache service. Nothing else to do on the UI thread.
						cacheService.deleteCachedFile(audioItem.uri);
					}
					else {
						Intent deleteIntent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
						startService(deleteIntent);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		if (sendEvent) {
			getEventName();
			getActivityTitleForAnalytics();
		}

		return true;
	}

	/**
	 * Runs each time the menu is shown, so the checked submenu entries always reflect the saved
	 * preferences rather than the playlist object.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Set the shuffle mode checkbox
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.PlaylistMode playlistMode = getSavedShuffleMode();
				int shuffleItemResId;
				// Any mode other than SEQUENTIAL checks the "on" entry.
				if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL)
					shuffleItemResId = R.id.shuffle_mode_off;
				else
					shuffleItemResId = R.id.shuffle_mode_on;
				MenuItem modeItem = shuffleSubMenu.findItem(shuffleItemResId);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}

		// Set the auto-continue mode checkbox
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				int repeatItemResId;
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode) {
				case ONE_TRACK:
					repeatItemResId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatItemResId = R.id.repeat_mode_all;
					break;
				default:
					repeatItemResId = R.id.repeat_mode_off;
					break;
				}
				MenuItem modeItem = repeatSubMenu.findItem(repeatItemResId);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The share item is either forced into the action bar with an icon or removed. The refresh
	 * item is kept only when needRefreshAction is set. Its reference is stored so
	 * updateRefreshItem and hideRefreshItem can expand or collapse it, and a progress request made
	 * earlier is replayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// With the refresh item removed, refreshMenuItem is nulled, so later progress requests
		// only set startProgressWhenReady.
		if (needRefreshAction)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady)
				updateRefreshItem();
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String action;
		boolean success = true;
		final int itemId = item.getItemId();
		Playlist.RepeatMode repeatMode;
		Playlist.PlaylistMode shuffleMode;
		switch (itemId) {

		case R.id.goto_current_track:
			// Scrolls to the track the service plays from this list; says so when there is none.
			if (isServicePlayingPlaylist() && !audioService.isStopped()) {
				layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
				break;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		// shuffle_mode_on selects SHUFFLE and the off entry selects SEQUENTIAL. The superclass
		// result becomes this method's return value.
		case R.id.shuffle_mode_on:
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
			if (itemId == R.id.shuffle_mode_on)
				shuffleMode = Playlist.PlaylistMode.SHUFFLE;
			setPlaylistMode(shuffleMode, null);
			success = super.onOptionsItemSelected(item);
			break;

		// The repeat mode is stored only when a playlist exists. With no playlist, nothing is
		// saved and the superclass handles the item.
		case R.id.repeat_mode_single:
		case R.id.repeat_mode_all:
		case R.id.repeat_mode_off:
			repeatMode = Playlist.RepeatMode.OFF;
			if (itemId == R.id.repeat_mode_single)
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
			else if (itemId == R.id.repeat_mode_all)
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			if (playlist != null)
				setRepeatMode(repeatMode, null);
			else
				success = super.onOptionsItemSelected(item);
			break;

		// Stop goes through the service's own stop action, started as an intent.
		case R.id.stop:
			if (audioService != null) {
				action = audioService.getStopAction();
				Intent svc = new Intent(action, null, Audio322868.this, audioService.getClass());
				startService(svc);
			}
			break;

		// Prefers the service's now-playing text when it is prepared and the text is not the
		// no_track string, and appends the uri for remote items. For a title T and a remote uri U,
		// the result is listening_to(T) + " " + U. Without a prepared service, it uses the
		// playlist's current item. An empty result falls back to the app name.
		case R.id.share:
			{
				String text = "";
				if (audioService != null && audioService.isPrepared())
				{
					// Add the track title
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& title.equals(getString(R.string.no_track)) == false)
						text = getString(R.string.listening_to, title);

					// If the track is a stream, add the stream URL
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null)
					{
						if (audioItem.isRemote())
						{
							if (text.length() > 0)
								text = text + " ";
							text = text + audioItem.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					text = buildNowPlayingText(playlist.getCurrentItem());

				if (text.length() == 0)
					text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
			}
			break;

		// Saves the scroll position and current track first, so they survive the playlist being
		// replaced when the expansion result arrives.
		case R.id.refresh:
			// Check for playlist update on a background thread
			Audio322868.this.savePlaybackState();
			requestPlaylistExpansion();
			getEventName();
			this.getActivityTitleForAnalytics();
			break;

		default:
			// If we got here, the user's action was not recognized.
			// Invoke the superclass to handle it.
			success = super.onOptionsItemSelected(item);
			break;

		}

		return success;
	}

	/**
	 * Sends the manager a playlist with no tracks yet, carrying the id, saved modes and class
	 * name, together with the resource ids of the four parallel track arrays, and asks it to save
	 * once expanding is done. The result arrives as PLAYLIST_EXPANDED, and PlaylistManagerReceiver
	 * reads it from getCurrentPlaylist.
	 */
	private void requestPlaylistExpansion() {

		// Request a playlist expansion on a background thread.
		// (The playlist will be refreshed when it is loaded.)
		Intent intent = new Intent(ACTION_PLAYLIST_EXPAND, null, getApplicationContext(), Audio322868_PlaylistManager.class);
		Playlist.Builder pe = new Playlist.Builder(this);
		pe.id = ASSETS_ROOT;
		pe.loadMode = Playlist.LoadMode.AUTOMATIC;
		pe.playlistMode = getSavedShuffleMode();
		pe.repeatMode = getSavedRepeatMode();
		pe.className = this.getClass().getName();
		// The builder result goes into the manager's static current-playlist slot, not into the
		// intent.
		Audio322868_PlaylistManager.setCurrentPlaylist(pe.build());
		intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio322868_track_files);
		intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio322868_track_titles);
		intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio322868_track_descriptions);
		intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio322868_track_types);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Shows refresh progress now if the menu item exists. Otherwise it is marked to show once
		// the menu is created.
		updateRefreshItem();
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist. It restores the list
	 * scroll from LIST_INDEX_KEY, which defaults to 0.
	 */
	private void refreshAdapter() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			final PlaylistAdapter adapter = new PlaylistAdapter(this,
					Audio322868.this, Audio322868.this,
					playlist, R.layout.audio_list_row_audio322868);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)Audio322868.this.recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore list position
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null) {
			int i = sharedPreferences.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(i);
		}

		// A pending refresh starts track 0 when the service is stopped, or when it is paused on a
		// different playlist. A service paused on this playlist is left alone. The flag is cleared
		// in either case once a playlist and a service both exist.
		if (this.refreshPending && playlist != null && audioService != null) {
			boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist))
				Audio322868.this.playTrackAt(0);
			this.refreshPending = false;
		}
	}

	/**
	 * The index is set on the playlist first, so the service and the adapter see it. Playback
	 * starts only when the adapter has an item at that position and a service reference exists.
	 * The playlist is then handed to the service, and its play action is started with the track
	 * index.
	 */
	private void playTrackAt(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setResumeOnStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, position);
			startService(intent);
			// Clearing the cached title view makes setupSeekBar look it up again and fill it from
			// the service's now-playing text.
			titleView = null;
			// Without a live binding, it binds again using the play intent. onServiceConnected
			// then sets up the seek bar, so nothing more is done here.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
				return;
			}
			setupSeekBar();
		}
	}

	/**
	 * True only when a service and a playlist both exist and the service's playlist matches this
	 * one. Controls, seek handling and the service receiver all depend on this check.
	 */
	private boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * The view is looked up lazily and cached. statusText is updated even when the layout has no
	 * title view.
	 */
	private void setTrackTitle(String text) {

		statusText = text;		// saved so if skipping or advancing to same track title is not lost

		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text) {

		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Looks up the seek bar on every call, because onStop drops it. The bar is enabled only while
	 * the service plays this playlist. Its max is the duration, so progress and the time texts are
	 * both in milliseconds. A prepared, playing service starts the one-second progress loop.
	 */
	private void setupSeekBar() {

		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		if (audioService != null && isServicePlayingPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				if (titleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int currentTimeMilliSecs = audioService.getPosition();
				String currentTimeText;
				// -1 from the service means no position is known yet, so the bar and the text
				// start at zero.
				if (currentTimeMilliSecs != -1) {
					seekBar.setProgress(currentTimeMilliSecs);
					currentTimeText = TimeFormat.format(currentTimeMilliSecs);
				}
				else {
					seekBar.setProgress(0);
					currentTimeText = "0:00";
				}
				setCurrentTimeText(currentTimeText);
				int totalTimeMilliSecs = audioService.getDuration();
				setTotalTimeText(totalTimeMilliSecs != -1 ? TimeFormat.format(totalTimeMilliSecs) : "0:00");

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
			else
				seekBar.setProgress(0);

			// Only drags by the user seek, and only while the service still plays this playlist.
			// The time text follows the thumb even when no seek happens.
			SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isServicePlayingPlaylist())
							audioService.seekTo(progress);
						setCurrentTimeText(TimeFormat.format(progress));
					}
				}
				@Override public final void onStartTrackingTouch(SeekBar bar) { }
				@Override public final void onStopTrackingTouch(SeekBar bar) { }
			};
			seekBar.setOnSeekBarChangeListener(listener);

			updatePlayPauseButtons(audioService.isPlaying());
		}
		else
			seekBar.setEnabled(false);
	}

	/**
	 * Used when playback stops. It finds the bar if onStop dropped it and puts the bar and the
	 * text back to zero.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void startBlinking() {
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Does nothing until the current-time view has been found. When it runs, it forces the text
	 * visible so a stop in mid-blink does not leave it hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Pause is shown only when playing is true and the service plays this playlist. Otherwise play
	 * is shown. Exactly one of the two buttons is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {

		boolean showPause = (playing && isServicePlayingPlaylist());
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)Audio322868.this.findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and uses the active tint. SEQUENTIAL and any other mode
	 * reset the shuffle icon and use the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {

		ImageButton shuffleIndicator = (ImageButton)Audio322868.this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int colorFilterColor;
			switch (playlistMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				colorFilterColor = Audio322868.this.inactiveColor;
				break;
			case SHUFFLE:
				colorFilterColor = Audio322868.this.activeColor;
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				colorFilterColor = Audio322868.this.inactiveColor;
				break;
			}
			shuffleIndicator.setColorFilter(colorFilterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF both use the plain repeat icon
	 * and differ only in tint. The SRC_IN filter set after the switch determines the final tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

		ImageView repeatIndicator = (ImageView)Audio322868.this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int colorFilterColor;
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				colorFilterColor = Audio322868.this.inactiveColor;
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				colorFilterColor = Audio322868.this.activeColor;
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				colorFilterColor = Audio322868.this.activeColor;
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				colorFilterColor = Audio322868.this.inactiveColor;
				break;
			}
			repeatIndicator.setColorFilter(colorFilterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Reads both modes from the saved settings, not from the playlist, so the indicators match
	 * what onPrepareOptionsMenu shows.
	 */
	private void updateIndicators() {
		updateShuffleIndicator(getSavedShuffleMode());
		updateRepeatIndicator(getSavedRepeatMode());
	}

	/**
	 * Sets the playlist mode per the <code>playlistMode</code> parameter
	 * and shows the message toast per the <code>msg</code> parameter.
	 * (Set the latter parameter to null if no message should be displayed.)
	 * @param playlistMode -- the new playlist mode
	 * @param msg -- the user message
	 */
	private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String msg) {

		// Set playlist shuffle mode...
		if (playlist != null) {
			// The local playlist is reshuffled each time SHUFFLE is chosen, including when it was
			// already shuffled.
			playlist.playlistMode = playlistMode;
			if (playlistMode == Playlist.PlaylistMode.SHUFFLE)
				playlist.shuffle();
		}

		// ...and service shuffle mode
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			// The service playlist gets the same mode. It is shuffled only when there is no local
			// playlist or its order differs from the freshly shuffled local one, so a shared order
			// is not shuffled twice.
			servicePlaylist.playlistMode = playlistMode;
			// For the service, shuffle playlist only if it wasn't shuffled above
			if (playlistMode == Playlist.PlaylistMode.SHUFFLE && (playlist == null || servicePlaylist.hasSameOrder(playlist) == false))
				servicePlaylist.shuffle();
		}

		updateShuffleIndicator(playlistMode);

		// Save the mode so it comes back if the app is closed and reopened
		SharedPreferences sharedPreferences = getSettings();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(Audio322868.PLAYLIST_MODE_KEY, playlistMode.name());
				// commit writes synchronously, so getSavedShuffleMode sees the new value right
				// away.
				editor.commit();
			}
		}

		// Display the result to the user
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * Applies the mode to the service, then to the local playlist, updates the indicator and
	 * persists the enum name. A toast is shown only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {

		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		// Save the mode so it comes back if the app is closed and reopened
		SharedPreferences sharedPreferences = getSettings();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(Audio322868.REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}

		// Display the user message
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * A preferences file named after the activity. It is separate from getPreferences, which holds
	 * the scroll and track state.
	 */
	private SharedPreferences getSettings() {
		return getSharedPreferences(Audio322868.SETTINGS_NAME, MODE_PRIVATE);
	}

	/**
	 * Returns the stored mode name, defaulting to SEQUENTIAL when nothing is saved. With nothing
	 * stored, "SEQUENTIAL" parses to SEQUENTIAL. The fallback to the playlist or the service runs
	 * only when no preferences object is returned.
	 */
	private Playlist.PlaylistMode getSavedShuffleMode() {

		// Get the mode
		Playlist.PlaylistMode playlistMode = null;
		SharedPreferences settings = getSettings();
		if (settings != null) {
			// Get the saved mode or the default value if not found
			String modeName = settings.getString(Audio322868.PLAYLIST_MODE_KEY, Playlist.PlaylistMode.SEQUENTIAL.name());
			playlistMode = Playlist.PlaylistMode.valueOf(modeName);
		}
		if (playlistMode == null) {
			// If we are loading the playlist, get the mode from the Playlist object;
			// otherwise get it from the current service.
			if (playlist != null)
				playlistMode = playlist.playlistMode;
			else
				if (audioService != null)
					playlistMode = audioService.getPlaylistMode();
				else
					playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
		}
		return playlistMode;
	}

	/**
	 * Same lookup as getSavedShuffleMode, for the repeat mode, with OFF as the default.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {

		// Get the mode
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getSettings();
		if (settings != null) {
			// Get the saved mode or the default value if not found
			String modeName = settings.getString(Audio322868.REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (repeatMode == null) {
			// If we are loading the playlist, get the mode from the Playlist object;
			// otherwise get it from the current service.
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else
				if (audioService != null)
					repeatMode = audioService.getRepeatMode();
				else
					repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		if (v == null)
			return;
		int id = v.getId();
		// Play always hands the local playlist to the service and starts it at the playlist's
		// current index, or at 0 when there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				final String action = audioService.getPlayAction();
				intent = new Intent(action, null, Audio322868.this, audioService.getClass());
				int position = 0;
				if (playlist != null)
					position = playlist.getCurrentIndex();
				intent.putExtra(EXTRA_TRACK_INDEX, position);
				intent.putExtra(EXTRA_PLAYER_TYPE, 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				final String action = audioService.getPauseAction();
				intent = new Intent(action, null, Audio322868.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				final String action = audioService.getStopAction();
				intent = new Intent(action, null, Audio322868.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// When the service plays this playlist, previous and next go to the service. Otherwise
			// only the local index moves and the list is redrawn, with nothing played.
			if (isServicePlayingPlaylist()) {
				final String action = audioService.getPreviousAction();
				intent = new Intent(action, null, Audio322868.this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					// Update the adapter to reflect the now playing track
					RecyclerView.Adapter adapterTemp = Audio322868.this.recyclerView.getAdapter();
					if (adapterTemp != null)
						adapterTemp.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (isServicePlayingPlaylist()) {
				final String action = audioService.getNextAction();
				intent = new Intent(action, null, Audio322868.this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					// Update the adapter to reflect the now playing track
					RecyclerView.Adapter adapterTemp = Audio322868.this.recyclerView.getAdapter();
					if (adapterTemp != null)
						adapterTemp.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, and shows a matching
			// toast.
			Playlist.PlaylistMode playlistMode = getSavedShuffleMode();
			if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
				playlistMode = Playlist.PlaylistMode.SHUFFLE;
				setPlaylistMode(playlistMode, getString(R.string.audio_shuffle_is_on));
			}
			else {
				playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
				setPlaylistMode(playlistMode, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getSavedRepeatMode();
			// Cycles the saved mode OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast at each
			// step.
			switch (repeatMode) {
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

	/**
	 * Inflates the controls stub and wires the buttons, sets up the list, and restores bundle
	 * state. It then either asks the manager to load an expandable playlist or builds the playlist
	 * directly from the resource arrays. When the manager is already loading or expanding, no new
	 * request is made and the flags are only computed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio322868_activity_title);

		// Prepare and attach the controls to the activity

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// Replaces the stub with the music_controls layout. NO_ID keeps the stub's own id from
		// being copied onto the inflated root.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip relayout of the whole list when items change.
		recyclerView.setHasFixedSize(true);

		// use a LinearLayoutManager to simulate the ListView
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1)
			appNameId = AppInfo.getAppNameId(this);

		boolean gettingTrackInfo;
		if (savedInstanceState != null) {

			// gettingTrackInfo starts from the dialog-showing flag and becomes true whenever a
			// pending item was saved. Either one prevents the timestamp check below.
			gettingTrackInfo = savedInstanceState.getBoolean(Audio322868.SHOWING_TRACK_INFO_KEY);
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString(Audio322868.LAST_BAD7_HTML_KEY);
			this.pendingItem = savedInstanceState.getParcelable(Audio322868.GETTING_TRACK_INFO_KEY);
			if (this.pendingItem != null)
				gettingTrackInfo = true;
			this.trackInfoTitle = savedInstanceState.getString(Audio322868.TRACK_INFO_TITLE_KEY);
			this.trackInfoAlbum = savedInstanceState.getString(Audio322868.TRACK_INFO_ALBUM_KEY);
			this.trackInfoArtist = savedInstanceState.getString(Audio322868.TRACK_INFO_ARTIST_KEY);
			this.trackInfoYear = savedInstanceState.getString(Audio322868.TRACK_INFO_YEAR_KEY);
			this.trackInfoShoutcast = savedInstanceState.getString(Audio322868.TRACK_INFO_SHOUTCAST_KEY);
			this.trackInfoDescription = savedInstanceState.getString(Audio322868.TRACK_INFO_DESCRIPTION_KEY);
			this.trackInfoScrollY = savedInstanceState.getInt(Audio322868.TRACK_INFO_SCROLL_Y_KEY, 0);
			this.statusText = savedInstanceState.getString(Audio322868.STATUS_TEXT_KEY);
			if (this.statusText != null)
				setTrackTitle(this.statusText);
			this.startProgressWhenReady = savedInstanceState.getBoolean(Audio322868.START_PROGRESS_WHEN_READY_KEY);
			this.needRefreshAction = savedInstanceState.getBoolean(Audio322868.NEED_REFRESH_ACTION_KEY);
			this.playlistExpandable = savedInstanceState.getBoolean(Audio322868.PLAYLIST_EXPANDABLE_KEY);
		}
		else
			gettingTrackInfo = false;

		refreshPending = false;
		// When the manager is not already busy, the track arrays decide the route: an expandable
		// playlist loads through the manager, and any other playlist is built synchronously.
		if (!Audio322868_PlaylistManager.isLoadingOrExpanding(this))
		{
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio322868_track_types, R.array.Audio322868_track_files);
			if (this.playlistExpandable)
			{
				this.needRefreshAction = true;
				long maxAgeMS;
				// A one-day maximum age (86,400,000 ms = 24 × 60 × 60 × 1000) applies to a normal
				// start. While the track info dialog or its lookup is being restored, 0 accepts
				// the saved playlist at any age.
				if (!this.showingTrackInfo && !gettingTrackInfo)
					maxAgeMS = PLAYLIST_REFRESH_AGE_MS;
				else
					maxAgeMS = 0;		// zero ==> no timestamp check
				loadPlaylist(maxAgeMS);
			}
			else
			{
				// Builds the playlist straight from the resource arrays with the saved modes.
				// refreshAdapter attaches it. refreshPending is false here, so no track starts.
				Playlist.Builder pe = new Playlist.Builder(this);
				pe.id = ASSETS_ROOT;
				pe = pe.addTracks(this, R.array.Audio322868_track_files, R.array.Audio322868_track_titles, R.array.Audio322868_track_descriptions, R.array.Audio322868_track_types);
				pe.loadMode = Playlist.LoadMode.AUTOMATIC;
				pe.playlistMode = getSavedShuffleMode();
				pe.repeatMode = getSavedRepeatMode();
				pe.className = this.getClass().getName();
				playlist = pe.build();
				refreshAdapter();
			}
		}
		else
		{
			// On a fresh start with the manager busy, the expandable flags are computed here.
			// After recreation they already came from the bundle.
			if (savedInstanceState == null)
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio322868_track_types, R.array.Audio322868_track_files);
			if (Audio322868_PlaylistManager.isExpanding(this))
				updateRefreshItem();
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Rotation is recorded when the activity is created.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means no palette accent, so the colors come from the toolbar theme.
		applyColorTheme(-1);
	}

	/**
	 * The track info dialog clears showingTrackInfo on OK or cancel, so it is not restored after
	 * recreation. The waiting dialog's cancel aborts the running task, forgets pendingItem and
	 * removes the dialog so the next showDialog builds a fresh one. If no task is set, cancelling
	 * changes nothing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dlg, int which) {
					Audio322868.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dlg) {
					Audio322868.this.showingTrackInfo = false;
				}
			}).create();

		case DIALOG_WAITING_FOR_TRACK_INFO:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dlg) {
						if (Audio322868.this.trackInfoTask != null) {
							Audio322868.this.trackInfoTask.cancel(true);
							Audio322868.this.trackInfoTask = null;
							Audio322868.this.pendingItem = null;
							Audio322868.this.removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
						}
					}
				});
				return dialog;
			}

		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * pendingItem is written only when non-null, which is what onCreate uses to detect an
	 * unfinished lookup. The dialog's scroll offset is read live only while the dialog shows;
	 * otherwise the last stored value is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable(Audio322868.GETTING_TRACK_INFO_KEY, pendingItem);
		outState.putString(Audio322868.LAST_BAD7_HTML_KEY, lastBadHtml);
		outState.putBoolean(Audio322868.SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				this.trackInfoScrollY = view.getScrollY();
				outState.putInt(Audio322868.TRACK_INFO_SCROLL_Y_KEY, this.trackInfoScrollY);
			}
		}
		outState.putString(Audio322868.TRACK_INFO_TITLE_KEY, this.trackInfoTitle);
		outState.putString(Audio322868.TRACK_INFO_ALBUM_KEY, this.trackInfoAlbum);
		outState.putString(Audio322868.TRACK_INFO_ARTIST_KEY, this.trackInfoArtist);
		outState.putString(Audio322868.TRACK_INFO_YEAR_KEY, this.trackInfoYear);
		outState.putString(Audio322868.TRACK_INFO_SHOUTCAST_KEY, this.trackInfoShoutcast);
		outState.putString(Audio322868.TRACK_INFO_DESCRIPTION_KEY, this.trackInfoDescription);
		outState.putBoolean(Audio322868.START_PROGRESS_WHEN_READY_KEY, this.startProgressWhenReady);
		outState.putBoolean(Audio322868.NEED_REFRESH_ACTION_KEY, this.needRefreshAction);
		outState.putBoolean(Audio322868.PLAYLIST_EXPANDABLE_KEY, this.playlistExpandable);
		outState.putString(Audio322868.STATUS_TEXT_KEY, this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * -1 means the palette gave no toolbar color, so the controls background is left as it is. The
	 * accent is forwarded even when it is -1, and applyColorTheme then falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarPaletteColor, int toolbarPaletteAccentColor) {

		if (toolbarPaletteColor != -1)
		{
			this.toolbarColor = toolbarPaletteColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyColorTheme(toolbarPaletteAccentColor);
	}

	/**
	 * Reads the player type, binds the audio service unless already bound or binding, registers
	 * each receiver once, and re-enables the seek bar. onStop undoes the binding and the
	 * receivers.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (this.serviceBound == false && this.serviceBinding == false) {
			// Set before bindService so a second onStart, or a playTrackAt, does not start another
			// bind while this one is pending.
			this.serviceBinding = true;
			Intent intent = new Intent("com.Syrefen.Burung.Pleci.Lombok.Terbaru.audio.action.START", null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			this.bindService(intent, Audio322868.this.audioConnection, BIND_AUTO_CREATE);
		}

		// Set up the event receiver
		if (audioServiceReceiver == null) {
			// The filter is built only when no receiver is registered yet, so a repeated onStart
			// does not register twice.
			IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
			filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(ACTION_POSITION_CHANGED);
			filter.addAction(ACTION_TRACK_CHANGED);
			filter.addAction(ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
			filter.addAction(ACTION_RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Set up the PlaylistManager receiver
		if (Audio322868.this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
			filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
			filter.addAction(ACTION_PLAYLIST_SAVED);
			filter.addAction(ACTION_PLAYLIST_EXPANDED);
			filter.addAction(ACTION_PLAYLIST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			Audio322868.this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (Audio322868.this.playlistManagerReceiver != null)
				registerReceiver(Audio322868.this.playlistManagerReceiver, filter);
		}

		// Ensure the seek bar controls are enabled properly
		setupSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
	 * the cache sync, stops blinking, releases the binding and all receivers, and drops cached
	 * views, which onStart and setupSeekBar look up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (this.playlistExpandable && !Audio322868_PlaylistManager.isSavingOrExpanding(Audio322868.this))
			savePlaylist();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The paused blinking stops here; binding again on the next start restarts it.
		stopBlinking();
		// A pending bind is also released, because bindService registered the connection even
		// though onServiceConnected has not yet run.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// It is possible onStop() could be called even though onStart() was not.
		// Check that the receiver is not null before unregistering it.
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

		// The cached title view and seek bar are dropped so they are looked up again after the
		// next start.
		this.titleView = null;
		this.seekBar = null;

		hideRefreshItem();
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Uses the static checker shared by all instances.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {	return getString(R.string.Audio322868_activity_title);	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marked when a configuration-change instance is retained, and cleared again by onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Receivers and the binding were already released in onStop. This cancels any lookup and drops
	 * the references to the pending item and the service.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (Audio322868.this.trackInfoTask != null) {
			Audio322868.this.trackInfoTask.cancel(true);
			Audio322868.this.trackInfoTask = null;
		}

		Audio322868.this.pendingItem = null;

		audioService = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the scroll position and current track whenever the activity leaves the
		// foreground.
		Audio322868.this.savePlaybackState();
		this.retainingInstance = false;
	}

	/**
	 * Saves the first fully visible row, with -1 (no row fully visible) stored as 0. With a
	 * playlist, it also saves the player state name and the current index. It does nothing before
	 * the layout manager exists.
	 */
	private void savePlaybackState() {
		if (layoutManager == null)
			return;

		// Save position of first visible item
		int currentIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if (currentIndex == -1)
			currentIndex = 0;
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putInt(LIST_INDEX_KEY, currentIndex);
				if (playlist != null) {
					editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
					editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart. An EXPANDED status expands again,
		// SAVED reloads with the one-day age limit, and any other status does nothing.
		if (this.playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Audio322868_PlaylistManager.readStatus(Audio322868.this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
				requestPlaylistExpansion();
			else if (playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(PLAYLIST_REFRESH_AGE_MS);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen: when access was granted and a request is still
		// pending, it continues to the storage-permission step. Otherwise the pending request is
		// discarded.
		if (requestCode == CHANGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1)
					setAsSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
			}
			else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the menu group id (1 to 3), which selects the ringtone type. The
		// pending data is cleared in every case, whether permission was granted, denied or the
		// request was someone else's.
		switch (requestCode) {
		case SET_AS_RINGTONE_MENU_GROUP_ID:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case SET_AS_NOTIFICATION_SOUND_MENU_GROUP_ID:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case SET_AS_ALARM_SOUND_MENU_GROUP_ID:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Stores the request first, because the dialog result arrives later. OK opens the system
	 * write-settings page for this package, and the answer comes back in onActivityResult. Cancel,
	 * the negative button or dismissal clears the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// Keep parameters around for future reference
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		String msg = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dlg, int action) {
				switch (action) {

				case Dialog.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.Syrefen.Burung.Pleci.Lombok.Terbaru"));
					startActivityForResult(intent, CHANGE_WRITE_SETTINGS);
					break;

				case Dialog.BUTTON_NEGATIVE:
					// Fall through

				default:
					// Reset the pending request data
					Audio322868.this.pendingRequestCode = -1;
					Audio322868.this.pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dlg) {
				// Reset the pending request data
				Audio322868.this.pendingRequestCode = -1;
				Audio322868.this.pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(msg, actionListener, cancelListener);
	}

	private void showPermissionDialog(String msg, DialogInterface.OnClickListener actionListener,
									  DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the button constant it
		// receives.
		new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, actionListener).setNegativeButton(android.R.string.cancel, actionListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Write-settings access needs a runtime grant only from API 23. Earlier versions always report
	 * true.
	 */
	private boolean canWriteSettings() {

		boolean can_write_settings = true;
		if (Build.VERSION.SDK_INT >= 23)
			can_write_settings = Settings.System.canWrite(this);

		return can_write_settings;
	}

	/**
	 * Stores the request, then checks storage permission. With the permission already granted, the
	 * ringtone service starts at once and the request is cleared. Without it, the permission is
	 * requested directly or after a rationale dialog, and onRequestPermissionsResult finishes the
	 * job.
	 */
	private void setAsSoundWithPermission(int requestCode, int trackIndex) {
		// Keep parameters around for future reference
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show dialog with explanation
				String msg = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dlg, int action) {

						switch (action) {

						case Dialog.BUTTON_POSITIVE:
							// Request the permission
							ActivityCompat.requestPermissions(Audio322868.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;

						case Dialog.BUTTON_NEGATIVE:
							// Fall through

						default:
							// Reset the pending request data
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dlg) {
						// Reset the pending request data
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(msg, actionListener, cancelListener);
			}
			else {
				// No explanation needed, request the permission (callback is onRequestPermissionsResult)
				ActivityCompat.requestPermissions(this, new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else {

			// A request code outside 1 to 3 starts nothing but still clears the pending data.
			switch (requestCode) {

			case SET_AS_RINGTONE_MENU_GROUP_ID:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case SET_AS_NOTIFICATION_SOUND_MENU_GROUP_ID:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case SET_AS_ALARM_SOUND_MENU_GROUP_ID:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int resId;
		switch(soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}

	// ----------------------------------------------------------------------------
	// Receiver for the PlaylistManager broadcasts
	// ----------------------------------------------------------------------------

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles playlist manager results. LOADED and EXPANDED replace the local playlist with
		 * the manager's current playlist, apply the saved modes and merge in the service's
		 * position. NOT_LOADED falls back to expanding from resources. Errors only affect the
		 * refresh item.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_PLAYLIST_LOADED.equals(action)) {
				// Save whether service playlist is same before overwriting
				boolean isServicePlaylist = true;
				// Decided before the playlist is replaced. It is false when there is no service,
				// or when the service has a non-null playlist that does not match. A service with
				// a null playlist counts as the same.
				if (Audio322868.this.audioService == null
						|| Audio322868.this.audioService.getPlaylist() != null
						&& !Audio322868.this.audioService.getPlaylist().matches(playlist))
					isServicePlaylist = false;

				// Merge the RepeatMode and PlaylistMode in from the saved settings
				final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				final Playlist.PlaylistMode playlistMode = getSavedShuffleMode();

				// The saved preferences override whatever modes the stored playlist carried.
				Playlist newPlaylist = Audio322868_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;

					// Merge in AudioService playlist and playlist position from service
					Audio322868.this.mergeServicePlaylist(playlist);

					// Update the UI to reflect the new ordering and settings
					Audio322868.this.refreshAdapter();
					Audio322868.this.updateIndicators();

					// Save the merged changes for next time
					Audio322868.this.savePlaylist();

					// If playlist is same service playlist then update the audio service
					if (isServicePlaylist) {
						// isServicePlaylist can only be true with a non-null service, so this
						// dereference follows from the check above.
						Audio322868.this.audioService.setPlaylist(playlist);
						Audio322868.this.audioService.playerType = 0;
					}

					// Reset the seek bar to reflect the current track
					Audio322868.this.setupSeekBar();
					// setupSeekBar does not restart blinking, so a paused service needs it started
					// here.
					if (Audio322868.this.audioService != null && Audio322868.this.isServicePlayingPlaylist()
							&& Audio322868.this.audioService.getState() == AudioService.PlaybackState.Paused)
						Audio322868.this.startBlinking();
				}
			}
			else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
				// No saved playlist was usable, so it is built from the resource arrays instead.
				requestPlaylistExpansion();
			}
			else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
				// Save whether service playlist is same before overwriting
				boolean isServicePlaylist = true;
				// Same merge as LOADED. No save is sent here, since the expansion request already
				// asked the manager to save, and the seek bar is not reset. The refresh progress
				// is hidden even when no playlist arrived.
				if (Audio322868.this.audioService == null
						|| Audio322868.this.audioService.getPlaylist() != null
						&& !Audio322868.this.audioService.getPlaylist().matches(playlist))
					isServicePlaylist = false;

				// Merge the RepeatMode and PlaylistMode in from the saved settings
				final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				final Playlist.PlaylistMode playlistMode = getSavedShuffleMode();

				Playlist newPlaylist = Audio322868_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;

					// Merge in AudioService playlist and playlist position from service
					Audio322868.this.mergeServicePlaylist(playlist);

					// Update the UI to reflect the new ordering and settings
					Audio322868.this.refreshAdapter();
					Audio322868.this.updateIndicators();

					// If playlist is same service playlist then update the audio service
					if (isServicePlaylist) {
						Audio322868.this.audioService.setPlaylist(playlist);
						Audio322868.this.audioService.playerType = 0;
					}
				}

				hideRefreshItem();
			}
			else if (!ACTION_PLAYLIST_SAVED.equals(action) && ACTION_PLAYLIST_ERROR.equals(action)) {
				String status = intent.getStringExtra(EXTRA_PLAYLIST_STATUS);
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	// Hands the given playlist to the audio service, keeping the service's current track
	private void mergeServicePlaylist(Playlist newPlaylist) {
		// When the service playlist differs from the activity's field but matches the new one, the
		// service's current track is located in the new one. Callers assign the field to
		// newPlaylist first, so the comparison is against the incoming playlist. A service
		// playlist that does not match stops the merge before the handover.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist))
						return;
					int pindex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted when the item at that index is the
					// service's current item. Otherwise the current item is searched by identity
					// and then by uri. For example, a track found at 7 sets the index to 7, and a
					// track found nowhere leaves the index unchanged.
					if (pindex == -1 || !AudioItem.areSame(servicePlaylist.getItem(pindex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							pindex = newPlaylist.indexOf(serviceItem);
							if (pindex == -1)
								pindex = newPlaylist.indexOf(serviceItem.uri);
						}
						else
							pindex = -1;
					}
					if (newPlaylist.isValidIndex(pindex))
						newPlaylist.setCurrentIndex(pindex);
				}
				newPlaylist.playerState = audioService.getState();
			}
			// The service always receives the new playlist, including when it had none.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. A max age of 0 skips the
	 * timestamp check.
	 */
	private void loadPlaylist(long maxAgeMS) {
		Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, this, Audio322868_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(EXTRA_PLAYLIST_MAX_AGE, maxAgeMS);
		startService(intent);
	}

	/**
	 * Puts the current playlist into the manager's static slot, then asks the manager to write it
	 * to PLAYLIST_FILENAME.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(ACTION_PLAYLIST_SAVE, null, Audio322868.this, Audio322868_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		Audio322868_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Needs mounted external storage and a valid index. Live streams are refused with a toast
	 * naming the sound type, and a ringtone is refused on devices without telephony. Otherwise it
	 * passes the item, the playlist folder and the type to SetRingtoneService.
	 */
	private void startSetRingtoneService(int playlistPosition, int ringtoneType) {
		String extState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extState))
		{
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(playlistPosition))
					audioItem = playlist.getItem(playlistPosition);
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// The user is probably using a Wi-Fi only device. Don't try to
						// set ringtone because it won't work.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * @return true if device has telephony capability; false if device is a tablet
	 */
	private boolean isPhoneAvailable() {
		// Reports a phone whenever the TelephonyManager is missing or reports any phone type other
		// than PHONE_TYPE_NONE.
		boolean isPhoneAvailable = false;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			isPhoneAvailable = true;
		return isPhoneAvailable;
	}

	// ----------------------------------------------------------------------------
	// Receiver for the ringtone service broadcasts
	// ----------------------------------------------------------------------------

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!ACTION_RINGTONE_SET.equals(action)) {
				ACTION_RINGTONE_ERROR.equals(action);
			}
		}
	}

	/**
	 * Format summary text for given AudioItem
	 * @param item
	 * @return
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Formats title plus bracketed metadata: title T, album A, artist R, year Y gives "T (A,
		// R, Y)", and only artist and year gives "T (R, Y)". A remote item adds a space and its
		// uri. With no title, the uri alone is used. The text is always wrapped in the
		// listening_to string, with an empty value for a null item.
		String info = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				// If available, add the album, artist and year info
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				info = title;
				if (hasAlbum || hasArtist || hasYear) {
					info += " (";
					if (hasAlbum) {
						info += album;
						if (hasArtist) {
							info += ", ";
							info += artist;
						}
						if (hasYear) {
							info += ", ";
							info += year;
						}
					}
					else if (hasArtist) {
						info += artist;
						if (hasYear) {
							info += ", ";
							info += year;
						}
					}
					else if (hasYear) {
						info += year;
					}
					info += ")";
				}
				// If the track is a stream, add the stream URL
				if (item.isRemote()) {
					if (info.length() > 0)
						info += " ";
					info += item.uri;
				}
			}
			else {
				// Display asset file name if no metadata is available
				String assetFile = item.uri;
				if (assetFile != null && assetFile.length() > 0)
					info = item.uri;
			}
		}

		return getString(R.string.listening_to, info);
	}

	/**
	 * Reuses one Toast, so quick successive mode changes replace the message instead of stacking.
	 * Null or empty messages are ignored.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(msg);
				this.toast.show();
			}
		}
	}

	/**
	 * -1 takes the active color from the toolbar theme's text color, keeping the current value
	 * when there is no theme. The inactive color is the theme's secondary color derived from the
	 * active one, or the active color itself without a theme. Both are then applied to the
	 * buttons, the texts and the indicators.
	 */
	private void applyColorTheme(int swatchAccentColor)
	{
		if (swatchAccentColor == -1)
		{
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
				this.activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
		}
		else
			this.activeColor = swatchAccentColor;

		this.inactiveColor = this.activeColor;
		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
			this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeId), this.activeColor);

		ImageView viewTemp = (ImageView)findViewById(R.id.play);
		if (viewTemp != null)
			viewTemp.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		viewTemp = (ImageView)findViewById(R.id.pause);
		if (viewTemp != null)
			viewTemp.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

		TextView textViewTemp = (TextView)findViewById(R.id.track_title);
		if (textViewTemp != null)
			textViewTemp.setTextColor(activeColor);
		textViewTemp = (TextView)findViewById(R.id.time_current);
		if (textViewTemp != null)
			textViewTemp.setTextColor(activeColor);

		// Prev, next buttons

		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// Status icons

		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setTextColor(activeColor);
	}

	// Fills the track info fields from the item and the stream statistics
	private void fillTrackInfo(AudioItem item, StreamMetadata result) {
		// With statistics, the stream's song title is added to the track title after a blank line,
		// and status, listener, peak, max and bitrate lines are built. Without statistics, only
		// the title is shown and the statistics text is empty. Artist, album and year are always
		// blanked, so onPrepareDialog hides those rows.
		String shoutcastText;

		// Listener status info is available
		if (result != null && result != StreamMetadata.empty()) {
			// Any non-zero status is shown as online. Zero is shown as offline.
			String newline = System.getProperty("line.separator");
			String songTitle = result.getSongTitle();
			this.trackInfoTitle = songTitle.length() > 0 ? item.title + newline + newline + songTitle : item.title;

			int statusId;
			// Any non-zero status counts as online.
			if (result.status != 0)
				statusId = R.string.metadata_status_online;
			else
				statusId = R.string.metadata_status_offline;
			shoutcastText = getString(statusId)
					+ newline + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
					+ newline + getString(R.string.metadata_peak_listeners, result.peakListeners)
					+ newline + getString(R.string.metadata_max_listeners, result.maxListeners)
					+ newline + getString(R.string.metadata_bitrate, result.bitrate);
		}

		// If listener status could not be ascertained, display the item title only
		else {
			this.trackInfoTitle = item.title;
			shoutcastText = "";
		}
		this.trackInfoShoutcast = shoutcastText;

		// Don't show fields that are not available via this API
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Completion path for the lookup tasks. It clears the task and the pending item at once, then
	 * posts to the activity's handler to dismiss the waiting dialog, fill the fields and show the
	 * info dialog.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata result) {

		this.trackInfoTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					// Dismiss the waiting dialog
					removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
					fillTrackInfo(item, result);
					// A new result starts at the top, not at the offset saved for an earlier
					// dialog.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * A null uri counts as not different, so such an item is never fetched again.
	 */
	private boolean isDifferentFromLastHtml(String uri) {
		return (uri != null && !uri.equals(this.lastBadHtml));
	}

	/**
	 * True only with a bound cache service, a non-empty url and an existing file at the service's
	 * path for that url.
	 */
	private boolean isCachedFileAvailable(String url) {
		return cacheService != null && url != null && url.length() > 0
				&& new File(cacheService.getFilePath(url)).exists();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Each row, including its heading and divider, is shown only for a non-empty
				// field. An empty title shows track_has_no_title instead.
				if (this.showingTrackInfo && this.trackInfoView != null) {
					TextView view;
					// View title
					view = (TextView)this.trackInfoView.findViewById(R.id.title_text);
					if (view != null) {
						String title = this.trackInfoTitle;
						if (title == null || title.length() == 0)
							title = getString(R.string.track_has_no_title);
						view.setText(title);
					}

					// Artist and its heading
					view = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
					View heading = this.trackInfoView.findViewById(R.id.artist_heading);
					View line = this.trackInfoView.findViewById(R.id.artist_line);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (view != null) {
							view.setText(this.trackInfoArtist);
							view.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
					}

					// Album and its heading
					view = (TextView)this.trackInfoView.findViewById(R.id.album_text);
					heading = this.trackInfoView.findViewById(R.id.album_heading);
					line = this.trackInfoView.findViewById(R.id.album_line);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (view != null) {
							view.setText(this.trackInfoAlbum);
							view.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
					}

					// Year and its heading
					view = (TextView)this.trackInfoView.findViewById(R.id.year_text);
					heading = this.trackInfoView.findViewById(R.id.year_heading);
					line = this.trackInfoView.findViewById(R.id.year_line);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (view != null) {
							view.setText(this.trackInfoYear);
							view.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
					}

					// Shoutcast and its heading
					view = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
					heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					line = this.trackInfoView.findViewById(R.id.shoutcast_line);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (view != null) {
							view.setText(this.trackInfoShoutcast);
							view.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
					}

					// Description and its heading
					view = (TextView)this.trackInfoView.findViewById(R.id.description_text);
					heading = this.trackInfoView.findViewById(R.id.description_heading);
					line = this.trackInfoView.findViewById(R.id.description_line);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (view != null) {
							view.setText(this.trackInfoDescription);
							view.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after this pass has set the
							// description text. It is restored only when a description exists.
							final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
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
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
					}
				}
				break;

			// This runs each time the waiting dialog is shown, including when it is restored after
			// recreation, and it starts the lookup for pendingItem. Live streams use
			// MetadataTask. Assets are read through a file descriptor, and everything else
			// goes through RemoteInfoTask.
			case DIALOG_WAITING_FOR_TRACK_INFO:
				{
					// A lookup starts only when pendingItem is set. Without one, an error runnable
					// is posted instead.
					final AudioItem item = this.pendingItem;
					if (item != null) {
						if (item.type.isLiveStream()) {
							// Don't reparse same HTML when screen is rotating
							if (isDifferentFromLastHtml(item.uri)) {
								// Stored again for the callback. A live stream whose uri matches
								// lastBadHtml skips the task, and its title is shown with empty
								// metadata.
								this.pendingItem = item;		// save for the callback
								MetadataTask.ItemCallback listener = new Audio322868ItemCallback(this, item);
								MetadataTask playlistInfoTask = new MetadataTask(listener);
								this.trackInfoTask = playlistInfoTask;
								playlistInfoTask.execute(new String[] { item.uri });
								return;
							}
							showTrackInfo(item, StreamMetadata.empty());
							return;
						}

						this.pendingItem = item;		// save for the callback
						TrackInfoCallback listener = new Audio322868TrackInfoCallback(this, item);

						if (item.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
							this.trackInfoTask = assetInfoTask;
							try {
								String assetFileName = item.uri;
								// The asset path is folder + "/" + file name, or the bare file
								// name when the folder is null or empty. For example, folder F and
								// file a.mp3 open F/a.mp3.
								String sourceFolder = playlist != null ? playlist.folder : null;
								String path;
								if (sourceFolder == null || "".equals(sourceFolder))
									path = assetFileName;
								else
									path = sourceFolder + "/" + assetFileName;

								// openFd throws IOException for compressed or missing assets. In
								// that case the waiting dialog is dismissed and the track's title
								// and description are shown.
								assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
								return;
							}
							catch (IOException e) {
								// The task and the pending item are cleared before posting the
								// fallback, so nothing waits for a callback that will not arrive.
								e.printStackTrace();
								this.trackInfoTask = null;
								this.pendingItem = null;
								if (this.handler != null)
									this.handler.post(new Audio322868FallbackRunnable(this, item));
								return;
							}
						}

						// Get stream info from stream
						RemoteInfoTask streamInfoTask = new RemoteInfoTask(listener);
						this.trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { item.uri });
						return;
					}
					if (this.handler != null)
						this.handler.post(new Audio322868ErrorRunnable(this));
				}
				break;

			default:
				break;
		}
	}

	// ----------------------------------------
	// Inner Classes
	// ----------------------------------------

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the controls from service broadcasts. Every broadcast is dropped unless the service
	 * is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Ignore broadcasts not for the current service playlist
			if (isServicePlayingPlaylist() == false)
				return;

			if (ACTION_STATE_CHANGED.equals(action)) {
				String stateName = intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// A missing or unrecognised state name makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				// Preparing shows the pause button, stops blinking and zeroes the time, because
				// the new track has no position yet.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				// Stopped resets the bar and the buttons and clears the title, unless the title
				// already reads no_track.
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
						setTrackTitle("");
					break;
				// Playing calls setupSeekBar, which reads the new duration and restarts the
				// progress loop.
				case Playing:
					Audio322868.this.setupSeekBar();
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
				// Update the adapter to reflect the now playing track
				RecyclerView.Adapter adapterTemp = Audio322868.this.recyclerView.getAdapter();
				// Every state change redraws the visible rows so the now-playing marker follows
				// the service.
				if (adapterTemp != null)
					adapterTemp.notifyDataSetChanged();
			}
			else if (ACTION_POSITION_CHANGED.equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String msg = intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.NOW_PLAYING_TEXT");
				// An empty text is shown as no_track. For a stopped service, a non-empty text is
				// blanked unless the title already shows no_track.
				if (msg == null || msg.length() == 0) {
					msg = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					// Clear the title of a stopped track unless it already says "No track"
					if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
						msg = "";
				}

				setTrackTitle(msg);
			}
			else if (!ACTION_TRACK_CHANGED.equals(action) && ACTION_ERROR.equals(action)) {
				// Error messages replace the track title. TRACK_CHANGED is received but causes no
				// change here.
				String msg = intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.ERROR_MESSAGE");
				if (msg != null)
					setTrackTitle(msg);
			}
		}
	} // AudioServiceReceiver

	/**
	 * Expands the refresh item's action view when the item exists. Otherwise the request is
	 * remembered in startProgressWhenReady, and onCreateOptionsMenu replays it.
	 */
	private void updateRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	/**
	 * Collapses the refresh item if present and always clears the deferred request, so a later
	 * menu creation does not show stale progress.
	 */
	private void hideRefreshItem() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	// Brings the cache states of the playlist items in line with the audio service
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * All reads and writes go through this activity reference, from the background thread.
		 */
		Audio322868 activity;

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * With a service, for each item: the downloaded flag is cleared when caching is off or the
		 * file is missing, queued items are downloaded again when the queue is enabled, and
		 * playing or streaming entries other than the service's current item become STOPPED. The
		 * service's current item gets STREAMING, PLAYING or PAUSED. Without a service, only
		 * downloaded flags are checked. The loop stops early on cancel.
		 */
		@Override
		protected final Object doInBackground(Object[] objs)
		{
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cachingEnabled = CachePrefs.isCachingEnabled();
				boolean downloadQueueEnabled = CachePrefs.isDownloadEnabled();

				if (activity.audioService != null) {
					boolean isServicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another playlist, sameAsService is only used together
					// with isServicePlaylist, so no item gets the service's state.
					AudioItem serviceItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int nItems = activity.playlist.size();
					for (int i = 0; i < nItems && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;
							boolean sameAsService = item.isSameAs(serviceItem);
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);

								// Clear the downloaded flag of items whose file is not present on the device
								if (cacheItem.downloaded && !(cachingEnabled && activity.isCachedFileAvailable(url))) {
									activity.cacheService.setItemDownloaded(url, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (downloadQueueEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream())
										activity.cacheService.downloadItem(item.uri, false, false);
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isServicePlaylist || !sameAsService)) {
									// Items no longer playing are set to stopped
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (isServicePlaylist && sameAsService) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										newState = CacheItem.CacheState.STREAMING;
									else
										newState = CacheItem.CacheState.PLAYING;
								}
								else {
									// A service that is neither playing nor paused leaves the
									// item's status unchanged.
									if (!activity.audioService.isPaused())
										continue;
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemStatus(url, newState);
								changed = true;
							}
						}
					}
				}
				else {
					int nItems = activity.playlist.size();
					for (int i = 0; i < nItems && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).downloaded
									&& !(cachingEnabled && activity.isCachedFileAvailable(url))) {
								activity.cacheService.setItemDownloaded(url, false);
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		/**
		 * Redraws the list only when the pass changed something and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
