/*
 * Static helpers that resolve theme attributes on a context: a colour, the resource an attribute
 * refers to, a themed wrapper context, and a colour whose alpha is replaced by the theme's
 * disabledAlpha.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a theme.
 */
final class ThemeUtils {
	private ThemeUtils() {}

	static int getAttrColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[]{attr});
		try {
			// Gives 0, a fully transparent colour, when the attribute holds no colour.
			return values.getColor(0, 0);
		} finally {
			values.recycle();
		}
	}

	/**
	 * The resource an attribute points at, or 0.
	 */
	static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Context createThemedContext(Context context, int theme) {
		return new ContextThemeWrapper(context, theme);
	}

	static int getTextColor(Context context) {
		return getAttrColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * The colour at the theme's disabled alpha.
	 */
	static int getSecondaryColor(Context context, int color) {
		TypedValue value = new TypedValue();
		// Falls back to half opacity when the theme does not define disabledAlpha.
		float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
				? value.getFloat() : 0.5f;
		// The RGB bits are kept and the alpha byte is replaced, e.g. 0xFF336699 with alpha 0.5
		// gives round(127.5) = 128, so 0x80336699.
		return (color & 0x00ffffff) | (Math.round(alpha * 255) << 24);
	}
}
