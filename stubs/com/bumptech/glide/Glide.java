// Stand-in for the part of Glide that finds its modules (Glide.get and ManifestParser):
// the application's meta-data entries whose value is "GlideModule" name module classes;
// each is instantiated and applied to a new builder, once per application.
package com.bumptech.glide;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.bumptech.glide.d.a;

public final class Glide {
	private static Context application;
	private static f_2 builder;

	public static synchronized f_2 get(Context context) {
		Context app = context.getApplicationContext();
		if (builder == null || application != app) {
			builder = applyModules(app);
			application = app;
		}
		return builder;
	}

	static f_2 applyModules(Context context) {
		f_2 newBuilder = new f_2();
		try {
			ApplicationInfo info = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			if (metaData == null) return newBuilder;
			for (String key : metaData.keySet()) {
				if ("GlideModule".equals(metaData.get(key))) {
					a module = (a) Class.forName(key).getDeclaredConstructor().newInstance();
					module.a(newBuilder);
				}
			}
		} catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
			throw new RuntimeException("Unable to apply Glide modules", e);
		}
		return newBuilder;
	}
}
