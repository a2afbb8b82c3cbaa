// Stand-in for an ad network's full-screen interstitial ad. There is no network here, so
// a request never fills: the interstitial never has an ad, and showing it fails.
package adnetwork;

import android.app.Activity;

public class Interstitial {
	private boolean loaded;

	public void load() {
		// No ad can arrive; a new request leaves the interstitial without one.
		loaded = false;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public boolean show(Activity activity) {
		return loaded;
	}
}
