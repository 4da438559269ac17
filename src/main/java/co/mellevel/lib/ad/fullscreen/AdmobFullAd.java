/*
 * Wraps an AdMob interstitial for one ad unit behind the AdBase contract. load and reload start a
 * request on the current InterstitialAd. The inner AdmobListener receives SDK events, reports
 * them, and passes them to the listener and eventListener fields inherited from AdBase. The shown
 * flag is set in onAdOpened and cleared in onAdClosed; while it is set, isLoaded returns true and
 * load and reload return early. A network or invalid-request failure is retried up to maxRetry
 * times; any other failure code stores a timestamp in the AdConfigReader preferences, which
 * isLoadBlocked reads to hold off loading for a configured number of seconds.
 */
package co.mellevel.lib.ad.fullscreen;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.json.JSONObject;

import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.ad.AdManager2;
import co.mellevel.lib.ad.core.AdBase;
import co.mellevel.lib.ad.util.AdConfigReader;
import co.mellevel.lib.stat.config.ConfigManager;

public class AdmobFullAd extends AdBase {
    private String adUnitId;
    private InterstitialAd admobAd;

    private boolean shown = false;

    public AdmobFullAd(Context context, String adUnitId) {
        super();
        this.context = context;
        this.adUnitId = adUnitId;
        // The constructor builds the SDK object but starts no request; load must be called for
        // that.
        createInterstitial();
    }

    private void createInterstitial() {
        admobAd = new InterstitialAd(context);
        admobAd.setAdUnitId(adUnitId);
        admobAd.setAdListener(new AdmobListener());
    }

    @Override
    public void reload() {
        super.reload();
        if (shown) {
            return;
        }
        // reload always swaps in a fresh InterstitialAd before loading, while load replaces it
        // only when expired.
        createInterstitial();
        load();
    }

    @Override
    public boolean onShowRequested() {
        if (admobAd != null && admobAd.isLoaded()) {
            try {
                admobAd.show();
                return true;
            } catch (Throwable e) {
                return false;
            }
        }

        return false;
    }

    @Override
    public boolean isLoadBlocked() {
        // Each lock lasts the configured number of seconds from the stored failure time. Example:
        // lock_secs_no_fill of 300 and a no-fill stored 120 seconds ago gives 120 < 300, so
        // loading is blocked; 300 seconds after the failure it no longer is. A missing rules
        // object, admob entry or limit key does not block for any stored time in the past.
        JSONObject rules = ConfigManager.getRemoteJson("ad_load_error_limits");
        if (null != rules) {
            JSONObject limits = rules.optJSONObject("admob");
            if (null != limits) {
                int limitSecs = limits.optInt("lock_secs_no_fill", 0);
                // The key is adId/errorCode, the same key that onAdFailedToLoad writes.
                long timePoint = AdConfigReader
                        .getPrefs(context)
                        .getLong(getAdId() + "/" + AdRequest.ERROR_CODE_NO_FILL, 0L);
                if ((System.currentTimeMillis() - timePoint) / 1000 < limitSecs) {
                    return true;
                }

                limitSecs = limits.optInt("lock_secs_internal_error", 0);
                timePoint = AdConfigReader
                        .getPrefs(context)
                        .getLong(getAdId() + "/" + AdRequest.ERROR_CODE_INTERNAL_ERROR, 0L);
                if ((System.currentTimeMillis() - timePoint) / 1000 < limitSecs) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isLoaded() {
        // While shown is true, this returns true whatever the SDK reports.
        if (shown) {
            return true;
        }

        // An expired ad counts as not loaded; the next load then replaces the InterstitialAd.
        return admobAd != null && admobAd.isLoaded() && !isExpired();
    }

    @Override
    public boolean isLoading() {
        return admobAd != null && admobAd.isLoading();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void load() {
        super.load();
        if (shown) {
            return;
        }

        // Any Throwable from expiry handling or the request is swallowed, so load never throws and
        // nothing is reported in that case.
        try {
            if (isExpired()) {
                reportCacheExpire();
                createInterstitial();
                setLoadTiming("auto_load_after_expired");
            }
            // The listener is dropped at every new request, so this request's events reach only
            // eventListener unless a listener is set again afterwards.
            listener = null;
            admobAd.loadAd(new AdRequest.Builder().build());
            reportLoadStart();
        } catch (Throwable e) {
            // ignore
        }
    }

    @Override
    public String getAdId() {
        return adUnitId;
    }

    @Override
    public String getAdType() {
        return "full_admob";
    }

    private class AdmobListener extends AdListener {
        @Override
        public void onAdClosed() {
            // This must be cleared before load below, which returns early while shown is
            // true.
            shown = false;
            if (null != listener) {
                listener.onDismissed();
            }

            // With forceReload set, the listener hears onReady before the new request, because
            // load clears it.
            if (forceReload) {
                if (null != listener) {
                    listener.onReady(AdmobFullAd.this);
                }
                setLoadTiming("auto_load_after_show");
                load();
            }
            // Clears the listener on the path where no reload ran as well.
            listener = null;
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            try {
                if (null != listener) {
                    listener.onLoadFailed();
                }
                reportLoadFail(String.valueOf(errorCode));
                // retryCount is reset only in onAdLoaded, so maxRetry limits consecutive retries.
                // A device matching the ban config gets no retry. Only codes other than network
                // and invalid request record a timestamp.
                if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR
                        || errorCode == AdRequest.ERROR_CODE_INVALID_REQUEST) {
                    if (retryCount < maxRetry && !AdManager.isBannedDevice("admob_full_ad_ban_reload_config")) {
                        retryCount++;
                        load();
                    }
                } else {
                    AdConfigReader
                            .getPrefs(context)
                            .edit()
                            .putLong(getAdId() + "/" + errorCode, System.currentTimeMillis())
                            .apply();
                }
            } catch (OutOfMemoryError e) {
                // Only OutOfMemoryError is caught here; other exceptions leave this method.
                AdManager2.clearAll();
            }
        }

        @Override
        public void onAdLeftApplication() {
            // Leaving the application is what this class reports as a click.
            reportClick();
            if (null != listener) {
                listener.onClick();
            }
        }

        @Override
        public void onAdLoaded() {
            reportLoaded();
            // A success restores the full retry budget for later failures.
            retryCount = 0;
            if (null != listener) {
                listener.onLoaded();
            }
            if (null != eventListener) {
                eventListener.onLoaded(AdmobFullAd.this);
            }
        }

        @Override
        public void onAdOpened() {
            reportShow();
            // From here isLoaded is true and load does nothing until onAdClosed.
            shown = true;
            if (null != listener) {
                listener.onImpression();
            }
            if (null != eventListener) {
                eventListener.onImpression();
            }
        }
    }
}
