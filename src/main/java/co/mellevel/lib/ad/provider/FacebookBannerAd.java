/*
 * Native banner from the Audience Network SDK, drawn into an inflated layout. Each reload destroys
 * the previous NativeBannerAd and creates a new one, and the shared listener clears the loading
 * flag, logs through AdBase and forwards events to listener and eventListener. renderInto either
 * rebinds the ad into a layout already in the container or builds a new NativeAdLayout, inflates
 * the chosen layout into it and binds the views. isLoaded and isExpired both consult the SDK's
 * invalidation, so an invalidated ad counts as expired rather than loaded.
 */
package co.mellevel.lib.ad.provider;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.mellevel.lib.ad.ResIds;
import co.mellevel.lib.ad.ResLayouts;
import co.mellevel.lib.ad.nativead.BaseNativeAd;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;

import java.util.ArrayList;
import java.util.List;

public class FacebookBannerAd extends BaseNativeAd {

    private String placementId;
    /**
     * Set just before loadAd; cleared on error, on load, in destroyAd and when starting the
     * request throws.
     */
    private volatile boolean loading = false;
    private NativeBannerAd nativeBannerAd;
    private NativeAdLayout adLayout;
    /**
     * Zero means no background is applied, so a fully transparent color cannot be set this way.
     */
    private int backgroundColor = 0;

    public FacebookBannerAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    /**
     * Both entry points end in reload, so load and reload start requests the same way.
     */
    @Override
    public void load() {
        super.load();

        reload();
    }

    @Override
    public void reload() {
        super.reload();

        // While a request is in flight a second one is not started.
        if (!isLoading()) {
            try {
                // Checked before destroyAd, which discards the ad that isExpired inspects; the
                // timing tag is set before reportLoadStart, which takes it as this load's timing.
                if (isExpired()) {
                    reportCacheExpire();
                    setLoadTiming("auto_load_after_expired");
                }

                destroyAd();
                // destroyAd cleared the flag just above, so it is raised again only now.
                loading = true;
                nativeBannerAd = new NativeBannerAd(context, placementId);
                // The listener is attached before loadAd so no callback for this ad is missed.
                nativeBannerAd.setAdListener(adListener);
                nativeBannerAd.loadAd(NativeAdBase.MediaCacheFlag.ALL);

                reportLoadStart();
            } catch (Exception e) {
                // Cleared so a later reload is not blocked; reportLoadStart is skipped, so no load
                // event is logged.
                loading = false;
            }
        }
    }

    @Override
    public void release() {
        // Only unregisters the view; the ad itself is kept and can still count as loaded.
        if (nativeBannerAd != null) {
            nativeBannerAd.unregisterView();
        }
    }

    public void destroyAd() {
        loading = false;

        // Dropping the layout makes the next renderInto build a fresh one.
        adLayout = null;

        if (nativeBannerAd != null) {
            nativeBannerAd.unregisterView();
            nativeBannerAd.destroy();
            nativeBannerAd = null;
        }
    }

    public View getAdView() {
        return adLayout;
    }

