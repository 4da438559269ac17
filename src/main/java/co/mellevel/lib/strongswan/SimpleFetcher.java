package co.mellevel.lib.strongswan;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * HTTP fetcher the native IPsec library calls for CRL and OCSP downloads. disable() aborts the
 * fetches in progress and refuses new ones until enable() is called.
 */
public class SimpleFetcher {
    private static final Set<HttpURLConnection> pending = new HashSet<>();
    private static boolean disabled = true;

    public static byte[] fetch(String uri, byte[] data, String contentType) {
        HttpURLConnection conn;
        try {
            synchronized (SimpleFetcher.class) {
                if (disabled) return null;
                conn = (HttpURLConnection) new URL(uri).openConnection();
                pending.add(conn);
            }
        } catch (Exception e) {
            return null;
        }

        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (data != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                OutputStream out = conn.getOutputStream();
                out.write(data);
                out.close();
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                body.write(buf, 0, n);
            }
            in.close();
            return body.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            synchronized (SimpleFetcher.class) {
                pending.remove(conn);
            }
            conn.disconnect();
        }
    }

    public static synchronized void enable() {
        disabled = false;
    }

    public static synchronized void disable() {
        disabled = true;
        for (HttpURLConnection conn : pending) {
            conn.disconnect();
        }
        pending.clear();
    }
}
