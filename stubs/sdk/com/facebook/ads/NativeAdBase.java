package com.facebook.ads;

import android.view.View;

import java.util.List;

/**
 * Stand-in for Audience Network's NativeAdBase: a plain ad whose texts name its placement id.
 * Registering views reports the impression, and a tap on a clickable view reports a click.
 */
public abstract class NativeAdBase extends StubAd {

    public enum MediaCacheFlag {
        NONE, ALL
    }

    private List<View> registered;

    NativeAdBase(String placementId) {
        super(placementId);
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(MediaCacheFlag flag) {
        load();
    }

    public String getAdHeadline() {
        return "Test ad " + placementId;
    }

    public String getAdBodyText() {
        return "Test ad body for " + placementId;
    }

    public String getAdCallToAction() {
        return "Install";
    }

    public boolean hasCallToAction() {
        return true;
    }

    public String getAdvertiserName() {
        return "Advertiser " + placementId;
    }

    public String getAdSocialContext() {
        return "Social context " + placementId;
    }

    public String getSponsoredTranslation() {
        return "Sponsored";
    }

    void register(List<View> clickableViews, MediaView... mediaViews) {
        for (MediaView mediaView : mediaViews) {
            if (mediaView != null) mediaView.setBackgroundColor(PLACEHOLDER_COLOR);
        }
        registered = clickableViews;
        final AdListener l = listener;
        if (clickableViews != null) {
            for (View view : clickableViews) {
                view.setOnClickListener(v -> {
                    if (l != null) l.onAdClicked(this);
                });
            }
        }
        // Logs the impression on the next looper turn; the real SDK waits until the ad is on
        // screen.
        HANDLER.post(() -> {
            if (l != null && !destroyed) l.onLoggingImpression(this);
        });
    }

    public void unregisterView() {
        if (registered != null) {
            for (View view : registered) {
                view.setOnClickListener(null);
            }
            registered = null;
        }
    }
}
