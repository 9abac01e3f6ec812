/*
 * Runs an audio playlist screen: it lists the tracks in a RecyclerView, drives playback through a
 * bound AudioService, and loads, expands and saves the playlist through a separate playlist
 * manager service. onCreate either builds the playlist from resource arrays or asks the manager to
 * load it. onStart binds the playback service and registers broadcast receivers, and onStop undoes
 * both. The playback connection and PlaylistManagerReceiver reconcile the activity's playlist with
 * the service's, and AudioServiceReceiver mirrors service state into the seek bar, buttons and
 * status text. Shuffle and repeat modes are persisted in shared preferences, and context-menu
 * groups route to ringtone, share, cache and track-info actions.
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

/**
 * Serves as its own click listener and as the adapter's row-click and context-menu callbacks;
 * updatePlaylistView passes this instance to PlaylistAdapter for all three roles.
 */
public class Audio322861 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
	private static boolean logEnabled = true;
	/**
	 * Shared by every instance of the activity; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Set only by onToolbarSwatchReady when it receives a real color (not -1), and then used as
	 * the music controls background.
	 */
	private int toolbarColor;
	/**
	 * Holds the last text passed to setStatusText; it is saved and restored with instance state
	 * and compared against the no_track string by the service receiver.
	 */
	private String statusText;
	/**
	 * Assigned when the playback connection completes and cleared in onDestroy; nearly every
	 * handler null-checks it because clicks and broadcasts can arrive before the connection
	 * completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Set by cacheConnection; when it is null, the cache menu actions fall back to starting
	 * AudioCacheService with explicit intents.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Inflated once for dialog 2 in onCreateDialog, filled in onPrepareDialog, and read for its
	 * scroll offset in onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info description; showTrackInfo resets it to 0, and it is
	 * restored across recreation only while the dialog is showing.
	 */
	int trackInfoScrollY;
	/**
	 * These strings are exactly what dialog 2 displays; each is saved and restored by key, so a
	 * recreated activity can show the dialog again without repeating the lookup.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track-info lookup is pending; it is saved as a parcelable under
	 * "GettingTrackInfo", and onCreate treats its presence as a pending dialog.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running lookup task; the progress dialog's cancel listener and onDestroy both cancel it with
	 * interruption.
	 */
	TrackInfoTask trackInfoTask;
	// url of a stream whose metadata could not be read
	volatile String lastBadHtml;
	/**
	 * True when the resource track arrays need expansion by the manager. It selects a manager load
	 * over a direct resource build, and it gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next service connection or playlist view update starts track 0 and then clears
	 * the flag.
	 */
	private boolean pendingRefresh;
	// if configuration changed, retain member vars
	private boolean retainedConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action whose action view is expanded to show progress; it is null before the menu
	 * exists or when the refresh item has been removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a progress request made before the menu existed; onCreateOptionsMenu replays it,
	 * and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is open; the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * May become the very same object the service holds, because onServiceConnected adopts the
	 * service's instance when the two lists match.
	 */
	private Playlist playlist;
	private CacheStore cacheStore;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Stays -1 until onCreate resolves it through AppInfo.
	 */
	int appNameId = -1;
	/**
	 * The ringtone request that is parked while permission flows run. Types 1, 2 and 3 mean
	 * ringtone, notification and alarm, and they equal both the context-menu group ids and the
	 * permission request codes; -1 means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	/**
	 * Overwritten in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is reused, so rapid messages replace its text instead of stacking separate
	 * toasts.
	 */
	private Toast toast = null;
	private int activeColor = 0xdfffffff; // default button icon color for Toolbar
	private int inactiveColor = 0xdfffffff; // disabled button icon color for Toolbar
	/**
	 * serviceBinding is set before bindService so that onStart does not bind twice while a
	 * connection is still pending; onStop clears both flags when it unbinds.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate both the context-menu entries and their handling in onContextItemSelected;
	 * shareInMenu keeps the share action on the toolbar.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;
	/**
	 * Phase toggled by the blinker on each tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Created on the thread that constructs the activity, and used to post dialog work from lookup
	 * callbacks.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * On connect, takes the service from the binder and refreshes the seek bar. It then reconciles
	 * playlists: a non-empty service list that matches ours replaces ours, so both share one
	 * object, and an absent or empty service list receives ours. Finally, a pending refresh starts
	 * track 0.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Assumes the binder is a LocalBinder; any other binder type throws ClassCastException
			// here.
			audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
			serviceBound = true;
			bindSeekBar();
			checkSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopting the service's instance means that index and state changes made by
					// the service show up directly in this list's adapter.
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setResumeOnStart(refreshCacheState());
						refreshCacheState();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no tracks, so this activity's list becomes the one the
					// service plays.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setResumeOnStart(refreshCacheState());
				}
				refreshCacheState();
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, asks the cache service to load the "Audio322861_cache.dat" state file; on
	 * disconnect, drops the cache store.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.requestLoad("Audio322861_cache.dat");
			refreshCacheState();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheStore = null;
			refreshCacheState();
		}
	};

	/**
	 * Each tick shows the current-time view when blinkOn is true and hides it otherwise, then
	 * flips blinkOn. Because blinkOn starts false, the first tick hides the time. stopBlinking
	 * makes it visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the service once per second while it plays and reposts itself through the seek bar's
	 * queue; polling ends on the first tick that finds the service not playing. A position of -1
	 * means the position is unknown, and the label then shows 0:00.
	 */
	private Runnable seekRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekRunnable, 1000L);
					}
					return;
				}
				checkSeekBar();
			}
		}
	};

	/**
	 * Builds the share text: the title followed by whichever of album, artist and year are
	 * present, in parentheses and comma-separated, plus the uri for remote items. For example,
	 * title "Song", album "A", artist "B" and no year give "Song (A, B)". With no title the uri
	 * alone is used. The result always passes through the listening_to format string.
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		String title = "";
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				String label = audioItem.title;

				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					label += " (";
					if (hasAlbum) {
						label += album;
						if (hasArtist) {
							label += ", " + artist;
						}
						if (hasYear) {
							label += ", " + year;
						}
					} else {
						if (hasArtist) {
							label += artist;
							if (hasYear) {
								label += ", " + year;
							}
						} else {
							if (hasYear) {
								label += year;
							}
						}
					}
					label += ")";
				}

				// Remote items add their uri after a space so the shared text carries a link to
				// the stream.
				if (audioItem.isRemote()) {
					if (label.length() > 0) {
						label += " ";
					}
					label += audioItem.uri;
				}
				title = label;
			} else {
				if (audioItem.uri != null && audioItem.uri.length() > 0) {
					title = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Parks the request, then checks storage-write permission. If permission is missing, it either
	 * explains through a dialog and then requests, or requests directly; the request code equals
	 * the type, so onRequestPermissionsResult can map it back. If permission is granted, it maps
	 * type 1, 2 or 3 to a RingtoneManager type at once and clears the parked request.
	 */
	private void requestSetRingtone(int type, int position) {
		pendingType = type;
		pendingIndex = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// True after an earlier denial; the dialog's OK button requests again, while Cancel or
			// dismissal drops the parked request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// show explanation to the user and then request
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(
									Audio322861.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingType = -1;
							pendingIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
				return;
			}
			// the request code is returned in onRequestPermissionsResult
			ActivityCompat.requestPermissions(
					this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			return;
		}
		// Types outside 1 to 3 fall through without any action, but the parked request is still
		// cleared below.
		switch (type) {
		case 1:
			setRingtone(position, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtone(position, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Asks the manager to LOAD the saved JSON playlist. maxAgeMillisecs is 86400000 (24 hours)
	 * from onCreate and onRestart, or 0 from onCreate while a track-info dialog is open or
	 * pending. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void startPlaylistLoad(long maxAgeMillisecs) {
		Intent intent = new Intent("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322861.PlaylistManager.action.LOAD",
				null, this, Audio322861_PlaylistManager.class);
		intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME",
				"Audio322861_playlist.json");
		intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Fills the dialog fields from the item and optional stream metadata. With real metadata, a
	 * non-empty song title is appended after a blank line, and five stats lines are built: online
	 * or offline (status non-zero means online), current and unique listeners, peak, max and
	 * bitrate. Artist, album and year are always blanked here.
	 */
	private void setTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
		String shoutcast;
		// Compares by reference against the shared empty instance, so only that exact object
		// counts as "no metadata".
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? audioItem.title + separator + separator + metadata.getSongTitle() : audioItem.title;
			shoutcast = new StringBuilder()
					.append(getString(metadata.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners)).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							metadata.peakListeners)).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							metadata.maxListeners)).append(separator)
					.append(getString(R.string.metadata_bitrate,
							metadata.bitrate)).toString();
		} else {
			trackInfoTitle = audioItem.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Clears the pending-lookup state right away, then posts the dialog switch to the handler. The
	 * posted work removes progress dialog 3, fills the fields, resets the scroll and shows dialog
	 * 2, all on the handler's thread.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(audioItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					shouldFetchMetadata(audioItem.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL resets the icon and uses the inactive color, and SHUFFLE keeps the icon with the
	 * active color; any other mode resets to inactive and returns early.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's list, reshuffling it on SHUFFLE, and then to the
	 * service's list. The mode is saved as PLAYLIST_MODE with a synchronous commit, and a toast
	 * appears only when a message is given; the menu paths pass null.
	 */
	private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
		if (playlist != null) {
			playlist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
			// The service's list is reshuffled only when there is no activity list or its order
			// differs from ours; when both fields hold the same object, the shuffle above has
			// already set that order.
			if (mode == Playlist.PlaylistMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the inactive color, ONE_TRACK shows the repeat-one icon
	 * in the active color, and ALL_TRACKS shows the plain icon in the active color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates the service first, then the activity's list and the indicator, and saves REPEAT_MODE
	 * with a synchronous commit.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; Back or an
	 * outside tap goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause appears only when playback is on and the
	 * service is playing this screen's list, so playback of a different list still shows play
	 * here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isServicePlaylistCurrent();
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
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	private static boolean refreshPlayingState() {
		return true;
	}

	/**
	 * True only when a cache service is bound, the url is non-empty, and the file at the service's
	 * cache path for that url exists.
	 */
	private boolean isCached(String url) {
		return cacheService != null && url != null && url.length() > 0
				&& new File(cacheService.getFilePath(url)).exists();
	}

	/**
	 * A null url, or the last stream whose metadata failed, is not fetched again.
	 */
	private boolean shouldFetchMetadata(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Parks the request and asks the user to grant write-settings access. OK opens the system
	 * MANAGE_WRITE_SETTINGS screen for this package with request code 50, where onActivityResult
	 * resumes; Cancel or dismissal drops the parked request.
	 */
	private void requestWriteSettings(int type, int position) {
		pendingType = type;
		pendingIndex = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.Syrefen.Burung.Pleci.Lombok.Terbaru"));
							startActivityForResult(intent, 50);
							return;
						}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}

	// hands the new playlist to the service, keeping its current track if possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Compares the service's list with the activity's playlist field, which the shown callers
		// have already set to newPlaylist. When the two differ and the service list does not match
		// the new one, the method returns and the service keeps its own list. Otherwise the
		// service's current position is carried into the new list, the player state is copied, and
		// the service receives the new list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service index is trusted only if it still points at the service's
					// current item. Otherwise the method looks that item up in the new list, first
					// by item and then by uri. If both lookups give -1, the new list keeps its own
					// index.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the live player state so that rows drawn from the new list show the same
				// playing or paused state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * Null or empty text is ignored; otherwise the shared Toast is created once and its text
	 * replaced.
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

	private static boolean checkSeekBar() {
		return false;
	}

	/**
	 * A color of -1 means the toolbar theme's text color is used, and if no theme is found the
	 * previous activeColor stays. The inactive color is the theme's secondary variant of the
	 * active color, or equals it when there is no theme. The shuffle and repeat indicators start
	 * inactive until their update methods recolor them by mode.
	 */
	private void applyControlColors(int color) {
		if (color == -1) {
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, theme), activeColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(activeColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position holds an
	 * item, the item is not a live stream, and the device has telephony for the ringtone type;
	 * each failure shows a toast and stops. On success, it hands the item, folder and type to
	 * SetRingtoneService.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// A device without a phone radio cannot use a call ringtone, but notification
					// and alarm sounds are still allowed.
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	private void setTotalTime(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	private static boolean refreshNowPlaying() {
		return true;
	}

	/**
	 * Starts the track only when the adapter has an item at the position and the service is
	 * connected. Resume-on-start is turned off and a play intent carries TRACK_INDEX.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setResumeOnStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached title view makes bindSeekBar look it up again and refresh the
			// now-playing text, because it writes status only when this field is null.
			trackTitleView = null;
			// Without a binding, the play intent also binds, and onServiceConnected then wires the
			// seek bar; with a binding, the seek bar is wired now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			bindSeekBar();
		}
	}

	private void setCurrentTime(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private static boolean refreshCacheState() {
		return false;
	}

	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException, and the shown callers pass only those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * The text is kept in statusText so that onSaveInstanceState can restore it after recreation.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Builds an empty playlist template with the fixed id, the saved modes and this class name. It
	 * parks the template in the manager's static slot before sending EXPAND with the resource
	 * array ids. SAVE_AFTER_EXPANDING asks the manager to write the result to the JSON file, and
	 * refresh progress stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322861.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio322861_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio322861/playlist_804323_697570_322861";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.playlistMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.className = getClass().getName();
		Audio322861_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio322861_track_files);
		intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio322861_track_titles);
		intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio322861_track_descriptions);
		intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio322861_track_types);
		intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME",
				"Audio322861_playlist.json");
		intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps the playlist in place. It then scrolls
	 * to the "listIndex" position that saveListState stored in this activity's own preferences.
	 */
	private void updatePlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio322861));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (pendingRefresh && playlist != null && audioService != null) {
			boolean isCurrent = playlist.matches(audioService.getPlaylist());
			// Reads as stopped OR (paused AND not this list). So a stopped service, or one paused
			// on another list, starts track 0, while a pause on this list is left alone.
			if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
				playTrackAt(0);
			}
			pendingRefresh = false;
		}
	}

	/**
	 * A fixed, named preferences file for the shuffle and repeat modes, unlike getPreferences used
	 * for list position, which is scoped to this activity class.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * With preferences present, the result is the stored mode name or OFF. Enum valueOf throws
	 * IllegalArgumentException for a stored string that is not a constant name. The playlist,
	 * service and OFF fallbacks apply only when the preferences object is null.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences preferences = getAudioPreferences();
		Playlist.RepeatMode mode;
		if (preferences != null) {
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same scheme as getSavedRepeatMode, with SEQUENTIAL as the default and the same valueOf
	 * failure on an unknown stored name.
	 */
	private Playlist.PlaylistMode getSavedShuffleMode() {
		SharedPreferences preferences = getAudioPreferences();
		Playlist.PlaylistMode mode;
		if (preferences != null) {
			mode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.playlistMode;
			}
			if (audioService != null) {
				return audioService.getPlaylistMode();
			}
			mode = Playlist.PlaylistMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Saves the first fully visible row, along with the player state name and current track index
	 * when a playlist exists.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is completely visible, as with an empty list, so position 0 is saved
			// instead.
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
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
	 * The common gate for controls that should act on the service only while it holds a list
	 * matching this screen's.
	 */
	private boolean isServicePlaylistCurrent() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Restores visibility after stopping, so the blinker never leaves the time label hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * From API 23, changing system sounds needs the special write-settings grant; earlier versions
	 * need nothing extra.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE counts as none,
	 * which hides the ringtone menu entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it sets a flag that
	 * onCreateOptionsMenu replays.
	 */
	private void startRefreshProgress() {
		boolean startWhenReady;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		} else {
			// the menu item is not there yet, start once it is
			startWhenReady = true;
		}
		startProgressWhenReady = startWhenReady;
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Clearing the flag keeps a recreated menu from restarting the progress display.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Always looks the seek bar up again, since onStop drops the reference. When the service holds
	 * this list, it enables the bar, fills position, duration and labels once the service is
	 * prepared, starts polling if playing, attaches the drag listener and updates the buttons.
	 * Otherwise the bar is just disabled.
	 */
	private void bindSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServicePlaylistCurrent()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setStatusText(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String time;
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							// A drag while the service plays a different list only moves the label
							// and does not seek that list.
							if (isServicePlaylistCurrent()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
		}
	}

	/**
	 * Parks the current playlist in the manager's static slot and then sends SAVE to write the
	 * JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322861.PlaylistManager.action.SAVE",
				null, this, Audio322861_PlaylistManager.class);
		intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.FILENAME",
				"Audio322861_playlist.json");
		Audio322861_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Reads the modes from saved preferences rather than from the playlist, so the indicators
	 * match what the next load will apply.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getSavedShuffleMode());
		updateRepeatIndicator(getSavedRepeatMode());
	}

	/**
	 * Negative positions, such as a row that no longer has an adapter position, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action and the item id carries the row position, which
	 * onContextItemSelected reads back. Group 6 is track info, 1 ringtone (only with telephony), 2
	 * notification, 3 alarm and 4 share. An invalid position adds nothing.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio322861_activity_title);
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
	 * Class names of parent activities, taken from a string array resource, for the base
	 * activity's navigation handling.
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 comes from requestWriteSettings. If the grant is now present and a request is
	 * parked, requestSetRingtone runs again and may still ask for storage permission; if not, the
	 * parked request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					requestSetRingtone(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this list to the service and starts it at the list's current index, or 0 without
	 * a list. Prev and next drive the service only when it holds this list; otherwise they just
	 * move this list's index and redraw the rows, without playback. Shuffle toggles from the saved
	 * mode, and repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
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
				if (isServicePlaylistCurrent()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isServicePlaylistCurrent()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				if (getSavedShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
				}
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getSavedRepeatMode();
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
						break;
				}
			}
		}
	}

	/**
	 * The item id is the row position and the group id selects the action. Groups 1 to 3 need
	 * write-settings access first and storage permission afterwards. Group 4 shares a text label,
	 * and group 6 opens the track-info progress dialog, whose preparation starts the lookup.
	 * Groups 11 to 19 act on the cache or playback for that row.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				Intent intent = null;
				boolean changed = false;
				// "break menuGroups" leaves both switches and reaches the final return true. A
				// plain break inside the inner switch runs the lines after that switch and then
				// returns true.
				menuGroups:
				switch (groupId) {
					case 1:
						if (ringtoneEnabled) {
							// When write access is missing, the permission screen comes first, and
							// onActivityResult resumes this same request afterwards.
							if (canWriteSettings()) {
								requestSetRingtone(1, itemId);
								return true;
							}
							requestWriteSettings(1, itemId);
							return true;
						}
						break;
					case 2:
						if (notificationEnabled) {
							if (canWriteSettings()) {
								requestSetRingtone(2, itemId);
								return true;
							}
							requestWriteSettings(2, itemId);
							return true;
						}
						break;
					case 3:
						if (alarmEnabled) {
							if (canWriteSettings()) {
								requestSetRingtone(3, itemId);
								return true;
							}
							requestWriteSettings(3, itemId);
							return true;
						}
						break;
					case 4:
						if (shareEnabled) {
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(itemId);
								if (audioItem != null) {
									String label = buildTrackLabel(audioItem);
									String text = label.length() == 0
											? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId))
											: label;
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, text);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
								return true;
							}
						}
						break;
					default:
						{
							switch (groupId) {
								// Group 11 downloads and autoplays, and group 12 only downloads.
								// Both skip live streams and non-cacheable items, calling the
								// bound cache service when there is one and otherwise starting it
								// with a DOWNLOAD intent.
								case 11:
									if (playlist != null) {
										AudioItem audioItem = playlist.getItem(itemId);
										if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
											if (cacheService != null) {
												cacheService.downloadItem(audioItem.uri, false, true);
												break;
											}
											Intent downloadIntent = new Intent("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FROM_URI",
													audioItem.uri);
											downloadIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.AUTOPLAY",
													true);
											startService(downloadIntent);
											break;
										}
									}
									break menuGroups;
								case 12:
									if (playlist != null) {
										AudioItem audioItem = playlist.getItem(itemId);
										if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
											if (cacheService != null) {
												cacheService.downloadItem(audioItem.uri, false, false);
												return true;
											}
											Intent downloadIntent = new Intent("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FROM_URI",
													audioItem.uri);
											downloadIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.AUTOPLAY",
													false);
											startService(downloadIntent);
											return true;
										}
									}
									break menuGroups;
								case 13:
									if (playlist != null && cacheService != null) {
										AudioItem audioItem = playlist.getItem(itemId);
										if (audioItem != null) {
											cacheService.cancelDownload(audioItem.uri);
											return true;
										}
									}
									break menuGroups;
								case 14:
								case 15:
									playTrackAt(itemId);
									break;
								// Pause and stop act only when the service holds this list and the
								// row is its current track; otherwise nothing is sent.
								case 16:
									if (audioService != null && playlist != null
											&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
										audioService.playerType = 0;
										audioService.setResumeOnStart(false);
										startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
										return true;
									}
									break menuGroups;
								case 17:
									if (audioService != null && playlist != null
											&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
										audioService.playerType = 0;
										audioService.setResumeOnStart(false);
										startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
										return true;
									}
									break menuGroups;
								// For the service's current track, playback seeks to 0 and the
								// cached size is zeroed; for any other row, only the size is
								// zeroed, and that needs a cache service. The list is redrawn when
								// something changed.
								case 18:
									if (audioService != null && playlist != null) {
										if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
											audioService.playerType = 0;
											audioService.setResumeOnStart(false);
											audioService.seekTo(0);
											if (cacheService != null) {
												cacheService.setItemSize(playlist.getUri(itemId), 0);
											}
											changed = true;
										} else if (cacheService != null) {
											cacheService.setItemSize(playlist.getUri(itemId), 0);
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
									break menuGroups;
								// Deletes the cached file through the bound service, or through a
								// DELETE intent when none is bound.
								case 19:
									if (playlist != null) {
										AudioItem audioItem = playlist.getItem(itemId);
										if (audioItem != null) {
											if (cacheService != null) {
												cacheService.deleteCachedFile(audioItem.uri);
												return true;
											}
											Intent deleteIntent = new Intent("com.Syrefen.Burung.Pleci.Lombok.Terbaru.AudioCache.action.DELETE",
													null, getApplicationContext(), AudioCacheService.class);
											deleteIntent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.FROM_URI",
													audioItem.uri);
											startService(deleteIntent);
											return true;
										}
									}
									break menuGroups;
								default:
									return super.onContextItemSelected(item);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						}
				}
			} else if (playlist != null) {
				// Remembering the item before showDialog lets onPrepareDialog for dialog 3 find it
				// and start the lookup.
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					trackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Inflates the controls, wires the click listeners, sets up the list and restores saved dialog
	 * and status state. When the manager is idle, an expandable playlist is loaded from JSON, and
	 * a plain one is built straight from the resource arrays. When the manager is busy, its result
	 * arrives through the receiver registered in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio322861_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			// If inflation yields no view, the stub is hidden so no empty space is reserved.
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup that was running during recreation counts as a pending dialog, which later
			// selects max age 0 for the load.
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		pendingRefresh = false;
		// Starting another load while the manager is still loading or expanding is avoided; the
		// running operation's broadcast delivers the list instead.
		if (!Audio322861_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio322861_track_types,
					R.array.Audio322861_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours; 0 is passed instead when a track-info dialog is showing
				// or pending.
				startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Audio322861/playlist_804323_697570_322861";
				Playlist.Builder resourceBuilder = builder.addTracks(this, R.array.Audio322861_track_files,
						R.array.Audio322861_track_titles,
						R.array.Audio322861_track_descriptions,
						R.array.Audio322861_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.playlistMode = getSavedShuffleMode();
				resourceBuilder.repeatMode = getSavedRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				updatePlaylistView();
			}
		} else {
			// On a fresh start the flags are recomputed; after recreation they were already
			// restored from the bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio322861_track_types,
						R.array.Audio322861_track_files);
			}
			if (Audio322861_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		// The volume keys control media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// Theme-derived colors apply until onToolbarSwatchReady supplies the toolbar's colors.
		applyControlColors(-1);
	}

	/**
	 * Dialog 2 is the track-info view, kept in trackInfoView for onPrepareDialog. Dialog 3 is an
	 * indeterminate progress dialog; cancelling it stops the running task and removes the dialog,
	 * so it is built fresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			case 3:
				{
					ProgressDialog dialog = new ProgressDialog(this);
					dialog.setMessage(getString(R.string.getting_track_info));
					dialog.setIndeterminate(true);
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(3);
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
	 * When shareInMenu is set, share stays a toolbar action with its icon; otherwise it is
	 * removed. Refresh is kept only when needRefreshAction is set, and any progress requested
	 * earlier is replayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareInMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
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
	 * Cancels a running lookup with interruption and drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	/**
	 * Refresh saves the list position before expanding. Repeat entries act only when a playlist
	 * exists. The shuffle entries return false, so the base class also sees them; stop sends the
	 * service's stop action.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// Scrolls to the track the service plays from this list; says so when there is none.
				if (isServicePlaylistCurrent() && !audioService.isStopped()) {
					layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
					handled = true;
					break;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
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
				{
					String text = "";
					// Prefers the service's now-playing text, plus the uri for a remote item, when
					// the service is prepared; otherwise it uses the label of this list's current
					// item.
					if (audioService != null && audioService.isPrepared()) {
						String nowPlaying = audioService.getNowPlayingText();
						if (nowPlaying != null && nowPlaying.length() > 0
								&& !nowPlaying.equals(getString(R.string.no_track))) {
							text = getString(R.string.listening_to, nowPlaying);
						}
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null && currentItem.isRemote()) {
							if (text.length() > 0) {
								text = text + " ";
							}
							text = text + currentItem.uri;
						}
					} else if (playlist != null && playlist.getCurrentIndex() != -1) {
						text = buildTrackLabel(playlist.getCurrentItem());
					}
					// With nothing else to say, the app's own name goes into the listening_to
					// format.
					String shareText = text.length() == 0
							? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : text;
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(intent);
					handled = true;
					break;
				}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves list position and player state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		retainedConfig = false;
	}

	/**
	 * For dialog 2, each section's heading, divider and text are hidden when its value is empty,
	 * and a missing title shows track_has_no_title. For dialog 3, preparation starts the lookup
	 * that matches the item: stream metadata, an asset file or a remote file.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
				} else {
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
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
				} else {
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
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
				} else {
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
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
				} else {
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
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
						// Posted so the saved offset is applied after the view has been laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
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
				return;
			}
		} else if (id == 3) {
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				// Live streams fetch stream metadata unless their url is the last one that failed;
				// in that case the empty metadata is shown at once.
				if (audioItem.type.isLiveStream()) {
					if (shouldFetchMetadata(audioItem.uri)) {
						trackInfoItem = audioItem;
						MetadataTask metadataTask = new MetadataTask(new Audio322861ItemCallback(this, audioItem));
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{audioItem.uri});
						return;
					}
					showTrackInfo(audioItem, StreamMetadata.empty());
					return;
				}
				trackInfoItem = audioItem;
				TrackInfoCallback tagListener = new Audio322861TrackInfoCallback(this, audioItem);
				if (audioItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(tagListener);
					trackInfoTask = assetTask;
					try {
						String url = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// A folder of "audio" and uri "a.mp3" gives "audio/a.mp3"; a null or empty
						// folder leaves the uri as is.
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						// The asset could not be opened, so the pending state is cleared and the
						// fallback is posted rather than run during preparation.
						if (handler != null) {
							handler.post(new Audio322861FallbackRunnable(this, audioItem));
						}
						return;
					}
				}
				// Any other item is read from its uri by a RemoteInfoTask; the stored task lets
				// the dialog's cancel listener stop it.
				RemoteInfoTask fileTask = new RemoteInfoTask(tagListener);
				trackInfoTask = fileTask;
				fileTask.execute(new String[]{audioItem.uri});
				return;
			}
			// With no item to look up, the progress dialog is removed and the lookup reported as
			// failed; this is posted rather than done during preparation.
			if (handler != null) {
				handler.post(new Audio322861ErrorRunnable(this));
			}
		}
	}

	/**
	 * Checks the submenu entries that match the saved modes each time the menu is about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getSavedRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the ringtone types from requestSetRingtone. A grant applies the parked
	 * index, and a denial or an empty result array (an interrupted request) does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared for every code, including ones passed to super, so no request stays parked.
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * For expandable playlists, asks the manager for its status: EXPANDED triggers a new
	 * expansion, and SAVED reloads the JSON with a 24-hour max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio322861_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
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
		retainedConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys must match those read in onCreate. The scroll offset is stored only while dialog 2
	 * is showing; otherwise onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
	 * Binds the service with a START intent unless it is already bound or binding. Each receiver
	 * is created and registered only if absent, and onStop unregisters them. Until the connection
	 * completes, bindSeekBar leaves the bar disabled, and the connection callback wires it again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.Syrefen.Burung.Pleci.Lombok.Terbaru.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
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
			IntentFilter filter = new IntentFilter("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322861.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322861.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322861.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322861.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		bindSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the cache task, stops blinking, unbinds, and unregisters all three receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio322861_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// The paused blinking stops here; binding again on the next start restarts it.
		stopBlinking();
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			// Clearing both flags lets the next onStart bind again.
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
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
		// Views are looked up again on the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * A color of -1 means no toolbar color, so the controls keep their background; the text color
	 * goes to applyControlColors, where -1 also means the theme value is used.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyControlColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.Syrefen.Burung.Pleci.Lombok.Terbaru.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED replace the activity's list with the manager's, reapply the saved modes,
	 * sync and update the service, and redraw. LOADED also saves the list and refreshes playback
	 * state, while EXPANDED stops the refresh progress. NOT_LOADED falls back to expanding from
	 * resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean loaded = "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322861.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action);
			boolean updateService = true;
			if (loaded) {
				// Evaluated before the playlist field is replaced, so the match is tested against
				// the list that was showing. The service is updated only when it is connected and
				// holds no list or that matching one.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.PlaylistMode shuffleMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio322861_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The manager's copy may carry other modes, so the saved preferences override
					// them.
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateModeIndicators();
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					refreshPlayingState();
					bindSeekBar();
					checkSeekBar();
					if (audioService != null && isServicePlaylistCurrent()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					refreshCacheState();
				}
				return;
			}
			if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322861.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.PlaylistMode shuffleMode = getSavedShuffleMode();
				Playlist expandedPlaylist = Audio322861_PlaylistManager.getPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateModeIndicators();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					refreshCacheState();
				}
				stopRefreshProgress();
				return;
			}
			// The condition reduces to the action being ERROR. Only ERROR_EXPANDING stops the
			// progress display; the other statuses return without action.
			if (!"com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322861.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.Syrefen.Burung.Pleci.Lombok.Terbaru.Audio322861.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// An unknown status name makes valueOf throw IllegalArgumentException.
				String status = intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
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
		public void onReceive(Context context, Intent intent) {
			refreshCacheState();
		}
	}

	/**
	 * Every broadcast is ignored unless the service holds this screen's list, so playback of
	 * another list never moves these controls. After any state change the rows are redrawn so they
	 * reflect the new state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isServicePlaylistCurrent()) {
				return;
			}
			if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.STATE");
				intent.getIntExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows pause, stops blinking and resets the time to 0:00; Stopped
					// resets the bar, shows play and blanks the status unless it reads no_track.
					case Preparing:
						if (audioService != null) {
							setStatusText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setStatusText("");
						}
						break;
					// Playing rebinds the seek bar, which restarts the one-second polling; Paused
					// shows play and blinks the time.
					case Playing:
						refreshPlayingState();
						bindSeekBar();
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
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing extra moves the bar to 0.
					int position = intent.getIntExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
					return;
				}
				checkSeekBar();
				return;
			}
			if ("com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				refreshNowPlaying();
				String text = intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text arriving while the service is
				// stopped is blanked, unless the status already reads no_track.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setStatusText(text);
				return;
			}
			// The condition reduces to the action being ERROR; the service's error message
			// replaces the status text.
			if (!"com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.TRACK_CHANGED".equals(action)
					&& "com.Syrefen.Burung.Pleci.Lombok.Terbaru.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.Syrefen.Burung.Pleci.Lombok.Terbaru.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	// brings the cache states of the playlist items in line with the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before the task runs; the background thread reads the playlist and both services
		 * through it.
		 */
		Audio322861 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				// Without caching, every downloaded flag is cleared, as it also is for a missing
				// file.
				boolean storageReady = CachePrefs.isCachingEnabled();
				boolean downloadAllowed = CachePrefs.isDownloadEnabled();
				if (activity.audioService != null) {
					boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service is on another list, items are compared against
					// AudioItem.empty() instead of the service's item.
					AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					// When the service is bound, each item's cache state is brought in line with
					// the player: stale downloaded flags are cleared, queued items restart
					// downloading, and any item showing PLAYING or STREAMING that is not the
					// service's current one becomes STOPPED.
					int count = activity.playlist.size();
					changed = false;
					// Cancellation ends the loop early, so the result covers only the items
					// processed so far.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean matches = audioItem.isSameAs(currentItem);
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.downloaded && !(storageReady && activity.isCached(url))) {
									activity.cacheService.setItemDownloaded(url, false);
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.downloadItem(audioItem.uri, false, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!isCurrent || !matches)) {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current item gets STREAMING, PLAYING or PAUSED to
							// match the service, and any other service state leaves its status
							// unchanged.
							if (isCurrent && matches) {
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newStatus = CacheItem.CacheState.STREAMING;
									} else {
										newStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemStatus(url, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// With no service bound, only the downloaded flags are corrected.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).downloaded
									&& !(storageReady && activity.isCached(url))) {
								activity.cacheService.setItemDownloaded(url, false);
								changed = true;
							}
						}
					}
				}
			}
			// Boxed into the Boolean that onPostExecute unboxes.
			return changed;
		}

		@Override
		protected final void onCancelled() {}

		/**
		 * Redraws the list only when the task was not cancelled and at least one item changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
