/*
 * Loads a Google native ad into a GANNativeView and reports it through NativeAdListener. The
 * constructor builds one AdRequest with any test devices and picks the template layout. Each load
 * creates a hidden view and requests one unified native ad; on success it binds the ad to the view
 * and passes that view to onAdLoaded. Failures also carry the same view, so MediationNativeAd
 * receives the unit's view on its failure path.
 */
package com.sollalor.mediation.network.admob;

import android.content.Context;
import android.view.View;

import com.sollalor.mediation.adview.GANNativeView;
import com.sollalor.mediation.nativead.NativeAdListener;
import com.sollalor.mediation.nativead.NativeAdUnit;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.lorvevel.turkeyvpn.R;

import java.util.List;

public class GANAdUnit extends NativeAdUnit {
    // default native template layout resource
    private int templateType = R.layout.gan_ad_media_layout;
    private AdRequest adRequest;

    public GANAdUnit(Context context, GANAdOptions options, NativeAdListener listener) {
        super(context, options.getAdUnitId(), listener);

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        addTestDevices(options.getDeviceList(), adRequestBuilder);
        adRequest = adRequestBuilder.build();

        // Zero means no layout was set in the options, so the default stays.
        if (options.getTemplateLayout() != 0) {
            templateType = options.getTemplateLayout();
        }
    }

    private void addTestDevices(List<String> deviceIds, AdRequest.Builder builder) {
        if (deviceIds == null || deviceIds.isEmpty()) return;
        for (String deviceId : deviceIds) {
            try {
                builder.addTestDevice(deviceId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void show() {
    }

    @Override
    public void load() {
        try {
            final GANNativeView nativeView = new GANNativeView(getContext());
            // The view starts gone and fully transparent and is handed to the listener in that
            // state; nothing in this class makes it visible.
            nativeView.setVisibility(View.GONE);
            nativeView.setAlpha(0);
            nativeView.setTemplateType(templateType);

            AdLoader adLoader = new AdLoader.Builder(getContext(), getAdUnitId())
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            // The ad is bound before onAdLoaded, so the listener receives a
                            // populated view.
                            nativeView.setNativeAd(unifiedNativeAd);
                            getListener().onAdLoaded(GANAdUnit.this, nativeView);
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            // The view is passed even on failure, and MediationNativeAd uses it as
                            // the view for its retries and its final failure report.
                            getListener().onAdFailedToLoad(GANAdUnit.this, nativeView, "", errorCode);
                        }

                        @Override
                        public void onAdLoaded() {
                        }

                        @Override
                        public void onAdClicked() {
                            getListener().onAdClicked(GANAdUnit.this);
                        }

                        @Override
                        public void onAdImpression() {
                            getListener().onAdImpression(GANAdUnit.this);
                        }
                    })
                    .build();
            adLoader.loadAd(adRequest);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
