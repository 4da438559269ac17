/*
 * Drives one strongSwan (charon) IKEv2-EAP connection through native code and the Android
 * VpnService API. A caller picks a server with setNextServer, then run tears down any current
 * connection, promotes mNextServer to mCurrentServer, starts charon and passes it a settings
 * string with the server, credentials, identity and port-drop ranges. BuilderAdapter collects the
 * tunnel addresses, routes and MTU in a TunnelConfig and turns them into a tun descriptor.
 * updateStatus maps charon state codes to service status and error reports. While a VIP user
 * switches servers on API 21+, a placeholder tunnel whose packets are read and discarded covers
 * the gap until the new tunnel is established.
 */
package co.mellevel.lib.strongswan;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Keep;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.config.CryptoUtils;
import co.mellevel.lib.config.ProxyPool;
import co.mellevel.lib.config.RemoteConfig;
import co.mellevel.lib.config.TrafficMonitor;
import co.mellevel.lib.config.UserSession;
import co.mellevel.lib.config.VpnConfigUtils;
import co.mellevel.lib.config.VpnPrefs;
import co.mellevel.lib.stat.config.ConfigManager;

import com.crashlytics.android.Crashlytics;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

@Keep
public class CharonVpnServiceProxy implements IpsecProxy, Runnable {
    /**
     * -1 is passed as the log level to initializeCharon.
     */
    private static final int LOG_LEVEL = -1;
    private static final String LOG_FILE = "charon.log";
    /**
     * These codes are the status values handled by updateStatus; the switch there decides which of
     * them are reported as a status and which as an error.
     */
    private static final int STATE_CHILD_SA_DOWN = 2;
    private static final int STATE_CERTIFICATE_UNAVAILABLE = 7;
    private static final int STATE_AUTH_ERROR = 3;
    private static final int STATE_PEER_AUTH_ERROR = 4;
    private static final int STATE_LOOKUP_ERROR = 5;
    private static final int STATE_UNREACHABLE_ERROR = 6;
    private static final int STATE_GENERIC_ERROR = 8;
    private static final int STATE_DISCONNECTED = 9;
    private static final int STATE_CHILD_SA_UP = 1;
    /**
     * This remote config key is read by disconnectByServer; its reconnect and vip_expired booleans
     * decide what happens after the server ends the session.
     */
    private static final String REMOTE_KEY_DISCONNECT_BY_SERVER_CONFIG = "disconnect_config";
    private static final String KEY_RECONNECT = "reconnect";
    private static final String KEY_VIP_EXPIRED = "vip_expired";
    private static final String KEY_ENABLE_IPSEC = "enable_ipsec";
    private BuilderAdapter mBuilderAdapter = new BuilderAdapter();
    private ACVpnService mACVpnService;
    /**
     * While this is true, updateStatus ignores STATE_CHILD_SA_DOWN, so tearing down a connection
     * is not reported as connecting again.
     */
    private volatile boolean mIsDisconnecting = false;
    /**
     * The current and next server are volatile because setNextServer writes them from callers
     * while run reads and swaps them.
     */
    private volatile String mCurrentServer;
    private volatile String mNextServer;
    private volatile X509Certificate mCertificate;
    /**
     * The port ranges stay 0 unless initDropP2pPort reads them from the drop_p2p remote config;
     * they are sent to charon as global.drop_port_* settings.
     */
    private int mDropUdpStartPort = 0;
    private int mDropUdpEndPort = 0;
    private int mDropTcpStartPort = 0;
    private int mDropTcpEndPort = 0;
    /**
     * The status starts at -1, which matches no state code, so the first call to updateStatus is
     * never skipped as a duplicate.
     */
    private AtomicInteger mVpnStatus = new AtomicInteger(-1);
    /**
     * The reward length and start time are reloaded from prefs on each run; both must be above 0
     * for the expiry checks in updateByteCount and disconnectByServer to apply.
     */
    private long mRewardedTimeMillis = 0;
    private long mRewardedTimestamp = 0;

    static {
        // Below API 18 the three native libraries are loaded one by one before androidbridge; on
        // newer versions only androidbridge is loaded.
        if (Build.VERSION.SDK_INT < 18) {
            System.loadLibrary("strongswan");
            System.loadLibrary("charon");
            System.loadLibrary("ipsec");
        }
        System.loadLibrary("androidbridge");
    }

    public CharonVpnServiceProxy(ACVpnService aCVpnService) {
        mACVpnService = aCVpnService;
    }

