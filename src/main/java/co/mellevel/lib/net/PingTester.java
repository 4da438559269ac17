/*
 * Measures loss and round-trip time to each UDP and TCP port of a set of VPN servers, then writes
 * the results into the ports and a delay into each server. setServers or setServer turn each udp
 * port into a target with five nonce probes and each tcp port into one with two. start then runs
 * one blocking pass: openChannels opens a non-blocking channel per target on a shared Selector,
 * and runPingLoop polls every channel for up to five seconds, sending 14-byte ping packets and
 * matching echoed nonces to probes. reportResults stores each port's success percent and average
 * ping. Sockets are registered with ACVpnService under this tester while open and removed after
 * the pass.
 */
package co.mellevel.lib.net;

import android.util.Log;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.VpnServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class PingTester {
    private static boolean DEBUG;
    /**
     * Seeded from the clock and shared by all targets to draw probe nonces.
     */
    private static final Random random;

    static {
        random = new Random(System.currentTimeMillis());
    }

    private List<VpnServer> servers;

    /**
     * Kept per protocol because UDP probes are resent on a timer, while TCP probes go one at a
     * time over a framed stream.
     */
    private List<PingTarget> udpTargets = new ArrayList<>();
    private List<PingTarget> tcpTargets = new ArrayList<>();

    /**
     * Number of targets whose channel failed to open in the last openChannels call.
     */
    private int failCount = 0;

    private void reportResults() {
        for (PingTarget target : udpTargets) {
            if (DEBUG) {
                target.logResult("UDP");
            }
            // A target not yet done gets its partial result here: the percent of replies so far
            // and the average of the replied probes only. Targets already done were reported by
            // allReplied.
            if (!target.done) {
                reportDelay(target);
            }
        }
        for (PingTarget target : tcpTargets) {
            if (DEBUG) {
                target.logResult("TCP");
            }
            if (!target.done) {
                reportDelay(target);
            }
        }

        // Server delays are taken once every port, timed out ones included, has its result.
        for (VpnServer server : servers) {
            updateServerDelay(server);
        }
    }

    /**
     * Marks a target done the first time all its probes have replies and reports it at once, so
     * reportResults won't report it again. Returns true only when every target is done. A target
     * whose channel failed to open never gets replies, so it keeps the loop running until the
     * deadline.
     */
    private boolean allReplied() {
        boolean ok = true;
        for (PingTarget target : udpTargets) {
            if (!target.done) {
                if (!target.allReplied()) {
                    ok = false;
                } else {
                    target.done = true;
                    reportDelay(target);
                }
            }
        }
        for (PingTarget target : tcpTargets) {
            if (!target.done) {
                if (!target.allReplied()) {
                    ok = false;
                } else {
                    target.done = true;
                    reportDelay(target);
                }
            }
        }

        return ok;
    }

    private void runPingLoop() {
        Map<Channel, PingTarget> channels = new HashMap<>();
        Selector selector = null;

        try {
            selector = Selector.open();
            openChannels(channels, selector);
            // The five-second deadline is counted after all channels are opened and the first UDP
            // pings are sent.
            long tEnd = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < tEnd) {
                // Waits at most one second. The selected keys are cleared unused, because every
                // channel is polled below whether it is ready or not.
                selector.select(1000);
                Set<SelectionKey> selectedKeys = selector.selectedKeys();
                selectedKeys.clear();

                for (Map.Entry<Channel, PingTarget> entry : channels.entrySet()) {
                    if (entry.getKey() instanceof DatagramChannel) {
                        processUdp((DatagramChannel) entry.getKey(), entry.getValue());
                    } else if (entry.getKey() instanceof SocketChannel) {
                        // False means processTcp hit an error and closed the channel, so its key
                        // is cancelled.
                        if (!processTcp((SocketChannel) entry.getKey(), entry.getValue())) {
                            ((SocketChannel) entry.getKey()).keyFor(selector).cancel();
                        }
                    }
                }

                if (allReplied()) {
                    break;
                }
            }
        } catch (Throwable ex){
            ex.printStackTrace();
        } finally {
            if (selector != null) {
                closeQuietly(selector);
            }

            // Every channel is closed here, whether the loop ended early, hit the deadline or
            // threw.
            for (Map.Entry<Channel, PingTarget> entry : channels.entrySet()) {
                closeQuietly(entry.getKey());
            }
        }

        // Runs after cleanup even if the loop threw, so ports still get a result.
        reportResults();
    }

    /**
     * Builds a 14-byte packet. Byte 0 holds SM_PING in its top five bits (7 << 3 = 56), bytes 1 to
     * 8 hold the nonce big-endian, and bytes 9 to 13 are zero. Position stays 0 and limit 14, so a
     * single write sends all of it.
     */
    private static ByteBuffer buildPacket(long nonce) {
        final int SM_PING = 7;
        byte[] bNonce = toBytes(nonce);
        byte[] pad = new byte[] { 0, 0, 0, 0, 0 };

        int packetLen = 1 + 8 + 5;
        ByteBuffer byteBuffer = ByteBuffer.allocate(packetLen);
        byte[] packet = byteBuffer.array();
        packet[0] = (SM_PING << 3);
        System.arraycopy(bNonce, 0, packet, 1, 8);
        int padOffset = 1 + 8;
        System.arraycopy(pad, 0, packet, padOffset, 5);

        return byteBuffer;
    }

    private void addUdpTarget(VpnServer server, Port port) {
        // Five probes per UDP port, sent at least 300 ms apart by processUdp.
        udpTargets.add(new PingTarget(server, port, 5));
    }

    /**
     * One port under test, with its probes keyed by nonce; done means allReplied has already
     * reported it.
     */
    private class PingTarget{
        private VpnServer server;
        private Port port;
        /**
         * Nonces are never 0, because 0 means "no nonce" for readNonce, findUnsentNonce and
         * findIdleNonce.
         */
        private Map<Long, PingSample> probes = new HashMap<Long, PingSample>();
        private boolean done;

        private long lastSendTime;

        public PingTarget(VpnServer server, Port port, int count) {
            this.server = server;
            this.port = port;
            // A random duplicate just overwrites the same key, so the loop runs until count
            // distinct nonces exist.
            while (probes.size() < count) {
                long nonce = random.nextLong();
                if (nonce == 0) continue;

                probes.put(nonce, new PingSample());
            }
        }

        /**
         * Sets the TCP send order. It walks probes in map order, skips replied ones and stops with
         * 0 at the first probe sent but unanswered. So a new probe goes out only after every
         * earlier one in that order has a reply, and 0 also comes back when all have replied.
         */
        public long findUnsentNonce() {
            for (Map.Entry<Long, PingSample> entry : probes.entrySet()) {
                if (entry.getValue().recvTime > 0) {
                    continue;
                }
                if (entry.getValue().sendTime > 0) {
                    break;
                }
                return entry.getKey();
            }
            return 0;
        }

        /**
         * Returns any probe never sent, or 0 once all have been sent. UDP uses it, since its sends
         * don't wait for replies.
         */
        public long findIdleNonce() {
            for (Map.Entry<Long, PingSample> entry : probes.entrySet()) {
                if (entry.getValue().recvTime > 0 || entry.getValue().sendTime > 0) {
                    continue;
                }
                return entry.getKey();
            }
            return 0;
        }

        /**
         * The count here is of samples that got a reply, so the value is the received
         * percentage; logResult shows 100 minus it as "lost". For example, 3 replies out of 5
         * probes gives 60.
         */
        public int getSuccessPercent() {
            if (probes.size() == 0) {
                return 0;
            }
            int nReplied = 0;
            for (PingSample sample : probes.values()) {
                if (sample.recvTime > 0) {
                    nReplied++;
                }
            }

            return 100 * nReplied / probes.size();
        }

        /**
         * Averages only probes with a positive round trip. For example, 40, 50 and 61 ms give 151
         * / 3 = 50 by integer division. Returns 0 when nothing came back.
         */
        public long getAveragePing() {
            List<Long> times = new ArrayList<>();
            for (PingSample sample : probes.values()) {
                long diff = sample.recvTime - sample.sendTime;
                if (diff > 0) {
                    times.add(diff);
                }
            }

            if (times.size() == 0) {
                return 0;
            }

            long sum = 0;
            for (long time : times) {
                sum += time;
            }

            return sum / times.size();
        }

        public long getLastSendTime() {
            return lastSendTime;
        }

        public void sendPing(SelectableChannel channel, long nonce) throws IOException {
            // A nonce of 0 means no probe is left, so nothing is sent and lastSendTime stays
            // unchanged.
            if (nonce == 0) {
                return;
            }

            ByteBuffer sendByteBuffer = buildPacket(nonce);
            // With an obscureKey set, the whole packet is XORed with it from byte 0; unmaskPayload
            // undoes this on replies.
            if(port.obscureKey!=null){
                xorObscure(sendByteBuffer,port.obscureKey,0);
            }
            // Stamped before the write, so the round trip includes the write call.
            probes.get(nonce).sendTime = System.currentTimeMillis();
            if (DEBUG) {
                Log.v(TAG, "Sending:" + toHex(toBytes(nonce),8) + " (" + port.proto + ":" + port.port + ")");
            }
            if (channel instanceof DatagramChannel) {
                (((DatagramChannel) channel)).write(sendByteBuffer);
            } else if (channel instanceof SocketChannel) {
                // On TCP, each packet is preceded by a two-byte length header whose second byte is
                // the low byte of the packet length, 14.
                ByteBuffer bufferSize = ByteBuffer.allocate(2);
                bufferSize.array()[0] = (byte)(sendByteBuffer.capacity() << 8  & 0xFF);
                bufferSize.array()[1] = (byte)(sendByteBuffer.capacity() & 0xFF);
                (((SocketChannel) channel)).write(bufferSize);
                (((SocketChannel) channel)).write(sendByteBuffer);
            }

            // Drives the 300 ms resend timer in processUdp.
            lastSendTime = System.currentTimeMillis();
        }

        /**
         * Only the first reply counts. Repeats and unknown nonces are ignored, including the 0
         * returned for a reply that can't be parsed.
         */
        public void recordReply(long nonce, long now) {
            PingSample sample = probes.get(nonce);
            if (sample == null) return;

            if (sample.recvTime == 0) {
                sample.recvTime = now;
            }
        }

        public boolean allReplied() {
            for (PingSample sample : probes.values()) {
                if (sample.recvTime == 0) return false;
            }

            return true;
        }

        public void logResult(String proto) {
            if (!DEBUG) return;

            Log.v(TAG, proto + " Port " + port);
            for (PingSample sample : probes.values()) {
                Log.v(TAG, "  " + sample.getRtt() +"ms");
            }
            Log.v(TAG,"  lost: " + (100 - getSuccessPercent()) + "%" + ", ping:" + getAveragePing() + "ms");
        }
    }

    // the echoed nonce sits at bytes 14..21 of the reply
    private static long readNonce(byte[] packet) {
        if (packet == null || packet.length == 0) {
            return 0;
        }

        // Returns 0 for anything that isn't a reply: empty input, an opcode (byte 0 shifted right
        // by 3) other than 8 or 5, or fewer than 22 bytes.
        int opcode = packet[0] >> 3;
        if (opcode != 8 && opcode != 5) {
            return 0;
        }
        if (packet.length < 22) {
            return 0;
        }

        byte[] nonceBytes = Arrays.copyOfRange(packet, 14, 22);
        return bytesToLong(nonceBytes);
    }

    /**
     * XORs each byte from offset up to the limit with the low byte of the key character at (i -
     * offset) mod key length, so the key restarts at offset. For example, with key "ab" the bytes
     * at offset, offset+1 and offset+2 take 'a', 'b', 'a'. It works in place, and applying it
     * twice restores the data.
     */
    private static void xorObscure(ByteBuffer packet, String obscureWord, int offset) {
        int keyLen = obscureWord.length();
        byte[] data = packet.array();
        for (int i = offset; i < packet.limit(); i++) {
            data[i] ^= (byte)(obscureWord.charAt((i - (offset)) % keyLen) & 0xFF);
        }
    }

    /**
     * Returns a copy of the bytes from offset to the limit. With a key, the buffer is first
     * unmasked in place and leading zero bytes after offset are dropped; for example, unmasked
     * bytes 0, 0, 40, ... give a copy starting at 40.
     */
    private static byte[] unmaskPayload(ByteBuffer packet,String obscureWord, int offset) {
        int start = offset;
        byte[] data = packet.array();
        if (obscureWord != null) {
            xorObscure(packet, obscureWord, offset);
            for (int i = offset; i < packet.limit(); i++) {
                if (0 != data[i]) break;
                start++;
            }
        }
        return Arrays.copyOfRange(data, start, packet.limit());
    }

    private class PingSample {
        public long sendTime = 0;
        public long recvTime = 0;

        /**
         * -1 marks a probe with no reply, since recvTime 0 makes the difference negative; a
         * zero-millisecond result also gives -1.
         */
        public long getRtt() {
            long rtt = recvTime - sendTime;
            return rtt > 0 ? rtt : -1;
        }
    }

    /**
     * Big-endian, ByteBuffer's default order; bytesToLong reverses it.
     */
    private static byte[] toBytes(long i) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(8);
        byteBuffer.putLong(0, i);
        return byteBuffer.array();
    }

    /**
     * getLong needs exactly 8 bytes after the flip, which readNonce supplies.
     */
    private static long bytesToLong(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.put(bytes, 0, bytes.length);
        ((Buffer) buffer).flip();
        return buffer.getLong();
    }

    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
    /**
     * Each byte becomes two hex digits and a space, so length bytes give 3 * length characters;
     * length must not exceed the array.
     */
    private static String toHex(byte[] bytes, int length) {
        char[] hexChars = new char[length * 3];
        int v;
        for (int j = 0; j < length; j++) {
            v = bytes[j] & 0xFF;
            hexChars[j * 3] = HEX_CHARS[v >>> 4];
            hexChars[j * 3 + 1] = HEX_CHARS[v & 0x0F];
            hexChars[j * 3 + 2] = ' ';
        }
        return new String(hexChars);
    }

    private static final String TAG = "PING";

    public void setServers(List<VpnServer> servers) {
        this.servers = servers;

        for (VpnServer server : this.servers) {
            List<Port> ports = server.getTotalPorts();
            if (ports != null) {
                classifyPorts(server, ports);
            }
        }
    }

    /**
     * Works like setServers for one server, wrapping it in a new list so reportResults can iterate
     * servers.
     */
    public void setServer(VpnServer server) {
        this.servers = new ArrayList<>();
        this.servers.add(server);

        List<Port> ports = server.getTotalPorts();
        if (ports != null) {
            classifyPorts(server, ports);
        }
    }

    private void classifyPorts(VpnServer server, List<Port> ports) {
        for (Port port : ports) {
            // Each port's result is reset first, so a port of any other protocol, which gets no
            // target, keeps (0, 0).
            port.setDelay(0, 0);
            if ("udp".equals(port.proto)) {
                addUdpTarget(server, port);
            } else if ("tcp".equals(port.proto)) {
                addTcpTarget(server, port);
            }
        }
    }

    private void addTcpTarget(VpnServer server, Port port) {
        // Two TCP probes per port, sent one after the other on the same connection.
        tcpTargets.add(new PingTarget(server, port, 2));
    }

    /**
     * Blocks the calling thread for the whole pass. Sockets are removed from ACVpnService only
     * after every channel is closed.
     */
    public void start() {
        runPingLoop();
        ACVpnService.removeSockets(this);
    }

    /**
     * Removes ports by VpnServer's own rule, sorts them by Port's ordering and takes the first
     * port's delay, or -1 when no port remains.
     */
    private void updateServerDelay(VpnServer server) {
        server.removeInvalidPorts();

        if (server.getTotalPorts() == null || server.getTotalPorts().size() == 0) {
            server.delay = -1;
            return;
        }

        List<Port> ports = server.getTotalPorts();
        Collections.sort(ports);

        server.delay = (int) ports.get(0).delay;
    }

    private void reportDelay(PingTarget target) {
        if (target == null || target.port == null) {
            return;
        }
        // A target with no replies gets (0, 0).
        target.port.setDelay(target.getSuccessPercent(), target.getAveragePing());
    }

    private void openChannels(Map<Channel, PingTarget> targets, Selector selector) {
        failCount = 0;
        for (PingTarget pingTarget : udpTargets) {
            DatagramChannel channel = null;

            // Built outside the try so the failure log can name the address.
            InetSocketAddress serverAddr = new InetSocketAddress(pingTarget.server.host, pingTarget.port.port);

            try {
                channel = DatagramChannel.open();
                channel.configureBlocking(false);
                channel.socket().bind(null);
                ACVpnService.addDatagramSocket(this, channel.socket());
                // A connected datagram channel can write and read without an address, and it
                // receives only datagrams from that server.
                channel.connect(serverAddr);
                channel.register(selector, SelectionKey.OP_READ);

                targets.put(channel, pingTarget);
                // The first UDP ping goes out right away; later ones come from processUdp.
                pingTarget.sendPing(channel, pingTarget.findIdleNonce());
            } catch (Throwable ex) {
                if (DEBUG) Log.w(TAG, "UDP exception on " + serverAddr + ":" + ex.getMessage());
                closeQuietly(channel);
                // A failed target is left out of the map, so it never replies and is reported with
                // zero results.
                failCount++;
            }
        }

        for (PingTarget pingTarget : tcpTargets) {
            SocketChannel channel = null;

            InetSocketAddress serverAddr = new InetSocketAddress(pingTarget.server.host, pingTarget.port.port);

            try {
                channel = SocketChannel.open();
                channel.configureBlocking(false);
                ACVpnService.addSocket(this, channel.socket());
                // A non-blocking connect returns at once. The channel is registered for reads
                // only, so processTcp finds connect completion by polling finishConnect each pass.
                channel.connect(serverAddr);
                channel.register(selector, SelectionKey.OP_READ);
                targets.put(channel, pingTarget);
            } catch (Throwable ex) {
                if (DEBUG) Log.w(TAG, "TCP exception on " + serverAddr + ":" + ex.getMessage());
                closeQuietly(channel);
                failCount++;
            }
        }
    }

    private void processUdp(DatagramChannel channel, PingTarget target) {
        try {
            long tSend = target.getLastSendTime();
            // Resends once 300 ms have passed since the last send, until findIdleNonce runs out.
            // Because select can wait up to 1000 ms, the real gap may be longer.
            if (System.currentTimeMillis() - tSend >= 300) {
                target.sendPing(channel, target.findIdleNonce());
            }

            ByteBuffer buffer = ByteBuffer.allocate(2048);
            // Reads every waiting datagram, parsing each on its own and clearing the buffer before
            // the next read.
            while (channel.read(buffer) > 0) {
                ((Buffer) buffer).flip();
                long nonce = readNonce(unmaskPayload(buffer, target.port.obscureKey, 0));

                ((Buffer) buffer).clear();
                if (DEBUG) Log.v(TAG, "Received:" + toHex(toBytes(nonce),8) + " (" + target.port.proto + ":" + target.port.port + ")");

                target.recordReply(nonce, System.currentTimeMillis());
            }
        } catch (Throwable ex) {
            // Errors are swallowed and the channel is kept, so the target is polled again next
            // pass.
            if (DEBUG) Log.v(TAG, "processUdp exception:" + ex.getMessage());
        }
    }

    //return channel open status
    private boolean processTcp(SocketChannel channel, PingTarget target) {
        try {
            // Returns true to keep the channel until it is connected. finishConnect may complete
            // the connection here, but sending waits for the next pass.
            if (!channel.isConnected()) {
                if (channel.isConnectionPending()) {
                    if (channel.finishConnect()) {
                        if (DEBUG) Log.v(TAG, "Connected, local:" + channel.socket().getLocalSocketAddress() + ", remote:" + channel.socket().getRemoteSocketAddress());
                    } else {
                        return true;
                    }
                }
                return true;
            }

            // A pass that sends doesn't read, and the second probe is sent only after the first
            // has a reply.
            long nonce = target.findUnsentNonce();
            if (nonce != 0) {
                target.sendPing(channel, nonce);
                return true;
            }

            ByteBuffer buffer = ByteBuffer.allocate(2048);
            int retVal;
            while ((retVal = channel.read(buffer)) > 0) {
                ((Buffer) buffer).flip();
                if (DEBUG) Log.v(TAG, "readed:" + retVal + " bytes\n" + toHex(buffer.array(),buffer.limit()));
                // Offset 2 skips the length header, and each read is taken as one reply.
                nonce = readNonce(unmaskPayload(buffer, target.port.obscureKey, 2));
                ((Buffer) buffer).clear();
                if (DEBUG) Log.v(TAG, "Received:" + toHex(toBytes(nonce),8) + " (" + target.port.proto + ":" + target.port.port + ")");
                target.recordReply(nonce, System.currentTimeMillis());
            }

            return true;
        } catch (Throwable ex) {
            // Any error closes the channel, including a refused connect thrown by finishConnect;
            // the false result makes the loop cancel its key.
            if (DEBUG) Log.e(TAG, channel.socket().getRemoteSocketAddress() + ":" + ex.getMessage());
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
