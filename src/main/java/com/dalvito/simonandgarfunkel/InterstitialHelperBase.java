/*
 * Abstract base for interstitial ad helpers. Subclasses supply loading, availability, showing and
 * a callback timing. show stores the caller's action and runs it before showing, after showing, or
 * when the subclass later reports close or failure, and calls AdsHelper.onInterstitialDone on each
 * of these paths. A single static receiver listens for audio service state broadcasts. When
 * awaitingState is set, it copies the item reported with a Paused state into currentItem, so all
 * instances share this state.
 */
package com.dalvito.simonandgarfunkel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	/**
	 * Static, so shared by every helper instance; the receiver clears awaitingState after it has
	 * stored an item.
	 */
	static boolean audioPlaying, awaitingState;
	static AudioItem currentItem;
	
	static Context context;
	private Runnable pendingAction;

	boolean enabled = true;
	
	private static AudioServiceReceiver stateReceiver;
	
	/**
	 * Only one receiver exists at a time, so calls made while it is registered do nothing, even
	 * with a different context.
	 */
	static void registerReceiver(Context context) {
		if(stateReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvito.simonandgarfunkel.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			stateReceiver = new AudioServiceReceiver();
			context.registerReceiver(stateReceiver, filter);
		}
	}
	
	static void unregisterReceiver(Context context) {
		if(stateReceiver != null) {
			try {
				context.unregisterReceiver(stateReceiver);
			} catch(IllegalArgumentException ex) {
				ex.printStackTrace();
			}
			stateReceiver = null;
		}
	}
	
	/**
	 * The action is cleared after it runs, so later hooks for the same show call find nothing to
	 * run.
	 */
	private void runPendingAction() {
		if(pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}
	
	protected abstract boolean isAvailable(Activity activity);
	
	// The pending action runs at the point chosen by getCallbackTiming(): before showing, right after showing,
	// or once the interstitial is closed (or has failed).
	public final boolean show(Activity activity, Runnable afterCallback) {
		this.pendingAction = afterCallback;
		
		if(getCallbackTiming() == CallbackTiming.BEFORE_SHOW) {
			runPendingAction();
			
			AdsHelper.onInterstitialDone();
		}
		
		boolean result = tryShow(activity);
		// A failed tryShow runs the action at once for any timing; under BEFORE_SHOW the action is
		// already cleared, so only AdsHelper.onInterstitialDone is called again.
		if(!result || getCallbackTiming() == CallbackTiming.AFTER_SHOW) {
			runPendingAction();
			
			AdsHelper.onInterstitialDone();
		}
		return result;
	}
	
	protected abstract int getCallbackTiming();
	protected abstract void load();
	protected abstract boolean hasAd();
	
	protected abstract boolean tryShow(Activity activity);
	protected void onHidden() {}
	
	/**
	 * Subclasses call this when the ad is dismissed; the action runs only for the two close
	 * timings.
	 */
	protected final void onClosed() {
		if(getCallbackTiming() == CallbackTiming.AFTER_CLOSE || getCallbackTiming() == CallbackTiming.AFTER_CLOSE_OR_FAILURE) runPendingAction();
		
		AdsHelper.onInterstitialDone();
	}
	protected final void onFailed() {
		// Failure alone triggers the action only for AFTER_CLOSE_OR_FAILURE; with AFTER_CLOSE it
		// stays pending until a later close or show.
		if(getCallbackTiming() == CallbackTiming.AFTER_CLOSE_OR_FAILURE) runPendingAction();
		
		AdsHelper.onInterstitialDone();
	}
	
	public static class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent == null) return;
			String action = intent.getAction();
			if(!"com.dalvito.simonandgarfunkel.broadcast.STATE_CHANGED".equals(action)) return;
			
			String stateString = intent.getStringExtra("com.dalvito.simonandgarfunkel.extra.STATE");
			// valueOf throws if the extra is missing or names no State constant.
			AudioService.State state = AudioService.State.valueOf(stateString);
			
			switch(state) {
				case Paused:
					// Only the first Paused broadcast after awaitingState is set replaces
					// currentItem.
					if(awaitingState) {
						currentItem = intent.getParcelableExtra("com.dalvito.simonandgarfunkel.extra.CURRENT_ITEM");
						awaitingState = false;
					}
					break;
				default: break;
			}
		}
		
	}
}
