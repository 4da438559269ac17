package com.lorvevel.turkeyvpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import co.mellevel.host.ApiServer;
import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.config.UserSession;
import co.mellevel.lib.model.VpnServer;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import com.lorvevel.turkeyvpn.R;
import com.lorvevel.turkeyvpn.application.AppContext;
import com.lorvevel.turkeyvpn.core.ConnectFailDialog;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

/**
 * The main screen's connect jobs end to end, through VpnAgent, the service and the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnMainConnectTest {

    @Before
    public void setUp() throws Exception {
        ApiServer.start();
        // Where the system would have unpacked the app's native executables (the plugin's).
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = new File("stubs/bin").getAbsolutePath();
        // Each test has a new application; the agent that an earlier one started is let go.
        ReflectionHelpers.setStaticField(VpnAgent.class, "instance", null);
        VpnAgent.init(RuntimeEnvironment.getApplication());
        ((AppContext) RuntimeEnvironment.getApplication()).setShowVipGuide(false);
    }

    /**
     * First the agent ends any attempt, then the service is destroyed by hand. Each
     * OpenVpnConnection thread gets up to 5 s to end, so none runs into the next test.
     */
    @After
    public void tearDown() throws Exception {
        // The service and its OpenVPN session would otherwise outlive this test's application.
        VpnAgent.getInstance(RuntimeEnvironment.getApplication()).onConnectFailed();
        if (ACVpnService.getInstance() != null) {
            ACVpnService.getInstance().onDestroy();
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // A thread still alive after 5 s is left running.
            if (thread.getName().equals("OpenVpnConnection")) thread.join(5000);
        }
    }

    private static VpnMainActivity open() {
        return Robolectric.buildActivity(VpnMainActivity.class).setup().get();
    }

    /**
     * Drives the main looper until done, as a device would: the VPN permission is granted when
     * asked and each service the app starts is created.
     */
    private static void waitFor(String what, Activity main, BooleanSupplier done) {
        // 90_000_000_000 ns is 90 s.
        long end = System.nanoTime() + 90_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
            // idleFor moves the looper clock on by 50 ms, so delayed posts run too, which idle()
            // alone would not run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
            // Request code 1 is the VPN permission request. Setting the prepare result to null
            // makes VpnService.prepare report the permission as held from then on.
            if (request != null && request.requestCode == 1) {
                ShadowVpnService.setPrepareResult(null);
                shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
            }
            Intent service;
            // Each started service intent is delivered to the existing ACVpnService if there is
            // one. Otherwise a new service is built and created first, so one instance serves the
            // test.
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (ACVpnService.getInstance() != null) {
                    ACVpnService.getInstance().onStartCommand(service, 0, 1);
                } else {
                    Robolectric.buildService(ACVpnService.class, service).create().startCommand(0, 1);
                }
            }
            try {
                // The short sleep lets the connection's own threads move on between looper turns.
                Thread.sleep(10);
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
        waitFor("the server list", main, () -> !UserSession.validServers.isEmpty());
        main.findViewById(R.id.connect_button).performClick();
        // The state text turns to connecting during the click itself.
        assertEquals(main.getString(R.string.state_connecting), state(main));
        waitFor("the connection", main, () -> main.getString(R.string.state_connected).equals(state(main)));
        assertTrue(VpnAgent.getInstance(main).isVpnRunning());

        // A tap while connected opens a dialog, and buttonExit in it confirms the disconnect.
        main.findViewById(R.id.connect_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.buttonExit).performClick();
        waitFor("the disconnect", main, () -> !VpnAgent.getInstance(main).isVpnRunning());
        assertEquals(main.getString(R.string.state_disconnected), state(main));
        // The session's end reaches the agent, which tells the screen and stops the service.
        TextView button = main.findViewById(R.id.connect_button);
        waitFor("the connect button", main, () -> main.getString(R.string.connect).equals(button.getText().toString()));
        assertTrue(button.isEnabled());
        // The service stop is posted with a delay, and 11 s of looper time lets it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(ACVpnService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void serverPickedInServersIsTheOneConnected() {
        final VpnMainActivity main = open();
        // The second tab is there only once the servers are loaded.
        waitFor("the server list", main, () -> !UserSession.validServers.isEmpty());
        // Connected over OpenVPN to the server picked by default, the user picks another.
        main.findViewById(R.id.connect_button).performClick();
        waitFor("the connection", main, () -> VpnAgent.getInstance(main).isVpnRunning());
        String first = VpnAgent.getInstance(main).getCurrentServer().host;
        main.findViewById(R.id.servers_button).performClick();
        ShadowActivity.IntentForResult request;
        // Other requests for result, such as the ad page, are skipped until request code 2, the
        // servers screen.
        do {
            request = shadowOf(main).getNextStartedActivityForResult();
        } while (request.requestCode != 2);
        final ServersActivity servers = Robolectric.buildActivity(ServersActivity.class, request.intent).setup().get();
        final ViewPager pager = servers.findViewById(R.id.server_view_pager);
        // The second tab lists the OpenVPN servers.
        waitFor("the server list", main, () -> pager.getChildCount() > 1
                && ((ListView) ((ViewGroup) pager.getChildAt(1)).getChildAt(1)).getAdapter().getCount() > 1);
        // Child 1 of the second page is its ListView. More than one row is needed so that a server
        // other than the default can be picked.
        ListView list = (ListView) ((ViewGroup) pager.getChildAt(1)).getChildAt(1);
        // The last usable server, so that it is not the one picked by default.
        int position = list.getAdapter().getCount() - 1;
        // Steps back past rows with a delay of 0 or less, which cannot be picked.
        while (((VpnServer) list.getAdapter().getItem(position)).delay <= 0) {
            position--;
        }
        VpnServer picked = (VpnServer) list.getAdapter().getItem(position);
        assertNotEquals(first, picked.host);
        list.performItemClick(null, position, position);
        assertTrue(servers.isFinishing());
        // The servers screen's result is handed back to the main screen by hand, as the framework
        // would.
        shadowOf(main).receiveResult(request.intent, shadowOf(servers).getResultCode(), shadowOf(servers).getResultIntent());

        // Waits for the VPN to run on the picked host, not just for any running VPN.
        waitFor("the new connection", main, () -> VpnAgent.getInstance(main).isVpnRunning()
                && picked.host.equals(VpnAgent.getInstance(main).getCurrentServer().host));
        assertEquals(main.getString(R.string.state_connected), state(main));
        assertTrue(((TextView) main.findViewById(R.id.server_text)).getText().toString().contains(picked.host));
    }

    @Test
    public void serverThatNeverAnswersShowsTheFailDialogThenRetryConnects() {
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.singletonMap("connect_fail_popup_config",
                "{\"guide_text\":\"Connection failed\",\"positive_text\":\"Go VIP\",\"negative_text\":\"Retry\"}"));
        final VpnMainActivity main = open();
        waitFor("the server list", main, () -> !UserSession.validServers.isEmpty());
        // The plugin server, the only one of its area, never answers without its plugin executable.
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        String pluginDir = info.nativeLibraryDir;
        // "target" holds no plugin executable, so the plugin server cannot start.
        info.nativeLibraryDir = new File("target").getAbsolutePath();
        VpnServer server = null;
        // Keeps the last server that has a plugin.
        for (VpnServer item : UserSession.validServers) {
            if (item.hasPlugin()) server = item;
        }
        // With auto switch off, the failure is not answered by moving to another server, so the
        // fail dialog appears.
        VpnAgent.getInstance(main).setAutoSwitch(false);
        main.findViewById(R.id.servers_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The pick arrives as the servers screen's result, with the server under "vpn_server",
        // without opening that screen.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("vpn_server", server));
        waitFor("the fail dialog", main, () -> ShadowDialog.getLatestDialog() instanceof ConnectFailDialog);
        assertEquals(main.getString(R.string.state_disconnected), state(main));

        // With the plugin back, the dialog's retry connects.
        info.nativeLibraryDir = pluginDir;
        // tv_neutral is the dialog button pressed to retry.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_neutral).performClick();
        waitFor("the connection", main, () -> VpnAgent.getInstance(main).isVpnRunning());
        // The retry connects the same server that failed.
        assertEquals(server.host, VpnAgent.getInstance(main).getCurrentServer().host);
    }
}
