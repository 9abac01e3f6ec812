/*
 * Drives each screen in MainActivity.SCREENS on its own Device through a row's context menu and
 * checks the results: rows written to the device's media store, the system default sounds, toasts
 * and the intents the screen starts. The group passed to UserActions.hold picks the entry. Going
 * by the assertions, group 1 sets a ringtone, 2 a notification sound, 3 an alarm sound and 4
 * shares. The permission test also follows the two question dialogs and the two results the screen
 * gets back. It checks that the job goes on once both are answered.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * A row's context menu sets its track as ringtone, notification or alarm sound, or shares it; the
 * options menu shares what plays.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	@Before
	public void startStreamHost() {
		StreamHostRule.start();
	}

	/**
	 * Gives the newest row, the sound set last; callers call it only after a row is expected.
	 */
	private static ContentValues lastSound(Device device) {
		return device.mediaStore.rows.get(device.mediaStore.rows.size() - 1);
	}

	@Test
	public void withPermissionATrackBecomesTheDefaultSound() {
		for (Class<? extends Activity> type : MainActivity.SCREENS) {
			// A new Device per screen keeps one screen's rows from counting toward the next
			// screen's checks.
			Device device = new Device();
			Activity screen = UserActions.open(device, type).get();
			shadowOf(device.app).grantPermissions(STORAGE);
			UserActions.hold(screen, 0, 1);
			device.settle();
			ContentValues sound = lastSound(device);
			assertEquals(type.getSimpleName(), "Pleci song 1", sound.getAsString(MediaStore.MediaColumns.TITLE));
			assertTrue(sound.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
			// The copy must hold the track's audio in the ringtones folder, so a length above 1000
			// bytes rules out an empty file.
			File copy = new File(sound.getAsString(MediaStore.MediaColumns.DATA));
			assertTrue(copy.getPath(), copy.length() > 1000);
			assertTrue(copy.getParent().endsWith(Environment.DIRECTORY_RINGTONES));
			// The expected default ringtone URI ends in the row count, so with one row it is the
			// external audio content URI followed by "/1".
			assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + device.mediaStore.rows.size(),
					RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE).toString());
		}
	}

	@Test
	public void withoutPermissionTheRequestsCarryTheJobOn() {
		for (Class<? extends Activity> type : MainActivity.SCREENS) {
			Device device = new Device();
			Activity screen = UserActions.open(device, type).get();
			AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
			// Write-settings access is refused and the storage permission is denied with a
			// rationale due, so the screen must ask about settings first and then about storage.
			shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
			shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
			shadowOf(device.app).denyPermissions(STORAGE);
			UserActions.hold(screen, 1, 2);
			AlertDialog settingsQuestion = (AlertDialog) ShadowDialog.getLatestDialog();
			settingsQuestion.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			device.settle();
			org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
			assertEquals(type.getSimpleName(), "android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
			// The screen starts the system's write-settings page for a result with request code
			// 50, and the result arrives at 137 once access has been allowed.
			assertEquals(50, settings.requestCode);
			shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
			shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
			device.settle();
			// On the first pass the storage question is already up after the settings result, so
			// only the second pass long-presses the row again. A denial writes no row and an
			// allowance writes one.
			for (boolean allow : new boolean[]{false, true}) {
				if (allow) {
					UserActions.hold(screen, 1, 2);
				}
				AlertDialog storageQuestion = (AlertDialog) ShadowDialog.getLatestDialog();
				assertTrue(type.getSimpleName(), storageQuestion != settingsQuestion && storageQuestion.isShowing());
				storageQuestion.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				device.settle();
				// Both storage requests come back with request code 2.
				assertEquals(2, UserActions.answerPermissions(screen, allow));
				device.settle();
				assertEquals(allow ? 1 : 0, device.mediaStore.rows.size());
			}
			// The one row written is the notification sound for row 1's track.
			assertTrue(lastSound(device).getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
			assertEquals("Pleci song 2", lastSound(device).getAsString(MediaStore.MediaColumns.TITLE));
			assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
		}
	}

	@Test
	public void aLiveStreamOrMissingStorageIsRefused() {
		for (Class<? extends Activity> type : MainActivity.SCREENS) {
			Device device = new Device();
			Activity screen = UserActions.open(device, type).get();
			shadowOf(device.app).grantPermissions(STORAGE);
			UserActions.hold(screen, 2, 3);
			assertEquals(type.getSimpleName(), "A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
			// External storage is removed only after the alarm attempt, so the ringtone on row 0
			// is refused for storage and not for being a live stream.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
			UserActions.hold(screen, 0, 1);
			assertEquals("No external storage to save the ringtone", ShadowToast.getTextOfLatestToast());
			device.settle();
			// Neither refusal writes a row, even after pending work settles.
			assertTrue(device.mediaStore.rows.isEmpty());
		}
	}

	@Test
	public void aRowOrWhatPlaysIsShared() {
		for (Class<? extends Activity> type : MainActivity.SCREENS) {
			Device device = new Device();
			Activity screen = UserActions.open(device, type).get();
			UserActions.hold(screen, 1, 4);
			Intent share = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, share.getAction());
			assertEquals(type.getSimpleName(), "Listening to Pleci song 2", share.getStringExtra(Intent.EXTRA_TEXT));
			// Tapping row 2 starts the live stream, so the options menu's share names the stream
			// and its address.
			UserActions.tap(screen, 2);
			device.settle();
			UserActions.choose(screen, R.id.share);
			share = shadowOf(screen).getNextStartedActivity();
			assertEquals("Listening to Pleci live stream http://localhost:8790/live", share.getStringExtra(Intent.EXTRA_TEXT));
		}
	}
}
