package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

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
	static final Class<?>[] SCREENS = {Audio322861.class, Audio322865.class};
	static final int[] TITLES = {R.string.Audio322861_activity_title, R.string.Audio322865_activity_title};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		startActivity(new Intent(this, SCREENS[position]));
	}
}