    /**
     * Base64-decodes the stored ciphertext, decrypts it with the app signature as input, and
     * re-encodes the plain bytes as NO_WRAP Base64. Returns null if decryption yields nothing,
     * which is then sent as the EAP password.
     */
    private String decryptPassword(Context context, String cryptedPassword) {
        byte[] decryptBytes = CryptoUtils.decryptBytes(context, Base64.decode(cryptedPassword, Base64.NO_WRAP),
                VpnConfigUtils.getAppSign(context), null);
        if (decryptBytes != null) {
            return Base64.encodeToString(decryptBytes, Base64.NO_WRAP);
        }
        return null;
    }

    /**
     * From API 23 on, the security patch level is appended after a slash.
     */
    private static String getAndroidVersion() {
        String release = Build.VERSION.RELEASE;
        String codeName = Build.DISPLAY;
        if (Build.VERSION.SDK_INT >= 23) {
            String patch = Build.VERSION.SECURITY_PATCH;
            return "Android " + release + " - " + codeName + "/" + patch;
        }
        return "Android " + release + " - " + codeName;
    }

    private static String getDeviceString() {
        return Build.MODEL + " - " + Build.BRAND + "/" + Build.PRODUCT + "/" + Build.MANUFACTURER;
    }

    /**
     * The certificate is parsed once and cached in mCertificate. Returns an array holding one
     * DER-encoded certificate, or null if cert.pem could not be parsed or encoded.
     */
    private byte[][] getTrustedCertificates() {
        //return trusted root certificates
        List<byte[]> certs = new ArrayList<>();
        try {
            if (mCertificate == null) {
                mCertificate = parseCertificate();
            }
            if (mCertificate != null) {
                certs.add(mCertificate.getEncoded());
            } else {
                return null;
            }
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
            return null;
        }
        return certs.toArray(new byte[certs.size()][]);
    }

    private byte[][] getUserCertificate() {
        throw new UnsupportedOperationException("unsupported getUserCertificate");
    }

    private PrivateKey getUserKey() {
        throw new UnsupportedOperationException("unsupported getUserKey");
    }

    /**
     * Reads the drop_p2p remote JSON and fills the UDP and TCP port ranges from two-element
     * [start, end] arrays. It stops early if the config is absent or enable_ipsec is false
     * (missing means true). VIP users get the ranges only when include_vip is true.
     */
    private void initDropP2pPort() {
        JSONObject config = ConfigManager.getRemoteJson("drop_p2p");
        if (config == null) return;

        if (!config.optBoolean(KEY_ENABLE_IPSEC, true)) {
            return;
        }

        boolean enable = config.optBoolean("include_vip", false) || !UserSession.isVip();
        if (!enable) return;

        try {
            JSONArray udpArray = config.getJSONArray("udp");
            mDropUdpStartPort = udpArray.getInt(0);
            mDropUdpEndPort = udpArray.getInt(1);
            JSONArray tcpArray = config.getJSONArray("tcp");
            mDropTcpStartPort = tcpArray.getInt(0);
            mDropTcpEndPort = tcpArray.getInt(1);
        } catch (Exception e) {
        }
    }

