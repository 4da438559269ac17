package co.mellevel.lib.ad;

import com.lorvevel.turkeyvpn.R;

/**
 * View ids the ad library looks up or sets, each equal to the app's R.id value. The root view ids
 * are those the hosting screens look the ad views up by.
 */
public class ResIds {
    /**
     * Static final copies of the R.id values, so an id removed from the layouts fails the build
     * here instead of at a view lookup.
     */
    public static final int imageViewAdIcon = R.id.imageViewAdIcon;
    public static final int textViewAppName = R.id.textViewAppName;
    public static final int textViewAppDesc = R.id.textViewAppDesc;
    public static final int textViewAction = R.id.textViewAction;
    public static final int closeAdImageView = R.id.closeAdImageView;
    public static final int imageViewAdPicShadow = R.id.imageViewAdPicShadow;
    public static final int imageViewAdPic = R.id.imageViewAdPic;
    public static final int adImageView = R.id.adImageView;
    public static final int homeAdContainer = R.id.homeAdContainer;

    /**
     * These names differ from the ids on the right; hosting screens use the names, while the
     * layouts keep the ids.
     */
    public static final int admobRootView = R.id.ad_native_container;
    public static final int admobBannerRootView = R.id.admob_banner_frame;
    public static final int fbRootView = R.id.facebook_native_ad;
    public static final int fbBannerRootView = R.id.facebook_banner_container;

    /**
     * Ids inside the native ad views. Each keeps the layout's own name.
     */
    public static final int adBadgeImgView = R.id.adBadgeImgView;
    public static final int ad_body = R.id.ad_body;
    public static final int ad_call_to_action = R.id.ad_call_to_action;
    public static final int ad_choices_container = R.id.ad_choices_container;
    public static final int ad_headline = R.id.ad_headline;
    public static final int ad_icon = R.id.ad_icon;
    public static final int ad_stars = R.id.ad_stars;
    public static final int advertiser_name = R.id.advertiser_name;
    public static final int mediaView = R.id.mediaView;
    public static final int native_ad_call_to_action = R.id.native_ad_call_to_action;
    public static final int native_ad_social_context = R.id.native_ad_social_context;
    public static final int native_ad_sponsored_label = R.id.native_ad_sponsored_label;
    public static final int native_ad_title = R.id.native_ad_title;
    public static final int native_icon_view = R.id.native_icon_view;
    public static final int progressForwarding = R.id.progressForwarding;
}
