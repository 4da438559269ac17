package com.sollalor.mediation.interstitial;

import android.content.Context;

import com.sollalor.mediation.InterNetwork;

/**
 * Base class of a single network's interstitial ad
 *
 */
public abstract class InterAdUnit {
    /**
     * isTestMode starts false and is only set by enableTestMode, not by the constructor.
     */
    private Context context;
    private boolean isTestMode;
    private String adUnitId;
    private InterAdListener listener;
    private InterNetwork interNetwork;

    /**
     * Instance for interstitial unit
     *
     * @param context  {@link Context}
     * @param adUnitId AdUnit Id
     * @param listener {@link InterAdListener}
     */
    protected InterAdUnit(Context context, String adUnitId, InterAdListener listener) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    /**
     * Set the network of this ad
     *
     * @param interNetwork from {@link InterNetwork}
     */
    public void setInterNetwork(InterNetwork interNetwork) {
        // InterAd sets the network right before load, so subclasses reading getInterNetwork during
        // load see the current network.
        this.interNetwork = interNetwork;
    }

    /**
     * Get {@link InterNetwork} of this ad.
     *
     * @return object {@link InterNetwork}
     */
    protected InterNetwork getInterNetwork(){
        return this.interNetwork;
    }
    /**
     * Load inter ad
     */
    public abstract void load();

    /**
     * Show inter ad
     */
    public abstract void show();

    /**
     * Give context to ad
     *
     */
    protected Context getContext() {
        return this.context;
    }

    /**
     * Give adUnit to ad
     *
     */
    protected String getAdUnitId() {
        return this.adUnitId;
    }

    /**
     * Enable Test Mode to current ad
     *
     */
    protected InterAdUnit enableTestMode() {
        this.isTestMode = true;
        return this;
    }

    /**
     * Get isTestMode
     *
     */
    protected boolean isTestMode() {
        return this.isTestMode;
    }

    /**
     * Give listener to ad
     *
     */
    protected InterAdListener getListener() {
        // Fails fast with a message when no listener was passed in, instead of a later null
        // dereference inside a callback.
        if (this.listener == null) {
            throw new NullPointerException("InterAdUnit: listener equal NULL");
        }
        return this.listener;
    }
}
