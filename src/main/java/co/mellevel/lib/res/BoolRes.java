package co.mellevel.lib.res;

import com.lorvevel.turkeyvpn.R;

/**
 * Boolean resource ids used by this library.
 */
public final class BoolRes {
    /**
     * The value comes from the app's resources, so it can differ by locale qualifier.
     */
    public static final int is_right_to_left = R.bool.is_right_to_left;
}
