package co.mellevel.lib.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import co.mellevel.host.ApiServer;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.config.OpenVpnBinary;
import co.mellevel.lib.config.UserSession;
import co.mellevel.lib.model.DefaultPort;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.stat.executor.Priority;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ServerFetcherTest {
    /**
     * Steps in the order their broadcasts arrive; tests compare the exact sequence.
     */
    private final List<STEP> steps = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        ApiServer.start();
        app = RuntimeEnvironment.getApplication();
        // A new device: no agent, user or server lists left by an earlier test in this process.
        ReflectionHelpers.setStaticField(VpnAgent.class, "instance", null);
        UserSession.currentUser = null;
        UserSession.validServers = new ArrayList<>();
        UserSession.cachedServers = new ArrayList<>();
        // Steps are broadcast on the activate action, and the receiver runs on the main looper,
        // which awaitStep drains.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                steps.add((STEP) intent.getSerializableExtra("step"));
            }
        }, new IntentFilter(OpenVpnBinary.getActivateAction(app)));
    }

    /**
     * Returns after 60 s without failing; the assertions that follow report what went wrong.
     */
    private void awaitStep(STEP last) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!steps.contains(last) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static Set<String> hosts(List<VpnServer> servers) {
        Set<String> hosts = new HashSet<>();
        for (VpnServer server : servers) {
            hosts.add(server.host);
        }
        return hosts;
    }

    private static Set<String> set(String... hosts) {
        return new HashSet<>(Arrays.asList(hosts));
    }

    @Test
    public void agentActivatesFetchesAndPingsServers() throws Exception {
        VpnAgent.init(app);
        awaitStep(STEP.STEP_FINISH);

        // Order matters: the OpenVPN ping comes before the IPsec ping, and STEP_FINISH comes last.
        assertEquals(Arrays.asList(STEP.STEP_ACTIVATE, STEP.STEP_ACTIVATE_SUCCESS, STEP.STEP_REFRESH_USER_INFO,
                STEP.STEP_GET_SERVER, STEP.STEP_GET_SERVER_FROM_API, STEP.STEP_GET_SERVER_SUCCESS,
                STEP.STEP_FILTER_SERVER, STEP.STEP_FILTER_SERVER_SUCCESS,
                STEP.STEP_PING_SERVER, STEP.STEP_PING_SERVER_SUCCESS,
                STEP.STEP_PING_SERVER_IPSEC, STEP.STEP_PING_SERVER_SUCCESS_IPSEC, STEP.STEP_FINISH), steps);
        UserInfo user = UserSession.currentUser;
        // The token has to be the one the local API issued for this user id.
        assertEquals(ApiServer.users.get(user.userId).token, user.userToken);
        assertFalse(UserSession.isVip());
        // Free OpenVPN servers, the plugin server and the IPsec servers that answered; the
        // unreachable ones and the VIP servers are left out.
        assertEquals(set("127.0.0.2", "127.0.0.3", "127.0.0.7"), hosts(UserSession.validServers));
        assertEquals(set("127.0.0.5", "127.0.0.6"), hosts(UserSession.cachedServers));
        // Plain and XOR-masked ports over TCP and UDP all answered; the plugin server has its one.
        for (VpnServer server : UserSession.validServers) {
            assertTrue(server.delay > 0);
            assertEquals(server.hasPlugin() ? 1 : 4, server.getTotalPorts().size());
        }
    }

    @Test
    public void encryptedApiServesVipUserTheVipServers() throws Exception {
        VpnAgent.init(app);
        awaitStep(STEP.STEP_FINISH);
        UserInfo user = UserSession.currentUser;

        // The local API now reports VIP, and RemainQueryTask brings that into the session.
        ApiServer.setVip(user.userId, System.currentTimeMillis() + 3600 * 1000);
        VpnAgent.getInstance(app).setStatDisabled(false);
        new RemainQueryTask(app, user).run();
        assertTrue(UserSession.isVip());

        steps.clear();
        // Runs on this thread; the idle delivers the step broadcasts it sent.
        new ServerFetcher(app, Priority.IMMEDIATE).run();
        shadowOf(Looper.getMainLooper()).idle();
        // Masked hosts and ports, decoded from the encrypted reply rather than read from the cache.
        assertTrue(steps.contains(STEP.STEP_GET_SERVER_FROM_API));
        // VIP servers now join the lists the free user got.
        assertEquals(set("127.0.0.4", "127.0.0.2", "127.0.0.3", "127.0.0.7"), hosts(UserSession.validServers));
        assertEquals(set("127.0.0.8", "127.0.0.5", "127.0.0.6"), hosts(UserSession.cachedServers));
    }

    @Test
    public void userUnknownToTheApiFailsAuthorization() throws Exception {
        // An id the local API does not know. activateAt is set, so no activation step runs first.
        UserInfo stranger = new UserInfo();
        stranger.userId = 1;
        stranger.userToken = "none";
        stranger.activateAt = "2020-01-01 00:00:00";
        UserSession.currentUser = stranger;

        VpnAgent.init(app);
        awaitStep(STEP.STEP_FAIL_TO_AUTHORIZE);

        assertEquals(Arrays.asList(STEP.STEP_GET_SERVER, STEP.STEP_FAIL_TO_AUTHORIZE), steps);
        // A failed authorization leaves no valid servers.
        assertTrue(UserSession.validServers.isEmpty());
    }

    @Test
    public void portAnsweringOnlySomeProbesStillGivesTheServerItsDelay() throws Exception {
        // A UDP port that answers only the first of the five probes, a few ms late.
        final DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        // This thread answers a single probe; the other four go unanswered.
        new Thread(() -> {
            try {
                DatagramPacket probe = new DatagramPacket(new byte[64], 64);
                socket.receive(probe);
                // The late reply keeps the measured time above zero.
                Thread.sleep(5);
                byte[] reply = new byte[22];
                // The first byte holds 8 shifted into its top five bits. The probe's eight bytes
                // from offset 1 are echoed at offset 14 of the 22-byte reply.
                reply[0] = (byte) (8 << 3);
                System.arraycopy(probe.getData(), 1, reply, 14, 8);
                socket.send(new DatagramPacket(reply, reply.length, probe.getSocketAddress()));
            } catch (Exception ignored) {
            }
        }).start();
        VpnServer server = new VpnServer("US");
        server.host = "127.0.0.1";
        server.addPort(new DefaultPort(server.host, "udp", socket.getLocalPort()));

        PingTester tester = new PingTester();
        tester.setServer(server);
        tester.start();
        // start() returns when the round ends, so the socket is closed only after probing.
        socket.close();

        // The round ends at its 5 s cap; the port keeps its one reply in five.
        assertEquals(1, server.getTotalPorts().size());
        // One answer out of five probes is 20.
        assertEquals(20, server.getTotalPorts().get(0).success);
        assertTrue(server.delay > 0);
    }
}
