/*
 * Runs as one JUnit test under Robolectric with native graphics. It opens the launcher, finds the
 * named screen by its class's simple name in MainActivity.SCREENS, taps that row and builds the
 * screen from the intent the tap produced. Each step goes to UserActions, the Device or the
 * activity controller, and after each one show prints the window, any open dialog, the toast,
 * started activities and changed default sounds. Finally the decor view is drawn into a bitmap and
 * saved as a PNG.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command's host (see README): boots the launcher, opens the screen named by the
 * property host.screen, runs the steps of host.steps as a user would, printing what the screen
 * shows after each, and writes target/screenshots/SCREEN.png. Steps, separated by spaces:
 * tap:ROW, hold:ROW:GROUP (the row's context menu entry of that group), click:VIEW_ID,
 * menu:ITEM_ID, seek:MILLIS, wait:MILLIS, rotate, ok / cancel (the dialog's buttons), allow / deny
 * (the system's permission request). It also prints what the screen opens and the default sounds
 * as they change.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
	private ActivityController<? extends Activity> screen;
	private Device device;
	/**
	 * Last printed default uri per sound type, so show reports only changes.
	 */
	private final java.util.Map<Integer, Uri> sounds = new java.util.HashMap<>();

	@Test
	public void run() throws IOException {
		StreamHostRule.start();
		device = new Device();
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = launcher.getListView();
		String name = System.getProperty("host.screen", "Audio322861");
		int position = 0;
		// An unknown screen name runs past the end of SCREENS and fails with an index error.
		while (!MainActivity.SCREENS[position].getSimpleName().equals(name)) {
			position++;
		}
		System.out.println("== launcher");
		print(launcher.getWindow().getDecorView());
		shadowOf(list).performItemClick(position);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		screen = Robolectric.buildActivity(MainActivity.SCREENS[position], intent).setup();
		device.settle();
		show(name);
		// An unset or blank host.steps splits into one empty string, which is skipped.
		for (String step : System.getProperty("host.steps", "").trim().split("\\s+")) {
			if (step.isEmpty()) {
				continue;
			}
			String[] parts = step.split(":");
			// Fetched for each step because rotate replaces the activity.
			Activity activity = screen.get();
			switch (parts[0]) {
				case "tap":
					UserActions.tap(activity, Integer.parseInt(parts[1]));
					break;
				case "hold":
					UserActions.hold(activity, Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
					break;
				case "click":
					UserActions.click(activity, id(parts[1]));
					break;
				case "menu":
					UserActions.choose(activity, id(parts[1]));
					break;
				case "seek":
					UserActions.seek(activity, Integer.parseInt(parts[1]));
					break;
				case "wait":
					device.play(Long.parseLong(parts[1]));
					break;
				case "rotate":
					// Destroys and rebuilds the activity as a configuration change does; later
					// steps use the new instance.
					screen.recreate();
					break;
				// Presses a button on the most recent dialog, which must be a support-library
				// AlertDialog.
				case "ok":
				case "cancel":
					((AlertDialog) ShadowDialog.getLatestDialog()).getButton(parts[0].equals("ok")
							? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
					break;
				case "allow":
				case "deny":
					device.settle();
					UserActions.answerPermissions(activity, parts[0].equals("allow"));
					break;
				default:
					throw new IllegalArgumentException("Unknown step " + step);
			}
			device.settle();
			show(step);
		}
		File screenshot = new File("target/screenshots/" + name + ".png");
		screenshot.getParentFile().mkdirs();
		View decor = screen.get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(screenshot)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: " + screenshot.getAbsolutePath());
	}

	/**
	 * Finds an id by its field name in R.id, e.g. click:row_title uses R.id.row_title; an unknown
	 * name becomes an IllegalArgumentException.
	 */
	private static int id(String name) {
		try {
			return R.id.class.getField(name).getInt(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("No view or menu id " + name);
		}
	}

	/**
	 * Consumes the toast record and the started-activity queue, so each toast or started activity
	 * is reported only once.
	 */
	private void show(String step) {
		System.out.println("== " + step);
		print(screen.get().getWindow().getDecorView());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("-- dialog");
			print(dialog.getWindow().getDecorView());
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
		}
		// Peek, then get, drains the queue; permission requests appear here as intents carrying
		// the requested names.
		for (Intent opened = shadowOf(screen.get()).peekNextStartedActivity(); opened != null;
				opened = shadowOf(screen.get()).peekNextStartedActivity()) {
			shadowOf(screen.get()).getNextStartedActivity();
			String[] permissions = opened.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
			System.out.println(permissions != null ? "-- asks for " + String.join(", ", permissions)
					: "-- opens: " + opened.getAction() + " " + (opened.getStringExtra(Intent.EXTRA_TEXT) != null
					? opened.getStringExtra(Intent.EXTRA_TEXT) : opened.getDataString()));
		}
		for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen.get(), type);
			// put returns the previous uri, so a line is printed only when a default is new or has
			// changed.
			if (sound != null && !sound.equals(sounds.put(type, sound))) {
				// Media-store ids are taken as one-based positions in the Device's rows, e.g. an
				// id of 3 reads rows.get(2).
				ContentValues row = device.mediaStore.rows.get((int) ContentUris.parseId(sound) - 1);
				System.out.println("-- default " + (type == RingtoneManager.TYPE_RINGTONE ? "ringtone"
						: type == RingtoneManager.TYPE_NOTIFICATION ? "notification sound" : "alarm sound")
						+ ": " + row.getAsString(MediaStore.MediaColumns.TITLE) + " (" + sound + ")");
			}
		}
	}

	/** The visible texts of a window in layout order, its controls in brackets. */
	private static void print(View view) {
		// Hidden and gone views are skipped together with their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		} else if (view instanceof SeekBar) {
			SeekBar bar = (SeekBar) view;
			System.out.println("   [seek bar " + bar.getProgress() + "/" + bar.getMax() + (bar.isEnabled() ? "" : ", disabled") + "]");
		} else if (view.getContentDescription() != null && view.isClickable()) {
			System.out.println("   [" + view.getContentDescription() + "]");
		}
		// Activation spreads to child views, so only the outermost activated view is marked.
		if (view.isActivated() && !((View) view.getParent()).isActivated()) {
			System.out.println("   (current)");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
