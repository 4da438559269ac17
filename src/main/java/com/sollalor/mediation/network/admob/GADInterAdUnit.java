/*
 * Wraps a Google ads SDK interstitial behind InterAdUnit. The constructor builds one AdRequest,
 * with any test devices, and every load reuses it. load makes a fresh InterstitialAd, gives it a
 * listener that forwards each SDK event to the InterAdUnit listener, and starts the request. show
 * displays the ad only once the SDK reports it loaded, and otherwise reports a failure.
 */
package com.sollalor.mediation.network.admob;

import android.content.Context;

import com.sollalor.mediation.interstitial.InterAdListener;
import com.sollalor.mediation.interstitial.InterAdUnit;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.List;

public class GADInterAdUnit extends InterAdUnit {
    private InterstitialAd interAd;
    private AdRequest adRequest;

    public GADInterAdUnit(Context context, GADInterAdOptions options, InterAdListener listener) {
        super(context, options.getAdUnitId(), listener);

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        addTestDevices(options.getDeviceList(), adRequestBuilder);
        adRequest = adRequestBuilder.build();

        if (options.isTestMode()) {
            enableTestMode();
        }
    }

    private void addTestDevices(List<String> deviceIds, AdRequest.Builder builder) {
        if (deviceIds == null || deviceIds.isEmpty()) return;
        for (String deviceId : deviceIds) {
            try {
                // Each id is added on its own, so one that throws is printed and skipped without
                // losing the others.
                builder.addTestDevice(deviceId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void show() {
        try {
            if (interAd != null && interAd.isLoaded()) {
                interAd.show();
            } else {
                // Showing with nothing loaded is reported through the load-failure callback with
                // code -1, the same code as an exception thrown while showing.
                getListener().onAdFailedToLoad(this, "No ad to show ", -1);
            }
        } catch (Exception e) {
            getListener().onAdFailedToLoad(this, "show ads error: " + e.getMessage(), -1);
            e.printStackTrace();
        }
    }

    @Override
    public void load() {
        try {
            // A new ad object on each load replaces any earlier one held in interAd.
            interAd = new InterstitialAd(getContext());
            // In test mode the configured unit id is replaced by a fixed one.
            if (isTestMode()) {
                interAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            } else {
                interAd.setAdUnitId(getAdUnitId());
            }

            interAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    getListener().onAdDismissed(GADInterAdUnit.this);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // SDK failures carry an empty message and the SDK's own error code.
                    getListener().onAdFailedToLoad(GADInterAdUnit.this, "", errorCode);
                }

                @Override
                public void onAdLoaded() {
                    getListener().onAdLoaded(GADInterAdUnit.this);
                }

                @Override
                public void onAdClicked() {
                    getListener().onAdClicked(GADInterAdUnit.this);
                }

                @Override
                public void onAdImpression() {
                    getListener().onAdImpression(GADInterAdUnit.this);
                }
            });

            interAd.loadAd(adRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
