// Stand-in for the Android support library's android.support.v4.content.ContextCompat
// (only the members the app calls): hands on to the framework Context's own call.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

	public static int checkSelfPermission(Context context, String permission) {
		return context.checkSelfPermission(permission);
	}
}
