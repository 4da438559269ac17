package com.sollalor.mediation.interstitial;

/**
 * handle interstitial ad loading callbacks
 *
 */
public interface InterAdListener {
    /**
     * Callback when the interstitial ad successfully loads
     *
     * @param ad the loaded ad
     */
    void onAdLoaded(InterAdUnit ad);

    /**
     * Called when the interstitial ad fails to load
     *
     * @param ad           the ad that failed, may be {@literal null}
     * @param errorMessage is ad error message
     * @param errorCode    is ad error code
     */
    void onAdFailedToLoad(InterAdUnit ad, String errorMessage, int errorCode);

    /**
     * Ad impression callback
     *
     * @param ad the ad
     */
    void onAdImpression(InterAdUnit ad);

    /**
     * Called when the user clicks on the interstitial ad
     *
     * @param ad the ad
     */
    void onAdClicked(InterAdUnit ad);

    /**
     * The ad has been dismissed, such as when the user closes it
     *
     * @param ad the ad
     */
    void onAdDismissed(InterAdUnit ad);
}
