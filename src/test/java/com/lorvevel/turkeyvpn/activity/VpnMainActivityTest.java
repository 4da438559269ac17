package com.lorvevel.turkeyvpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import co.mellevel.host.ApiServer;
import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.VpnServer;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lorvevel.turkeyvpn.R;
import com.lorvevel.turkeyvpn.application.AppContext;
import com.lorvevel.turkeyvpn.core.ConnectFailDialog;
import com.lorvevel.turkeyvpn.util.AppSettings;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class VpnMainActivityTest {
    private final Map<String, Object> remote = new HashMap<>();

    @Before
    public void returningUser() throws Exception {
        ApiServer.start();
        // The VIP guide has been seen, so the main screen opens on its own.
        ((AppContext) RuntimeEnvironment.getApplication()).setShowVipGuide(false);
    }

    private VpnMainActivity open() {
        FirebaseRemoteConfig.getInstance().setDefaults(remote);
        return Robolectric.buildActivity(VpnMainActivity.class).setup().get();
    }

    /**
     * Drives the main looper until done, as a device would: the VPN permission is granted when
     * asked and each service the app starts is created.
     */
    private static void waitFor(String what, Activity main, BooleanSupplier done) {
        long end = System.nanoTime() + 90_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
            if (request != null && request.requestCode == 1) {
                ShadowVpnService.setPrepareResult(null);
                shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
            }
            Intent service;
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (ACVpnService.getInstance() != null) {
                    ACVpnService.getInstance().onStartCommand(service, 0, 1);
                } else {
                    Robolectric.buildService(ACVpnService.class, service).create().startCommand(0, 1);
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static String state(VpnMainActivity main) {
        return ((TextView) main.findViewById(R.id.state_text)).getText().toString();
    }

    @Test
    public void connectThenDisconnectFromTheMainScreen() {
        final VpnMainActivity main = open();
        main.findViewById(R.id.connect_button).performClick();
        assertEquals(main.getString(R.string.state_connecting), state(main));
        waitFor("the connection", main, () -> main.getString(R.string.state_connected).equals(state(main)));
        assertTrue(VpnAgent.getInstance(main).isVpnRunning());

        main.findViewById(R.id.connect_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.buttonExit).performClick();
        waitFor("the disconnect", main, () -> !VpnAgent.getInstance(main).isVpnRunning());
        assertEquals(main.getString(R.string.state_disconnected), state(main));
        assertTrue(main.findViewById(R.id.connect_button).isEnabled());
    }

    @Test
    public void serverPickedInServersIsTheOneConnected() {
        final VpnMainActivity main = open();
        main.findViewById(R.id.servers_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        final ServersActivity servers = Robolectric.buildActivity(ServersActivity.class, request.intent).setup().get();
        final ViewPager pager = servers.findViewById(R.id.server_view_pager);
        // The second tab lists the OpenVPN servers.
        waitFor("the server list", main, () -> pager.getChildCount() > 1
                && ((ListView) ((ViewGroup) pager.getChildAt(1)).getChildAt(1)).getAdapter().getCount() > 1);
        ListView list = (ListView) ((ViewGroup) pager.getChildAt(1)).getChildAt(1);
        // The last usable server, so that it is not the one picked by default.
        int position = list.getAdapter().getCount() - 1;
        while (((VpnServer) list.getAdapter().getItem(position)).delay <= 0) {
            position--;
        }
        VpnServer picked = (VpnServer) list.getAdapter().getItem(position);
        list.performItemClick(null, position, position);
        shadowOf(main).receiveResult(request.intent, shadowOf(servers).getResultCode(), shadowOf(servers).getResultIntent());

        waitFor("the connection", main, () -> VpnAgent.getInstance(main).isVpnRunning());
        assertEquals(picked.host, VpnAgent.getInstance(main).getCurrentServer().host);
        assertTrue(((TextView) main.findViewById(R.id.server_text)).getText().toString().contains(picked.host));
    }

    @Test
    public void ratePromptAfterConnectingUnlessDismissed() {
        VpnMainActivity main = open();
        main.onServerConnected(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("rating"));

        main.findViewById(R.id.btn_rating_close).performClick();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("rating"));
        assertTrue(AppSettings.isRatingDismissed(main));
        main.onServerConnected(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("rating"));
    }

    @Test
    public void failedConnectShowsTheConnectFailDialogThenThePromoCard() {
        remote.put("connect_fail_popup_config", "{\"guide_text\":\"Connection failed\",\"positive_text\":\"Go VIP\",\"negative_text\":\"Retry\"}");
        remote.put("home_ad_show_params", "{\"retry_times_to_show\":4}");
        remote.put("promote_config", "{\"btn_action\":\"Try\",\"app_pkg_name\":\"org.example.promoted\",\"app_url\":\"http://127.0.0.1/promoted\"}");
        VpnMainActivity main = open();
        for (int i = 1; i <= 4; i++) {
            main.findViewById(R.id.connect_button).performClick();
            // VpnAgent's final stop while still connecting.
            main.onServerSelected(null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // The card takes over once the failures reach retry_times_to_show.
            assertEquals(i < 4, dialog instanceof ConnectFailDialog);
            if (i == 4) {
                assertEquals(main.getString(R.string.dialog_title_promo), title((AlertDialog) dialog));
            }
            dialog.dismiss();
        }
    }

    @Test
    public void stopAfterConnectedShowsNoFailDialog() {
        remote.put("connect_fail_popup_config", "{\"guide_text\":\"Connection failed\",\"positive_text\":\"Go VIP\",\"negative_text\":\"Retry\"}");
        VpnMainActivity main = open();
        main.onServerConnected(null);
        main.onServerSelected(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog instanceof ConnectFailDialog);
        assertEquals(main.getString(R.string.state_disconnected), state(main));
    }

    private static String title(AlertDialog dialog) {
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return title.getText().toString();
    }

    @Test
    public void upgradeDialogAtStartWhenANewerVersionIsPublished() {
        remote.put("upgrade_config", "{\"title\":\"New version\",\"content\":\"Please update\",\"upgrade_btn\":\"Update\",\"version_code\":2147483647}");
        VpnMainActivity main = open();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("New version", title(dialog));
    }

    @Test
    public void backAsksToRateBeforeExit() {
        VpnMainActivity main = open();
        main.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.dialog_button_exit), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertFalse(main.isFinishing());
    }

    @Test
    public void loadFailureShowsTheErrorAndExitDialog() {
        VpnMainActivity main = open();
        main.onError(2, "VPN_SERVER_INVALID");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.txt_oops), title(dialog));
        assertEquals(main.getString(R.string.btn_close_app), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }
}
