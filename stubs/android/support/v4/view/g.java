// Stand-in for the Android support library's MenuItemCompat, by the shrunk name the app
// calls (android.support.v4.view.g): b() expands a menu item's action view (the refresh
// item's progress), a() collapses it again, through the framework MenuItem.
package android.support.v4.view;

import android.view.MenuItem;

public class g {

	public static boolean b(MenuItem item) {
		return item.expandActionView();
	}

	public static boolean a(MenuItem item) {
		return item.collapseActionView();
	}
}
