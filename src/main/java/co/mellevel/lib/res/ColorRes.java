package co.mellevel.lib.res;

import com.lorvevel.turkeyvpn.R;

/**
 * Color resource ids used by this library.
 */
public final class ColorRes {
    /**
     * Resolved through the app's R, so the app supplies the color.
     */
    public static final int notification_bg_color = R.color.notification_bg_color;
}
