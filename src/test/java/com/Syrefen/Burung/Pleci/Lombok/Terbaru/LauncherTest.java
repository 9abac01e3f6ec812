/*
 * Opens every screen from the launcher list and checks that each one is titled after its entry,
 * lists at least three rows starting with "Pleci song 1", and goes back to the launcher through
 * Up.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	@Test
	public void theLauncherOpensEachScreenWhichListsItsTracksAndLeadsUpBack() {
		StreamHostRule.start();
		Device device = new Device();
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = launcher.getListView();
		// The launcher lists ten entries, one per screen in MainActivity.SCREENS.
		assertEquals(10, list.getAdapter().getCount());
		for (int position = 0; position < list.getAdapter().getCount(); position++) {
			String title = ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
			assertEquals("Pleci Sounds " + (position + 1), title);
			shadowOf(list).performItemClick(position);
			Intent opened = shadowOf(launcher).getNextStartedActivity();
			// Builds the screen at the same position from the intent the click produced, so
			// SCREENS must follow the launcher list's order.
			Activity screen = Robolectric.buildActivity(MainActivity.SCREENS[position], opened).setup().get();
			// Lets the services and main-looper work that the screen started finish before its
			// title and rows are read.
			device.settle();
			assertEquals(title, ((AppCompatActivity) screen).getSupportActionBar().getTitle().toString());
			RecyclerView rows = screen.findViewById(R.id.recycler);
			assertTrue(title, rows.getAdapter().getItemCount() >= 3);
			assertEquals("Pleci song 1", ((TextView) UserActions.row(screen, 0).findViewById(R.id.row_title)).getText().toString());
			// Up leads back to the launcher
			screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
			assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
			// Up must both start the launcher and finish the screen.
			assertTrue(screen.isFinishing());
		}
	}
}
