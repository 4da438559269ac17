package co.mellevel.lib.openvpn;

import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.config.OpenVpnBinary;
import co.mellevel.lib.config.ProxyPool;
import co.mellevel.lib.config.RemoteConfig;
import co.mellevel.lib.config.TrafficMonitor;
import co.mellevel.lib.config.VpnConfigUtils;
import co.mellevel.lib.config.VpnPrefs;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.plugin.VpnPlugin;
import co.mellevel.lib.stat.util.Logger;
import co.mellevel.lib.strongswan.CidrEntry;
import co.mellevel.lib.strongswan.RouteList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Runs OpenVPN for the service: writes the config for a port, launches the OpenVPN binary and
 * drives it over its management interface (TCP on loopback, the binary connects to it), building
 * the tunnel it asks for and passing its states, byte counts and errors on.
 */
public class OpenVpnConnection {
    private static final String TAG = "OpenVpnConnection";
    private static final String PROTOCOL = "ov";
    private static final int ERROR_TYPE = 11;

    private final ACVpnService service;
    private final Handler handler;
    /**
     * volatile because setEnabled() writes it outside the lock that start() holds.
     */
    private volatile boolean enabled;
    /**
     * volatile because the management thread, isActive() and sendCommand() read it without the
     * lock.
     */
    private volatile Session session;
    /**
     * Only connected networks are recorded, so a drop and a return on the same type cause no
     * restart.
     */
    private String lastNetwork;

