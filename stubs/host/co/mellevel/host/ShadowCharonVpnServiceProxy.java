package co.mellevel.host;

import co.mellevel.lib.strongswan.CharonVpnServiceProxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for strongSwan's native library (tests and the start only): a shadow of
 * CharonVpnServiceProxy's native methods. initializeCharon keeps the builder; initiate reads the
 * settings, reaches connection.server on TCP 80, builds the tunnel through the BuilderAdapter
 * (virtual IP 10.10.0.2/32, DNS 10.10.0.1, all IPv4 routed, as a server's config payload would
 * give), reports CHILD_SA_UP, then probes the link every 2 s and reports the bytes it moved; a
 * server that closes the link is a disconnect by the server. deinitializeCharon ends it.
 */
@Implements(CharonVpnServiceProxy.class)
public class ShadowCharonVpnServiceProxy {
    private static final int CHILD_SA_UP = 1;
    private static final int AUTH_ERROR = 3;
    private static final int UNREACHABLE_ERROR = 6;
    private static final int GENERIC_ERROR = 8;

    @RealObject
    private CharonVpnServiceProxy real;
    private CharonVpnServiceProxy.BuilderAdapter builder;
    private volatile Socket link;
    private Thread worker;

    @Implementation
    protected static void __staticInitializer__() {
        // the native libraries are not loaded
    }

    /**
     * Ignores the log file, level and plugin dir and always returns true, while the native call
     * can fail and return false.
     */
    @Implementation
    protected boolean initializeCharon(CharonVpnServiceProxy.BuilderAdapter builderAdapter, String logfile,
                                       int loglevel, String plugindir) {
        builder = builderAdapter;
        return true;
    }

    @Implementation
    protected void initiate(String config) {
        final Map<String, String> settings = parse(config);
        worker = new Thread(() -> run(settings), "charon-stand-in");
        worker.setDaemon(true);
        worker.start();
    }

    @Implementation
    protected void deinitializeCharon() {
        Socket socket = link;
        link = null;
        try {
            if (socket != null) socket.close();
            if (worker != null && worker != Thread.currentThread()) worker.join(3000);
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private void run(Map<String, String> settings) {
        // Only checks that a username and password are present, where charon would authenticate
        // them with the server.
        if (isEmpty(settings.get("connection.username")) || isEmpty(settings.get("connection.password"))) {
            real.updateStatus(AUTH_ERROR);
            return;
        }
        Socket socket = new Socket();
        try {
            // Opens plain TCP 80, where charon would negotiate IKE over UDP 500 and 4500.
            socket.connect(new InetSocketAddress(settings.get("connection.server"), 80), 5000);
        } catch (IOException e) {
            real.updateStatus(UNREACHABLE_ERROR);
            return;
        }
        link = socket;
        builder.addAddress("10.10.0.2", 32);
        builder.addDnsServer("10.10.0.1");
        builder.addRoute("0.0.0.0", 0);
        builder.setMtu(1400);
        if (builder.establish() < 0) {
            real.updateStatus(GENERIC_ERROR);
            return;
        }
        real.updateStatus(CHILD_SA_UP);

        long in = 0;
        long out = 0;
        Random random = new Random();
        byte[] buffer = new byte[2048];
        try {
            socket.setSoTimeout(2000);
            OutputStream output = socket.getOutputStream();
            InputStream input = socket.getInputStream();
            while (link == socket) {
                // A framed probe: opcode 7, an 8-byte nonce, 5 bytes of padding.
                byte[] probe = new byte[16];
                probe[1] = 14;
                probe[2] = 7 << 3;
                for (int i = 3; i < 11; i++) probe[i] = (byte) random.nextInt(256);
                output.write(probe);
                out += probe.length;
                long until = System.currentTimeMillis() + 2000;
                while (System.currentTimeMillis() < until) {
                    try {
                        int n = input.read(buffer);
                        if (n < 0) {
                            link = null;
                            real.disconnectByServer();
                            return;
                        }
                        in += n;
                    } catch (SocketTimeoutException e) {
                        break;
                    }
                }
                real.updateByteCount(in, out);
            }
        } catch (IOException e) {
            // closed by deinitializeCharon
        }
    }

    /** Reads "name {" sections and key = "value" lines into dotted keys. */
    static Map<String, String> parse(String config) {
        Map<String, String> settings = new HashMap<>();
        Deque<String> sections = new ArrayDeque<>();
        for (String line : config.split("\n")) {
            line = line.trim();
            if (line.endsWith("{")) {
                sections.addLast(line.substring(0, line.length() - 1).trim());
            } else if (line.equals("}")) {
                sections.pollLast();
            } else if (line.contains("=")) {
                String key = line.substring(0, line.indexOf('=')).trim();
                String value = line.substring(line.indexOf('=') + 1).trim();
                if (value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
                }
                settings.put(String.join(".", sections) + (sections.isEmpty() ? "" : ".") + key, value);
            }
        }
        return settings;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
