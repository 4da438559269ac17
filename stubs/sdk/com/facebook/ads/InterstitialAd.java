package com.facebook.ads;

import android.content.Context;

/**
 * Stand-in for Audience Network's InterstitialAd: a load reports loaded on the main looper; show
 * reports displayed and impression, then dismissed.
 */
public class InterstitialAd extends StubAd {

    public InterstitialAd(Context context, String placementId) {
        super(placementId);
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        load();
    }

    public boolean show() {
        if (!loaded || destroyed) return false;
        loaded = false;
        final InterstitialAdListener l = (InterstitialAdListener) listener;
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (l == null) return;
                l.onInterstitialDisplayed(InterstitialAd.this);
                l.onLoggingImpression(InterstitialAd.this);
                // Dismissal follows at once; a real interstitial waits for the user.
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        l.onInterstitialDismissed(InterstitialAd.this);
                    }
                });
            }
        });
        return true;
    }
}