    public void hideAdView() {
        if (adLayout != null) {
            adLayout.setVisibility(View.INVISIBLE);
        }
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Override
    protected boolean isExpired() {
        // True when the timer from AdBase has run out, or when the SDK has invalidated a loaded ad
        // even if expireMinutes is -1.
        return super.isExpired() ||
                nativeBannerAd != null && nativeBannerAd.isAdLoaded() && nativeBannerAd.isAdInvalidated();
    }

    @Override
    public boolean isLoaded() {
        return nativeBannerAd != null && nativeBannerAd.isAdLoaded() && !nativeBannerAd.isAdInvalidated();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public String getAdId() {
        return placementId;
    }

    @Override
    public boolean onShowRequested() {
        // Returns false; the show is logged from onLoggingImpression instead.
        return false;
    }

    @Override
    public String getAdType() {
        return "banner_fb";
    }

    /**
     * One listener instance is attached to every NativeBannerAd this object creates.
     */
    private NativeAdListener adListener = new NativeAdListener() {

        @Override
        public void onMediaDownloaded(Ad ad) {

        }

        @Override
        public void onError(Ad ad, AdError error) {
            // Cleared before any retry, since load goes through reload, which would skip while
            // loading is true.
            loading = false;
            if (listener != null) {
                listener.onLoadFailed();
            }

            reportLoadFail(String.valueOf(error.getErrorCode()));

            // Auto retry on error code 1000
            if (error.getErrorCode() == AdError.NETWORK_ERROR_CODE) {
                // With maxRetry 0, no retry ever happens; retryCount goes back to 0 when a load
                // succeeds.
                if (retryCount < maxRetry) {
                    retryCount ++;
                    load();
                }
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            // Ignores a callback from an ad that a later reload has already replaced, since only
            // the current instance matches.
            if (nativeBannerAd != null && nativeBannerAd == ad) {
                reportLoaded();

                retryCount = 0;
                loading = false;
                if (listener != null) {
                    listener.onLoaded();
                }
                if (eventListener != null) {
                    eventListener.onLoaded(FacebookBannerAd.this);
                }
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            reportClick();

            if (listener != null) {
                listener.onClick();
            }
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            // The impression logs the show, which raises the shared show count and stops the
            // expiry timer.
            reportShow();

            if (listener != null) {
                listener.onImpression();
            }
            if (eventListener != null) {
                eventListener.onImpression();
            }
        }
    };

    private void bindAdViews() {
        // Unregistering first lets a rebind replace the previous registration on the same ad.
        nativeBannerAd.unregisterView();

        // Add the AdOptionsView
        RelativeLayout adChoicesContainer = adLayout.findViewById(ResIds.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(adLayout.getContext(), nativeBannerAd, adLayout);
        // The container is emptied so repeated binds leave a single options view.
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView);

        // Find the views that show the ad metadata.
        TextView nativeAdTitle = adLayout.findViewById(ResIds.native_ad_title);
        TextView nativeAdSocialContext = adLayout.findViewById(ResIds.native_ad_social_context);
        TextView sponsoredLabel = adLayout.findViewById(ResIds.native_ad_sponsored_label);
        MediaView nativeAdIconView = adLayout.findViewById(ResIds.native_icon_view);
        Button nativeAdCallToAction = adLayout.findViewById(ResIds.native_ad_call_to_action);

        // Set the Text.
        nativeAdCallToAction.setText(nativeBannerAd.getAdCallToAction());
        nativeAdCallToAction.setVisibility(nativeBannerAd.hasCallToAction() ? View.VISIBLE : View.GONE);
        nativeAdTitle.setText(nativeBannerAd.getAdvertiserName());
        nativeAdSocialContext.setText(nativeBannerAd.getAdSocialContext());
        sponsoredLabel.setText(nativeBannerAd.getSponsoredTranslation());

        // Register the Title and CTA button to listen for clicks.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);
        // Only the title and call-to-action are passed as clickable; the icon view is passed as
        // the ad's media view.
        nativeBannerAd.registerViewForInteraction(adLayout, nativeAdIconView, clickableViews);
    }

    public void renderInto(ViewGroup adContainer, int layout, ViewGroup.LayoutParams layoutParams) {
        // A layout of 0 selects the default banner layout.
        int layoutToUse = layout == 0 ? ResLayouts.fb_banner_ad_layout : layout;

        // Without an ad nothing is drawn and the container is left as it was.
        if (nativeBannerAd != null) {
            // The layout still sits in this container, so only the ad data is bound again instead
            // of inflating a second copy.
            if (adLayout != null && adContainer.indexOfChild(adLayout) != -1) {
                if (nativeBannerAd != null) {
                    // Update element
                    bindAdViews();
                }
            } else {
                // Create native UI using the ad metadata.
                adLayout = new NativeAdLayout(context);
                if (backgroundColor != 0) {
                    adLayout.setBackgroundColor(backgroundColor);
                }
                adLayout.setId(ResIds.fbBannerRootView);
                adLayout.addView(LayoutInflater.from(context).inflate(layoutToUse, null));
                // With layout params the banner is added beside existing children; without them
                // the container is emptied first.
                if (layoutParams != null) {
                    adContainer.addView(adLayout, layoutParams);
                } else {
                    adContainer.removeAllViews();
                    adContainer.addView(adLayout);
                }
                bindAdViews();
            }
        }
    }

    /**
     * Does nothing; clicks are registered in bindAdViews.
     */
    @Override
    public void registerView(View clickableView) {

    }
}
