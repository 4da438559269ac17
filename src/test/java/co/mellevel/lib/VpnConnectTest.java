package co.mellevel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import co.mellevel.host.ApiServer;
import co.mellevel.host.ShadowTunBuilder;
import co.mellevel.lib.config.ProxyPool;
import co.mellevel.lib.config.UserSession;
import co.mellevel.lib.config.VpnConfigUtils;
import co.mellevel.lib.config.VpnPrefs;
import co.mellevel.lib.model.DefaultPort;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.ServerFetcher;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

/**
 * Connections made as the main screen makes them, through VpnAgent.onConnectStart, against the
 * API and VPN server stand-ins on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnConnectTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * This holds the listener calls in order as short strings that the tests match.
     */
    private final List<String> events = new ArrayList<>();
    private VpnAgent agent;
    private ServiceController<ACVpnService> service;

    private final VpnEventListener listener = new VpnEventListener() {
        public void onPrepared() {
            events.add("prepared");
        }

        public void onServerConnected(VpnServer server) {
            events.add("connected " + server.host);
        }

        public void onDisconnected() {
            events.add("disconnected");
        }

        public boolean onRetryError(int port, String proto) {
            // Each retry is recorded as "retry <proto> <port>".
            events.add("retry " + proto + " " + port);
            return true;
        }

        public void onError(int code, String msg) {
            events.add("error " + msg);
        }

        public void onServerConnecting(VpnServer server) {
            events.add("connecting " + server.host);
        }

        public void onServerSelected(VpnServer server) {
            events.add("stopped");
        }

        public long getServerLatency(VpnServer server) {
            return 0;
        }

        public void onServiceIntent(Intent intent) {
            // The user allows the VPN in the system dialog and the screen connects again.
            events.add("permission");
            ShadowVpnService.setPrepareResult(null);
            // The retry connects to the server the first attempt chose.
            agent.onConnectStart(agent.getCurrentServer());
        }

        public boolean isServerUsable(VpnServer server) {
            return true;
        }
    };

    @Before
    public void setUp() throws Exception {
        ApiServer.start();
        // Where the system would have unpacked the app's native executables.
        app.getApplicationInfo().nativeLibraryDir = new File("stubs/bin").getAbsolutePath();
        // Each test has a new application; the agent of an earlier one is let go.
        ReflectionHelpers.setStaticField(VpnAgent.class, "instance", null);
        agent = VpnAgent.getInstance(app);
        agent.addListener(listener);
        // The protocol is set before the wait, so validServers fills with the OpenVPN list.
        agent.setProtocol("ov");
        drive(() -> events.contains("prepared") && UserSession.validServers != null
                && !UserSession.validServers.isEmpty(), 30000);
    }

    @After
    public void tearDown() throws Exception {
        // This disconnects and waits until OpenVPN and server fetching are idle, so static state
        // is quiet for the next test.
        agent.onConnectFailed();
        drive(() -> !ACVpnService.isOpenVpnActive() && !ServerFetcher.isBusy(), 20000);
        // The service exists only if the app started it during the test.
        if (service != null) service.destroy();
        // Lets the OpenVPN sessions finish closing, their plugin processes included.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The wait is at most 5 s for each session thread.
            if (thread.getName().equals("OpenVpnConnection")) thread.join(5000);
        }
    }

    @Test
    public void openVpnConnectsWithTunnelAndTraffic() {
        // The second package is not installed, and the disallowedApps check below expects it to be
        // dropped.
        VpnPrefs.setBypassVpnPackages(app, new HashSet<>(Arrays.asList(app.getPackageName(), "not.installed.app")));
        VpnServer server = pick(false);
        agent.onConnectStart(server);
        drive(() -> events.contains("connected " + server.host), 30000);

        // The first attempt always goes through the VPN permission request.
        assertTrue(events.toString(), events.contains("permission"));
        assertTrue(events.toString(), events.contains("connected " + server.host));
        assertTrue(agent.isVpnRunning());
        // The first port, a plain one, connects at the first try.
        assertFalse(events.toString(), events.toString().contains("retry"));
        ShadowTunBuilder tun = ShadowTunBuilder.lastTunnel;
        assertEquals(Arrays.asList("10.8.0.2/24"), tun.addresses);
        assertEquals(Arrays.asList("10.8.0.1"), tun.dnsServers);
        // All traffic goes through the tunnel but the API host (ProxyPool's selected 127.0.0.1).
        assertEquals(Arrays.asList("127.0.0.1"), ProxyPool.getSelectedIps());
        assertTrue(tun.routes.toString(), tun.routes.containsAll(Arrays.asList("127.0.0.0/32", "127.0.0.2/31", "128.0.0.0/1")));
        // The lower half never appears as one route, because it holds the excluded host.
        assertFalse(tun.routes.contains("0.0.0.0/1"));
        assertEquals(Arrays.asList(app.getPackageName()), tun.disallowedApps);

        drive(() -> title().contains("↓"), 10000);
        // The title has the form "↓ <rate>/s <total> - ↑ <rate>/s <total>".
        assertTrue(title(), title().matches("↓.*/s .* - ↑.*/s .*"));
    }

    @Test
    public void ipsecConnects() {
        agent.setProtocol("ipsec");
        // After the protocol switch, the IPsec list arrives in cachedServers, which is the list
        // tab 0 shows.
        drive(() -> UserSession.cachedServers != null && !UserSession.cachedServers.isEmpty(), 30000);
        VpnServer server = UserSession.cachedServers.get(0);
        agent.onConnectStart(server);
        drive(() -> events.contains("connected " + server.host), 30000);

        assertTrue(events.toString(), events.contains("connected " + server.host));
        ShadowTunBuilder tun = ShadowTunBuilder.lastTunnel;
        assertEquals(Arrays.asList("10.10.0.2/32"), tun.addresses);
        assertEquals(Arrays.asList("10.10.0.1"), tun.dnsServers);
        // The server's all-IPv4 route, less the API host.
        assertTrue(tun.routes.toString(), tun.routes.containsAll(Arrays.asList("127.0.0.0/32", "128.0.0.0/1")));
        drive(() -> title().contains("↓"), 10000);
        assertTrue(title(), title().startsWith("↓"));
    }

    @Test
    public void pluginServerConnectsThroughPlugin() {
        VpnServer server = pick(true);
        agent.onConnectStart(server);
        drive(() -> events.contains("connected " + server.host), 30000);

        assertTrue(events.toString(), events.contains("connected " + server.host));
        // The server itself is routed around the tunnel, to the plugin's link.
        assertFalse(ShadowTunBuilder.lastTunnel.routes.contains("0.0.0.0/1"));
        assertTrue(ShadowTunBuilder.lastTunnel.routes.contains("128.0.0.0/1"));
        // The server's answers come back through the plugin.
        drive(() -> title().matches("↓.*/s [1-9][^-]* - ↑.*"), 10000);
        assertTrue(title(), title().matches("↓.*/s [1-9][^-]* - ↑.*"));
    }

    @Test
    public void serverDropRetriesNextPort() throws Exception {
        // The first port is a server that accepts and drops every connection.
        final ServerSocket dropper = new ServerSocket(0);
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = dropper.accept();
                    // Each connection is closed at once, so the OpenVPN attempt on this port
                    // fails.
                    socket.close();
                }
            } catch (Exception ignored) {
            }
        });
        thread.setDaemon(true);
        thread.start();
        VpnServer server = pick(false);
        // This is taken before the insert, so it is the server's own first port, which the retry
        // should reach.
        Port next = server.getTotalPorts().get(0);
        // The dropper's port is a free one the system picked from port 0.
        server.getTotalPorts().add(0, new DefaultPort("127.0.0.1", "tcp", dropper.getLocalPort()));

        agent.onConnectStart(server);
        // 40 s leaves time for the failed try and the retry.
        drive(() -> events.contains("connected " + server.host), 40000);
        // Closing the socket makes accept throw, which ends the dropper thread.
        dropper.close();

        assertTrue(events.toString(), events.contains("retry " + next.proto + " " + next.port));
        assertTrue(events.toString(), events.contains("connected " + server.host));
    }

    @Test
    public void startWithStaleConnectStampRunsNothing() {
        // The stamp is 61 s old, just over a minute.
        VpnConfigUtils.putLongPref(app, "connect_time_stamp", System.currentTimeMillis() - 61000);
        Intent intent = new Intent(app, ACVpnService.class).putExtra("protocol", "ov")
                .putExtra("connect_port", pick(false).getTotalPorts().get(0));
        service = Robolectric.buildService(ACVpnService.class, intent).create();

        // A stale stamp returns START_NOT_STICKY and starts no OpenVPN session.
        assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(intent, 0, 1));
        assertFalse(ACVpnService.isOpenVpnActive());
    }

    private VpnServer pick(boolean plugin) {
        for (VpnServer server : UserSession.validServers) {
            // This picks the first non-VIP server with or without a plugin, as asked.
            if (server.hasPlugin() == plugin && !server.isVipServer) return server;
        }
        throw new AssertionError("no server in " + UserSession.validServers);
    }

    private String title() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The VPN notification is looked up by id 1000.
        Notification notification = shadowOf(manager).getNotification(1000);
        if (notification == null) return "";
        CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
        return title == null ? "" : title.toString();
    }

    private interface Condition {
        boolean met();
    }

    /**
     * Runs the main looper in real time until the condition holds or the time is up, creating the
     * service when the app starts it, as the system does.
     */
    private void drive(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.met() && System.currentTimeMillis() < end) {
            // Each round moves the looper clock 50 ms and sleeps 20 ms of real time so background
            // threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                // One service instance takes every later start, as the system does.
                if (service == null) {
                    service = Robolectric.buildService(ACVpnService.class, intent).create();
                }
                service.get().onStartCommand(intent, 0, 1);
            }
        }
    }
}
