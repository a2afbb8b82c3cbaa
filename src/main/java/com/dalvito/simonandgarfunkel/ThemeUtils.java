package com.dalvito.simonandgarfunkel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

public class ThemeUtils {

	// The colour the theme gives attr, or -1 when it gives none.
	public static int resolveColor(Context context, int attr) {
		// -1 is also opaque white (0xFFFFFFFF), so a theme giving white reads the same as one
		// giving nothing.
		return resolveColor(context, attr, -1);
	}
	
	private static int resolveColor(Context context, int attr, int fallback) {
		// One attribute is asked for, so its value sits at index 0.
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, fallback);
		} finally {
			// Recycled in finally, so the array is returned to the pool even when reading it
			// throws.
			a.recycle();
		}
	}
	
	// The resource the theme names for attr, or 0 when it names none.
	public static int resolveResourceId(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getResourceId(0, 0);
		} finally {
			a.recycle();
		}
	}
	
	public static Context getThemedContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}
	
	// The theme's primary text colour.
	public static int getTextColor(Context context) {
		return resolveColor(context, android.R.attr.textColorPrimary, Color.BLACK);
	}
	
	// color dimmed as the theme dims its secondary text: color with the alpha of the theme's
	// secondary text colour.
	public static int getSecondaryTextColor(Context context, int color) {
		int secondary = resolveColor(context, android.R.attr.textColorSecondary, color);
		// E.g. color 0xFF336699 with a secondary alpha of 0x8A gives 0x8A336699; a theme without a
		// secondary colour leaves color as it is.
		return (color & 0x00FFFFFF) | (Color.alpha(secondary) << 24);
	}
}
