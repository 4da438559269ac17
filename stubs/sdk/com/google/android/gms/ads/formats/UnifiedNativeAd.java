package com.google.android.gms.ads.formats;

import android.net.Uri;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.StubAds;

/**
 * Stand-in for Google Mobile Ads' UnifiedNativeAd: a plain ad whose texts name its unit id, with a
 * solid placeholder icon and media image. Its loader's listener hears the impression and clicks
 * reported by UnifiedNativeAdView.
 */
public class UnifiedNativeAd extends NativeAd {
    private final String adUnitId;
    private final AdListener adListener;
    private final Image icon;
    private final MediaContent mediaContent;

    public UnifiedNativeAd(String adUnitId, AdListener adListener) {
        this.adUnitId = adUnitId;
        this.adListener = adListener;
        this.icon = new Image(StubAds.placeholder(true), Uri.parse("https://ads.invalid/" + adUnitId + "/icon.png"));
        this.mediaContent = new MediaContent(StubAds.placeholder(false));
    }

    public String getHeadline() {
        return "Test ad " + adUnitId;
    }

    public String getBody() {
        return "Test ad body for " + adUnitId;
    }

    public String getCallToAction() {
        return "Open";
    }

    public String getStore() {
        return "Store";
    }

    public String getAdvertiser() {
        return "Advertiser " + adUnitId;
    }

    public Image getIcon() {
        return icon;
    }

    public MediaContent getMediaContent() {
        return mediaContent;
    }

    /**
     * Empty here; the SDK's destroy frees the ad's resources.
     */
    public void destroy() {
    }

    AdListener getAdListener() {
        return adListener;
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd);
    }
}
