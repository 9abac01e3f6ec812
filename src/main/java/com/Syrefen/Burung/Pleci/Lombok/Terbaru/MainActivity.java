/*
 * Shows the ten screen titles in a plain list and starts the screen at the clicked position.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens by title and opens the chosen one. It is the screens'
 * parent for Up navigation (R.array.activity_000_classes).
 */
public class MainActivity extends ListActivity {
	/**
	 * Parallel to TITLES: row i of the list opens SCREENS[i], so both arrays must keep the same
	 * length and order.
	 */
	@SuppressWarnings("unchecked")
	static final Class<? extends Activity>[] SCREENS = new Class[]{Audio322861.class, Audio322862.class, Audio322863.class, Audio322865.class,
			Audio322866.class, Audio322868.class, Audio322869.class, Audio322871.class, Audio322873.class, Audio322874.class};
	static final int[] TITLES = {R.string.Audio322861_activity_title,
			R.string.Audio322862_activity_title,
			R.string.Audio322863_activity_title,
			R.string.Audio322865_activity_title,
			R.string.Audio322866_activity_title,
			R.string.Audio322868_activity_title,
			R.string.Audio322869_activity_title,
			R.string.Audio322871_activity_title,
			R.string.Audio322873_activity_title,
			R.string.Audio322874_activity_title};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resolves each title resource in order, so list positions line up with SCREENS.
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// The click position indexes SCREENS directly; the row id is not used.
		startActivity(new Intent(this, SCREENS[position]));
	}
}
