/*
 * Load success with the ad, impression and load failure callbacks.
 */
package co.mellevel.lib.ad.core;

public interface AdCallback {

    void onLoaded(AdBase ad);

    void onImpression();

    void onLoadFailed();
}
