package co.mellevel.host;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the VPN servers (tests and the start only), on the loopback hosts of the server
 * data file. Each OpenVPN port answers PingTester's probe (opcode 7, nonce at bytes 1..8) with a
 * server reset (opcode 8) that echoes the nonce at bytes 14..21, after a few ms, over UDP or TCP
 * (2-byte length framing), XOR-masked with the obscure key on prior ports; other traffic is
 * accepted and dropped, so the OpenVPN stand-in can reach its remote. IPsec and plugin hosts
 * accept TCP on port 80. Hosts marked down get nothing.
 */
public class VpnServers {
    private static final int REPLY_DELAY_MS = 5;
    private static final Random random = new Random();

    static synchronized void start(JSONObject data) throws Exception {
        JSONObject openVpn = data.getJSONObject("config").getJSONObject("openvpn");
        JSONObject ports = openVpn.getJSONObject("ports");
        JSONObject prior = openVpn.getJSONObject("prior_ports");
        String key = prior.getString("obscure-key");
        for (String list : new String[]{"servers", "vip_servers"}) {
            JSONArray servers = data.getJSONArray(list);
            for (int i = 0; i < servers.length(); i++) {
                JSONObject server = servers.getJSONObject(i);
                if (server.optBoolean("down")) {
                    continue;
                }
                InetAddress host = InetAddress.getByName(server.getString("host"));
                int type = server.optInt("service_type", 3);
                if (type == 4 || server.has("plugins")) {
                    listenTcp(host, 80, null);
                }
                if (type == 3) {
                    listen(host, ports, null);
                    listen(host, prior, key);
                }
            }
        }
    }

    private static void listen(InetAddress host, JSONObject ports, String key) throws Exception {
        JSONArray tcp = ports.getJSONArray("tcp");
        for (int i = 0; i < tcp.length(); i++) {
            listenTcp(host, tcp.getInt(i), key);
        }
        JSONArray udp = ports.getJSONArray("udp");
        for (int i = 0; i < udp.length(); i++) {
            listenUdp(host, udp.getInt(i), key);
        }
    }

    private static void listenUdp(InetAddress host, int port, final String key) throws IOException {
        final DatagramSocket socket = new DatagramSocket(new InetSocketAddress(host, port));
        daemon(() -> {
            byte[] buffer = new byte[2048];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    byte[] reply = answer(buffer, packet.getLength(), key);
                    if (reply != null) {
                        Thread.sleep(REPLY_DELAY_MS);
                        socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    }
                } catch (Exception e) {
                    // closed, or a reply that could not go out
                }
            }
        });
    }

    private static void listenTcp(InetAddress host, int port, final String key) throws IOException {
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(host, port));
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    final Socket client = server.accept();
                    daemon(() -> serveTcp(client, key));
                } catch (IOException e) {
                    // closed
                }
            }
        });
    }

    private static void serveTcp(Socket client, String key) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                byte[] frame = new byte[in.readUnsignedShort()];
                in.readFully(frame);
                byte[] reply = answer(frame, frame.length, key);
                if (reply != null) {
                    Thread.sleep(REPLY_DELAY_MS);
                    byte[] framed = new byte[reply.length + 2];
                    framed[0] = (byte) (reply.length >> 8);
                    framed[1] = (byte) reply.length;
                    System.arraycopy(reply, 0, framed, 2, reply.length);
                    out.write(framed);
                    out.flush();
                }
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    /**
     * The reply to a probe, or null for anything else: byte 0 opcode 8 with key id 0, bytes 1..8
     * a server session id, byte 9 one acknowledged packet, bytes 10..13 its id (0), bytes 14..21
     * the client's nonce.
     */
    static byte[] answer(byte[] data, int length, String key) {
        if (length < 9) {
            return null;
        }
        byte[] probe = new byte[length];
        System.arraycopy(data, 0, probe, 0, length);
        mask(probe, key);
        if ((probe[0] & 0xFF) >> 3 != 7) {
            return null;
        }
        // A real OpenVPN server reset also carries a 4-byte message packet id after the echoed
        // session id; this reply ends at byte 21.
        byte[] reply = new byte[22];
        reply[0] = (byte) (8 << 3);
        for (int i = 1; i < 9; i++) {
            reply[i] = (byte) random.nextInt(256);
        }
        reply[9] = 1;
        System.arraycopy(probe, 1, reply, 14, 8);
        mask(reply, key);
        return reply;
    }

    private static void mask(byte[] data, String key) {
        if (key == null) {
            return;
        }
        for (int i = 0; i < data.length; i++) {
            data[i] ^= (byte) key.charAt(i % key.length());
        }
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "vpn-server-stand-in");
        thread.setDaemon(true);
        thread.start();
    }
}