    /**
     * Loads the X.509 certificate bundled as the cert.pem asset, returning null on parse or read
     * failure.
     */
    private X509Certificate parseCertificate() {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            return (X509Certificate) certificateFactory
                    .generateCertificate(mACVpnService.getAssets().open("cert.pem"));
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * For a VIP user switching to another server on API 21+, a blocking tunnel that routes all
     * traffic into PacketDropper is put up first, so traffic has no path outside the VPN during
     * the switch. If a connection exists, it reports disconnected, marks the teardown, stops
     * charon and clears the current server. The placeholder is closed here only when no next
     * server is queued; otherwise it stays up until establishIntern replaces it with the new
     * tunnel.
     */
    private void stopCurrentConnection() {
        if (UserSession.isVip() && !TextUtils.isEmpty(mNextServer)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilderAdapter.init();
            mBuilderAdapter.establishBlocking();
        }
        if (!TextUtils.isEmpty(mCurrentServer)) {
            updateStatus(STATE_DISCONNECTED);
            mIsDisconnecting = true;
            SimpleFetcher.disable();
            deinitializeCharon();
            mCurrentServer = null;

            if (TextUtils.isEmpty(mNextServer)) {
                mBuilderAdapter.closeBlocking();
            }
        }
    }

    /**
     * Unless the server config asks for reconnect, clearing the next server ends the session. When
     * the config marks VIP as expired for a VIP user, it switches to free servers, and it flags
     * the reward-expired notice only if a reward period was active.
     */
    public void disconnectByServer() {
        JSONObject json = ConfigManager.getRemoteJson(REMOTE_KEY_DISCONNECT_BY_SERVER_CONFIG);
        if (json == null || !json.optBoolean(KEY_RECONNECT, false)) {
            setNextServer(null);
        }
        if (json != null && json.optBoolean(KEY_VIP_EXPIRED, false) && UserSession.isVip()) {
            if (mRewardedTimestamp > 0 && mRewardedTimeMillis > 0) {
                VpnPrefs.setShowRewardExpired(mACVpnService, true);
            }
            VpnAgent.getInstance(mACVpnService).switchToFreeServers(true);
        }
    }

    public Context getContext() {
        return mACVpnService.getApplicationContext();
    }

    public boolean protect(int socket) {
        return mACVpnService.protect(socket);
    }

    /**
     * Runs each connect or disconnect request. It tears down first, then either stops as
     * disconnected when no server is queued, or starts charon for the queued server. A failure to
     * initialize charon is reported as STATE_GENERIC_ERROR, which also clears the next server.
     */
    @Override
    public void run() {
        if (mCertificate == null) {
            mCertificate = parseCertificate();
        }

        stopCurrentConnection();
        if (TextUtils.isEmpty(mNextServer)) {
            updateStatus(STATE_DISCONNECTED);
            return;
        }
        // The queued server is consumed here, so a later run without a new setNextServer call only
        // disconnects.
        mCurrentServer = mNextServer;
        mNextServer = null;
        // The flag is cleared before the CHILD_SA_DOWN update below, otherwise that connecting
        // status would be swallowed.
        mIsDisconnecting = false;

        updateStatus(STATE_CHILD_SA_DOWN);
        SimpleFetcher.enable();

        // A fresh builder and cache are created so addresses and routes from the previous tunnel
        // or the placeholder are not carried over.
        mBuilderAdapter.init();
        String logfile = mACVpnService.getFilesDir().getAbsolutePath() + "/" + LOG_FILE;
        String libdir = mACVpnService.getFilesDir().getAbsolutePath();
        mRewardedTimeMillis = VpnPrefs.getRewardedTimeMillis(mACVpnService);
        mRewardedTimestamp = VpnPrefs.getRewardedTimestamp(mACVpnService);

        if (initializeCharon(mBuilderAdapter, logfile, LOG_LEVEL, libdir)) {
            initDropP2pPort();

            CharonSettings settings = new CharonSettings();
            settings.put("global.language", Locale.getDefault().getLanguage());
            settings.put("global.crl", true);
            settings.put("global.ocsp", true);
            settings.put("global.drop_port_udp_start", mDropUdpStartPort);
            settings.put("global.drop_port_udp_end", mDropUdpEndPort);
            settings.put("global.drop_port_tcp_start", mDropTcpStartPort);
            settings.put("global.drop_port_tcp_end", mDropTcpEndPort);
            settings.put("connection.server", mCurrentServer);
            settings.put("connection.username", VpnConfigUtils.getStringPref(mACVpnService, "eap_user"));
            String crypted = VpnConfigUtils.getStringPref(mACVpnService, "eap_passwd");
            String pwd = decryptPassword(mACVpnService, crypted);
            settings.put("connection.password", pwd);
            settings.put("connection.type", "ikev2-eap");
            settings.put("connection.certreq", true);
            String localId = VpnConfigUtils.getOrCreateClientId(mACVpnService);
            // Example: with client id "abc" and key "k1", a VIP user with a pending reward gets
            // "abc_bonus_vip.k1@vpn-identity.example", and anyone else gets
            // "abc.k1@vpn-identity.example".
            if (UserSession.isVip() && VpnPrefs.isRewardPending(mACVpnService)) {
                localId = localId + "_bonus_vip";
            }
            localId += "." + VpnConfigUtils.getOrCreateClientKey(mACVpnService);
            localId += "@vpn-identity.example";
            settings.put("connection.local_id", localId);
            settings.put("connection.remote_id", "vpn-identity.example");
            initiate(settings.build());
        } else {
            updateStatus(STATE_GENERIC_ERROR);
            mCurrentServer = null;
        }
    }

    /**
     * Clearing the server while the service does not want a connection also removes its foreground
     * notification. Registering with ServiceRegistry hands this proxy on with the new target; an
     * empty value leads to a disconnect when run executes.
     */
    @Override
    public void setNextServer(String nextServer) {
        if (TextUtils.isEmpty(nextServer) && !mACVpnService.wantConnected) {
            mACVpnService.stopForeground(true);
        }
        mNextServer = nextServer;
        ServiceRegistry.getInstance().register(this);
    }

    /**
     * Checks reward expiry on each traffic update. Example: with a start time of T and a length of
     * 3600000 ms, an update at T + 3600001 ms flags expiry, switches to free servers and
     * disconnects, and that update's counts are not recorded.
     */
    public void updateByteCount(long in, long out) {
        if (mRewardedTimestamp > 0 && mRewardedTimeMillis > 0
                && (System.currentTimeMillis() - mRewardedTimestamp) > mRewardedTimeMillis) {
            VpnPrefs.setShowRewardExpired(mACVpnService, true);
            VpnAgent.getInstance(mACVpnService).switchToFreeServers(true);
            setNextServer(null);
            return;
        }

        TrafficMonitor.updateTraffic(in, out);
    }

    /**
     * A status equal to the last stored one is ignored. Only disconnected, child SA up and child
     * SA down are reported as status changes (0, 8 and 2). Every error state stores the code,
     * clears the next server and reports error 11 with a reason string. Unknown codes are dropped
     * without being stored.
     */
    public void updateStatus(int status) {
        if (mVpnStatus.get() == status) {
            return;
        }

        switch (status) {
            case STATE_DISCONNECTED:
                mVpnStatus.set(status);
                mACVpnService.onStatusChanged("ipsec", 0);
                break;

            case STATE_CHILD_SA_UP:
                mVpnStatus.set(status);
                mACVpnService.onStatusChanged("ipsec", 8);
                // Calling with zero counts runs the reward-expiry check as soon as the tunnel
                // comes up.
                updateByteCount(0, 0);
                break;

            case STATE_CHILD_SA_DOWN:
                if (!mIsDisconnecting) {
                    mVpnStatus.set(status);
                    mACVpnService.onStatusChanged("ipsec", 2);
                }
                break;

            case STATE_GENERIC_ERROR:
                mVpnStatus.set(status);
                setNextServer(null);
                mACVpnService.onErrorReport("ipsec", 11, "generic_error");
                break;

            case STATE_AUTH_ERROR:
                mVpnStatus.set(status);
                setNextServer(null);
                mACVpnService.onErrorReport("ipsec", 11, "auth_error");
                break;

            case STATE_PEER_AUTH_ERROR:
                mVpnStatus.set(status);
                setNextServer(null);
                mACVpnService.onErrorReport("ipsec", 11, "peer_auth_error");
                break;

            case STATE_LOOKUP_ERROR:
                mVpnStatus.set(status);
                setNextServer(null);
                mACVpnService.onErrorReport("ipsec", 11, "lookup_error");
                break;

            case STATE_UNREACHABLE_ERROR:
                mVpnStatus.set(status);
                setNextServer(null);
                mACVpnService.onErrorReport("ipsec", 11, "unreachable_error");
                break;

            case STATE_CERTIFICATE_UNAVAILABLE:
                mVpnStatus.set(status);
                setNextServer(null);
                mACVpnService.onErrorReport("ipsec", 11,
                        "certificate_unavailable");
                break;

            default:
                break;
        }
    }

    public void addRemediationInstruction(String instructions) {
    }

    public void updateImcState(int state) {
    }

    public native boolean initializeCharon(BuilderAdapter builderAdapter, String logfile,
                                           int loglevel, String plugindir);

    public native void deinitializeCharon();

    public native void initiate(String config);

    @Keep
    public class BuilderAdapter {
        private VpnService.Builder mBuilder;
        /**
         * mCache is the config being collected; mEstablishedCache is the last config that produced
         * a tunnel and is reused by establishNoDns.
         */
        private TunnelConfig mCache;
        private TunnelConfig mEstablishedCache;
        private PacketDropper mDropper = new PacketDropper();

        public synchronized void init() {
            mBuilder = mACVpnService.createBuilder();
            mCache = new TunnelConfig();
        }

        /**
         * Each add method returns false instead of throwing when the builder or the cache entry
         * rejects the value with IllegalArgumentException.
         */
        public synchronized boolean addAddress(String address, int prefixLength) {
            try {
                mCache.addAddress(address, prefixLength);
                return true;
            } catch (IllegalArgumentException iae) {
                return false;
            }
        }

        public synchronized boolean addDnsServer(String address) {
            try {
                mBuilder.addDnsServer(address);
                // Recording the family of a DNS server lets a tunnel whose DNS server is IPv6
                // route IPv6 even without an IPv6 address.
                mCache.recordFamily(address);
                return true;
            } catch (IllegalArgumentException iae) {
                return false;
            }
        }

        public synchronized boolean addRoute(String address, int prefixLength) {
            try {
                mCache.addRoute(address, prefixLength);
                return true;
            } catch (IllegalArgumentException iae) {
                return false;
            }
        }

        public synchronized boolean addSearchDomain(String domain) {
            try {
                mBuilder.addSearchDomain(domain);
                return true;
            } catch (IllegalArgumentException iae) {
                return false;
            }
        }

        public synchronized boolean setMtu(int mtu) {
            try {
                mCache.setMtu(mtu);
                return true;
            } catch (IllegalArgumentException iae) {
                return false;
            }
        }

        /**
         * Applies the cache to the builder and creates the tun interface. Once a real descriptor
         * exists, the placeholder dropper is stopped so the new tunnel takes over. On success the
         * builder and cache are replaced with fresh ones and the applied config is kept. Returns
         * null if building throws or establish yields no descriptor.
         */
        private synchronized ParcelFileDescriptor establishIntern() {
            ParcelFileDescriptor fileDescriptor = null;
            try {
                mCache.applyTo(mBuilder);
                fileDescriptor = mBuilder.establish();
                if (fileDescriptor != null) {
                    closeBlocking();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            if (fileDescriptor == null) {
                return null;
            }
            mBuilder = mACVpnService.createBuilder();
            mEstablishedCache = mCache;
            mCache = new TunnelConfig();
            return fileDescriptor;
        }

        /**
         * detachFd gives ownership of the raw descriptor to the caller, and -1 signals failure.
         */
        public synchronized int establish() {
            ParcelFileDescriptor fileDescriptor = establishIntern();
            if (fileDescriptor != null) {
                return fileDescriptor.detachFd();
            } else {
                return -1;
            }
        }

        /**
         * The placeholder tunnel covers all IPv4 and IPv6 destinations with single-host addresses.
         * setBlocking makes reads on the descriptor block, which PacketDropper relies on for API
         * 24+.
         */
        @TargetApi(21)
        public synchronized void establishBlocking() {
            mCache.addAddress("172.16.252.1", 32);
            mCache.addAddress("fd00::fd02:1", 128);
            mCache.addRoute("0.0.0.0", 0);
            mCache.addRoute("::", 0);
            mBuilder.addDnsServer("8.8.8.8");
            mBuilder.addDnsServer("2001:4860:4860::8888");
            mBuilder.setBlocking(true);

            ParcelFileDescriptor fileDescriptor = establishIntern();
            if (fileDescriptor != null) {
                mDropper.start(fileDescriptor);
            }
        }

        /**
         * Rebuilds a tunnel from the last established config with a new builder. DNS servers and
         * search domains were set only on the old builder, so the new one has none. Returns -1 if
         * nothing was established before or on failure.
         */
        public synchronized int establishNoDns() {
            if (mEstablishedCache == null) {
                return -1;
            }

            ParcelFileDescriptor fileDescriptor = null;
            try {
                VpnService.Builder builder = mACVpnService.createBuilder();
                mEstablishedCache.applyTo(builder);
                fileDescriptor = builder.establish();
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }

            if (fileDescriptor != null) {
                return fileDescriptor.detachFd();
            } else {
                return -1;
            }
        }

        public synchronized void closeBlocking() {
            mDropper.stop();
        }

        /**
         * Keeps the placeholder tunnel drained on its own thread by reading packets and discarding
         * them until it is stopped.
         */
        private class PacketDropper implements Runnable {
            private ParcelFileDescriptor tunnelDescriptor;
            private Thread readerThread;

            public void start(ParcelFileDescriptor desc) {
                tunnelDescriptor = desc;
                readerThread = new Thread(this);
                readerThread.start();
            }

            /**
             * From API 24 on, a channel read blocks, and interrupting the thread ends it through
             * ClosedByInterruptException. Below that, it polls available() and sleeps 250 ms when
             * nothing is pending; an interrupt is seen through that sleep or the
             * Thread.interrupted check. The buffer is sized from the MTU of the cache current at
             * that moment.
             */
            @Override
            public synchronized void run() {
                try {
                    boolean clear = false;
                    boolean dropped = false;
                    FileInputStream input = new FileInputStream(tunnelDescriptor.getFileDescriptor());
                    ByteBuffer readBuffer = ByteBuffer.allocate(mCache.mtu);
                    while (true) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            int read = input.getChannel().read(readBuffer);
                            clear = true;
                            if (read < 0)
                                break;
                        } else {
                            if (input.available() > 0) {
                                int read = input.read(readBuffer.array());
                                clear = true;
                                if (read >= 0 && !Thread.interrupted()) {
                                    dropped = false;
                                } else {
                                    break;
                                }
                            } else {
                                dropped = true;
                            }
                        }

                        if (clear) {
                            clear = false;
                            ((Buffer) readBuffer).clear();
                        }
                        if (dropped) {
                            Thread.sleep(250);
                        }

                    }
                } catch (ClosedByInterruptException e) {
                } catch (InterruptedException e) {
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            /**
             * Interrupts and waits for the reader thread before closing the descriptor, so the
             * thread never reads from a closed descriptor. Nulling it makes repeated calls a
             * no-op.
             */
            public void stop() {
                if (tunnelDescriptor != null) {
                    try {
                        readerThread.interrupt();
                        readerThread.join();
                        tunnelDescriptor.close();
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    tunnelDescriptor = null;
                }
            }
        }
    }

    /**
     * Holds one tunnel's addresses, per-family routes and MTU until applyTo writes them to a
     * builder. The hasIpv4 and hasIpv6 flags decide, for each family, whether routes are installed
     * or the family is allowed to bypass the VPN.
     */
    public class TunnelConfig {
        private final List<CidrEntry> addresses = new ArrayList<>();
        private final List<CidrEntry> routes4 = new ArrayList<>();
        private final List<CidrEntry> routes6 = new ArrayList<>();
        private final RouteList includedRoutes4 = new RouteList();
        private final RouteList includedRoutes6 = new RouteList();
        /**
         * The MTU defaults to 1500 unless setMtu is called.
         */
        private int mtu = 1500;
        private boolean hasIpv4;
        private boolean hasIpv6;

        /**
         * Routes are split by address family so applyTo can process IPv4 and IPv6 separately. An
         * address that cannot be resolved is logged and skipped.
         */
        public void addRoute(String address, int prefixLength) {
            try {
                if (isIpv6Address(address)) {
                    routes6.add(new CidrEntry(address, prefixLength));
                } else {
                    routes4.add(new CidrEntry(address, prefixLength));
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }

        public void addAddress(String address, int prefixLength) {
            try {
                addresses.add(new CidrEntry(address, prefixLength));
                recordFamily(address);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }

        /**
         * Anything that resolves to neither Inet4Address nor Inet6Address is treated as IPv4.
         */
        private boolean isIpv6Address(String address) throws UnknownHostException {
            InetAddress inetAddress = InetAddress.getByName(address);
            if (inetAddress instanceof Inet4Address) {
                return false;
            } else if (inetAddress instanceof Inet6Address) {
                return true;
            }
            return false;
        }

        public void setMtu(int mtu) {
            this.mtu = mtu;
        }

        public void recordFamily(String address) {
            try {
                if (isIpv6Address(address)) {
                    hasIpv6 = true;
                } else {
                    hasIpv4 = true;
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }

        /**
         * Excludes apps from the VPN on API 21+ in three passes: the user's bypass list when
         * remote bypass is enabled, then the bypass_vpn_config packages, then the white-list
         * packages. Empty names and names already added are skipped, and packages that are not
         * installed are ignored.
         */
        private void applyBypassApps(VpnService.Builder builder) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return;
            }
            Set<String> disallowed;
            if (RemoteConfig.isBypassVpnEnabled()) {
                disallowed = VpnPrefs.getBypassVpnPackages(mACVpnService);
                for (String pkg : disallowed) {
                    try {
                        builder.addDisallowedApplication(pkg);
                    } catch (PackageManager.NameNotFoundException e) {
                        // ignore this catch
                    }
                }
            } else {
                disallowed = new HashSet<String>();
            }

            Set<String> configDisallowed = new HashSet<>();
            JSONObject config = ConfigManager.getRemoteJson("bypass_vpn_config");
            if (config != null) {
                JSONArray pkgs = config.optJSONArray("pkgs");
                if (pkgs != null) {
                    for (int i = 0; i < pkgs.length(); i++) {
                        String pkg = pkgs.optString(i);
                        if (TextUtils.isEmpty(pkg) || disallowed.contains(pkg) || configDisallowed.contains(pkg))
                            continue;

                        configDisallowed.add(pkg);
                        try {
                            builder.addDisallowedApplication(pkg);
                        } catch (PackageManager.NameNotFoundException e) {
                            // ignore this catch
                        }
                    }
                }
            }

            // add whitelist config
            JSONObject whiteListConfig = ConfigManager.getRemoteJson("vpn_white_list_config");
            if (whiteListConfig != null && (VpnPrefs.isVpnWhiteListEnabled(mACVpnService))) {
                int visibleConnects = VpnPrefs.getVisibleConnectCount(mACVpnService);
                int appliedConnects = whiteListConfig.optInt("applied_times", 0);
                // Example: with applied_times 3, the white list is applied for visible connect
                // counts up to 3 and skipped from the 4th on. A missing applied_times is 0, so it
                // applies only while the count is 0 or less.
                if (visibleConnects > appliedConnects) {
                    return;
                }
                JSONArray whitePkgs = whiteListConfig.optJSONArray("pkgs");
                if (whitePkgs != null) {
                    for (int i = 0; i < whitePkgs.length(); i++) {
                        String pkg = whitePkgs.optString(i);
                        if (TextUtils.isEmpty(pkg) || disallowed.contains(pkg) || configDisallowed.contains(pkg))
                            continue;

                        configDisallowed.add(pkg);
                        try {
                            builder.addDisallowedApplication(pkg);
                        } catch (PackageManager.NameNotFoundException e) {
                            // ignore this catch
                        }
                    }
                }
            }
        }

        /**
         * Writes addresses, routes, app exclusions and MTU to the builder. The IPs from
         * ProxyPool.getSelectedIps are taken out of the routes as single hosts, so traffic to them
         * goes outside the tunnel.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void applyTo(VpnService.Builder builder) {
            for (CidrEntry address : addresses) {
                builder.addAddress(address.getAddress(), address.getPrefixLength());
            }

            RouteList subtractRoutes = new RouteList();
            for (String ipStr : ProxyPool.getSelectedIps()) {
                try {
                    subtractRoutes.add(new CidrEntry(ipStr, 32));
                } catch (UnknownHostException e) {
                    Crashlytics.logException(e);
                }
            }
            if (hasIpv4) {
                RouteList ipv4 = new RouteList();
                // Included routes take priority, and the routes charon sent are used only when
                // none are set.
                if (includedRoutes4.size() > 0) {
                    ipv4.add(includedRoutes4);
                } else {
                    ipv4.addAll(routes4);
                }
                ipv4.subtract(subtractRoutes);
                for (CidrEntry route : ipv4.getRoutes()) {
                    try {
                        builder.addRoute(route.getAddress(), route.getPrefixLength());
                    } catch (IllegalArgumentException ex) {
                        // Only multicast routes rejected by the builder are skipped; any other
                        // rejection propagates and makes the establish call fail.
                        if (!route.getAddress().isMulticastAddress()) {
                            throw ex;
                        }
                    }
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // With no IPv4 address or DNS server, allowFamily lets IPv4 traffic go outside the
                // VPN; without this call the platform blocks that family. The IPv6 branch below
                // does the same for IPv6.
                builder.allowFamily(OsConstants.AF_INET);
            }
            if (hasIpv6) {
                RouteList ipv6 = new RouteList();
                if (includedRoutes6.size() > 0) {
                    ipv6.add(includedRoutes6);
                } else {
                    ipv6.addAll(routes6);
                }
                ipv6.subtract(subtractRoutes);
                for (CidrEntry route : ipv6.getRoutes()) {
                    try {
                        builder.addRoute(route.getAddress(), route.getPrefixLength());
                    } catch (IllegalArgumentException ex) {
                        if (!route.getAddress().isMulticastAddress()) {
                            throw ex;
                        }
                    }
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.allowFamily(OsConstants.AF_INET6);
            }

            applyBypassApps(builder);
            builder.setMtu(mtu);
        }
    }
}
