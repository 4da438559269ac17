/*
 * Events an ad unit reports; MediationNativeAd both implements these and forwards them to its own
 * listener.
 */
package com.sollalor.mediation.nativead;

import android.view.View;

public interface NativeAdListener {
    void onAdImpression(NativeAdUnit ad);

    void onAdClicked(NativeAdUnit ad);

    void onAdFailedToLoad(NativeAdUnit nativeAdUnit, View nativeAd, String error, int errorCode);

    void onAdLoaded(NativeAdUnit nativeAdUnit, View nativeAd);
}
