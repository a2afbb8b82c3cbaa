package com.dalvito.simonandgarfunkel;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import adnetwork.BannerView;

public class AdsHelper {
	/**
	 * A weak reference, so the static field does not keep a finished screen's banner alive.
	 */
	private static WeakReference<BannerView> banner;
	static InterstitialHelper interstitialHelper;

	// Puts a banner into the screen's ad layout and loads it; the first call also sets up the
	// interstitial and its audio-state receiver.
	public static void showAd(Activity activity, LinearLayout layout) {
		BannerView view = new BannerView(activity);
		layout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		view.loadAd();
		banner = new WeakReference<BannerView>(view);
		
		Context app = activity.getApplicationContext();
		// The interstitial is created once per process, on the application context, so it outlives
		// the screen.
		if(interstitialHelper == null) {
			interstitialHelper = new InterstitialHelper(app, CallbackTiming.AFTER_CLOSE_OR_FAILURE);
			interstitialHelper.load();
		}
		InterstitialHelperBase.registerReceiver(app);
	}
	
	// Loads the shown banner again.
	public static void refreshAds() {
		// null before the first showAd or after the banner has been collected; then nothing is
		// loaded.
		BannerView view = banner != null ? banner.get() : null;
		if(view != null) view.loadAd();
	}
	
	// An interstitial has been used up (shown, closed or failed): request the next one.
	public static void onInterstitialDone() {
		if(interstitialHelper != null) interstitialHelper.load();
	}
}
