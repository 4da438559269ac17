package com.sollalor.mediation.adview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.lorvevel.turkeyvpn.R;
import com.sollalor.mediation.NativeNetwork;
import com.sollalor.mediation.nativead.NativeAdListener;
import com.sollalor.mediation.nativead.NativeAdUnit;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeAdViewTest {
    private final List<NativeAdUnit> loaded = new ArrayList<>();
    private final List<View> failedViews = new ArrayList<>();

    /** A NativeAdView declared with the splash's attributes, inside a running activity. */
    private NativeAdView splashAdView(String priority) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ganUnitId, "splash-unit");
        if (priority != null) attrs.addAttribute(R.attr.priority, priority);
        final NativeAdView view = new NativeAdView(activity, attrs.build());
        view.setNativeAdListener(new NativeAdListener() {
            @Override
            public void onAdLoaded(NativeAdUnit unit, View adView) {
                loaded.add(unit);
                // As SplashView does once the ad has loaded.
                view.showAds(adView);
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
        activity.setContentView(view);
        return view;
    }

    @Test
    public void loadsGanAdAfterDelayAndShowsIt() {
        NativeAdView view = splashAdView(null);
        // Nothing loads before the 500 ms default delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(loaded.isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, loaded.size());
        assertEquals(NativeNetwork.GAN, loaded.get(0).getNativeNetwork());
        assertTrue(view.isAdLoaded());
        // The shimmer stays under the ad, which has faded in on top of it.
        assertEquals(2, view.getChildCount());
        View ad = view.getChildAt(1);
        assertTrue(ad instanceof GANNativeView);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals(1f, ad.getAlpha(), 0.001f);
        assertEquals("Test ad splash-unit", ((TextView) ad.findViewById(R.id.native_title)).getText().toString());
        assertEquals("Open", ((TextView) ad.findViewById(R.id.native_cta)).getText().toString());
    }

    @Test
    public void everyNetworkFailingKeepsShimmerAndAllowsReload() {
        // No network in this list has a unit, so the failure comes with no view.
        NativeAdView view = splashAdView("fan");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, failedViews.size());
        assertNull(failedViews.get(0));
        assertFalse(view.isAdLoaded());
        assertEquals(1, view.getChildCount());

        view.loadNativeAd();
        assertEquals(2, failedViews.size());
        assertTrue(loaded.isEmpty());
    }
}
