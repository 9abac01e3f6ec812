package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.content.Context;

/**
 * The app's name for share texts: getAppNameId gives the resource id of the app's label, which
 * the screens keep and hand to getAppName.
 */
final class AppInfo {
	private AppInfo() {}

	static int getAppNameId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	static String getAppName(Context context, int labelId) {
		return labelId > 0 ? context.getString(labelId)
				: String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
