package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service the screens call: it loads no ad and leaves the ad layout empty.
 */
final class AdHelper {
	private AdHelper() {}

	static void loadContentAd(Activity activity, LinearLayout adLayout) {}

	static void refresh() {}
}
