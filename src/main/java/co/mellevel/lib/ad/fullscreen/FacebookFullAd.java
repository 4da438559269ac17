/*
 * Wraps an Audience Network interstitial for one placement behind AdBase. load requests an ad on
 * the current InterstitialAd, first destroying and recreating it when it has expired. The inner
 * FacebookListener updates the loading and shown flags, reports events, and passes them to the
 * inherited listener and eventListener. Network errors are retried up to maxRetry times. Other
 * error codes store a timestamp under the placement id, and isLoadBlocked compares it with
 * per-error lock times from remote config. An ad the SDK marks invalidated counts as expired and
 * as not loaded.
 */
package co.mellevel.lib.ad.fullscreen;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import org.json.JSONObject;

import co.mellevel.lib.ad.core.AdBase;
import co.mellevel.lib.ad.util.AdConfigReader;
import co.mellevel.lib.stat.config.ConfigManager;

public class FacebookFullAd extends AdBase {
    private String placementId;
    private InterstitialAd facebookAd;

    /**
     * isLoading reads this flag rather than the SDK. It is set by load and cleared on a load
     * result, on a load failure, or when a new instance is created.
     */
    private boolean loading = false;
    /**
     * True from onInterstitialDisplayed to onInterstitialDismissed; while set, isLoaded returns
     * true and load does nothing.
     */
    private boolean shown = false;

    public FacebookFullAd(Context context, String placementId) {
        super();
        this.context = context;
        this.placementId = placementId;
        createInterstitial();
    }

    /**
     * Creates a new ad for this placement and resets loading. The old instance is not destroyed
     * here; load calls destroyInterstitial first when it replaces an expired one.
     */
    private void createInterstitial() {
        facebookAd = new InterstitialAd(context, placementId);
        facebookAd.setAdListener(new FacebookListener());
        loading = false;
    }

    @Override
    public void reload() {
        super.reload();
        // reload does not recreate the ad; load replaces it only when expired and returns early
        // while shown.
        load();
    }

    @Override
    public boolean onShowRequested() {
        // Uses isLoaded, so an invalidated ad is not shown.
        if (isLoaded()) {
            try {
                facebookAd.show();
                return true;
            } catch (Throwable e) {
                return false;
            }
        }

        return false;
    }

    /**
     * Destroys the current SDK ad but leaves the field pointing at it. Only createInterstitial
     * replaces it.
     */
    public void destroyInterstitial() {
        if (facebookAd != null) {
            facebookAd.destroy();
        }
    }

    @Override
    protected boolean isExpired() {
        // Example: an ad that loaded and was later invalidated counts as expired even when the
        // base check says otherwise, so the next load destroys and recreates it.
        return super.isExpired() || facebookAd != null && facebookAd.isAdLoaded() && facebookAd.isAdInvalidated();
    }

    @Override
    public boolean isLoadBlocked() {
        // Four error codes are checked in order, each under its own adId/code key; the first one
        // still inside its lock window blocks. Example: lock_secs_server_error of 600 and a server
        // error stored 599.9 seconds ago gives 599 after integer division, and 599 < 600 blocks. A
        // missing config, entry or key does not block for past times.
        JSONObject rules = ConfigManager.getRemoteJson("ad_load_error_limits");
        if (null != rules) {
            JSONObject limits = rules.optJSONObject("facebook");
            if (null != limits) {
                long timePoint = AdConfigReader
                        .getPrefs(context)
                        .getLong(getAdId() + "/" + AdError.LOAD_TOO_FREQUENTLY_ERROR_CODE, 0L);
                int limitSecs = limits.optInt("lock_secs_frequent_load", 0);
                if ((System.currentTimeMillis() - timePoint) / 1000 < limitSecs) {
                    return true;
                }

                timePoint = AdConfigReader
                        .getPrefs(context)
                        .getLong(getAdId() + "/" + AdError.SERVER_ERROR_CODE, 0L);
                limitSecs = limits.optInt("lock_secs_server_error", 0);
                if ((System.currentTimeMillis() - timePoint) / 1000 < limitSecs) {
                    return true;
                }

                timePoint = AdConfigReader
                        .getPrefs(context)
                        .getLong(getAdId() + "/" + AdError.NO_FILL_ERROR_CODE, 0L);
                limitSecs = limits.optInt("lock_secs_no_fill", 0);
                if ((System.currentTimeMillis() - timePoint) / 1000 < limitSecs) {
                    return true;
                }

                timePoint = AdConfigReader
                        .getPrefs(context)
                        .getLong(getAdId() + "/" + AdError.INTERNAL_ERROR_CODE, 0L);
                limitSecs = limits.optInt("lock_secs_internal_error", 0);
                if ((System.currentTimeMillis() - timePoint) / 1000 < limitSecs) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isLoaded() {
        if (shown) {
            return true;
        }

        // Only SDK state decides here; the base expiry is applied by load through isExpired.
        return facebookAd != null && facebookAd.isAdLoaded() && !facebookAd.isAdInvalidated();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void load() {
        super.load();
        if (shown) {
            return;
        }

        try {
            if (isExpired()) {
                reportCacheExpire();
                // The old ad must be destroyed here, because createInterstitial overwrites the
                // field and the old instance can no longer be reached.
                destroyInterstitial();
                createInterstitial();
                setLoadTiming("auto_load_after_expired");
            }
            // Set before loadAd and reset in the catch if starting the request throws.
            loading = true;
            listener = null;
            facebookAd.loadAd();
            reportLoadStart();
        } catch (Throwable e) {
            loading = false;
        }
    }

    @Override
    public String getAdId() {
        return placementId;
    }

    @Override
    public String getAdType() {
        return "full_fb";
    }

    private class FacebookListener implements InterstitialAdListener {
        @Override
        public void onAdClicked(Ad ad) {
            reportClick();
            if (null != listener) {
                listener.onClick();
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            reportLoaded();
            retryCount = 0;
            loading = false;
            if (null != listener) {
                listener.onLoaded();
            }
            if (null != eventListener) {
                eventListener.onLoaded(FacebookFullAd.this);
            }
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            // Cleared first, so a retry through load can set it again.
            loading = false;
            if (null != listener) {
                listener.onLoadFailed();
            }
            reportLoadFail(String.valueOf(adError.getErrorCode()));
            // Only network errors retry; retryCount resets in onAdLoaded. Every other code, for
            // example no fill, stores the current time under placementId/code for isLoadBlocked.
            if (adError.getErrorCode() == AdError.NETWORK_ERROR_CODE) {
                if (retryCount < maxRetry) {
                    retryCount++;
                    load();
                }
            } else {
                AdConfigReader
                        .getPrefs(context)
                        .edit()
                        .putLong(getAdId() + "/" + adError.getErrorCode(), System.currentTimeMillis())
                        .apply();
            }
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            // Cleared before the reload below, which returns early while shown is true.
            shown = false;
            if (null != listener) {
                listener.onDismissed();
            }

            if (forceReload) {
                // onReady comes before load, because load clears the listener.
                if (null != listener) {
                    listener.onReady(FacebookFullAd.this);
                }
                setLoadTiming("auto_load_after_show");
                load();
            }
            listener = null;
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            // This marks display and notifies impressions; the show report itself comes from
            // onLoggingImpression.
            shown = true;
            if (null != listener) {
                listener.onImpression();
            }
            if (null != eventListener) {
                eventListener.onImpression();
            }
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            reportShow();
        }
    }
}
