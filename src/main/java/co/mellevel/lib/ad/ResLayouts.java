package co.mellevel.lib.ad;

import com.lorvevel.turkeyvpn.R;

/**
 * Layouts the ad library inflates, each equal to the app's R.layout value.
 */
public class ResLayouts {
    /**
     * A layout missing from the app breaks the build here rather than at inflation.
     */
    public static final int activity_home_ad1 = R.layout.activity_home_ad1;
    public static final int activity_home_ad3 = R.layout.activity_home_ad3;
    public static final int admob_ad_child_layout = R.layout.admob_ad_child_layout;
    public static final int fb_ad_child_layout = R.layout.fb_ad_child_layout;
    public static final int fb_banner_ad_layout = R.layout.fb_banner_ad_layout;
}
