/*
 * Loads one native ad through the Google Mobile Ads AdLoader and renders it into a caller-supplied
 * parent from an inflated layout template. load checks a remote ban config, drops an expired ad,
 * and sends a request only when none is in flight and no valid ad is held. The loaded callback
 * stores the ad, starts an icon fetch when the SDK gave only a URI, and notifies both listener
 * kinds. show builds or reuses a UnifiedNativeAdView, and bindAdViews fills its asset views and
 * reports an impression. The loading flag, nativeAd and adView are shared by these paths, and
 * reload and destroyNativeAd clear them so the next load starts fresh.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.ad.AdBoolIds;
import co.mellevel.lib.ad.AdDrawableIds;
import co.mellevel.lib.ad.ResIds;
import co.mellevel.lib.ad.ResLayouts;
import co.mellevel.lib.ad.core.AdCallback;
import co.mellevel.lib.ad.core.AdEventListener;
import co.mellevel.lib.stat.config.ConfigManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdmobNativeAd extends BaseNativeAd {

    /**
     * The ad currently held, or null; isLoaded, show and destroyNativeAd all key off it, and only
     * the unified-ad loaded callback assigns it.
     */
    private UnifiedNativeAd nativeAd;

    /**
     * True from the moment a request is sent until the failure or loaded callback clears it, and
     * load sends nothing while it is true. It is also set on a banned device, where load returns
     * before any request.
     */
    private boolean loading = false;
    /**
     * Ad unit passed to AdLoader and also returned by getAdId.
     */
    private String adUnitId;
    /**
     * When false, the SDK is asked for image URLs instead of downloaded images, the icon is
     * fetched through BaseNativeAd's loader, and an ad without a call-to-action is still accepted.
     */
    private boolean loadImages = true;

    /**
     * The view built by the last show, reused only while it is still a child of the parent passed
     * to show.
     */
    private UnifiedNativeAdView adView;
    /**
     * Transparent works as the marker for leaving the view's background untouched.
     */
    private int backgroundColor = Color.TRANSPARENT;

    public AdmobNativeAd(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
        // Starts with no cached icon or image data from BaseNativeAd.
        resetState();
    }

    /**
     * Clears the bitmaps, URLs and listeners inherited from BaseNativeAd so a new ad never shows
     * the previous ad's assets; dropping the listeners also keeps a late bitmap from an earlier
     * fetch from reaching views bound to an old ad.
     */
    private void resetState() {
        icon = null;
        image = null;
        iconListener = null;
        imageListener = null;
        iconUrl = null;
        imageUrl = null;
    }

    /**
     * Left empty; views are registered with the SDK inside bindAdViews when show runs.
     */
    @Override
    public void registerView(View view) {

    }

    /**
     * Nothing is freed here; destroyNativeAd is what releases the SDK ad.
     */
    @Override
    public void release() {

    }

    // Returns false only when the SDK version is banned and the device brand is not excluded.
    private boolean isAllowedOnDevice() {
        boolean allowed = true;
        // With no config, allowed stays true.
        JSONObject banConfig = ConfigManager.getJsonObject("admob_native_ad_ban_config");
        if (banConfig != null) {
            int sdkVersion = Build.VERSION.SDK_INT;
            try {
                boolean containSdkVersion = false;
                // getJSONArray throws when the key is absent, and a non-numeric entry throws from
                // getInt; either way the catch below leaves allowed true.
                JSONArray sdkVersions = banConfig.getJSONArray("ban_sdk_versions");
                if (null != sdkVersions) {
                    for (int i = 0; i < sdkVersions.length(); i++) {
                        if (sdkVersion == sdkVersions.getInt(i)) {
                            containSdkVersion = true;
                            break;
                        }
                    }
                }
                if (containSdkVersion) {
                    String brand = Build.BRAND;
                    boolean isExcludedBrand = false;
                    // optJSONArray returns null when the key is absent, so a banned SDK version
                    // with no exclusion list blocks every brand.
                    JSONArray excludedBrands = banConfig.optJSONArray("excluded_brands");
                    if (excludedBrands != null) {
                        for (int i = 0; i < excludedBrands.length(); i ++) {
                            String excludedBrand = excludedBrands.getString(i);
                            // Empty entries are skipped so they cannot match a blank brand.
                            if (TextUtils.isEmpty(excludedBrand)) {
                                continue;
                            }
                            // Example: ban_sdk_versions [26, 27] and excluded_brands ["brandA"] on
                            // a device at SDK 27 with brand "BRANDA": the version matches, the
                            // case-insensitive brand match sets isExcludedBrand, and the method
                            // returns true. At SDK 28 it returns true without looking at brands.
                            if (excludedBrand.equalsIgnoreCase(brand)) {
                                isExcludedBrand = true;
                                break;
                            }
                        }
                    }
                    if (!isExcludedBrand) {
                        allowed = false;
                    }
                }
            } catch (JSONException ignored) {
            }
        }
        return allowed;
    }

    @Override
    public void reload() {
        super.reload();
        resetState();
        // The flag is cleared before load, because load skips any request while
        // loading is true.
        loading = false;
        // Destroying the current ad makes isLoaded false, so load sends a fresh request instead of
        // keeping it.
        destroyNativeAd();
        load();
    }

    /**
     * Destroys the SDK ad and forgets adView; the view stays attached to its parent unless the
     * caller removes it.
     */
    public void destroyNativeAd() {
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
            // resetState runs here only when an ad was held.
            resetState();
        }
        adView = null;
    }

    public View getAdView() {
        return adView;
    }

    public void hideAdView() {
        if (adView != null) {
            // INVISIBLE keeps the view's space in the layout, and the reference is kept, so a
            // later show into the same parent rebinds it.
            adView.setVisibility(View.INVISIBLE);
        }
    }

    public void clearAdView() {
        // Only forgets the reference, so the next show inflates a new view rather than rebinding.
        adView = null;
    }

    public void setBackgroundColor(int bgColor) {
        // Applied only when show creates a new view; a reused adView keeps its color.
        backgroundColor = bgColor;
    }

    public void setLoadImages(boolean enabled) {
        // Read when the next request is built, when its result arrives and each time bindAdViews
        // runs.
        loadImages = enabled;
    }

    @Override
    public boolean isLoaded() {
        // A held ad that has passed its expiry counts as not ready, so load will fetch a
        // new one.
        return nativeAd != null && !isExpired();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void load() {
        super.load();
        // On a banned device nothing is requested, but loading is set so isLoading reports true.
        if (!isAllowedOnDevice()) {
            loading = true;
            return;
        }
        // An expired ad is reported, tagged with its load timing and destroyed, which makes
        // isLoaded false so the request below goes out.
        if (isExpired()) {
            reportCacheExpire();
            setLoadTiming("auto_load_after_expired");
            destroyNativeAd();
        }
        // Outside this branch load does nothing: a request already in flight or an unexpired ad
        // held.
        if (!loading && !isLoaded()) {
            boolean shouldReturnUrls = !loadImages;
            // Right-to-left resources put AdChoices at top left, others at top right, matching the
            // ad badge choice in bindAdViews.
            int adChoicePosition = context.getResources().getBoolean(AdBoolIds.ad_is_right_to_left) ? NativeAdOptions.ADCHOICES_TOP_LEFT : NativeAdOptions.ADCHOICES_TOP_RIGHT;
            try {
                AdLoader.Builder builder = new AdLoader.Builder(context, adUnitId)
                        .withAdListener(new AdListener() {
                            @Override
                            public void onAdClicked() {
                                super.onAdClicked();
                                reportClick();
                                // Copied to a local so the null check and the call use the same
                                // reference.
                                AdEventListener eventListener = listener;
                                if (null != eventListener) {
                                    eventListener.onClick();
                                }
                                // A click shows the optional forwarding progress bar and hides the
                                // call-to-action by its tag: no tag or "INVISIBLE" gives
                                // INVISIBLE, "GONE" gives GONE, and any other tag leaves it as it
                                // was. The call-to-action view is used without a null check, so
                                // the template needs one.
                                if (adView != null) {
                                    View progressBar = adView.findViewById(ResIds.progressForwarding);
                                    if (progressBar != null) {
                                        progressBar.setVisibility(View.VISIBLE);
                                    }
                                    TextView callToActionView = adView.findViewById(ResIds.ad_call_to_action);
                                    if (callToActionView.getTag() == null) {
                                        callToActionView.setVisibility(View.INVISIBLE);
                                    } else if (callToActionView.getTag().toString().equalsIgnoreCase("INVISIBLE")) {
                                        callToActionView.setVisibility(View.INVISIBLE);
                                    } else if (callToActionView.getTag().toString().equalsIgnoreCase("GONE")) {
                                        callToActionView.setVisibility(View.GONE);
                                    }
                                }
                            }

                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                super.onAdFailedToLoad(errorCode);
                                // Clearing the flag first lets the retry's load call pass its
                                // in-flight check.
                                loading = false;
                                AdEventListener eventListener = listener;
                                if (null != eventListener) {
                                    eventListener.onLoadFailed();
                                }
                                reportLoadFail(String.valueOf(errorCode));
                                // Only network and invalid-request errors are retried, up to
                                // maxRetry times. The counter resets when an ad loads.
                                if ((errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR || errorCode == AdRequest.ERROR_CODE_INVALID_REQUEST)
                                        && retryCount < maxRetry) {
                                    retryCount ++;
                                    load();
                                }
                            }

                            @Override
                            public void onAdLeftApplication() {
                                super.onAdLeftApplication();
                                AdEventListener eventListener = listener;
                                if (null != eventListener) {
                                    eventListener.onLeftApplication();
                                }
                            }
                        })
                        .withNativeAdOptions(new NativeAdOptions.Builder()
                                .setMediaAspectRatio(NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_LANDSCAPE)
                                .setAdChoicesPlacement(adChoicePosition)
                                .setReturnUrlsForImageAssets(shouldReturnUrls).build());
                builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        // When images are loaded, an ad with no call-to-action is destroyed and
                        // the load ends. When images are not loaded, any non-null ad is kept.
                        if (unifiedNativeAd != null && (unifiedNativeAd.getCallToAction() != null || !loadImages)) {
                            // Holding the ad makes isLoaded true until it expires.
                            nativeAd = unifiedNativeAd;
                            NativeAd.Image iconImage = nativeAd.getIcon();
                            // A null drawable means the SDK supplied only the icon's URI, as when
                            // image URLs were requested; the icon is then fetched into the
                            // inherited icon field.
                            if (iconImage != null && iconImage.getDrawable() == null) {
                                iconUrl = iconImage.getUri().toString();
                                loadIcon();
                            }
                            loading = false;
                            retryCount = 0;
                            reportLoaded();
                            AdEventListener eventListener = listener;
                            if (null != eventListener) {
                                eventListener.onLoaded();
                            }
                            // Besides the AdEventListener, the inherited AdCallback receives this
                            // ad itself.
                            AdCallback callback = AdmobNativeAd.this.eventListener;
                            if (null != callback) {
                                callback.onLoaded(AdmobNativeAd.this);
                            }
                        } else if (unifiedNativeAd != null) {
                            // The rejected ad is destroyed and loading cleared, but no failure is
                            // reported and no retry is made.
                            unifiedNativeAd.destroy();
                            loading = false;
                        }
                    }
                });
                builder.build().loadAd(new AdRequest.Builder().build());
                // Reported only after the request has been handed to the SDK without throwing.
                reportLoadStart();
            } catch (Throwable ignore) {}
            // Set after the request is sent, and also when building or sending it threw, since the
            // catch above swallows every Throwable.
            loading = true;
        }
    }

    @Override
    public String getAdId() {
        return adUnitId;
    }

    public void show(ViewGroup parent, int adTemplate, ViewGroup.LayoutParams layoutParams) {
        // Nothing is shown when no ad is held; a template of 0 selects the library's default
        // layout.
        if (adTemplate == 0) {
            adTemplate = ResLayouts.admob_ad_child_layout;
        }
        if (null != nativeAd) {
            // An adView already in this parent is rebound in place; one held from another parent
            // is not reused and a new view is built.
            if (adView != null && parent.indexOfChild(adView) != -1) {
                bindAdViews(adView, nativeAd);
            } else {
                UnifiedNativeAdView adView = new UnifiedNativeAdView(context);
                adView.setId(ResIds.admobRootView);
                LayoutInflater factory = LayoutInflater.from(context);
                // Inflated with no parent, so the template root's own layout params are not
                // applied inside the UnifiedNativeAdView.
                View contentView = factory.inflate(adTemplate, null);
                adView.addView(contentView);
                if (backgroundColor != Color.TRANSPARENT) {
                    adView.setBackgroundColor(backgroundColor);
                }
                // Stored before binding so the click handler and the icon listener can find it.
                this.adView = adView;
                bindAdViews(adView, nativeAd);
                // With layoutParams the view is appended beside existing children; without them
                // the parent is emptied first so the ad is its only child.
                if (layoutParams != null) {
                    parent.addView(adView, layoutParams);
                } else {
                    parent.removeAllViews();
                    parent.addView(adView);
                }
            }
        }
    }

    /**
     * Registers the template's asset views with the SDK and fills them from nativeAd. Headline,
     * body and call-to-action must be TextViews, since they are cast and used without null checks;
     * the icon, media view, progress bar and badge may be absent.
     */
    private void bindAdViews(UnifiedNativeAdView adView, UnifiedNativeAd nativeAd) {
        adView.setHeadlineView(adView.findViewById(ResIds.ad_headline));
        // An app drawable named native_ad_btn, looked up by name at runtime, overrides the
        // call-to-action background; getIdentifier returns 0 when the app has none.
        int resId = context.getResources().getIdentifier("native_ad_btn", "drawable", context.getPackageName());
        if (resId != 0) {
            adView.findViewById(ResIds.ad_call_to_action).setBackgroundResource(resId);
        }
        adView.setCallToActionView(adView.findViewById(ResIds.ad_call_to_action));
        adView.setIconView(adView.findViewById(ResIds.ad_icon));
        adView.setStarRatingView(adView.findViewById(ResIds.ad_stars));
        MediaView mediaView = adView.findViewById(ResIds.mediaView);
        if (mediaView != null) {
            // FIT_XY stretches media images to fill the view, ignoring their aspect ratio.
            mediaView.setImageScaleType(ImageView.ScaleType.FIT_XY);
            mediaView.setMediaContent(nativeAd.getMediaContent());
            adView.setMediaView(mediaView);
        }
        adView.setBodyView(adView.findViewById(ResIds.ad_body));
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.findViewById(ResIds.ad_body)).setText(nativeAd.getBody());
        TextView callToActionView = (TextView) adView.getCallToActionView();
        // A null call-to-action collapses the button with GONE.
        if (nativeAd.getCallToAction() == null) {
            callToActionView.setVisibility(View.GONE);
        } else {
            callToActionView.setVisibility(View.VISIBLE);
            callToActionView.setText(nativeAd.getCallToAction());
        }
        View progressBar = adView.findViewById(ResIds.progressForwarding);
        if (progressBar != null) {
            // With no tag the progress bar collapses to GONE; any tag makes it INVISIBLE so it
            // keeps its space, and the click handler later makes it VISIBLE.
            if (progressBar.getTag() == null) {
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
        ImageView adBadge = adView.findViewById(ResIds.adBadgeImgView);
        if (null != adBadge) {
            // Same resource flag that picks the AdChoices corner in load.
            boolean isRTL = context.getResources().getBoolean(AdBoolIds.ad_is_right_to_left);
            if (isRTL) {
                adBadge.setImageResource(AdDrawableIds.ic_ad_badge_rtl);
            } else {
                adBadge.setImageResource(AdDrawableIds.ic_ad_badge);
            }
        }
        ImageView iconView = (ImageView) adView.getIconView();
        if (iconView != null) {
            // With SDK-loaded images its drawable is used, or the placeholder when the ad has no
            // icon.
            if (loadImages) {
                if (nativeAd.getIcon() == null) {
                    iconView.setImageResource(AdDrawableIds.ad_load_icon);
                } else {
                    iconView.setImageDrawable(nativeAd.getIcon().getDrawable());
                }
            } else {
                // Without SDK images, a bitmap already fetched into icon is shown; otherwise the
                // view is hidden when there is no URL, or shows the placeholder while the listener
                // waits for the fetch started in the loaded callback.
                if (icon != null) {
                    iconView.setVisibility(View.VISIBLE);
                    iconView.setImageBitmap(icon);
                } else {
                    if (TextUtils.isEmpty(iconUrl)) {
                        iconView.setVisibility(View.GONE);
                    } else {
                        iconView.setVisibility(View.VISIBLE);
                        ((ImageView) adView.getIconView()).setImageResource(AdDrawableIds.ad_load_icon);
                        setIconListener(new IconLoadListener() {
                            @Override
                            public void onBitmapLoaded(BaseNativeAd baseNativeAd, Bitmap bitmap) {
                                // The fetched bitmap is applied only while an ad and a view are
                                // still held, so a result arriving after destroyNativeAd or
                                // clearAdView is dropped.
                                if (AdmobNativeAd.this.nativeAd != null && (AdmobNativeAd.this.adView != null)) {
                                    ((ImageView) adView.getIconView()).setImageBitmap(icon);
                                }
                            }
                        });
                    }
                }
            }
        }
        // Called after every asset view is registered and filled, so the SDK sees the final views.
        adView.setNativeAd(nativeAd);
        // An impression is reported on every bind, including a rebind of the same ad into the
        // existing view.
        reportShow();
        AdEventListener listener = this.listener;
        if (null != listener) {
            listener.onImpression();
        }
        AdCallback callback = eventListener;
        if (null != callback) {
            callback.onImpression();
        }
    }

    @Override
    public String getAdType() {
        return "native_admob";
    }

    public boolean isFullScreen() {
        return false;
    }
}
