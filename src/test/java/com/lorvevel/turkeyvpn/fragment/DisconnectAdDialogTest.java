package com.lorvevel.turkeyvpn.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import co.mellevel.lib.ad.AdManager2;
import co.mellevel.lib.ad.AdShow;
import co.mellevel.lib.config.ObjectFileStore;
import co.mellevel.lib.config.UserSession;
import co.mellevel.lib.config.VpnConfigUtils;

import com.lorvevel.turkeyvpn.R;
import com.lorvevel.turkeyvpn.activity.VpnMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The disconnect dialog shows the ready native ad only to users who are not VIP.
 */
@RunWith(RobolectricTestRunner.class)
public class DisconnectAdDialogTest {
    private VpnMainActivity activity;

    @Before
    public void setUp() {
        // Clears ads from earlier tests, so will_disconnect is ready only because of the load
        // below.
        AdManager2.clearAll();
        activity = Robolectric.buildActivity(VpnMainActivity.class).setup().get();
        // Loading the app_launch config also loads the will_disconnect ad; the assert checks it is
        // ready before any dialog opens.
        new AdManager2.Builder(activity).withConfigKey("app_launch").build().loadAds();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AdShow.hasReadyAd("will_disconnect"));
    }

    @After
    public void tearDown() throws Exception {
        // An expire time of 0 leaves a saved non-VIP user for the next test.
        storeUser(0L);
    }

    /** Stores and loads a user whose VIP time ends at the given moment (0: never VIP). */
    private void storeUser(long vipExpireTime) throws Exception {
        // The user is written to the cache file and then loaded, so isVip() follows expire_time.
        ObjectFileStore.writeText(VpnConfigUtils.getCachePath(activity, "user.dat"),
                "{\"userId\":7,\"userToken\":\"t\",\"activateAt\":\"2026-12-01\",\"activatedHours\":-1,"
                        + "\"vipInfo\":{\"request_time\":0,\"expire_time\":" + vipExpireTime + "}}", "UTF-8");
        UserSession.loadUser(activity);
    }

    private ViewGroup showDialog() {
        activity.showDisconnectAds();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is found by its fragment tag "disconnect".
        DisconnectAdDialog dialog = (DisconnectAdDialog) activity.getSupportFragmentManager().findFragmentByTag("disconnect");
        return (ViewGroup) dialog.getView();
    }

    @Test
    public void rendersReadyNativeAdAboveTheButtonsAndCloseRemovesIt() {
        ViewGroup container = showDialog();
        // The AdMob native ad of will_disconnect, in the dialog's template, above the divider.
        ViewGroup ad = container.findViewById(R.id.ad_native_container);
        assertSame(container, ad.getParent());
        assertEquals("Test ad ca-app-pub-0000000000000000/1000000002",
                ((TextView) ad.findViewById(R.id.ad_headline)).getText().toString());
        // The ad and the close button add two children: 7 with them, 5 without.
        assertEquals(7, container.getChildCount());

        container.findViewById(R.id.closeButton).performClick();
        assertNull(container.findViewById(R.id.ad_native_container));
        assertNull(container.findViewById(R.id.closeButton));
        assertNotNull(container.findViewById(R.id.buttonExit));
        assertEquals(5, container.getChildCount());
    }

    @Test
    public void showsNoAdToVipUser() throws Exception {
        // 86,400,000 ms puts the VIP end one day ahead.
        storeUser(System.currentTimeMillis() + 86_400_000L);
        assertTrue(UserSession.isVip());
        ViewGroup container = showDialog();
        assertNull(container.findViewById(R.id.ad_native_container));
        assertEquals(5, container.getChildCount());
    }
}
