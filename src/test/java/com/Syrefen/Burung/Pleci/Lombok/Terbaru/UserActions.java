package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * What a user does on a screen, through the screen's own views and menus.
 */
final class UserActions {
	private UserActions() {}

	/** Opens a screen as the launcher does and lets it load its list. */
	static <A extends Activity> ActivityController<A> open(Device device, Class<A> screen) {
		ActivityController<A> controller = Robolectric.buildActivity(screen).setup();
		device.settle();
		return controller;
	}

	static View row(Activity screen, int position) {
		RecyclerView rows = screen.findViewById(R.id.recycler);
		rows.scrollToPosition(position);
		shadowOf(Looper.getMainLooper()).idle();
		return rows.findViewHolderForAdapterPosition(position).itemView;
	}

	static void tap(Activity screen, int position) {
		row(screen, position).performClick();
	}

	/** Long-presses a row and picks the entry of the given group from its context menu. */
	static boolean hold(Activity screen, int position, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(screen, position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return screen.onContextItemSelected(menu.getItem(i));
			}
		}
		throw new AssertionError("The row's menu has no entry of group " + group);
	}

	/** The action bar's menu, prepared as it is when it opens. */
	static Menu optionsMenu(Activity screen) {
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	static void choose(Activity screen, int itemId) {
		MenuItem item = optionsMenu(screen).findItem(itemId);
		if (item == null) {
			throw new AssertionError("The menu has no item " + screen.getResources().getResourceEntryName(itemId));
		}
		screen.onOptionsItemSelected(item);
	}

	static void click(Activity screen, int viewId) {
		screen.findViewById(viewId).performClick();
	}

	/**
	 * Answers the system's permission request that the screen made last, as the user does in its
	 * dialog; returns the request code.
	 */
	static int answerPermissions(Activity screen, boolean allow) {
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		int[] results = new int[names.length];
		java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (allow) {
			shadowOf(screen.getApplication()).grantPermissions(names);
		}
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
		return request.requestCode;
	}

	/** Drags the seek bar to a position. */
	static void seek(Activity screen, int millis) {
		SeekBar bar = screen.findViewById(R.id.seekbar);
		bar.setProgress(millis);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, millis, true);
	}
}
