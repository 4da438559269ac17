package co.mellevel.lib.ad.core;

/**
 * An AdEventListener that does nothing, for callers that override only the events they need.
 */
public class AdEventAdapter implements AdEventListener {

    /**
     * Every callback is empty, so a subclass that overrides only onLoaded still ignores the rest.
     */
    @Override
    public void onLoaded() {
    }

    @Override
    public void onImpression() {
    }

    @Override
    public void onClick() {
    }

    @Override
    public void onReady(AdBase ad) {
    }

    @Override
    public void onDismissed() {
    }

    @Override
    public void onLoadFailed() {
    }

    @Override
    public void onLeftApplication() {
    }
}
