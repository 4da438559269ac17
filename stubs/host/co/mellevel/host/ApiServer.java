package co.mellevel.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import co.mellevel.lib.config.BuildInfo;
import co.mellevel.lib.config.CryptoUtils;
import co.mellevel.lib.config.VpnConfigUtils;
import co.mellevel.lib.strongswan.CharonUtils;

/**
 * Stand-in for the provider's API host (tests and the start only), on http://127.0.0.1:18080/ as
 * the manifest's vpn_sdk_api entries say. Paths follow ApiService: plain bodies under /api/,
 * bodies encrypted with the app sign under /api/secure/, whose replies are encrypted the same way
 * and carry X-Response-Digest. Activation checks the request signature, then makes and stores a
 * user; query_remain answers from the stored user, who is VIP only after a test calls setVip;
 * get_servers answers from stubs/host/servers.json (the encrypted variant masks hosts and prior
 * ports with a request digest); the connection log and ping report are stored. start() also
 * starts the VPN server stand-ins for the hosts in that file.
 */
public class ApiServer {
    public static final int PORT = 18080;
    public static final String DATA_FILE = "stubs/host/servers.json";

    /** Users by id. */
    public static final Map<Integer, User> users = new ConcurrentHashMap<>();
    /** Decrypted connection logs and ping reports, in arrival order. */
    public static final List<JSONObject> connLogs = new ArrayList<>();
    public static final List<JSONObject> pingReports = new ArrayList<>();

    private static final AtomicInteger nextUserId = new AtomicInteger(1000);
    private static final SecureRandom random = new SecureRandom();
    private static HttpServer server;
    private static String authKey;

    public static class User {
        public int id;
        public String token;
        public String activatedAt;
        /** VIP expiry in epoch ms; 0 means never VIP. */
        public volatile long vipExpireTime;
    }

