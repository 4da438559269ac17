package co.mellevel.lib.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import co.mellevel.lib.ad.core.AdBase;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdManager2Test {
    private FragmentActivity activity;

    @Before
    public void setUp() {
        // AdManager2 keeps its ads statically, so each test starts with none.
        AdManager2.clearAll();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Resetting the defaults keeps the ban config from reaching other tests.
        FirebaseRemoteConfig.getInstance().setDefaults(new HashMap<String, Object>());
    }

    private static List<String> types(List<AdBase> ads, boolean loaded) {
        List<String> types = new ArrayList<>();
        for (AdBase ad : ads) {
            // Types are kept in list order, with only the ads whose loaded state matches.
            if (ad.isLoaded() == loaded) types.add(ad.getAdType());
        }
        return types;
    }

    @Test
    public void loadTimingLoadsTheConfiguredAdsOfItsPlacements() {
        new AdManager2.Builder(activity).withConfigKey("app_launch").build().loadAds();
        // Running the main looper delivers the load callbacks that were posted.
        shadowOf(Looper.getMainLooper()).idle();

        // Every SDK-backed ad of the asset config is loaded; the house ad has no remote
        // home_ad_config to pick from, and Audience Network natives need the Facebook app.
        List<AdBase> fullScreen = AdManager2.getAds("full_screen");
        // The order follows the placement's list in the asset config.
        assertEquals("[full_admob, full_adx, full_fb, full_vungle]", types(fullScreen, true).toString());
        assertEquals("[full_home]", types(fullScreen, false).toString());
        assertEquals("[native_admob]", types(AdManager2.getAds("will_disconnect"), true).toString());
        assertEquals("[native_admob]", types(AdManager2.getAds("full_native"), true).toString());
    }

    @Test
    public void admobNativeBannedForThisSdkLoadsNothing() {
        // The ban lists this device's SDK version and names no excluded brands.
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.<String, Object>singletonMap("admob_native_ad_ban_config",
                "{\"ban_sdk_versions\":[" + Build.VERSION.SDK_INT + "]}"));
        // On SDK 28, for example, the ban reads {"ban_sdk_versions":[28]}.
        AdmobNativeAd ad = new AdmobNativeAd(activity, "ca-app-pub-0000000000000000/1000000002");
        ad.load();
        shadowOf(Looper.getMainLooper()).idle();
        // A banned ad never loads, so it stays unloaded after the looper runs.
        assertFalse(ad.isLoaded());
    }
}
