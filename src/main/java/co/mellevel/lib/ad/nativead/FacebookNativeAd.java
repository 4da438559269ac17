/*
 * Wraps one Facebook native ad placement. load discards any previous SDK ad and starts a new
 * request, and the anonymous NativeAdListener forwards load, impression, click and error events to
 * the inherited listener fields. attachAdView wraps an inflated child layout in a NativeAdLayout
 * inside the caller's container and binds the loaded ad's text, media and AdChoices view into it.
 * The SDK ad (fbAd) and the rendered layout (adLayout) are the shared state: releaseAd destroys
 * the ad and can drop the layout. Failures other than network errors are timestamped in the ad
 * preferences, so isLoadBlocked can refuse new requests for a remotely configured number of
 * seconds.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.mellevel.lib.ad.AdBoolIds;
import co.mellevel.lib.ad.AdDrawableIds;
import co.mellevel.lib.ad.ResIds;
import co.mellevel.lib.ad.ResLayouts;
import co.mellevel.lib.ad.util.AdConfigReader;
import co.mellevel.lib.stat.config.ConfigManager;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Facebook native ad, rendered into a NativeAdLayout (fbRootView) that wraps the child layout.
 */
public class FacebookNativeAd extends BaseNativeAd {
    /**
     * Facebook placement the ad is requested for; also the prefix of the per-error timestamps read
     * in isLoadBlocked.
     */
    private String placementId;
    /**
     * The current SDK ad, or null before the first load and after releaseAd. Each load replaces
     * it, so onAdLoaded compares the callback's ad against it.
     */
    private NativeAd fbAd;
    /**
     * Root that attachAdView adds to the caller's container. It is kept so that a later attach
     * into the same root re-renders the ad instead of inflating the layout again.
     */
    private NativeAdLayout adLayout;
    /**
     * Volatile because the SDK listener may clear it on another thread than the one that set it in
     * load.
     */
    private volatile boolean loading = false;

    /**
     * The id becomes the placement returned by getAdId and the prefix of the error-timestamp
     * preference keys.
     */
    public FacebookNativeAd(Context context, String id) {
        this.context = context;
        this.placementId = id;
    }

    /**
     * Fills the child views from fbAd and registers them with the SDK. It unregisters first, so a
     * repeated render does not leave the ad bound to an earlier view set. It needs fbAd and
     * adLayout to be non-null. The badge may be absent, but the button, the text views and the
     * AdChoices container are used without null checks.
     */
    private void renderAdViews() {
        fbAd.unregisterView();
        MediaView ivIcon = adLayout.findViewById(ResIds.ad_icon);
        TextView tvTitle = adLayout.findViewById(ResIds.ad_headline);
        TextView tvSubTitle = adLayout.findViewById(ResIds.ad_body);
        MediaView coverImage = adLayout.findViewById(ResIds.mediaView);
        TextView btnCall = adLayout.findViewById(ResIds.ad_call_to_action);
        // Looks up a drawable named native_ad_btn in the host app at runtime. getIdentifier
        // returns 0 when there is none, and the button then keeps its layout background.
        int bgResId = context.getResources().getIdentifier("native_ad_btn", "drawable", context.getPackageName());
        // set background image
        if (bgResId != 0) {
            btnCall.setBackgroundResource(bgResId);
        }
        ImageView adBadge = adLayout.findViewById(ResIds.adBadgeImgView);
        if (adBadge != null) {
            if (context.getResources().getBoolean(AdBoolIds.ad_is_right_to_left)) {
                adBadge.setImageResource(AdDrawableIds.ic_ad_badge_rtl);
            } else {
                adBadge.setImageResource(AdDrawableIds.ic_ad_badge);
            }
        }
        btnCall.setText(fbAd.getAdCallToAction());
        tvTitle.setText(fbAd.getAdHeadline());
        tvSubTitle.setText(fbAd.getAdBodyText());

        //显示"AdChoices"视图，为此本地广告提供广告选择信息。
        LinearLayout adChoicesContainer = adLayout.findViewById(ResIds.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(adLayout.getContext(), fbAd, adLayout);
        // Clearing the container first stops repeated renders from stacking several
        // AdOptionsViews.
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView);

        //显示此广告的广告主名称。
        TextView nativeAdAdvertiser = adLayout.findViewById(ResIds.advertiser_name);
        nativeAdAdvertiser.setText(fbAd.getAdvertiserName());

        //使用以下代码注册要监听点击事件的视图的容器。
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(btnCall);
        // Only the call-to-action button is passed as clickable. The media view and the icon go to
        // the SDK as the ad's media and icon targets.
        fbAd.registerViewForInteraction(adLayout, coverImage, ivIcon, clickableViews);
    }

