package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	@Test
	public void launcherOpensAScreenThatListsItsTracks() {
		StreamHostRule.start();
		Device device = new Device();
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = launcher.getListView();
		assertEquals("Pleci Sounds 1", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		shadowOf(list).performItemClick(0);
		Intent opened = shadowOf(launcher).getNextStartedActivity();
		Audio322861 screen = Robolectric.buildActivity(Audio322861.class, opened).setup().get();
		device.settle();
		assertEquals("Pleci Sounds 1", screen.getSupportActionBar().getTitle().toString());
		RecyclerView rows = screen.findViewById(R.id.recycler);
		assertTrue(rows.getAdapter().getItemCount() >= 4);
	}
}
