package com.dalvito.simonandgarfunkel;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class ActivityLabels {

	// The label of the activity at index of activity_000_classes (class names relative to the
	// package), as the manifest gives it; the class name when the activity is not declared.
	public static String getActivityName(Context context, int index) {
		// index must lie within activity_000_classes.
		String name = context.getResources().getStringArray(R.array.activity_000_classes)[index];
		PackageManager pm = context.getPackageManager();
		try {
			return pm.getActivityInfo(new ComponentName(context, context.getPackageName() + "." + name), 0)
					.loadLabel(pm).toString();
		} catch(PackageManager.NameNotFoundException ex) {
			return name;
		}
	}
}
