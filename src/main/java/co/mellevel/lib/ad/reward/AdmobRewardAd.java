package co.mellevel.lib.ad.reward;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import co.mellevel.lib.ad.core.AdBase;

/**
 * AdMob rewarded video. The SDK keeps one rewarded video per process, so this ad takes its
 * listener over whenever it loads or shows.
 */
public class AdmobRewardAd extends AdBase implements RewardedVideoAdListener {
    private String adUnitId;
    private boolean loading = false;
    private boolean shown = false;

    public AdmobRewardAd(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    /**
     * Called before every SDK use so this instance's callbacks replace those of any instance that
     * set the listener since.
     */
    private RewardedVideoAd rewardedVideoAd() {
        RewardedVideoAd ad = MobileAds.getRewardedVideoAdInstance(context);
        ad.setRewardedVideoAdListener(this);
        return ad;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void load() {
        super.load();
        // A load while the video plays or another load runs would replace it.
        if (shown || loading) {
            return;
        }
        // The load goes ahead; an expired video is only reported, and this load is tagged as
        // triggered by expiry.
        if (isExpired()) {
            reportCacheExpire();
            setLoadTiming("auto_load_after_expired");
        }
        // Set before the request so isLoaded stays false and repeated loads return early until a
        // callback clears it.
        loading = true;
        rewardedVideoAd().loadAd(adUnitId, new AdRequest.Builder().build());
        reportLoadStart();
    }

    @Override
    public void reload() {
        super.reload();
        // Cleared so load() does not return early on a request still in flight; shown still blocks
        // it.
        loading = false;
        load();
    }

    @Override
    public boolean onShowRequested() {
        RewardedVideoAd ad = rewardedVideoAd();
        // Returns false when no video is ready; no load is started here.
        if (ad.isLoaded()) {
            ad.show();
            return true;
        }
        return false;
    }

    @Override
    public boolean isLoaded() {
        // Read as shown || (SDK loaded && !loading && !expired): a video on screen counts as
        // loaded whatever the rest says.
        return shown || MobileAds.getRewardedVideoAdInstance(context).isLoaded() && !loading && !isExpired();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public String getAdId() {
        return adUnitId;
    }

    @Override
    public String getAdType() {
        return "reward_video_admob";
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        loading = false;
        reportLoaded();
        // A successful load resets the network retry budget.
        retryCount = 0;
        if (null != listener) {
            listener.onLoaded();
        }
        if (null != eventListener) {
            eventListener.onLoaded(this);
        }
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        loading = false;
        if (null != listener) {
            listener.onLoadFailed();
        }
        reportLoadFail(String.valueOf(errorCode));
        // Only network errors are retried, up to maxRetry times since the last load.
        if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR && retryCount < maxRetry) {
            retryCount++;
            load();
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {
        reportShow();
        // Set on open so load() is refused until onRewardedVideoAdClosed clears it.
        shown = true;
        if (null != listener) {
            listener.onImpression();
        }
        if (null != eventListener) {
            eventListener.onImpression();
        }
    }

    /**
     * Playback progress and reward events are not reported.
     */
    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoCompleted() {
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        // RewardedVideoAdListener has no click callback, so leaving the app is reported as the
        // click.
        reportClick();
        if (null != listener) {
            listener.onClick();
        }
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Cleared before the reload below, which load() would refuse otherwise.
        shown = false;
        if (null != listener) {
            listener.onDismissed();
        }
        // With forceReload the next video is requested at once, as the interstitials do.
        if (forceReload) {
            setLoadTiming("auto_load_after_show");
            load();
        }
    }
}
