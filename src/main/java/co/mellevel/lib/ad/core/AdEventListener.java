/*
 * Receives an ad's load, impression, click, ready, dismiss, failure and leave-app events.
 */
package co.mellevel.lib.ad.core;

public interface AdEventListener {

    void onLoaded();

    void onImpression();

    void onClick();

    void onReady(AdBase ad);

    void onDismissed();

    void onLoadFailed();

    void onLeftApplication();
}
