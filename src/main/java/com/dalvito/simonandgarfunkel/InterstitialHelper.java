/*
 * Adapts an ad network Interstitial to InterstitialHelperBase: loading, readiness and showing go
 * to the network object, and the callback timing is fixed when the helper is made.
 */
package com.dalvito.simonandgarfunkel;

import android.app.Activity;
import android.content.Context;

import adnetwork.Interstitial;

// The interstitial helper over the ad network's interstitial.
public class InterstitialHelper extends InterstitialHelperBase {
	private final Interstitial interstitial = new Interstitial();
	private final int timing;

	InterstitialHelper(Context context, int timing) {
		// The shared static context is the application context, so no Activity is held by it.
		InterstitialHelperBase.context = context.getApplicationContext();
		this.timing = timing;
	}
	
	@Override
	protected boolean isAvailable(Activity activity) {
		return enabled && hasAd();
	}
	
	@Override
	protected int getCallbackTiming() {
		return timing;
	}
	
	@Override
	protected void load() {
		interstitial.load();
	}
	
	@Override
	protected boolean hasAd() {
		return interstitial.isLoaded();
	}
	
	@Override
	protected boolean tryShow(Activity activity) {
		// Shows only when the helper is enabled and an ad has loaded.
		return isAvailable(activity) && interstitial.show(activity);
	}
}
