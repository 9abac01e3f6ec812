/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback by sending intents to a bound AudioService while listening for that service's
 * broadcasts. A plain track list is built directly from resource arrays. An expandable one goes
 * through Audio322866_PlaylistManager, whose PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts
 * replace the playlist field and sync it into the service. onStart binds the service and registers
 * three receivers and onStop unbinds and unregisters them, so service-dependent code checks
 * audioService for null. Shuffle and repeat modes persist in a named preference file, while scroll
 * position and current track go to the activity's own preferences.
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

public class Audio322866 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
	private static boolean firstLaunch = true;
	/**
	 * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
	 * can be reached under the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
	private static final String Audio322866_ANALYTICS_EVENT_TYPE = "Audio";
	/**
	 * Codes 1 to 3 serve three roles at once: context menu group ids, runtime permission request
	 * codes and pendingRequestCode values. A menu group id therefore flows unchanged into
	 * saveToStorageWithPermission and comes back through onRequestPermissionsResult.
	 */
	private static final int RINGTONE_REQUEST_CODE = 1;
	private static final int NOTIFICATION_REQUEST_CODE = 2;
	private static final int ALARM_REQUEST_CODE = 3;
	/**
	 * Kept apart from 1 to 3 so onActivityResult can tell a return from the system write-settings
	 * screen from any other result.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
	/**
	 * Dialog ids used only with showDialog, onCreateDialog and onPrepareDialog.
	 * GET_TRACK_INFO_DIALOG sharing the value 3 with ALARM_REQUEST_CODE does not collide, because
	 * the two values never reach the same switch.
	 */
	private static final int GET_TRACK_INFO_DIALOG = 3;
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; renaming a key on only
	 * one side silently drops that value on restore.
	 */
	private static final String STATUS_TEXT = "StatusText";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Maximum playlist age passed with the manager's LOAD action: 86,400,000 ms is 24 hours.
	 * onCreate passes the zero value below instead when a track info dialog was showing or
	 * pending.
	 */
	private static final long REFRESH_PLAYLIST_MILLISECS = 86400000;
	private static final long IMMEDIATE_EXPAND_MILLISECS = 0;
	/**
	 * Preference file holding shuffle and repeat modes. savePlaylistState and refreshPlaylistView
	 * use getPreferences instead, which is a separate activity-scoped file.
	 */
	private static final String Audio322866_PREFS_NAME = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioActivity";
	/**
	 * File name sent with every LOAD, SAVE and EXPAND intent; the path below becomes the playlist
	 * builder's id, and the cache name is handed to the cache service when it connects.
	 */
	private static final String Audio322866_PLAYLIST = "Audio322866_playlist.json";
	private static final String Audio322866_PLAYLIST_PATH = "Audio322866/playlist_804323_697570_322866";
	private static final String Audio322866_CACHE = "Audio322866_cache.dat";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String LIST_VIEW_LOCATION = "listIndex";
	private static final String PLAYER_STATE = "playerState";

	/**
	 * Filled only in audioConnection.onServiceConnected and cleared in onDestroy. Play, pause,
	 * stop and the track-specific context actions do nothing while it is null.
	 */
	private AudioService audioService;
	/**
	 * Filled when cacheConnection connects. The download and delete context actions fall back to
	 * starting AudioCacheService with an intent while it is null.
	 */
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean cacheServiceBound;
	/**
	 * Cancelled and cleared in onStop so a background pass cannot outlive the visible screen.
	 */
	private CacheUpdateTask cacheUpdateTask;
	private View trackInfoView;
	/**
	 * Text for the track info dialog. showTrackInfo fills these fields, and onSaveInstanceState
	 * saves them so onPrepareDialog can refill a dialog recreated after rotation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched. It is set before GET_TRACK_INFO_DIALOG is shown
	 * because onPrepareDialog reads it there. It is parcelled on save, so a recreated activity
	 * starts the fetch again.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task, kept so that cancelling the progress dialog and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with an item's uri in isDifferentFromLastHtml. A live stream whose uri equals this
	 * value skips the metadata task and opens the dialog with empty metadata.
	 */
	volatile String lastBadHtml;
	private int toolbarColor;
	/**
	 * True when the resource track list needs expansion by the playlist manager. It decides
	 * between building the list inline or loading it through the manager, and whether onStop saves
	 * it.
	 */
	private boolean playlistExpandable;
	/**
	 * Reset to false in onCreate. When true, the next refreshPlaylistView or service connection
	 * plays track 0 and clears it again.
	 */
	private boolean pendingAutoPlay;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Last text passed to setTrackTitle. The Stopped and NOW_PLAYING_TEXT_CHANGED branches compare
	 * it with the no-track string to decide whether to blank the title.
	 */
	private String statusText;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was asked for before the menu item existed;
	 * onCreateOptionsMenu replays updateRefreshAction when this is set.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; it is true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * -1 until onCreate looks up the app name resource used in share text.
	 */
	int appNameId = -1;
	/**
	 * True while the track info dialog is open. It is cleared by the dialog's OK button or cancel
	 * and saved across recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheStore cacheStore;
	/**
	 * Holds a ringtone request across permission prompts: the request code picks the sound type
	 * and the track index is the row. -1 in either field means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	@SuppressWarnings("unused")
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * 0xDFFFFFFF is white at alpha 0xDF, which is 223 of 255. applyThemeColors replaces both
	 * colors from the toolbar theme or the accent colour.
	 */
	private int activeIconColor = 0xDFFFFFFF;
	private int inactiveIconColor = 0xDFFFFFFF;
	/**
	 * bindRequested marks a bindService call already made, so onStart does not bind twice before
	 * the connection arrives. onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Switches for the context menu actions. A disabled ringtone, notification, alarm or share
	 * entry is neither added nor acted on.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;

	private TextView totalTimeView;
	private TextView currentTimeView;

	private TextView titleView;
	private boolean blinkVisible = false;
	/**
	 * Each tick flips currentTimeView between visible and invisible, so the elapsed time blinks
	 * while playback is paused. blinkVisible holds the visibility that the next tick applies.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Created with the looper of the thread that constructs the activity, the main thread, and
	 * used to post dialog work from task callbacks back onto it.
	 */
	private final Handler handler = new Handler();

	/**
	 * -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio322866_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return Audio322866_ANALYTICS_EVENT_TYPE;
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
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Returning from the system write-settings screen. If writing is now allowed, the saved
		// ringtone request continues with the storage permission step; otherwise the saved request
		// is dropped.
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				// Both values must still be set; a dialog cancel in between resets them to -1 and
				// ends the request.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					saveToStorageWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Ignores null views. The id of the control that was tapped picks one of the player
		// actions below.
		if (v == null) {
			return;
		}

		int id = v.getId();

		// Hands the activity's playlist to the service and starts it with the play action. The
		// track index is the playlist's current index, or 0 when there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// When the service plays this list, the service moves to the previous track. Otherwise
			// only the local selection moves and the rows are redrawn, and without any list a
			// toast explains the problem.
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			// Mirrors the previous button; a local move is tagged MANUAL for the playlist's
			// advance logic.
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL counts as on, so a tap switches back to sequential;
			// each change toasts its new state.
			if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming each new
			// state.
			Playlist.RepeatMode repeatMode = getRepeatMode();

			switch (repeatMode) {
				//
				// Repeat is off - set it to repeat one track
				//
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				//
				// Repeat is set to repeat one track - set it to repeat all tracks
				//
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				//
				// Repeat is set to repeat all tracks - set it to off
				//
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item ids are playlist indexes, as onCreateContextMenu adds them, and group ids pick the
		// action. An id of -1 goes straight to the superclass.
		int itemId = item.getItemId();

		if (itemId != -1) {
			switch (item.getGroupId()) {
				// If system settings can already be written, this goes on to the storage
				// permission check. Otherwise the user is asked to grant write-settings first, and
				// onActivityResult resumes the request.
				case RINGTONE_REQUEST_CODE:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							saveToStorageWithPermission(RINGTONE_REQUEST_CODE, itemId);
						}
						else {
							requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, itemId);
						}
					}

					return true;

				case NOTIFICATION_REQUEST_CODE:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							saveToStorageWithPermission(NOTIFICATION_REQUEST_CODE, itemId);
						}
						else {
							requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, itemId);
						}
					}

					return true;

				case ALARM_REQUEST_CODE:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							saveToStorageWithPermission(ALARM_REQUEST_CODE, itemId);
						}
						else {
							requestWriteSettingsPermission(ALARM_REQUEST_CODE, itemId);
						}
					}

					return true;

				// Shares the row's description as plain text through ACTION_SEND, showing a toast
				// instead when the list or the item is missing.
				case 4:
					if (shareMenuEnabled) {
						Intent intent = null;

						if (playlist != null) {
							AudioItem playlistItem = playlist.getItem(itemId);

							if (playlistItem != null) {
								String nowPlaying = describeNowPlaying(playlistItem);

								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}

					return true;

				// Stores the item and opens the progress dialog; onPrepareDialog then starts the
				// fetch for pendingItem.
				case 6:
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(itemId);

						if (playlistItem != null) {
							playlistItem.type.isLiveStream();
							pendingItem = playlistItem;
							Audio322866.this.showDialog(GET_TRACK_INFO_DIALOG);
						}
					}

					return true;

				// Downloads a cacheable, non-live item with autoplay, either directly on the bound
				// cache service or through a DOWNLOAD intent when it is unbound. The third
				// downloadItem argument corresponds to the intent's AUTOPLAY extra.
				case 11:
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(itemId);

						if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.downloadItem(playlistItem.uri, false, true);
							}
							else {
								Intent intent = new Intent("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FROM_URI", playlistItem.uri);
								intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.AUTOPLAY", true);
								startService(intent);
							}

							break;
						}
					}

					return true;

				// Same as the autoplay download, but with autoplay false in both paths.
				case 12:
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(itemId);

						if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.downloadItem(playlistItem.uri, false, false);
							}
							else {
								Intent intent = new Intent("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FROM_URI", playlistItem.uri);
								intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}

					return true;

				// Cancelling works only through a bound cache service; this group has no intent
				// fallback.
				case 13:
					if (playlist != null) {
						if (cacheService != null) {
							AudioItem playlistItem = playlist.getItem(itemId);

							if (playlistItem != null) {
								cacheService.cancelDownload(playlistItem.uri);
							}
						}
					}

					return true;

				// Both groups play the chosen row through playTrack.
				case 14:
				case 15:
					playTrack(itemId);
					break;

				// Pauses only when the service plays this same list and the chosen row is its
				// current track. Resume-on-start is switched off before the pause intent is sent.
				case 16:
					if (audioService != null && (playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
						audioService.playerType = 0;
						audioService.setResumeOnStart(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}

					return true;

				case 17:
					if (audioService != null && (playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
						audioService.playerType = 0;
						audioService.setResumeOnStart(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}

					return true;

				// When the row is the service's current track, playback seeks to 0 and the cached
				// size is reset if the cache service is bound. For any other row only the size
				// reset happens, and only with a bound cache service. The rows redraw only if one
				// of these paths ran.
				case 18:
					boolean handled = false;

					if (audioService != null && playlist != null) {
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 0;
							audioService.setResumeOnStart(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setItemSize(playlist.getUri(itemId), 0);
							}

							handled = true;
						}
						else if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(itemId), 0);
							handled = true;
						}
					}

					if (handled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}

					return true;

				// Deletes the cached file directly, or through a DELETE intent when the cache
				// service is unbound.
				case 19:
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(itemId);

						if (playlistItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(playlistItem.uri);
							}
							else {
								Intent intent = new Intent("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FROM_URI", playlistItem.uri);
								startService(intent);
							}
						}
					}

					return true;

				default:
					return super.onContextItemSelected(item);
			}

			getAnalyticsEventName();
			getActivityTitleForAnalytics();

			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio322866_activity_title);
		// Inflates the player controls into the stub. NO_ID leaves the inflated root with the id
		// from its own layout instead of overriding it.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons toggles them later; the
		// other buttons only need this activity as listener.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton btn = (ImageButton)findViewById(R.id.prev);

		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton)findViewById(R.id.next);

		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton)findViewById(R.id.indicator_repeat);

		if (btn != null) {
			btn.setOnClickListener(this);
		}

		// The layout must provide this view, since several handlers call recyclerView.getAdapter()
		// without checking for null.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		// Becomes true when a track info fetch was pending at save time.
		boolean setupPlaylist = false;

		// Restores the dialog, title and menu state written by onSaveInstanceState; a missing key
		// reads as false, null or the given 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			setupPlaylist = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		pendingAutoPlay = false;

		// When the manager is already loading or expanding, its broadcast will deliver the list,
		// so nothing new is started. Otherwise the list is either requested from the manager or
		// built inline.
		if (!Audio322866_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio322866_track_types, R.array.Audio322866_track_files);

			// Expandable lists are read from the saved file with the 24-hour age, or with age 0
			// when a track info dialog was open or pending. A load the manager cannot satisfy
			// returns PLAYLIST_NOT_LOADED, whose handler calls expandPlaylist.
			if (playlistExpandable) {
				needRefreshAction = true;
				long refreshInterval = REFRESH_PLAYLIST_MILLISECS;

				if (showingTrackInfo || setupPlaylist) {
					refreshInterval = IMMEDIATE_EXPAND_MILLISECS;
				}

				loadPlaylist(refreshInterval);
			}
			else {
				// A plain list is built synchronously from the four resource arrays, with shuffle
				// and repeat modes taken from preferences, and shown at once.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = Audio322866_PLAYLIST_PATH;
				builder = builder.addTracks(this,
					R.array.Audio322866_track_files,
					R.array.Audio322866_track_titles,
					R.array.Audio322866_track_descriptions,
					R.array.Audio322866_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.playlistMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else {
			// On first creation while the manager is busy, the expandable flag is computed here;
			// after recreation the restored flag is kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio322866_track_types, R.array.Audio322866_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Shows the refresh spinner, or marks it pending until the menu exists.
			if (Audio322866_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means no accent colour yet, so icon colours come from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			// The info view is kept in trackInfoView because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll offset. OK and cancel both clear
			// showingTrackInfo so it is not reopened after recreation.
			case TRACK_INFO_DIALOG: {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}

			// Cancelling the progress dialog cancels the running task and removes the dialog, so
			// the next showDialog builds a fresh one.
			case GET_TRACK_INFO_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							Audio322866.this.removeDialog(GET_TRACK_INFO_DIALOG);
						}
					}
				});

				dialog = progressDialog;
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned to the toolbar with a share icon when visible, and removed from
		// the menu otherwise.
		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is set. A spinner requested before
		// the menu existed is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				updateRefreshAction();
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
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels any outstanding info fetch and drops the pending item and the service reference.
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();

		switch (itemId) {
			case R.id.goto_current_track: {
				// Scrolls to the track the service plays from this list; says so when there is none.
				if (isPlaylistPlaying() && !audioService.isStopped()) {
					layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
					handled = true;
					break;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			// Saves scroll position and current track before asking the manager to rebuild the
			// list.
			case R.id.refresh: {
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			// With a prepared service, the text comes from its now-playing text, followed by the
			// uri when the current item is remote. Otherwise it comes from the list's current
			// item. Example: now-playing "Song" on a remote item at uri U gives the listening_to
			// text for "Song", then a space, then U.
			case R.id.share: {
				String nowPlaying = "";

				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();

					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}

						nowPlaying += currentItem.uri;
					}
				}
				else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						nowPlaying = describeNowPlaying(playlist.getCurrentItem());
					}
				}

				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				handled = true;
				break;
			}

			// Modes chosen from the menu pass no message, so no toast is shown; they count as
			// handled only when a list exists.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;
			}

			// The shuffle entries leave handled false, so the superclass also receives them after
			// the mode is set.
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
			}
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}

			return false;
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scroll position and current track are written each time the screen leaves the
		// foreground.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Runs before each display of the reused dialog, refilling it from the trackInfo fields.
		// Each optional section's heading, divider and text are shown only when its value is
		// non-empty, and an empty title falls back to the no-title string.
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					}
					else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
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

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new text is laid out.
						// trackInfoScrollY is 0 for a fresh dialog and the saved offset after
						// recreation.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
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
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == GET_TRACK_INFO_DIALOG) {
			final AudioItem playlistItem = pendingItem;

			if (playlistItem != null) {
				if (playlistItem.type.isLiveStream()) {
					if (isDifferentFromLastHtml(playlistItem.uri)) {
						pendingItem = playlistItem;

						MetadataTask.ItemCallback callback = new TrackInfoItemCallback(this, playlistItem);

						MetadataTask task = new MetadataTask(callback);
						trackInfoTask = task;
						String[] uri = new String[] { playlistItem.uri };
						task.execute(uri);
					}
					else {
						showTrackInfoDialog(playlistItem, StreamMetadata.empty());
					}
				}
				else {
					pendingItem = playlistItem;

					TrackInfoCallback callback = new TrackInfoLoadedCallback(this, playlistItem);

					if (playlistItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;

						// Asset paths are relative to the playlist folder when one is set: folder
						// "sounds" with uri "a.mp3" opens "sounds/a.mp3".
						try {
							String uri = playlistItem.uri;
							String folder = playlist != null ? playlist.folder : null;

							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}

							AssetFileDescriptor[] afd = new AssetFileDescriptor[] { getAssets().openFd(uri) };
							task.execute(afd);
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new TrackInfoFallback(this, playlistItem));
							}
						}
					}
					else {
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						String[] filename = new String[] { playlistItem.uri };
						task.execute(filename);
					}
				}
			}
			else {
				// With no pending item, TrackInfoLoadFailed is posted to the handler instead.
				if (handler != null) {
					handler.post(new TrackInfoLoadFailed(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries matching the stored shuffle and repeat modes each time the
		// menu is shown.
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

		if (shuffleMenu != null) {
			SubMenu shuffleModeMenu = shuffleMenu.getSubMenu();

			if (shuffleModeMenu != null) {
				Playlist.PlaylistMode mode = getShuffleMode();
				int subItemId = mode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = shuffleModeMenu.findItem(subItemId);

				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

		if (repeatMenu != null) {
			SubMenu repeatModeMenu = repeatMenu.getSubMenu();

			if (repeatModeMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Starts at the off entry, so the check falls there unless the switch matches
				// another mode.
				int subItemId = R.id.repeat_mode_off;

				switch (mode) {
					case OFF:
						subItemId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						subItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						subItemId = R.id.repeat_mode_all;
						break;
				}

				MenuItem subItem = repeatModeMenu.findItem(subItemId);

				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request code picks the RingtoneManager type. pendingTrackIndex carries the
		// playlist index taken from the context menu item id, and startSetRingtoneService takes
		// that as its first argument.
		switch (requestCode) {
			case RINGTONE_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case NOTIFICATION_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case ALARM_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending pair is cleared after every result, granted or not, and for unrelated codes
		// too.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Coming back from stopped: an EXPANDED status runs expansion again, and a SAVED status
		// reloads the file with the 24-hour age.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio322866_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(REFRESH_PLAYLIST_MILLISECS);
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
		// Flags that a configuration change is retaining the instance; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// pendingItem is written only when set; onCreate reads a missing key back as null.
		if (pendingItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}

		savedInstanceState.putString(LAST_BAD7_HTML, lastBadHtml);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog shows. Otherwise the
		// key is left out and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds rather than only starting the service. BIND_AUTO_CREATE creates the service if
		// needed, and audioConnection fills audioService on connect.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("com.Syrefen.Burung.Pleci.Lombok.Terbaru.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created once per start. onStop unregisters and nulls it, so the null
		// check keeps a repeated onStart from registering twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.STATE_CHANGED");
			filter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.POSITION_CHANGED");
			filter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.TRACK_CHANGED");
			filter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322866.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322866.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322866.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322866.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Syncs the seek bar with whatever service reference is already known; on the first start
		// audioService is still null, so the bar is disabled.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves an expandable list through the manager unless the manager is already saving or
		// expanding it.
		if (playlistExpandable && !Audio322866_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// The paused blinking stops here; binding again on the next start restarts it.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		if (serviceBound || bindRequested) {
			// 1. Unbind from service
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			// 2. Unregister receivers
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// titleView and seekBar are looked up again on next use. Stopping the refresh spinner also
		// clears the pending-start flag.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int accentColor) {
		// -1 means no swatch colour, so the controls keep their background, but icon colours are
		// still reapplied with the accent.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onItemClick(int index) {
		// Negative indexes are ignored; other indexes play that row.
		if (index < 0) {
			return;
		}

		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		// Each entry's item id is the row index and its group id picks the action in
		// onContextItemSelected. Track info is added only for an existing item, and the ringtone
		// entry only on devices with telephony.
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}

		AudioItem playlistItem = playlist.getItem(index);

		if (playlistItem != null) {
			menu.setHeaderTitle(playlistItem.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(RINGTONE_REQUEST_CODE, index, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationMenuEnabled) {
			menu.add(NOTIFICATION_REQUEST_CODE, index, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmMenuEnabled) {
			menu.add(ALARM_REQUEST_CODE, index, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareMenuEnabled) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	private void applyThemeColors(int accentColor) {
		// -1 requests the toolbar theme's text colour; any other value is used as the accent
		// directly.
		if (accentColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (themeId != 0) {
				this.activeIconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
			}
		}
		else {
			this.activeIconColor = accentColor;
		}

		// The inactive colour starts equal to the active one and becomes the theme's secondary
		// variant when a toolbar theme is found. Shuffle and repeat start in the inactive colour,
		// and everything else uses the active colour.
		inactiveIconColor = activeIconColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (themeId != 0) {
			inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), activeIconColor);
		}

		ImageView iconView = (ImageView)findViewById(R.id.play);

		if (iconView != null) {
			iconView.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		iconView = (ImageView)findViewById(R.id.pause);

		if (iconView != null) {
			iconView.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);

		if (textView != null) {
			textView.setTextColor(activeIconColor);
		}

		textView = (TextView)findViewById(R.id.time_current);

		if (textView != null) {
			textView.setTextColor(activeIconColor);
		}

		iconView = (ImageView)findViewById(R.id.prev);

		if (iconView != null) {
			iconView.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		iconView = (ImageView)findViewById(R.id.next);

		if (iconView != null) {
			iconView.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		iconView = (ImageView)findViewById(R.id.indicator_shuffle);

		if (iconView != null) {
			iconView.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		iconView = (ImageView)findViewById(R.id.indicator_repeat);

		if (iconView != null) {
			iconView.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);

		if (textView != null) {
			textView.setTextColor(activeIconColor);
		}
	}

	private boolean canWriteSettings() {
		// Below API 23, writing system settings needs no runtime grant, so this reports true.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(Audio322866_PREFS_NAME, Context.MODE_PRIVATE);
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules it
		// out.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void expandPlaylist() {
		// Publishes an empty playlist with this screen's id and modes as the manager's current
		// list. It then asks the manager to expand the four resource arrays into it and save the
		// result to the playlist file. The spinner starts now and stops on PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status.
		Intent i = new Intent("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322866.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio322866_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = Audio322866_PLAYLIST_PATH;
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.playlistMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Playlist collection = builder.build();
		Audio322866_PlaylistManager.setCurrentPlaylist(collection);

		i.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio322866_track_files);
		i.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio322866_track_titles);
		i.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio322866_track_descriptions);
		i.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio322866_track_types);
		i.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME", Audio322866_PLAYLIST);
		i.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		updateRefreshAction();
	}

	private void loadPlaylist(long expireMilliseconds) {
		// Asks the manager to read the saved playlist file, passing the maximum age in
		// milliseconds; the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent i = new Intent("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322866.PlaylistManager.action.LOAD", null, this, Audio322866_PlaylistManager.class);
		i.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME", Audio322866_PLAYLIST);
		i.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", expireMilliseconds);
		startService(i);
	}

	private void savePlaylist() {
		// The list is passed through a static setter before the SAVE intent, since the intent
		// itself carries only the file name.
		Intent i = new Intent("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322866.PlaylistManager.action.SAVE", null, this, Audio322866_PlaylistManager.class);
		i.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME", Audio322866_PLAYLIST);
		Audio322866_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example in an empty list, so 0 is stored
			// instead.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt(LIST_VIEW_LOCATION, index);

					if (playlist != null) {
						editor.putString(PLAYER_STATE, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void requestWriteSettingsPermission(int ringtoneRequestCode, int trackIndex) {
		// The pair is stored before the dialog so onActivityResult can resume the request; the
		// negative button, any other button and cancel all clear it.
		pendingRequestCode = ringtoneRequestCode;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            switch (which) {
	            	case DialogInterface.BUTTON_POSITIVE:
	            		Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	        			// Opens this package's page in the system write-settings screen, with the
	        			// result returning under WRITE_SETTINGS_REQUEST_CODE.
	        			intent.setData(Uri.parse("package:com.Syrefen.Burung.Pleci.Lombok.Terbaru"));
	        			startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
	            		break;

		            case DialogInterface.BUTTON_NEGATIVE:
		            default:
			        	pendingRequestCode = -1;
			            pendingTrackIndex = -1;

						break;
	            }
	        }
	    }, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
	        	pendingRequestCode = -1;
	            pendingTrackIndex = -1;
			}
		});
	}

	private Playlist.PlaylistMode getShuffleMode() {
		// The stored preference wins and defaults to SEQUENTIAL when unset. The fallback to the
		// list's or service's mode is used only when no preference object is returned. An unknown
		// stored name makes valueOf throw.
		SharedPreferences prefs = getPrefs();
		Playlist.PlaylistMode mode = null;

		if (prefs != null) {
			mode = Playlist.PlaylistMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.PlaylistMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playlistMode;
			}
			else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			}
			else {
				mode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Same rules as getShuffleMode, with OFF as the default when nothing is stored.
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;

		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument; back or
		// an outside tap goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonClickListener).setNegativeButton(android.R.string.cancel, buttonClickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void setPlaylistMode(Playlist.PlaylistMode newMode, String message) {
		// On SHUFFLE the local list reshuffles. The service's list gets the same mode but is
		// shuffled only when its order differs from the local list or there is no local list. This
		// way a list object shared by both is not shuffled twice.
		if (playlist != null) {
			playlist.playlistMode = newMode;

			if (newMode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = newMode;

			if (newMode == Playlist.PlaylistMode.SHUFFLE) {
				boolean shuffleServiceList = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;

				if (shuffleServiceList) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(newMode);
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, newMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		// The service gets the mode through its setter and the local list directly; then the icon
		// is updated and the mode persisted.
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		updateRepeatIcon(newMode);
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, newMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			// A single Toast instance is reused, with its text replaced before each show.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView iconView = (ImageView)findViewById(R.id.indicator_repeat);

		if (iconView != null) {
			// ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS keeps the plain drawable
			// but uses the active colour, so only the colour tells it apart from OFF.
			switch (mode) {
				case OFF:
					iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iconView.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iconView.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iconView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					iconView.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				default:
					iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iconView.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateShuffleIcon(Playlist.PlaylistMode mode) {
		ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (btn != null) {
			switch (mode) {
				// SHUFFLE only recolours the button and keeps whichever drawable was set last.
				case SHUFFLE:
					btn.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				default:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRefreshAction() {
		// Expanding the action view shows the progress; with no menu item yet, the request is
		// remembered for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void updatePlayPauseButtons(final boolean playing) {
		// Pause shows only when playing is true and the service plays this list; in every other
		// case play is shown and pause hidden.
		boolean stopped = true;

		if (playing && isPlaylistPlaying()) {
			stopped = false;
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (stopped) {
				playButton.setVisibility(View.VISIBLE);
			}
			else {
				playButton.setVisibility(View.GONE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (stopped) {
				pauseButton.setVisibility(View.GONE);
			}
			else {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	private void playTrack(int playlistIndex) {
		// The adapter's item at the index gates playback; without an item or a service, only the
		// list's current index changes.
		if (playlist != null) {
			playlist.setCurrentIndex(playlistIndex);
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem audioItem = null;

		if (adapter != null) {
			audioItem = ((PlaylistAdapter)adapter).getItem(playlistIndex);
		}

		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				audioService.setResumeOnStart(false);
				// The play intent carries the index. titleView is dropped so the next title update
				// looks it up again, and without a binding the same intent is used to bind.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.TRACK_INDEX", playlistIndex);
				startService(intent);
				titleView = null;

				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * True when the service holds a list matching this one, whatever its playback state; callers
	 * check isStopped or getState separately.
	 */
	private boolean isPlaylistPlaying() {
		boolean result = false;

		if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
			result = true;
		}

		return result;
	}

	private boolean isDifferentFromLastHtml(String uri) {
		// A null uri never counts as different, so it never starts a metadata task.
		return (uri != null && !uri.equals(lastBadHtml));
	}

	/**
	 * Metadata is compared by reference with StreamMetadata.empty(). With metadata, its title
	 * follows the item title after a blank line: item "A" and stream title "B" give "A", two line
	 * separators, "B". An empty stream title leaves just "A". Artist, album and year are always
	 * cleared, so onPrepareDialog hides those sections.
	 */
	private void showTrackInfo(AudioItem item, StreamMetadata metadata) {
		String newline = System.getProperty("line.separator");

		if (metadata != null && metadata != StreamMetadata.empty()) {
			String title = metadata.getSongTitle();
			trackInfoTitle = (title.length() > 0) ? item.title + newline + newline + title : item.title;
			// Builds five lines: online or offline from a nonzero status, then current and unique
			// listeners, peak listeners, maximum listeners and bitrate.
			trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
				 + newline
				 +
				getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
				 + newline
				 +
				getString(R.string.metadata_peak_listeners, metadata.peakListeners)
				 + newline
				 +
				getString(R.string.metadata_max_listeners, metadata.maxListeners)
				 + newline
				 +
				getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata) {
		// Clears the fetch state at once. Then, on the handler's thread, it replaces the progress
		// dialog with the info dialog, starting from scroll offset 0.
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Audio322866.this.removeDialog(GET_TRACK_INFO_DIALOG);
					showTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio322866.this.showDialog(Audio322866.TRACK_INFO_DIALOG);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	// Hands the freshly loaded playlist to the service, keeping the service's current track when it plays the same list.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.checkState();

				// Callers assign the new list to playlist before calling, so this compares the
				// service's list with the new one. Only an unequal but matching list is
				// re-indexed, and a list that does not match returns without touching the service.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					int currentIndex = servicePlaylist.getCurrentIndex();

					// The service's index is kept only while it still points at the service's
					// current item. Otherwise that item is looked up in the new list, first as an
					// item and then by uri. Example: the old index 3 no longer holds the current
					// item and the new list has it at 5, so 5 is used.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();

						if (serviceItem != null) {
							currentIndex = newPlaylist.indexOf(serviceItem);

							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(serviceItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}

					// An index not valid in the new list, including -1, leaves the new list's
					// current index as it was.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// The new list takes over the service's playback state before being handed to the
				// service.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	private void refreshPlaylistView() {
		if (recyclerView != null) {
			// The adapter is created once and after that only receives the new list.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio322866));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			int index = 0;

			// Restores the scroll position saved by savePlaylistState, defaulting to the first
			// row.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				index = prefs.getInt(LIST_VIEW_LOCATION, 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			boolean start = false;

			if (pendingAutoPlay && playlist != null && audioService != null) {
				boolean same = playlist.matches(audioService.getPlaylist());

				// && binds tighter than ||, so autoplay starts when the service is stopped,
				// whichever list it holds, or when it is paused on a different list.
				if (audioService.isStopped() || audioService.isPaused() && !same) {
					start = true;
				}

				if (start) {
					playTrack(0);
				}

				pendingAutoPlay = false;
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles the manager's results. A loaded or expanded list replaces playlist, keeps
			// the preferred modes and is synced into the service.
			String action = intent.getAction();

			if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322866.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Measured before the list is replaced: true when the service has no list or its
				// list matches the old local one. It decides whether the service receives the new
				// list again below.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				Playlist collection = Audio322866_PlaylistManager.getCurrentPlaylist();

				if (collection != null) {
					playlist = collection;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded list is saved back at once; an expanded one is not saved here
					// because the EXPAND intent asks the manager to save after expanding.
					savePlaylist();

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					updateSeekBar();

					if (audioService != null) {
						boolean isPlaylistPlaying = isPlaylistPlaying();

						// A paused service playing this list restarts the time blinking.
						if (isPlaylistPlaying
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A load the manager could not satisfy falls back to a full expansion.
				expandPlaylist();
			}
			else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322866.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				Playlist collection = Audio322866_PlaylistManager.getCurrentPlaylist();

				if (collection != null) {
					playlist = collection;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322866.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322866.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING stops the spinner, and other statuses are ignored; an
				// unknown status string makes valueOf throw.
				String statusText = intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.STATUS");

				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);

					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored unless the service plays this activity's list, so
			// playback of another list leaves these controls unchanged.
			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.STATE");
				intent.getIntExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.PLAYER_TYPE", 0);
				// A missing or unknown state extra makes valueOf fail instead of falling into a
				// branch.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					// Resets the bar and time to zero, shows play and stops blinking. It blanks
					// the title unless the title is null or already the no-track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
							;
						}
						else {
							setTrackTitle("");
						}

						break;

					// Shows the service's now-playing text, switches to pause, and resets the bar
					// and time for the new track.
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

						setCurrentTime("0:00");
						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;

					// Paused shows play and starts the time blinking; the Playing branch stops it
					// again.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null) {
							blinker.start();
						}

						break;
				}

				// Every state change redraws the rows, so row state indicators follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.POSITION_CHANGED".equals(action)) {
				// Ignored until updateSeekBar has looked up the bar; otherwise the bar and time
				// label follow the reported position.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			}
			else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.NOW_PLAYING_TEXT");

				// Empty text shows the no-track string. Non-empty text is blanked when the service
				// is stopped and the shown title is real text.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						 && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}

				setTrackTitle(text);
			}
			else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Reads the service from the binder's serviceRef. audioService keeps that reference
			// after unbinding until onDestroy.
			LocalBinder binder = (LocalBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			updateSeekBar();

			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// A non-empty service list that matches is adopted, so activity and service share
				// one object. A non-empty one that does not match is left alone, and a null or
				// empty one is replaced by the local list.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setResumeOnStart(false);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							((PlaylistAdapter)adapter).setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setResumeOnStart(false);
				}

				// A pending autoplay that waited for the connection plays track 0 now.
				if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LocalBinder binder = (LocalBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;
			// Asks the newly connected cache service to load its records from the cache file.
			cacheService.requestLoad(Audio322866_CACHE);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheStore = null;
		}
	};

	private void setCurrentTime(String text) {
		// The view is looked up on first use and cached; without the view, the text is dropped.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is updated even when the view is missing, so the saved state still keeps the
		// latest title.
		statusText = text;

		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void startSetRingtoneService(int playlistIndex, int ringtoneType) {
		// Checks in order: external storage mounted, playlist present, valid index, not a live
		// stream, and telephony for the ringtone type. Each failure shows its own toast instead of
		// starting SetRingtoneService. Example: an alarm on a device without telephony passes,
		// while a ringtone there fails.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(playlistIndex)) {
					item = playlist.getItem(playlistIndex);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else {
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		String name = null;

		// Only the three RingtoneManager types are valid; any other value throws.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return name;
	}

	/**
	 * Callers pass the context menu item id, which is a playlist index, as trackIndex,
	 * while requestCode (1, 2 or 3) chooses ringtone, notification or alarm. The pair is stored
	 * first because a permission request finishes later in onRequestPermissionsResult, which reads
	 * it back.
	 */
	private void saveToStorageWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Without storage permission: when a rationale is due, the confirm dialog requests it on
		// OK; otherwise the request goes out directly. Either way the method returns, and
		// onRequestPermissionsResult finishes the job.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(message, new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			            switch (which) {
			            	case DialogInterface.BUTTON_POSITIVE:
			            		ActivityCompat.requestPermissions(Audio322866.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
			            		break;

			            	case DialogInterface.BUTTON_NEGATIVE:
				            default:
					        	pendingRequestCode = -1;
					            pendingTrackIndex = -1;

								break;
			            }
			        }
			    }, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
			        	pendingRequestCode = -1;
			            pendingTrackIndex = -1;
					}
				});

				return;
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
				return;
			}
		}

		// With permission already granted, the sound is set now and the pending pair is cleared.
		switch (requestCode) {
			case RINGTONE_REQUEST_CODE:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case NOTIFICATION_REQUEST_CODE:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case ALARM_REQUEST_CODE:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private String describeNowPlaying(AudioItem item) {
		// Example: title "T", album "A", year "Y" and no artist give "T (A, Y)". A remote item
		// then gets a space and its uri appended. Without a title the uri alone is used, and the
		// result is wrapped in the listening_to format.
		String nowPlaying = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					title += " (";

					if (hasAlbum) {
						title += album;

						if (hasArtist) {
							title += ", " + artist;
						}

						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasArtist) {
						title += artist;

						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}

					title += ")";
				}

				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += item.uri;
				}

				nowPlaying = title;
			}
			else {
				String uri = item.uri;

				if (uri != null && uri.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	private static String getAnalyticsEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void updateSeekBar() {
		// Looks the bar up again on every call and enables it only while the service plays this
		// list. When prepared, max is the duration, progress is the position (0 for -1) and the
		// total label is the formatted duration. A one-second progress tick is scheduled only
		// while playing.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			boolean playlistPlaying = isPlaylistPlaying();

			if (audioService != null && playlistPlaying) {
				seekBar.setEnabled(true);
				boolean prepared = audioService.isPrepared();

				if (prepared) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					duration = audioService.getDuration();
					String timeText = duration != -1 ? TimeFormat.format(duration) : "0:00";
					setTotalTime(timeText);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only while the service plays this list; the time label
				// follows a user drag even when no seek happens.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void stopRefreshAnimation() {
		// Collapses the refresh action view and clears the pending-start flag, so a later
		// onCreateOptionsMenu does not start the spinner again.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Looked up by updateSeekBar and the Stopped branch, and cleared in onStop.
	 */
	private SeekBar seekBar;

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself every second while the service plays, so a pause or stop ends the
			// loop on the next tick; updateSeekBar starts it again.
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int position = audioService.getPosition();

				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Reconciles cache records with the playlist and the service's playback in the background.
	 * owner must be set before execute, since every access goes through it.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio322866 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			// Does nothing and reports no change without a playlist or a bound cache service.
			if (owner.playlist != null && owner.cacheService != null) {
				boolean cacheEnabled = CachePrefs.isCachingEnabled();
				boolean shouldDownload = CachePrefs.isDownloadEnabled();
				boolean listMatchesCurrent = false;
				// Starts as AudioItem.empty() and becomes the service's current item only when the
				// service plays this list.
				AudioItem currentItem = AudioItem.empty();

				if (owner.audioService != null) {
					listMatchesCurrent = owner.playlist.matches(owner.audioService.getPlaylist());

					if (listMatchesCurrent) {
						currentItem = owner.audioService.getCurrentItem();
					}

					int size = owner.playlist.size();

					// The loop checks isCancelled on each pass, so cancelling in onStop stops it
					// between items.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem localItem = owner.playlist.getItem(i);

						if (localItem != null) {
							final String uri = localItem.uri;
							boolean isCurrent = localItem.isSameAs(currentItem);

							if (owner.cacheService.hasItem(uri)) {
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								boolean delete = false;

								// A downloaded record is marked not downloaded when caching is off
								// or its file is missing on disk.
								if (cacheItem.downloaded) {
									if (!cacheEnabled) {
										delete = true;
									}
									else {
										if (!(owner.cacheService != null
												&& uri != null && uri.length() > 0
												&& ( new File(owner.cacheService.getFilePath(uri))).exists())) {
											delete = true;
										}
									}

									if (delete) {
										owner.cacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// Queued cacheable, non-live items start downloading without
								// autoplay when downloads are enabled. A PLAYING or STREAMING
								// record is set to STOPPED unless it is the service's current item
								// on this list.
								if (shouldDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (localItem.isCacheable() && !localItem.type.isLiveStream()) {
										owner.cacheService.downloadItem(localItem.uri, false, false);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									boolean stopped = true;

									if (listMatchesCurrent) {
										if (isCurrent) {
											stopped = false;
										}
									}

									if (stopped) {
										owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current item's record then takes STREAMING, PLAYING or PAUSED
							// from the live service state; a stopped service leaves it as it was.
							if (listMatchesCurrent) {
								if (isCurrent) {
									if (owner.audioService.isPlaying()) {
										if (owner.audioService.isStreaming()) {
											owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										}
										else {
											owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										}

										changed = true;
									}
									else if (owner.audioService.isPaused()) {
										owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				}
				else {
					// Without a service, only the downloaded-file check runs for each item.
					int size = owner.playlist.size();

					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem localItem = owner.playlist.getItem(i);

						if (localItem != null) {
							final String fileName = localItem.uri;

							if (owner.cacheService.hasItem(fileName)) {
								CacheItem cacheItem = owner.cacheService.getItem(fileName);
								boolean delete = false;

								if (cacheItem.downloaded) {
									if (!cacheEnabled) {
										delete = true;
									}
									else {
										if (!(owner.cacheService != null
												&& fileName != null && fileName.length() > 0
												&& ( new File(owner.cacheService.getFilePath(fileName))).exists())) {
											delete = true;
										}
									}

									if (delete) {
										owner.cacheService.setItemDownloaded(fileName, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			// true when at least one record was changed during the pass.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Skipped when cancelled; otherwise the rows are redrawn only if a record changed.
			Boolean changed = (Boolean)result;

			if (!isCancelled()) {
				if (changed && owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
