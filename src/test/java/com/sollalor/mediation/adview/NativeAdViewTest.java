package com.sollalor.mediation.adview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvevel.turkeyvpn.R;
import com.sollalor.mediation.nativead.NativeAdListener;
import com.sollalor.mediation.nativead.NativeAdUnit;
import com.sollalor.splash.SplashActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A native ad view that tries its listed networks in order, shows the first ad loaded over its
 * shimmer, and keeps the shimmer when all fail.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeAdViewTest {
    private final List<NativeAdUnit> loaded = new ArrayList<>();
    /**
     * A failure can arrive with a null view, so this list may hold nulls.
     */
    private final List<View> failedViews = new ArrayList<>();

    /** A NativeAdView declared with the given network priority, inside a running activity. */
    private NativeAdView adView(String priority) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // priority is a comma-separated list of networks, tried in the order given.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ganUnitId, "unit")
                .addAttribute(R.attr.priority, priority)
                .build();
        final NativeAdView view = new NativeAdView(activity, attrs);
        view.setNativeAdListener(new NativeAdListener() {
            @Override
            public void onAdLoaded(NativeAdUnit unit, View adView) {
                loaded.add(unit);
            }

            @Override
            public void onAdFailedToLoad(NativeAdUnit unit, View adView, String message, int code) {
                failedViews.add(adView);
            }

            @Override
            public void onAdClicked(NativeAdUnit unit) {
            }

            @Override
            public void onAdImpression(NativeAdUnit unit) {
            }
        });
        // No load is called here: the tests only idle the looper, so the first load starts on its
        // own.
        activity.setContentView(view);
        return view;
    }

    @Test
    public void splashLoadsGanAdThroughMediationAndShowsIt() {
        Context app = RuntimeEnvironment.getApplication();
        // commit() stores the accepted policy before the splash reads it, so the splash goes on to
        // show its native ad.
        app.getSharedPreferences("splash_screen", Context.MODE_PRIVATE).edit().putBoolean("key_accept_policy", true).commit();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Four seconds of looper time covers the splash load and the ad's fade-in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        NativeAdView view = (NativeAdView) ((ViewGroup) splash.findViewById(R.id.splashNative)).getChildAt(0);
        assertTrue(view.isAdLoaded());
        // The shimmer stays under the ad, which has faded in on top of it.
        assertEquals(2, view.getChildCount());
        View ad = view.getChildAt(1);
        assertTrue(ad instanceof GANNativeView);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // An alpha of 1 means the fade-in has finished.
        assertEquals(1f, ad.getAlpha(), 0.001f);
        assertEquals("Test ad splash_native", ((TextView) ad.findViewById(R.id.native_title)).getText().toString());
        assertEquals("Open", ((TextView) ad.findViewById(R.id.native_cta)).getText().toString());
    }

    @Test
    public void everyNetworkFailingKeepsShimmerAndAllowsReload() {
        // No network in this list has a unit, so the failure comes with no view.
        NativeAdView view = adView("fan");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, failedViews.size());
        assertNull(failedViews.get(0));
        assertFalse(view.isAdLoaded());
        // Only the shimmer remains after the failure.
        assertEquals(1, view.getChildCount());

        // A reload reports its failure without idling: the count is 2 straight away.
        view.loadNativeAd();
        assertEquals(2, failedViews.size());
        assertTrue(loaded.isEmpty());
    }

    @Test
    public void networkListedTwiceFailsOnce() {
        adView("fan,fan");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A network listed twice gives one failure callback, not two.
        assertEquals(1, failedViews.size());
    }

    @Test
    public void viewBuiltFromCodeShowsTheDefaultShimmer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built without attributes, the view still gets the default shimmer.
        NativeAdView view = new NativeAdView(activity);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, view.getChildCount());
    }
}
