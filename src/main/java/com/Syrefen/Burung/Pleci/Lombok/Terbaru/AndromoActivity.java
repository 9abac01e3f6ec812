package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: an AppCompatActivity whose action bar is AppCompat's Toolbar. The
 * subclass supplies its layout through setContentView(), its title, its parent screens for Up
 * navigation and the analytics names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Up navigation is offered when one of the activity's parent classes exists in the app.
	 */
	static class ParentChecker {
		boolean isReachable(Activity activity, String style) {
			return activity instanceof AndromoActivity && getParentClass((AndromoActivity) activity) != null;
		}

		static Class<?> getParentClass(AndromoActivity activity) {
			String[] names = activity.getParentClassNamesArray();
			for (int i = 0; names != null && i < names.length; i++) {
				try {
					return Class.forName(names[i]);
				} catch (ClassNotFoundException e) {
					// the next name is tried
				}
			}
			return null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && isToolbarEnabled()) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The toolbar's colours are the theme's; -1 lets the screen take its text colour from
		// the toolbar theme.
		onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Class<?> parent = ParentChecker.getParentClass(this);
		if (item.getItemId() == android.R.id.home && parent != null) {
			startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows the menu the subclass inflated; the base adds no items of its own.
	 */
	public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addItems) {
		return super.onCreateOptionsMenu(menu);
	}

	protected abstract void setContentView();

	void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	protected void onToolbarSwatchReady(int color, int textColor) {}

	public void onDelayedAdLoad() {}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public abstract String[] getParentClassNamesArray();

	protected boolean isDetailActivity() {
		return false;
	}

	protected abstract boolean isParentReachable();

	protected boolean isToolbarEnabled() {
		return true;
	}
}
