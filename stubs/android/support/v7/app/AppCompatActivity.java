// Stand-in for the Android support library's android.support.v7.app.AppCompatActivity
// (only the members the app calls): a framework Activity whose retained
// non-configuration instance comes from onRetainCustomNonConfigurationInstance().
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

	@Override
	public final Object onRetainNonConfigurationInstance() {
		// Returns the custom object itself, where the support library wraps it together with its
		// fragment state.
		return onRetainCustomNonConfigurationInstance();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}
}
