/*
 * Measures TCP connect time to every port of a set of VPN servers and stores it as each port's
 * delay; the first port after sorting sets the server's delay. setServers creates one probe per
 * port. start opens a non-blocking connect per probe on a shared Selector and polls them all every
 * 150 ms for up to five seconds, until each has connected or failed. It then closes the channels,
 * writes the delays and removes the sockets from ACVpnService.
 */
package co.mellevel.lib.net;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.VpnServer;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.nio.channels.Channel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TcpPingTester {
    private List<VpnServer> servers;

    /**
     * One probe per port, whatever its protocol.
     */
    private List<TcpProbe> probes = new ArrayList<>();

    private void applyDelays() {
        for (TcpProbe tcpProbe : probes) {
            if (tcpProbe.done) {
                if (tcpProbe.connectTime != 0) {
                    // The delay is connect time in ms; for example, start 1000 and connect 1085
                    // give 85.
                    tcpProbe.port.delay = (int) (tcpProbe.connectTime - tcpProbe.startTime);
                } else { // not works
                    tcpProbe.port.delay = -1;
                }
            } else { // timeout
                tcpProbe.port.delay = -1;
            }
        }

        for (VpnServer vpnServer : servers) {
            // Ports are removed by VpnServer's own rule before the first port after sorting gives
            // the server's delay; the delay is -1 when none remain.
            vpnServer.removeInvalidPorts();

            List<Port> serverPorts = vpnServer.getTotalPorts();
            if (serverPorts != null && !serverPorts.isEmpty()) {
                Collections.sort(serverPorts);

                vpnServer.delay = (int) serverPorts.get(0).delay;
            } else {
                vpnServer.delay = -1;
            }
        }

    }

    /**
     * A probe whose channel failed to open is never marked done, so it keeps the loop running to
     * the deadline and ends as a timeout.
     */
    private boolean allDone() {
        for (TcpProbe probe : probes) {
            if (!probe.done)
                return false;
        }

        return true;
    }

    private void runSelectorLoop() {
        Map<Channel, TcpProbe> openedChannels = new HashMap<>();
        Selector selector = null;

        try {
            selector = Selector.open();
            openChannels(openedChannels, selector);
            long tEnd = System.currentTimeMillis() + 5000;

            while (System.currentTimeMillis() < tEnd) {
                // Polls every 150 ms; readiness is ignored because every channel is checked each
                // pass.
                selector.select(150);
                Set<SelectionKey> selectedKeys = selector.selectedKeys();
                selectedKeys.clear();

                for (Map.Entry<Channel, TcpProbe> entry : openedChannels.entrySet()) {
                    if (entry.getKey() instanceof SocketChannel) {
                        // False means the probe hit an error and its channel was closed, so its
                        // key is cancelled.
                        if (!checkConnect((SocketChannel) entry.getKey(), entry.getValue())) {
                            ((SocketChannel) entry.getKey()).keyFor(selector).cancel();
                        }
                    }
                }

                if (allDone()) {
                    break;
                }
            }
        } catch (Throwable ex){
            ex.printStackTrace();
        } finally {
            if (selector != null) {
                closeQuietly(selector);
            }

            for (Map.Entry<Channel, TcpProbe> entry : openedChannels.entrySet()) {
                closeQuietly(entry.getKey());
            }
        }

        // Runs after cleanup even if the loop threw, so every probe's port gets a value.
        applyDelays();
    }


    public void setServers(List<VpnServer> list) {
        servers = list;

        // Servers with a null or empty port list get no probes and end with delay -1 in
        // applyDelays.
        for (VpnServer vpnServer : servers) {
            List<Port> serverPorts = vpnServer.getTotalPorts();
            if (serverPorts == null || serverPorts.isEmpty()) continue;

            for (Port serverPort : serverPorts) {
                probes.add(new TcpProbe(vpnServer, serverPort));
            }
        }
    }

    /**
     * Blocks the calling thread for the whole pass.
     */
    public void start() {
        runSelectorLoop();

        ACVpnService.removeSockets(this);
    }

    /**
     * connectTime stays 0 unless the connect succeeds, which is how applyDelays tells success from
     * failure.
     */
    private class TcpProbe {

        private boolean done = false;

        private VpnServer server;
        private Port port;

        private long startTime;
        private long connectTime = 0L;

        TcpProbe(VpnServer server, Port port) {
            this.server = server;
            this.port = port;
        }
    }

    private void openChannels(Map<Channel, TcpProbe> targets, Selector selector) {
        for (TcpProbe tcpProbe : probes) {
            SocketChannel channel = null;

            InetSocketAddress serverAddr = new InetSocketAddress(tcpProbe.server.host, tcpProbe.port.port);

            try {
                channel = SocketChannel.open();
                channel.configureBlocking(false);
                // Stamped before socket registration and connect, so the delay covers both calls.
                tcpProbe.startTime = System.currentTimeMillis();
                ACVpnService.addSocket(this, channel.socket());
                channel.connect(serverAddr);
                // Registered for reads only, so checkConnect finds connect completion by polling
                // rather than by selector readiness.
                channel.register(selector, SelectionKey.OP_READ);
                targets.put(channel, tcpProbe);
            } catch (Throwable ex) {
                // A probe whose channel can't be opened stays out of the map and ends as a
                // timeout.
                closeQuietly(channel);
            }
        }
    }

    private boolean checkConnect(SocketChannel channel, TcpProbe tcpProbe) {
        // A finished probe is left alone, and its channel stays open until the loop's cleanup.
        if (tcpProbe.done) return true;

        try {
            if (!channel.isConnected()) {
                if (channel.isConnectionPending()) {
                    if (channel.finishConnect()) {
                        tcpProbe.done = true;
                        tcpProbe.connectTime = System.currentTimeMillis();
                    } else { //connecting
                        return true;
                    }
                } else { //failed
                    // Neither connected nor pending means the attempt ended without success; with
                    // connectTime 0 the delay becomes -1.
                    tcpProbe.done = true;
                    return true;
                }
            } else { //connected
                tcpProbe.done = true;
                tcpProbe.connectTime = System.currentTimeMillis();
            }
            return true;
        } catch (Throwable ex) {
            // A refused or unreachable connect throws from finishConnect, so the probe is done
            // with no connect time.
            tcpProbe.done = true;
            closeQuietly(channel);
            return false;
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    private static void closeQuietly(Selector selector) {
        if (selector == null) return;
        try {
            selector.close();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
}
