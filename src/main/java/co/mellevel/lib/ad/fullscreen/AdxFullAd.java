/*
 * Wraps a PublisherInterstitialAd for one ad unit behind AdBase, following the same flow as
 * AdmobFullAd. load and reload request an ad. The inner PublisherListener reports SDK events and
 * passes them to the inherited listener and eventListener. The shown flag keeps isLoaded true and
 * makes load and reload return early while the ad is displayed. Failed loads are only retried,
 * with no timestamp stored and no isLoadBlocked override here.
 */
package co.mellevel.lib.ad.fullscreen;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import co.mellevel.lib.ad.AdManager2;
import co.mellevel.lib.ad.core.AdBase;

public class AdxFullAd extends AdBase {
    private String adUnitId;
    private PublisherInterstitialAd publisherAd;

    private boolean shown = false;

    public AdxFullAd(Context context, String adUnitId) {
        super();
        this.context = context;
        this.adUnitId = adUnitId;
        createInterstitial();
    }

    private void createInterstitial() {
        publisherAd = new PublisherInterstitialAd(context);
        publisherAd.setAdUnitId(adUnitId);
        publisherAd.setAdListener(new PublisherListener());
    }

    @SuppressLint("MissingPermission")
    @Override
    public void load() {
        super.load();
        if (shown) {
            return;
        }

        // Any Throwable from expiry handling or the request is swallowed and nothing is reported.
        try {
            if (isExpired()) {
                reportCacheExpire();
                createInterstitial();
                setLoadTiming("auto_load_after_expired");
            }
            // Dropped at each request, so this request's events reach only eventListener unless a
            // listener is set again.
            listener = null;
            publisherAd.loadAd(new PublisherAdRequest.Builder().build());
            reportLoadStart();
        } catch (Throwable e) {
            // ignore
        }
    }

    @Override
    public void reload() {
        super.reload();
        if (shown) {
            return;
        }

        // Unlike load, reload always builds a new PublisherInterstitialAd first.
        createInterstitial();
        load();
    }

    @Override
    public boolean onShowRequested() {
        if (publisherAd != null && publisherAd.isLoaded()) {
            // Here an exception from show is not caught and reaches the caller.
            publisherAd.show();
            return true;
        }

        return false;
    }

    @Override
    public boolean isLoaded() {
        // While displayed, this counts as loaded whatever the SDK reports.
        if (shown) {
            return true;
        }

        return publisherAd != null && publisherAd.isLoaded() && !isExpired();
    }

    @Override
    public boolean isLoading() {
        return publisherAd != null && publisherAd.isLoading();
    }

    @Override
    public String getAdId() {
        return adUnitId;
    }

    @Override
    public String getAdType() {
        return "full_adx";
    }

    private class PublisherListener extends AdListener {
        @Override
        public void onAdClosed() {
            // This must be cleared before load below, which returns early while shown is
            // true.
            shown = false;
            if (null != listener) {
                listener.onDismissed();
            }

            // onReady comes before load, because load clears the listener.
            if (forceReload) {
                if (null != listener) {
                    listener.onReady(AdxFullAd.this);
                }
                setLoadTiming("auto_load_after_show");
                load();
            }
            // Also clears the listener when no reload ran.
            listener = null;
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            try {
                if (null != listener) {
                    listener.onLoadFailed();
                }
                reportLoadFail(String.valueOf(errorCode));
                // retryCount is reset only in onAdLoaded. Example: with maxRetry 2, two network
                // errors in a row trigger two reloads, and a third is only reported.
                if ((errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR
                        || errorCode == AdRequest.ERROR_CODE_INVALID_REQUEST) &&
                        retryCount < maxRetry) {
                    retryCount++;
                    load();
                }
            } catch (OutOfMemoryError e) {
                // Only OutOfMemoryError is caught; other exceptions leave this method.
                AdManager2.clearAll();
            }
        }

        @Override
        public void onAdLeftApplication() {
            reportClick();
            if (null != listener) {
                listener.onClick();
            }
        }

        @Override
        public void onAdLoaded() {
            reportLoaded();
            retryCount = 0;
            if (null != listener) {
                listener.onLoaded();
            }
            if (null != eventListener) {
                eventListener.onLoaded(AdxFullAd.this);
            }
        }

        @Override
        public void onAdOpened() {
            reportShow();
            // shown is set before the listeners run, so isLoaded already returns true inside
            // onImpression.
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