    /**
     * Starts the API stand-in and the VPN server stand-ins once; later calls do nothing. The auth
     * key the signatures are checked with is the app's own manifest value.
     */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        authKey = VpnConfigUtils.getMetaString(RuntimeEnvironment.getApplication(), "auth_key", "");
        VpnServers.start(loadData());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", ApiServer::handle);
        server.start();
    }

    /**
     * Makes the user VIP until expireTime (epoch ms); the next query_remain reports it.
     */
    public static void setVip(int userId, long expireTime) {
        users.get(userId).vipExpireTime = expireTime;
    }

    static JSONObject loadData() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        String path = exchange.getRequestURI().getPath();
        boolean secure = path.startsWith("/api/secure/");
        try {
            String body = read(exchange.getRequestBody());
            if (secure) {
                body = new String(aes(Cipher.DECRYPT_MODE, 16, Base64.getDecoder().decode(body)), StandardCharsets.UTF_8);
                if (!CryptoUtils.md5Hex(body).equals(exchange.getRequestHeaders().getFirst("X-Request-Digest"))) {
                    throw new IllegalArgumentException("digest mismatch");
                }
            }
            JSONObject request = new JSONObject(body);
            String name = path.substring(path.lastIndexOf('/') + 1);
            switch (name) {
                case "activate_user":
                    reply = activate(exchange, request);
                    break;
                case "query_remain":
                    reply = remain(request);
                    break;
                case "get_servers":
                    reply = servers(exchange, request, secure);
                    break;
                case "send_conn_log":
                    reply = store(connLogs, request, secure);
                    break;
                case "send_ping_result":
                    reply = store(pingReports, request, secure);
                    break;
                default:
                    reply = null;
            }
            if (reply == null) {
                status = 404;
                reply = "{}";
            }
        } catch (SecurityException e) {
            status = 401;
            reply = "{\"error\":\"unauthorized\"}";
        } catch (Exception e) {
            status = 400;
            reply = "{\"error\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        if (secure) {
            exchange.getResponseHeaders().add("X-Response-Digest", CryptoUtils.md5Hex(reply));
            reply = Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, 16, reply.getBytes(StandardCharsets.UTF_8)));
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static String activate(HttpExchange exchange, JSONObject request) throws Exception {
        checkSign(exchange, request.getString("app_package_name"), request.getString("app_ver_code"),
                request.getString("app_ver_name"), request.getString("nonce"));
        User user = new User();
        user.id = nextUserId.incrementAndGet();
        user.token = UUID.randomUUID().toString().replace("-", "");
        user.activatedAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        users.put(user.id, user);
        return new JSONObject().put("token", user.token).put("activated_at", user.activatedAt)
                .put("user_id", user.id).toString();
    }

    private static String remain(JSONObject request) throws Exception {
        User user = findUser(request.getInt("user_id"), request.getString("token"));
        return new JSONObject().put("request_time", System.currentTimeMillis())
                .put("expire_time", user.vipExpireTime).put("auto_renewing", false)
                .put("product_id", "").put("is_grace_period", 0).toString();
    }

    private static String servers(HttpExchange exchange, JSONObject request, boolean secure) throws Exception {
        checkSign(exchange, exchange.getRequestHeaders().getFirst("X-App-Package-Name"),
                exchange.getRequestHeaders().getFirst("X-App-Ver-Code"),
                exchange.getRequestHeaders().getFirst("X-App-Ver-Name"),
                exchange.getRequestHeaders().getFirst("X-Nonce"));
        if (!users.containsKey(request.getInt("user_id"))) {
            throw new SecurityException("unknown user");
        }
        JSONObject data = loadData();
        data.remove("_about");
        JSONObject config = data.getJSONObject("config");
        JSONObject ipsec = config.getJSONObject("ipsec");
        ipsec.put("eap_passwd", encryptField(ipsec.getString("eap_passwd")));
        // Without a digest the list goes as it is; with one, prior ports and host addresses are
        // masked with it as the client's decoder expects.
        int digest = secure ? 1000 + random.nextInt(9000000) : 0;
        JSONObject prior = config.getJSONObject("openvpn").getJSONObject("prior_ports");
        if (secure) {
            data.put("request_digest", encryptField(String.valueOf(digest)));
            prior.put("obscure-key", encryptField(prior.getString("obscure-key")));
            for (String proto : new String[]{"tcp", "udp"}) {
                JSONArray ports = prior.getJSONArray(proto);
                for (int i = 0; i < ports.length(); i++) {
                    ports.put(i, ports.getInt(i) ^ (digest % 1000));
                }
            }
        }
        for (String key : new String[]{"servers", "vip_servers"}) {
            JSONArray list = data.getJSONArray(key);
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                item.remove("down");
                if (secure) {
                    long ip = 0;
                    for (String part : ((String) item.remove("host")).split("\\.")) {
                        ip = (ip << 8) | Integer.parseInt(part);
                    }
                    item.put("host_ip", ip ^ digest);
                }
            }
        }
        return data.toString();
    }

    private static String store(List<JSONObject> list, JSONObject request, boolean secure) {
        if (!secure) {
            return null;
        }
        synchronized (list) {
            list.add(request);
        }
        return "{}";
    }

    private static User findUser(int id, String token) {
        User user = users.get(id);
        if (user == null || !user.token.equals(token)) {
            throw new SecurityException("unknown user");
        }
        return user;
    }

    /**
     * Checks X-Auth-Token: SHA-1 of the app's fields with the app sign and auth key it shares
     * with the server.
     */
    private static void checkSign(HttpExchange exchange, String packageName, String verCode, String verName,
                                  String nonce) throws Exception {
        String source = "apk_sign" + BuildInfo.as + "app_package_name" + packageName + "app_ver_code" + verCode
                + "app_ver_name" + verName + "nonce" + nonce + "auth_appkey" + authKey;
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(source.getBytes(StandardCharsets.UTF_8));
        if (!CharonUtils.bytesToHex(sha1).equals(exchange.getRequestHeaders().getFirst("X-Auth-Token"))) {
            throw new SecurityException("bad signature");
        }
    }

    /** Server-list fields are AES with the 24-character app-sign key, then Base64. */
    private static String encryptField(String text) throws Exception {
        return Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, 24, text.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] aes(int mode, int keyLength, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(BuildInfo.as.substring(0, keyLength).getBytes(StandardCharsets.UTF_8), "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
