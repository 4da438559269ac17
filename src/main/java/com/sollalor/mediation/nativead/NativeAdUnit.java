/*
 * Base for a network-specific native ad. Subclasses implement load and show and report results
 * through the listener given at construction, read with getListener. MediationNativeAd tags each
 * unit with its network through setNativeNetwork before loading it.
 */
package com.sollalor.mediation.nativead;

import android.content.Context;

import com.sollalor.mediation.NativeNetwork;

public abstract class NativeAdUnit {
    private NativeNetwork nativeNetwork;
    private Context context;
    private String adUnitId;
    private NativeAdListener listener;


    protected NativeAdUnit(Context context, String adUnitId, NativeAdListener listener) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    public abstract void load();

    public abstract void show();

    public void setNativeNetwork(NativeNetwork nativeNetwork) {
        this.nativeNetwork = nativeNetwork;
    }

    public NativeNetwork getNativeNetwork() {
        return nativeNetwork;
    }

    protected Context getContext() {
        return context;
    }

    protected String getAdUnitId() {
        return adUnitId;
    }

    protected NativeAdListener getListener() {
        // A unit built without a listener throws here the first time it reports an event.
        if (listener == null) {
            throw new NullPointerException("InterAdUnit: listener equal NULL");
        }
        return listener;
    }



}
