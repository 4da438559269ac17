/*
 * Shows a HomeNativeAd by launching a full-screen activity that receives the ad id in the
 * home_ad_id extra. It picks HomeAdActivityOreo on API levels 26 and 27 and HomeAdActivity on
 * every other level.
 */
package co.mellevel.lib.ad.fullscreen;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import co.mellevel.lib.ad.HomeAdActivity;
import co.mellevel.lib.ad.HomeAdActivityOreo;
import co.mellevel.lib.ad.nativead.HomeNativeAd;

public class AlternateHomeAd extends HomeNativeAd {

    public AlternateHomeAd(Context context, String placementId) {
        super(context, placementId);
    }

    @Override
    public boolean onShowRequested() {
        Intent intent;
        if (Build.VERSION.SDK_INT != 26 && Build.VERSION.SDK_INT != 27) {
            intent = new Intent(context, HomeAdActivity.class);
        } else {
            intent = new Intent(context, HomeAdActivityOreo.class);
        }
        // Android requires this flag when context is not an Activity; without it startActivity
        // throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("home_ad_id", getAdId());
        try {
            context.startActivity(intent);
            // true means only that the activity was started, not that an ad appeared.
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public String getAdType() {
        return "full_home";
    }
}
