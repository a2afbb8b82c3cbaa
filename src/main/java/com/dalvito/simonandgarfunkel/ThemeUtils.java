package com.dalvito.simonandgarfunkel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

public class ThemeUtils {

	// The colour the theme gives attr, or -1 when it gives none.
	public static int resolveColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, -1);
		} finally {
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
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		try {
			return a.getColor(0, Color.BLACK);
		} finally {
			a.recycle();
		}
	}
	
	// color dimmed as the theme dims its secondary text: color with the alpha of the theme's
	// secondary text colour.
	public static int getSecondaryTextColor(Context context, int color) {
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		try {
			int secondary = a.getColor(0, color);
			return (color & 0x00FFFFFF) | (Color.alpha(secondary) << 24);
		} finally {
			a.recycle();
		}
	}
}
