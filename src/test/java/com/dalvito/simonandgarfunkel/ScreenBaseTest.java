/*
 * Checks behaviour shared by the app's screens: the action bar, options menu and toolbar colours;
 * the ad banner placeholder; the interstitial helper's callback timing; the state-change receiver;
 * the Glide configuration taken from the manifest; and the texture limits read by the root layout.
 * Static helper state survives from one test to the next, so it is cleared before each one. A
 * FakeInterstitial subclass always has an ad and logs "shown" when shown, so each timing mode can
 * be checked by the order of entries in a shared log.
 */
package com.dalvito.simonandgarfunkel;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.dalvito.simonandgarfunkel.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest {
    private final List<String> log = new ArrayList<>();

    @Before
    public void clearProcessState() {
        // Statics outlive Robolectric's per-test application: drop what earlier tests left.
        InterstitialHelperBase.unregisterReceiver(RuntimeEnvironment.getApplication());
        // Unregistering first keeps a receiver registered with an earlier application from
        // reacting to this test's broadcasts.
        InterstitialHelperBase.currentItem = null;
        InterstitialHelperBase.awaitingState = false;
        TextureLimits.maxWidth = TextureLimits.maxHeight = 0;
    }

    @Test
    public void screenOpensWithTitleMenuAndToolbarColours() {
        Audio235156 activity = Host.launch().get();
        assertEquals(activity.getString(R.string.Audio235156_activity_title), activity.getActionBar().getTitle().toString());
        // The home-as-up flag must be clear, so the screen shows no up arrow.
        assertEquals(0, activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.goto_current_track));
        assertEquals(activity.getColor(R.color.primary), ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
        // PorterDuffColorFilter equality compares colour and mode, so this checks the icon tint
        // with SRC_IN.
        assertEquals(new PorterDuffColorFilter(activity.getColor(R.color.on_primary_secondary), PorterDuff.Mode.SRC_IN),
                ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void bannerPlaceholderShowsAndReloadsOnRestart() {
        ActivityController<Audio235156> controller = Host.launch();
        TextView banner = (TextView) ((ViewGroup) controller.get().findViewById(R.id.contentAdLayout)).getChildAt(0);
        assertEquals("Ad", banner.getText().toString());
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.setVisibility(View.GONE);
        // Restarting after a stop must show the placeholder again even though it was hidden by
        // hand.
        controller.stop().restart();
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void interstitialWithoutAdRunsActionAtOnce() {
        Audio235156 activity = Host.launch().get();
        // With no ad to show, show returns false and has already run the action before returning.
        assertFalse(AdsHelper.interstitialHelper.show(activity, () -> log.add("action")));
        assertEquals(asList("action"), log);
    }

    @Test
    public void receiverRecordsPausedItemOnlyWhileAwaiting() {
        Audio235156 activity = Host.launch().get();
        AudioItem item = new AudioItem("http://localhost/a.mp3", "A", "", AudioItem.TrackType.WEB_LINK);
        // While awaitingState is false, a Paused broadcast is ignored.
        broadcastPaused(activity, item);
        assertNull(InterstitialHelperBase.currentItem);
        InterstitialHelperBase.awaitingState = true;
        broadcastPaused(activity, item);
        assertEquals(item, InterstitialHelperBase.currentItem);
        // Recording clears the flag, so only the first Paused broadcast after arming is captured.
        assertFalse(InterstitialHelperBase.awaitingState);
    }

    @Test
    public void glideModuleFromManifestSetsDecodeFormat() throws Exception {
        Audio235156 activity = Host.launch().get();
        // The decode format is a private Glide field, so it is read through reflection.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(activity)));
    }

    @Test
    public void screenRootRecordsTextureLimitsFromAcceleratedDraw() {
        Audio235156 activity = Host.launch().get();
        MaxTextureSizeLinearLayout root = (MaxTextureSizeLinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The fake canvas reports a maximum height of half the width, so 4096 gives 2048.
        root.onDraw(canvas(true, 4096));
        assertEquals(4096, TextureLimits.maxWidth);
        assertEquals(2048, TextureLimits.maxHeight);
        // After the limits have been read, the layout stops drawing itself.
        assertTrue(root.willNotDraw());
    }

    @Test
    public void textureLimitsReadOnlyFromAcceleratedCanvasAndOnce() {
        // Unaccelerated draws record nothing and leave 0; an accelerated first draw records 4096,
        // and the second draw's 8192 is ignored because the limits are read only once.
        assertEquals(0, drawTwice(false, false));
        assertEquals(4096, drawTwice(true, true));
    }

    @Test
    public void beforeShowRunsActionFirst() {
        showWith(CallbackTiming.BEFORE_SHOW);
        assertEquals(asList("action", "shown"), log);
    }

    @Test
    public void afterShowRunsActionOnceShownAndOnlyOnce() {
        // The later onClosed must not run the action a second time, so the log keeps a single
        // "action".
        showWith(CallbackTiming.AFTER_SHOW).onClosed();
        assertEquals(asList("shown", "action"), log);
    }

    @Test
    public void afterCloseWaitsForCloseNotFailure() {
        FakeInterstitial ad = showWith(CallbackTiming.AFTER_CLOSE);
        // A failure alone does not release the action in AFTER_CLOSE mode.
        ad.onFailed();
        assertEquals(asList("shown"), log);
        ad.onClosed();
        assertEquals(asList("shown", "action"), log);
    }

    @Test
    public void afterCloseOrFailureRunsOnFailure() {
        FakeInterstitial ad = showWith(CallbackTiming.AFTER_CLOSE_OR_FAILURE);
        assertEquals(asList("shown"), log);
        ad.onFailed();
        assertEquals(asList("shown", "action"), log);
    }

    private static void broadcastPaused(Activity activity, AudioItem item) {
        activity.sendBroadcast(new Intent("com.dalvito.simonandgarfunkel.broadcast.STATE_CHANGED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.dalvito.simonandgarfunkel.extra.STATE", "Paused")
                .putExtra("com.dalvito.simonandgarfunkel.extra.CURRENT_ITEM", item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws a fresh layout twice through its parent, as the view tree does; returns the width read. */
    private static int drawTwice(boolean firstAccelerated, boolean secondAccelerated) {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.addView(new MaxTextureSizeLinearLayout(parent.getContext(), null));
        // An exact 8 by 8 measure and layout give the child a size, so the parent's draw reaches
        // it as a real view tree would.
        parent.measure(View.MeasureSpec.makeMeasureSpec(8, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 8, 8);
        parent.draw(canvas(firstAccelerated, 4096));
        parent.draw(canvas(secondAccelerated, 8192));
        return TextureLimits.maxWidth;
    }

    private static Canvas canvas(boolean accelerated, int maxWidth) {
        // An anonymous subclass fakes hardware acceleration and the bitmap limits on top of a
        // small real bitmap.
        return new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)) {
            @Override public boolean isHardwareAccelerated() { return accelerated; }
            @Override public int getMaximumBitmapWidth() { return maxWidth; }
            @Override public int getMaximumBitmapHeight() { return maxWidth / 2; }
        };
    }

    private FakeInterstitial showWith(int timing) {
        FakeInterstitial ad = new FakeInterstitial(timing);
        // A null activity works here because the fake's overrides ignore it.
        ad.show(null, () -> log.add("action"));
        return ad;
    }

    /**
     * The class is an inner class so that tryShow can append to the test's log.
     */
    private class FakeInterstitial extends InterstitialHelperBase {
        private final int timing;

        FakeInterstitial(int timing) {
            this.timing = timing;
        }

        @Override protected boolean isAvailable(Activity activity) { return true; }
        @Override protected int getCallbackTiming() { return timing; }
        @Override protected void load() {}
        @Override protected boolean hasAd() { return true; }
        /**
         * Reports a successful show, so the order of "shown" and "action" in the log reveals the
         * timing mode.
         */
        @Override protected boolean tryShow(Activity activity) { log.add("shown"); return true; }
    }
}