    @Override
    public void load() {
        super.load();
        try {
            // An expired ad is released before a fresh request, and
            // the event is tracked.
            if (isExpired()) {
                reportCacheExpire();
                setLoadTiming("auto_load_after_expired");
            }
            loading = true;
            // The expiry check above runs before this release, because isExpired reads fbAd.
            // Releasing detaches the old ad's listener before the new one is created, and the
            // layout is kept for the next attach.
            releaseAd(false);
            fbAd = new NativeAd(context, placementId);
            fbAd.setAdListener(adListener);
            // Load the Native Ad
            fbAd.loadAd(NativeAdBase.MediaCacheFlag.ALL);
            reportLoadStart();
        } catch (Exception e) {
            // A failure to create or start the request only clears loading. Nothing is reported to
            // the listener on this path.
            loading = false;
        }
    }

    @Override
    public void release() {
        // Only unbinds the views. The ad and its listener stay alive, unlike with releaseAd.
        if (fbAd != null) {
            fbAd.unregisterView();
        }
    }

    @Override
    public void registerView(View container) {
        // do nothing
    }

    public void clearAdLayout() {
        adLayout = null;
    }

    @Override
    protected boolean isExpired() {
        // Expired when the base class says so, or when a loaded SDK ad has been invalidated. No
        // ad, or an ad that is not loaded, does not count as expired here.
        if (!super.isExpired()) {
            if (fbAd == null || !fbAd.isAdLoaded()) return false;
            return fbAd.isAdInvalidated();
        }
        return true;
    }

    @Override
    public boolean isLoadBlocked() {
        // Checks four error codes from onError in turn against ad_load_error_limits.facebook. Each
        // check blocks while the whole seconds since that code's stored time are below its lock.
        // Example: lock_secs_no_fill 300 with a no-fill stored 120 s ago gives 120 < 300, so
        // loading is blocked. A missing lock key gives 0, which does not block for a non-negative
        // elapsed time.
        JSONObject limits = ConfigManager.getRemoteJson("ad_load_error_limits");
        if (limits != null) {
            limits = limits.optJSONObject("facebook");
            if (limits != null) {
                long lastLoadTime = AdConfigReader.getPrefs(context).getLong(getAdId() + "/" + AdError.LOAD_TOO_FREQUENTLY_ERROR_CODE, 0L);
                int lockSeconds = limits.optInt("lock_secs_frequent_load", 0);
                if ((System.currentTimeMillis() - lastLoadTime) / 1000 < lockSeconds) return true;

                lockSeconds = limits.optInt("lock_secs_server_error", 0);
                lastLoadTime = AdConfigReader.getPrefs(context).getLong(getAdId() + "/" + AdError.SERVER_ERROR_CODE, 0L);
                if ((System.currentTimeMillis() - lastLoadTime) / 1000 < lockSeconds) return true;

                lockSeconds = limits.optInt("lock_secs_no_fill", 0);
                lastLoadTime = AdConfigReader.getPrefs(context).getLong(getAdId() + "/" + AdError.NO_FILL_ERROR_CODE, 0L);
                if ((System.currentTimeMillis() - lastLoadTime) / 1000 < lockSeconds) return true;

                lockSeconds = limits.optInt("lock_secs_internal_error", 0);
                lastLoadTime = AdConfigReader.getPrefs(context).getLong(getAdId() + "/" + AdError.INTERNAL_ERROR_CODE, 0L);
                if ((System.currentTimeMillis() - lastLoadTime) / 1000 < lockSeconds) return true;
            }
        }
        return false;
    }

