package co.mellevel.lib.ad;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.mellevel.host.ApiServer;
import co.mellevel.lib.config.UserSession;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.model.VipInfo;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lorvevel.turkeyvpn.R;
import com.lorvevel.turkeyvpn.activity.ServersActivity;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test opens ServersActivity against the local API, with one AdMob banner configured for the
 * server page.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerAdAgentTest {
    private static final String BANNER = "ca-app-pub-0000000000000000/1000000004";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startStandIns() throws Exception {
        // The servers screen fetches its lists from this local API.
        ApiServer.start();
    }

    @Before
    public void serveBannerConfig() {
        // delay_load_millis matches the 500 ms that open() idles for; change both together.
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.<String, Object>singletonMap("banner_all_config",
                "{\"server\":[{\"id\":\"" + BANNER + "\",\"type\":\"banner_admob\",\"desc\":\"servers banner\",\"priority\":0,\"delay_load_millis\":500}]}"));
    }

    @After
    public void tearDown() {
        FirebaseRemoteConfig.getInstance().setDefaults(new HashMap<String, Object>());
        // A VIP user left behind would hide the banner in the next test.
        UserSession.currentUser = null;
        UserSession.saveUser(context, new UserInfo(), false);
    }

    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // The 90 s cap covers the server fetch through the local API.
        long end = System.currentTimeMillis() + 90_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** The first open fetches the lists; a banner that loads while the FREE list is empty is turned down. */
    private static void fetchServers() throws InterruptedException {
        // The wait needs both conditions: refreshing stops even when the fetch brings no servers.
        ServersActivity first = Robolectric.buildActivity(ServersActivity.class).setup().get();
        final SwipeRefreshLayout swipe = first.findViewById(R.id.server_swipe_refresh);
        waitFor("the fetch", () -> !swipe.isRefreshing() && !UserSession.cachedServers.isEmpty());
    }

    /** Opens the servers screen and lets the banner's delay_load_millis pass. */
    private static ServersActivity open() {
        // Opened a second time, after the fetch, so the FREE list is filled when the banner loads.
        ServersActivity activity = Robolectric.buildActivity(ServersActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return activity;
    }

    @Test
    public void bannerOnTheFreePageForAFreeUser() throws InterruptedException {
        fetchServers();
        final ServersActivity activity = open();
        // The banner frame is added only after its load, so the wait is for it to appear.
        waitFor("the banner", () -> activity.findViewById(R.id.admob_banner_frame) != null);
        assertTrue(activity.findViewById(R.id.server_root).findViewById(R.id.admob_banner_frame).isShown());
    }

    @Test
    public void noBannerForAVipUser() throws InterruptedException {
        fetchServers();
        UserInfo user = new UserInfo();
        user.userId = 7;
        user.userToken = "token";
        VipInfo vipInfo = new VipInfo();
        // Expiry an hour ahead keeps the user VIP for the whole test.
        vipInfo.setExpireTime(System.currentTimeMillis() + 3600 * 1000);
        user.setVipInfo(vipInfo);
        UserSession.currentUser = user;
        UserSession.saveUser(context, user, false);
        assertTrue(UserSession.isVip());

        ServersActivity activity = open();
        // The real sleep and the idle give a delayed banner its chance to appear. Without them the
        // null checks below could pass only because the banner was not yet due.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // For a VIP user neither the root the banner goes into nor the banner frame is present.
        assertNull(activity.findViewById(R.id.server_root));
        assertNull(activity.findViewById(R.id.admob_banner_frame));
    }
}