    public OpenVpnConnection(ACVpnService service, Handler handler) {
        this.service = service;
        this.handler = handler;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Stops any running session and starts one for the port. Returns false when disabled or when
     * the binary could not be launched.
     */
    public synchronized boolean start(Port port) {
        // Disabled or no port returns false and leaves the current session untouched.
        if (!enabled || port == null) return false;
        // Silent stop: the old session's exit posts no status 0, so no disconnect shows between
        // the two sessions.
        stop(false, false);

        Session next = new Session();
        try {
            next.launch(port);
        } catch (Exception e) {
            Logger.error(TAG, "start failed", e);
            next.close();
            service.onErrorReport(PROTOCOL, ERROR_TYPE, e.toString());
            return false;
        }
        // Published before the thread starts, so the thread's session == this check on exit can
        // see it.
        session = next;
        new Thread(next, TAG).start();
        // 2 is starting. Later statuses come from OpenVPN's STATE lines.
        postStatus(2);
        return true;
    }

    public boolean isActive() {
        Session current = session;
        // A session whose process has died counts as inactive even before its thread clears
        // session.
        return current != null && current.process != null && current.process.isAlive();
    }

    /**
     * Ends the running session. Its end is reported as status 0 when needRetry is set or on a final
     * stop, which also disables the connection until it is enabled again; the stop inside start()
     * that replaces a session is silent.
     */
    public synchronized void stop(boolean needRetry, boolean finalStop) {
        // Set first, so any start() after this returns false until setEnabled(true).
        if (finalStop) enabled = false;
        Session current = session;
        // The ending thread then finds another value in session and leaves it alone.
        session = null;
        if (current != null) {
            current.end(needRetry || finalStop);
        }
    }

    /**
     * A move to another connected network restarts the session on it.
     */
    public void onNetworkChanged(NetworkInfo info) {
        String network = info != null && info.isConnected() ? info.getTypeName() : null;
        if (network != null && lastNetwork != null && !network.equals(lastNetwork)) {
            // SIGUSR1 makes OpenVPN restart the connection in the same process, so the tunnel
            // requests come again.
            sendCommand("signal SIGUSR1");
        }
        if (network != null) lastNetwork = network;
    }

    /**
     * Sends one command line to the management interface of the running session.
     */
    public void sendCommand(String command) {
        Session current = session;
        // Dropped when there is no session or its management link is not up yet.
        if (current != null) current.send(command);
    }

    private void postStatus(final int status) {
        // Status callbacks always run on the handler's thread, in the order posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                service.onStatusChanged(PROTOCOL, status);
            }
        });
    }

    /**
     * OpenVPN state names as the numbers the service shows; -1 for states it does not show.
     */
    static int toStatus(String state) {
        // Numbers match OpenVpnCallback. Other states such as EXITING give -1 and are not posted;
        // the end is posted as 0 when the session ends.
        switch (state) {
            case "CONNECTING":
            case "RESOLVE":
            case "TCP_CONNECT":
                return 4;
            case "WAIT":
                return 10;
            case "AUTH":
                return 5;
            case "GET_CONFIG":
            case "ASSIGN_IP":
            case "ADD_ROUTES":
                return 7;
            case "CONNECTED":
                return 8;
            case "RECONNECTING":
                return 9;
            default:
                return -1;
        }
    }

    private String buildConfig(Port port, int managementPort) {
        StringBuilder config = new StringBuilder();
        // redirect-gateway def1 sends all traffic through two /1 routes instead of replacing the
        // default route. nobind lets the client use any local port.
        config.append("client\ndev tun\nnobind\nredirect-gateway def1\nverb 3\n");
        // Locale.US keeps the port in ASCII digits on any device locale, e.g. 443 stays "443".
        config.append(String.format(Locale.US, "remote %s %d %s\n", port.host, port.port, port.proto));
        if (!TextUtils.isEmpty(port.obscureKey)) {
            // Written only when the port has a key; the binary must accept the scramble option.
            config.append("scramble xormask ").append(port.obscureKey).append('\n');
        }
        if (OpenVpnConfig.tag != null) {
            // The tag goes inside quotes as it is, so it must not contain a quote or a newline.
            config.append("setenv IV_GUI_VER \"").append(OpenVpnConfig.tag).append("\"\n");
        }
        config.append("management 127.0.0.1 ").append(managementPort).append('\n');
        // management-client makes OpenVPN connect out to this port. management-hold keeps it
        // waiting until run() turns on state and bytecount and answers the HOLD.
        config.append("management-client\nmanagement-hold\n");
        return config.toString();
    }

    /**
     * The plugin class named in the manifest's external_plugins ("name=class;...") whose name
     * starts the URL's plugin parameter.
     */
    private VpnPlugin loadPlugin(String url) throws Exception {
        // Decoded once before parsing. The first ';' part of the plugin parameter must start with
        // a registered name, e.g. plugin=abc;x=1 matches the entry abc=some.Class.
        String wanted = Uri.parse(URLDecoder.decode(url, "UTF-8")).getQueryParameter("plugin");
        for (String entry : VpnConfigUtils.getExternalPlugins(service).split(";")) {
            String[] pair = entry.split("=");
            // Entries without exactly one '=' are skipped. The first match in manifest order wins.
            if (pair.length == 2 && wanted != null && wanted.split(";")[0].startsWith(pair[0])) {
                // The plugin class needs a public constructor taking a Context.
                return (VpnPlugin) Class.forName(pair[1]).getConstructor(android.content.Context.class)
                        .newInstance(service);
            }
        }
        // No match fails the launch, and start() reports the error.
        throw new ClassNotFoundException("no plugin for " + url);
    }

    private class Session implements Runnable {
        private ServerSocket managementServer;
        private volatile PrintWriter out;
        private volatile Process process;
        private VpnPlugin plugin;
        private VpnService.Builder builder;
        private RouteList includedRoutes = new RouteList();
        private RouteList excludedRoutes = new RouteList();
        private ParcelFileDescriptor tunnel;
        private volatile boolean reportExit = true;

        void launch(Port port) throws Exception {
            // Port 0 picks a free port. Backlog 1 on loopback, since only the one local binary
            // connects.
            managementServer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            String config = buildConfig(port, managementServer.getLocalPort());
            if (!TextUtils.isEmpty(port.plugin)) {
                plugin = loadPlugin(port.plugin);
                // The plugin may rewrite the config, and it starts before the binary so it is
                // running when OpenVPN connects.
                config = plugin.interceptOpenVpnConfig(config, port.host);
                plugin.startPlugin(port.plugin);
            }
            // Written and closed before the binary starts, so the config is complete when read.
            FileWriter writer = new FileWriter(OpenVpnBinary.getConfigPath(service));
            writer.write(config);
            writer.close();

            String[] command = OpenVpnBinary.buildCommand(service);
            // No command fails the launch like any other error.
            if (command == null) throw new IOException("no OpenVPN binary for this device");
            try {
                process = exec(command);
            } catch (IOException e) {
                // Any IOException from the first exec retries once with the no-PIE binary; a
                // second failure propagates.
                process = exec(OpenVpnBinary.toNoPieBinary(command));
            }
        }

        private Process exec(String[] command) throws IOException {
            ProcessBuilder pb = new ProcessBuilder(command);
            // Output goes to a file that is truncated on each launch, so a full pipe can never
            // block the binary.
            pb.redirectErrorStream(true);
            pb.redirectOutput(new File(service.getCacheDir(), "openvpn.log"));
            return pb.start();
        }

        @Override
        public void run() {
            Socket socket = null;
            try {
                // The binary has 15 s to connect back. A timeout ends the session through finally.
                managementServer.setSoTimeout(15000);
                socket = managementServer.accept();
                out = new PrintWriter(socket.getOutputStream(), true);
                send("state on");
                // Asks OpenVPN for a BYTECOUNT line every 2 seconds.
                send("bytecount 2");
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                String line;
                // readLine returns null when OpenVPN closes the link, as it does on exit after
                // SIGTERM.
                while ((line = in.readLine()) != null) {
                    handleLine(line);
                }
            } catch (Exception e) {
                Logger.warn(TAG, "management ended: " + e);
            } finally {
                out = null;
                try {
                    if (socket != null) socket.close();
                } catch (IOException ignored) {
                }
                // close() can wait 3 s for the process, so it runs here on the management thread,
                // never on the handler.
                close();
                synchronized (OpenVpnConnection.this) {
                    // Clears only its own reference; a replacement set by start() stays.
                    if (session == this) session = null;
                }
                // reportExit is false only after a silent stop. An unexpected exit keeps the
                // default true.
                if (reportExit) postStatus(0);
            }
        }

        private void handleLine(String line) throws Exception {
            if (line.startsWith(">STATE:")) {
                // >STATE:time,NAME,detail,...
                int status = toStatus(line.substring(7).split(",")[1]);
                // E.g. >STATE:t,CONNECTED,SUCCESS gives field 1 CONNECTED, which is status 8.
                if (status >= 0) postStatus(status);
            } else if (line.startsWith(">BYTECOUNT:")) {
                String[] counts = line.substring(11).split(",");
                // Running totals of bytes in and out since the connection started.
                final long in = Long.parseLong(counts[0].trim());
                final long out = Long.parseLong(counts[1].trim());
                // Posted so TrafficMonitor is only touched on the handler thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        TrafficMonitor.updateTraffic(in, out);
                    }
                });
            } else if (line.startsWith(">HOLD:")) {
                // Answered only after state and bytecount were sent in run(), so no early state is
                // missed.
                send("hold release");
            } else if (line.startsWith(">NEED-OK:")) {
                // >NEED-OK:Need 'TYPE' confirmation MSG:TYPE arg...
                String type = line.substring(line.indexOf('\'') + 1, line.lastIndexOf('\''));
                String[] args = line.substring(line.indexOf("MSG:") + 4).trim().split(" ");
                // Every request gets an answer. A false result or an unknown type cancels that
                // step.
                send("needok " + type + (needOk(type, args) ? " ok" : " cancel"));
            } else if (line.startsWith(">FATAL:")) {
                // Only reported here. The link then closes and the session ends with status 0.
                final String message = line.substring(7);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        service.onErrorReport(PROTOCOL, ERROR_TYPE, message);
                    }
                });
            }
        }

        /**
         * Builds the tunnel from OpenVPN's requests. Routes through net_gateway and the selected
         * API proxy addresses stay outside the tunnel.
         */
        private boolean needOk(String type, String[] args) throws Exception {
            // The builder collects IFCONFIG, ROUTE and DNSSERVER answers until OPENTUN establishes
            // it; a restart then starts a new one.
            if (builder == null) builder = service.createBuilder();
            switch (type) {
                case "IFCONFIG":
                    builder.addAddress(args[1], prefixLength(args[2]));
                    // args[3] is the MTU, e.g. 1500.
                    builder.setMtu(Integer.parseInt(args[3]));
                    return true;
                case "ROUTE":
                    // Routes are only collected here. They reach the builder at OPENTUN, after the
                    // exclusions are subtracted.
                    CidrEntry route = new CidrEntry(args[1], prefixLength(args[2]));
                    // A route through net_gateway is one OpenVPN wants outside the tunnel.
                    if ("net_gateway".equals(args[3])) {
                        excludedRoutes.add(route);
                    } else {
                        includedRoutes.add(route);
                    }
                    return true;
                case "DNSSERVER":
                    builder.addDnsServer(args[1]);
                    return true;
                case "OPENTUN":
                    // Each selected proxy IP as a /32, so API traffic to it does not enter the
                    // tunnel.
                    for (String ip : ProxyPool.getSelectedIps()) {
                        excludedRoutes.add(new CidrEntry(ip, 32));
                    }
                    includedRoutes.subtract(excludedRoutes);
                    for (CidrEntry entry : includedRoutes.getRoutes()) {
                        builder.addRoute(entry.getAddress(), entry.getPrefixLength());
                    }
                    if (RemoteConfig.isBypassVpnEnabled()) {
                        for (String pkg : VpnPrefs.getBypassVpnPackages(service)) {
                            try {
                                builder.addDisallowedApplication(pkg);
                            } catch (PackageManager.NameNotFoundException e) {
                                // an uninstalled app needs no bypass
                            }
                        }
                    }
                    // establish() returns null when the app is not prepared as a VPN, and the
                    // answer is then cancel.
                    tunnel = builder.establish();
                    // Cleared so a restart after SIGUSR1 builds a new tunnel.
                    builder = null;
                    return tunnel != null;
                default:
                    return false;
            }
        }

        private int prefixLength(String netmask) throws Exception {
            byte[] mask = InetAddress.getByName(netmask).getAddress();
            int bits = 0;
            for (byte b : mask) {
                bits += Integer.bitCount(b & 0xFF);
            }
            return bits;
        }

        void send(String command) {
            // Read once, since the management thread can null out at any time.
            PrintWriter writer = out;
            // Dropped before the link is up or after it closed. println flushes because autoflush
            // is on.
            if (writer != null) writer.println(command);
        }

        /**
         * Asks OpenVPN to exit; the management thread then closes the session.
         */
        void end(boolean needRetry) {
            // Set before signalling, so the thread's finally reads the new value.
            reportExit = needRetry;
            // With the link up, OpenVPN exits by itself and run() closes the session. Otherwise
            // the process is destroyed and the closed socket ends a pending accept().
            if (out != null) {
                send("signal SIGTERM");
                return;
            }
            if (process != null) process.destroy();
            try {
                managementServer.close();
            } catch (IOException ignored) {
            }
        }

        /**
         * Each step tolerates one never reached, so it also cleans up after a partial launch.
         */
        synchronized void close() {
            try {
                if (managementServer != null) managementServer.close();
            } catch (IOException ignored) {
            }
            if (process != null) {
                try {
                    // Gives the binary 3 s to exit after SIGTERM before destroying it.
                    if (!process.waitFor(3, TimeUnit.SECONDS)) process.destroy();
                } catch (InterruptedException e) {
                    process.destroy();
                }
            }
            try {
                if (tunnel != null) tunnel.close();
            } catch (IOException ignored) {
            }
            // Nulled so a second close does not close the tunnel again.
            tunnel = null;
            if (plugin != null) {
                // Stopped after the binary is gone, so the plugin outlives OpenVPN's last traffic.
                plugin.stopPlugin();
                plugin = null;
            }
        }
    }
}
