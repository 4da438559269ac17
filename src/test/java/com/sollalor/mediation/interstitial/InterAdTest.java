package com.sollalor.mediation.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sollalor.mediation.InterNetwork;
import com.sollalor.mediation.network.admob.GADInterAdOptions;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Interstitial ads loaded through the priority list, with one failure callback only after every
 * network and reload has failed.
 */
@RunWith(RobolectricTestRunner.class)
public class InterAdTest {
    private final List<String> events = new ArrayList<>();

    private InterAd interAd(String unitId, String priority) {
        // An empty priority string selects the default network order.
        InterAd ad = new InterAd.Builder(RuntimeEnvironment.getApplication())
                .setGadOptions(new GADInterAdOptions.Builder().setAdUnitId(unitId).build())
                .setPriority(priority)
                .setListener(new InterAdListener() {
                    @Override
                    public void onAdLoaded(InterAdUnit unit) {
                        events.add("loaded " + unit.getInterNetwork());
                    }

                    @Override
                    public void onAdFailedToLoad(InterAdUnit unit, String message, int code) {
                        events.add("failed " + message);
                    }

                    @Override
                    public void onAdImpression(InterAdUnit unit) {
                        events.add("impression");
                    }

                    @Override
                    public void onAdClicked(InterAdUnit unit) {
                        events.add("clicked");
                    }

                    @Override
                    public void onAdDismissed(InterAdUnit unit) {
                        events.add("dismissed");
                    }
                })
                .build();
        return ad;
    }

    @Test
    public void loadsThroughGadAfterUnitlessNetworkAndShows() {
        // The default priority starts with UNT, which has no unit, so GAD loads the ad.
        InterAd ad = interAd("inter-unit", "");
        ad.load();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ad.isLoaded());
        // The event text "loaded GAD" comes from the network's name.
        assertEquals("loaded " + InterNetwork.GAD, events.get(0));

        ad.show();
        shadowOf(Looper.getMainLooper()).idle();
        // Showing gives an impression and then a dismissal, with no click.
        assertEquals(List.of("loaded GAD", "impression", "dismissed"), events);
        // The shown ad is used up.
        assertFalse(ad.isLoaded());
    }

    @Test
    public void reportsOneFailureAfterReloadsWhenEveryNetworkFails() {
        InterAd ad = interAd("", "");
        // Even with 3 reloads, the listener hears one failure, not one for each try.
        ad.setNumberReload(3);
        ad.load();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ad.isLoaded());
        assertEquals(List.of("failed All ads are disabled/failed to load"), events);
    }

    @Test
    public void networkListedTwiceIsTriedAtEachPlaceOnce() {
        // gad has an empty unit and unt has none, so every try fails and one failure is reported.
        interAd("", "gad,unt,unt").load();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("failed All ads are disabled/failed to load"), events);
    }
}
