package co.mellevel.lib.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import co.mellevel.lib.ad.core.AdBase;
import co.mellevel.lib.ad.core.AdEventAdapter;
import co.mellevel.lib.ad.fullscreen.AlternateHomeAd;
import co.mellevel.lib.ad.fullscreen.VungleFullAd;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.HomeNativeAd;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lorvevel.turkeyvpn.R;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.error.VungleException;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test starts with no ads held by AdManager2 and a set-up FragmentActivity to show ads from.
 */
@RunWith(RobolectricTestRunner.class)
public class AdShowTest {
    private FragmentActivity activity;

    @Before
    public void setUp() {
        // Ads loaded by an earlier test would otherwise be picked here as already ready.
        AdManager2.clearAll();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Drops the house-ad list and any other defaults a test set, so the next test reads only
        // its own.
        FirebaseRemoteConfig.getInstance().setDefaults(new HashMap<String, Object>());
    }

    /**
     * Polls for up to 20 s and fails with the label on timeout. Each round drains the main looper
     * so callbacks posted there run. The sleep gives background loads time to move.
     */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Writes a solid 40x30 PNG under the name a house-ad entry gives as icon_name or image_name.
     */
    private static void writePicture(File dir, String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void loadAppLaunchAds() {
        new AdManager2.Builder(activity).withConfigKey("app_launch").build().loadAds();
        // Runs the load work posted to the main looper, so ads that can load at once are ready on
        // return.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void houseAdShownThroughOnShowRequestedOpensHomeAdActivityWithItsTexts() throws Exception {
        // The remote house-ad list names one entry whose pictures are already in the cache.
        Application app = RuntimeEnvironment.getApplication();
        // The entry's icon_name and image_name point at these files. Its .invalid URLs never
        // resolve, so the ad can load only from these files.
        File pic = new File(app.getCacheDir(), "pic");
        pic.mkdirs();
        writePicture(pic, "promo_icon.png", 0xFFF57C00);
        writePicture(pic, "promo_image.png", 0xFF00796B);
        JSONObject entry = new JSONObject().put("content_id", "promo1").put("ad_name", "Promo App")
                .put("ad_desc", "A promoted app").put("action", "Install").put("icon_name", "promo_icon.png")
                .put("image_name", "promo_image.png").put("icon_url", "https://promo.invalid/icon.png")
                .put("image_url", "https://promo.invalid/image.png").put("ad_click", "https://promo.invalid/");
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.<String, Object>singletonMap("home_ad_config",
                new JSONObject().put("home_ad", new JSONArray().put(entry)).toString()));

        loadAppLaunchAds();
        // "full_home" is the id the house ad is kept under, and the one HomeAdActivity takes as
        // its extra.
        final AdBase houseAd = AdManager.adInstances.get("full_home");
        waitFor("the house ad", houseAd::isLoaded);

        // The house ad is first in the full-screen placement, so the connected timing picks it.
        AdBase ad = new AdShow.Builder(activity).setTimings("vpn_connected").build().showAd();
        assertTrue(ad instanceof AlternateHomeAd);
        // True means the ad started its page; the started intent is checked next.
        assertTrue(ad.onShowRequested());

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeAdActivity.class.getName(), intent.getComponent().getClassName());
        HomeAdActivity page = Robolectric.buildActivity(HomeAdActivity.class, intent).setup().get();
        assertEquals("Promo App", ((TextView) page.findViewById(R.id.textViewAppName)).getText().toString());
        assertEquals("A promoted app", ((TextView) page.findViewById(R.id.textViewAppDesc)).getText().toString());
        assertEquals("Install", ((TextView) page.findViewById(R.id.textViewAction)).getText().toString());
    }

    @Test
    public void homeAdActivityClosesAtOnceWithoutAReadyHouseAd() {
        // Nothing is loaded under this id, so the page finishes during setup instead of showing an
        // empty ad.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeAdActivity.class).putExtra("home_ad_id", "full_home");
        assertTrue(Robolectric.buildActivity(HomeAdActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void willDisconnectPicksTheReadyNativeAd() {
        loadAppLaunchAds();
        assertTrue(AdShow.hasReadyAd("will_disconnect"));

        // As DisconnectAdDialog asks: the house page ad id is kept out, a ready native comes back.
        AdBase ad = new AdShow.Builder(activity).setScene("US").setTimings("will_disconnect").blockIds("full_home").build().showAd();
        // Without the block, the house page ad could be chosen ahead of the native.
        assertTrue(ad instanceof AdmobNativeAd);
        assertEquals("will_disconnect", ad.getPlacement());
    }

    @Test
    public void nothingReadyStartsTheTimingsLoadsAndReturnsNull() {
        // The config is read, but no ad has loaded yet.
        AdManager2.preloadAds(activity);
        // Null means nothing was ready. The call still starts the loads, and idling lets them
        // finish.
        assertNull(new AdShow.Builder(activity).setTimings("will_disconnect").build().showAd());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(AdManager2.getAds("will_disconnect"));
        assertTrue(AdShow.hasReadyAd("will_disconnect"));
    }

    @Test
    public void iconOnlyHouseAdTellsTheListenerSetBeforeItsLoad() throws Exception {
        // The only entry has an icon, already cached, and no image.
        Application app = RuntimeEnvironment.getApplication();
        File pic = new File(app.getCacheDir(), "pic");
        pic.mkdirs();
        writePicture(pic, "icon_only.png", 0xFFF57C00);
        JSONObject entry = new JSONObject().put("content_id", "icon_only").put("ad_name", "Icon App")
                .put("icon_name", "icon_only.png").put("icon_url", "https://promo.invalid/icon_only.png");
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.<String, Object>singletonMap("home_ad_config",
                new JSONObject().put("home_ad", new JSONArray().put(entry)).toString()));

        // The listener is set before load(), so onLoaded has to reach one registered ahead of the
        // load.
        HomeNativeAd ad = new HomeNativeAd(app, "home_native");
        final boolean[] loaded = {false};
        ad.setListener(new AdEventAdapter() {
            @Override
            public void onLoaded() {
                loaded[0] = true;
            }
        });
        ad.load();
        waitFor("the listener's onLoaded", () -> loaded[0]);
        assertTrue(ad.isLoaded());
    }

    /**
     * Reads the private callback so the test can call it as the SDK would. Renaming the field
     * breaks this test.
     */
    private static PlayAdCallback playCallback(VungleFullAd ad) throws Exception {
        Field field = VungleFullAd.class.getDeclaredField("playCallback");
        field.setAccessible(true);
        return (PlayAdCallback) field.get(ad);
    }

    @Test
    public void vungleReportsTheClickAtTheEndAndReloadsAfterAnExpiredPlay() throws Exception {
        // The SDK calls back as a clicked video ends; auto_reload starts the next load.
        VungleFullAd ad = new VungleFullAd(activity, "VUNGLE_FULL", false);
        // With this set, a finished play starts the next load.
        ad.setForceReload(true);
        final boolean[] clicked = {false};
        ad.setListener(new AdEventAdapter() {
            @Override
            public void onClick() {
                clicked[0] = true;
            }
        });
        // The last flag reports the click, which must reach onClick even though it arrives only as
        // the video ends.
        playCallback(ad).onAdEnd("VUNGLE_FULL", true, true);
        assertTrue(clicked[0]);

        // The loaded ad expires in the SDK between the show request and the play (code 4).
        shadowOf(Looper.getMainLooper()).idle();
        // Idling let the reload started by the end of the play finish.
        assertTrue(ad.isLoaded());
        ad.onShowRequested();
        // An expired ad reported after the show request must not leave the ad idle; it must be
        // loading again.
        playCallback(ad).onError("VUNGLE_FULL", new VungleException(VungleException.AD_EXPIRED));
        assertTrue(ad.isLoading());
    }
}