    @Override
    public boolean isLoaded() {
        // Ready only while the SDK reports the ad loaded and not invalidated.
        if (fbAd == null) return false;
        if (fbAd.isAdLoaded()) {
            return !fbAd.isAdInvalidated();
        }
        return false;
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
    public void reload() {
        // Always follows with a full load, so reloading discards the current SDK ad.
        super.reload();
        load();
    }

    /**
     * Clears the listener before destroy, so the destroyed ad delivers no further callbacks to
     * this object. With clearLayout true the layout is forgotten, and the next attachAdView
     * inflates a new one.
     */
    public void releaseAd(boolean clearLayout) {
        loading = false;
        if (fbAd != null) {
            fbAd.unregisterView();
            fbAd.setAdListener(null);
            fbAd.destroy();
            fbAd = null;
        }
        if (clearLayout) {
            adLayout = null;
        }
    }

    @Override
    public String getAdType() {
        return "native_fb";
    }

    /**
     * Does nothing until load has created fbAd. A childLayout of 0 selects the default layout. If
     * the previous layout is still a direct child of root, it is only re-rendered. Otherwise a new
     * NativeAdLayout with id fbRootView wraps the inflated child. It is appended to root when
     * params are given; without params, root's other children are removed first.
     */
    public void attachAdView(ViewGroup root, int childLayout, ViewGroup.LayoutParams params) {
        if (childLayout == 0) childLayout = ResLayouts.fb_ad_child_layout;
        if (fbAd != null) {
            if (adLayout != null && root.indexOfChild(adLayout) != -1) {
                if (fbAd != null) renderAdViews();
                return;
            }
            adLayout = new NativeAdLayout(context);
            adLayout.setId(ResIds.fbRootView);
            View view = LayoutInflater.from(context).inflate(childLayout, null);
            adLayout.addView(view);
            if (params != null) {
                root.addView(adLayout, params);
            } else {
                root.removeAllViews();
                root.addView(adLayout);
            }
            if (fbAd != null) renderAdViews();
        }
    }

    public boolean isFullScreen() {
        return false;
    }

    /**********************************
     * Listeners
     ***********************************/
    private NativeAdListener adListener = new NativeAdListener() {
        //广告展示时调用。
        @Override
        public void onLoggingImpression(Ad ad) {
            // Records the show, then tells both listeners.
            reportShow();
            if (listener != null) listener.onImpression();
            if (eventListener != null) eventListener.onImpression();
        }

        //当广告被点击时调用。
        @Override
        public void onAdClicked(Ad ad) {
            // Clicks reach only listener, not eventListener.
            reportClick();
            if (listener != null) listener.onClick();
        }

        //广告加载完成时调用。
        @Override
        public void onAdLoaded(Ad ad) {
            // Ignores callbacks for any ad other than the current one.
            if (fbAd == null || fbAd != ad) {
                return;
            }
            reportLoaded();
            // Resets the retry budget, so a later network failure gets maxRetry fresh attempts.
            retryCount = 0;
            loading = false;
            if (listener != null) listener.onLoaded();
            if (eventListener != null) eventListener.onLoaded(FacebookNativeAd.this);
        }

        @Override
        public void onMediaDownloaded(Ad ad) {
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            loading = false;
            if (listener != null) listener.onLoadFailed();
            reportLoadFail(String.valueOf(adError.getErrorCode()));
            // Code 1000 is retried up to maxRetry times. Every other code is timestamped for
            // isLoadBlocked and is not retried.
            if (adError.getErrorCode() == AdError.NETWORK_ERROR_CODE) {
                if (retryCount < maxRetry) {
                    retryCount++;
                    reload();
                }
            } else {
                // The key is the placement id, a slash and the error code, which is the format
                // isLoadBlocked reads. The value is the failure time in milliseconds.
                SharedPreferences.Editor editor = AdConfigReader.getPrefs(context).edit();
                editor.putLong(getAdId() + "/" + adError.getErrorCode(), System.currentTimeMillis()).apply();
            }
        }
    };
}
