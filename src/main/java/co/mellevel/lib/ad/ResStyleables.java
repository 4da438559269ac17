package co.mellevel.lib.ad;

import com.lorvevel.turkeyvpn.R;

/**
 * Styleables the ad library reads, each equal to the app's R.styleable value.
 */
public class ResStyleables {
    /**
     * The index below is a position in this array, so the two must come from the same styleable.
     */
    public static final int[] FixedRatioImageView = R.styleable.FixedRatioImageView;
    public static final int FixedRatioImageView_width_height_ratio = R.styleable.FixedRatioImageView_width_height_ratio;
}
