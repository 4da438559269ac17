package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.StubAds;

/**
 * Stand-in for Google Mobile Ads' RewardedVideoAd: a load reports loaded on the main looper; show
 * reports opened, started, completed, the reward, then closed.
 */
public class RewardedVideoAd {
    private RewardedVideoAdListener listener;
    private boolean loaded;
    private String adUnitId;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(final String adUnitId, AdRequest request) {
        this.adUnitId = adUnitId;
        StubAds.post(new Runnable() {
            @Override
            public void run() {
                loaded = StubAds.isValidUnit(adUnitId);
                if (listener == null) return;
                if (loaded) {
                    listener.onRewardedVideoAdLoaded();
                } else {
                    listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                }
            }
        });
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        final RewardedVideoAdListener l = listener;
        StubAds.post(new Runnable() {
            @Override
            public void run() {
                if (l == null) return;
                l.onRewardedVideoAdOpened();
                l.onRewardedVideoStarted();
                l.onRewardedVideoCompleted();
                // The reward carries no type or amount here, unlike the SDK's RewardItem.
                l.onRewarded(new RewardItem() {
                });
                StubAds.post(new Runnable() {
                    @Override
                    public void run() {
                        l.onRewardedVideoAdClosed();
                    }
                });
            }
        });
    }
}
