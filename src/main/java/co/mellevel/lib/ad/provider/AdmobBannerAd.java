/*
 * Banner backed by a caller-supplied Google Mobile Ads AdView. load() requests an ad unless one is
 * in flight and logs the start, and the inner listener sets the loaded flag, logs the outcome and
 * forwards it to the AdEventListener. Failures with a network or invalid-request code retry up to
 * maxRetry times, and retryCount is reset on success.
 */
package co.mellevel.lib.ad.provider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import co.mellevel.lib.ad.AdManager2;
import co.mellevel.lib.ad.core.AdBase;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdmobBannerAd extends AdBase {

    private String adUnitId;
    private AdView adView;
    private boolean loaded = false;

    /**
     * The ad unit and listener are set once here; every later load reuses the same AdView.
     */
    public AdmobBannerAd(Context context, AdView adView, String adUnitId) {
        this.context = context;
        this.adView = adView;
        this.adUnitId = adUnitId;
        this.adView.setAdUnitId(adUnitId);
        this.adView.setAdListener(new AdMobListener());
    }

    @Override
    @SuppressLint("MissingPermission")
    public void load() {
        super.load();

        try {
            if (!isLoading()) {
                // Cleared before the request so isLoaded stays false until onAdLoaded.
                loaded = false;
                adView.loadAd(new AdRequest.Builder().build());

                reportLoadStart();
            }
        } catch (Throwable e) {
            // Do nothing
        }
    }

    @Override
    public boolean onShowRequested() {
        // Logs the show immediately and returns false.
        reportShow();
        return false;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    public void destroy() {
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public boolean isLoading() {
        return adView != null && adView.isLoading();
    }

    public AdView getAdView() {
        return adView;
    }

    public void hideAdView() {
        if (adView != null) {
            adView.setVisibility(View.INVISIBLE);
        }
    }

    public void pause() {
        if (adView != null) {
            adView.pause();
        }
    }

    public void resume() {
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public String getAdId() {
        return adUnitId;
    }

    @Override
    public String getAdType() {
        return "banner_admob";
    }

    private class AdMobListener extends AdListener {

        @Override
        public void onAdFailedToLoad(int errorCode) {
            loaded = false;

            try {
                if (listener != null) {
                    listener.onLoadFailed();
                }

                reportLoadFail(String.valueOf(errorCode));

                // Auto retry on error codes 2 and 1
                if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR || errorCode == AdRequest.ERROR_CODE_INVALID_REQUEST) {
                    // retryCount counts consecutive failures, so with maxRetry 2 at most two
                    // retries follow a first failure.
                    if (retryCount < maxRetry) {
                        retryCount ++;
                        load();
                    }
                }
            } catch (OutOfMemoryError error) {
                // An OutOfMemoryError while handling the failure clears every ad through
                // AdManager2.
                AdManager2.clearAll();
            }
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
            if (listener != null) {
                listener.onLeftApplication();
            }
        }

        @Override
        public void onAdLoaded() {
            loaded = true;

            reportLoaded();

            // Reset only after reportLoaded, so the loaded event still carries the retry count
            // that succeeded.
            retryCount = 0;
            if (listener != null) {
                listener.onLoaded();
            }
        }
    }
}
