package com.sollalor.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import co.mellevel.lib.config.UserSession;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.model.VipInfo;

import com.lorvevel.turkeyvpn.R;
import com.lorvevel.turkeyvpn.activity.VpnMainActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** The VIP state is process-wide, so each test starts with a free user. */
    @After
    public void tearDown() {
        UserSession.saveUser(app, new UserInfo(), false);
    }

    /**
     * Starts whatever the manifest names as launcher, so the next line also proves SplashActivity
     * is the entry point.
     */
    private Activity launch() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> clazz = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(clazz, launcher).setup().get();
    }

    /** Waits out the animations and the countdown, then skips. */
    private static Intent skip(Activity splash) {
        // 8 s outlasts the 2 s logo animation plus the 3 s countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        splash.findViewById(R.id.layoutSkipAd).performClick();
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstRunAcceptsThePolicyThenReachesTheMainScreen() throws Exception {
        Activity splash = launch();
        assertEquals(SplashActivity.class, splash.getClass());
        // After 4 s the policy view must be showing, and tapping it must store key_accept_policy
        // before the skip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(splash.findViewById(R.id.view).isShown());
        splash.findViewById(R.id.view).performClick();
        assertTrue(app.getSharedPreferences("splash_screen", Context.MODE_PRIVATE).getBoolean("key_accept_policy", false));
        assertEquals(VpnMainActivity.class.getName(), skip(splash).getComponent().getClassName());
    }

    @Test
    public void returningUserGoesToTheMainScreenWithTheFade() throws Exception {
        // commit, not apply, so the flag is written synchronously before launch reads it.
        app.getSharedPreferences("splash_screen", Context.MODE_PRIVATE).edit().putBoolean("key_accept_policy", true).commit();
        Activity splash = launch();
        assertEquals(VpnMainActivity.class.getName(), skip(splash).getComponent().getClassName());
        assertEquals(R.anim.anim_fade_in, shadowOf(splash).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void vipUserGoesToTheMainScreenWithoutTheAdCountdown() throws Exception {
        app.getSharedPreferences("splash_screen", Context.MODE_PRIVATE).edit().putBoolean("key_accept_policy", true).commit();
        UserInfo user = new UserInfo();
        user.userId = 7;
        VipInfo vipInfo = new VipInfo();
        // Expiry one hour ahead: 3600 * 1000 = 3,600,000 ms, well within int.
        vipInfo.setExpireTime(System.currentTimeMillis() + 3600 * 1000);
        user.setVipInfo(vipInfo);
        UserSession.saveUser(app, user, false);

        Activity splash = launch();
        // The logo slides in and fades out within 2 s; the countdown alone would take 3 s more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // Finishing at 2.5 s, before 2 s of logo plus 3 s of countdown could end, shows the VIP
        // path skipped the countdown.
        assertTrue(splash.isFinishing());
        assertFalse(splash.findViewById(R.id.layoutSkipAd).isShown());
        assertEquals(VpnMainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
