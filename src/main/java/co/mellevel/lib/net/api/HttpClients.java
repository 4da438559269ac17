package co.mellevel.lib.net.api;

import okhttp3.OkHttpClient;

/**
 * Holder of the one OkHttpClient shared by every API call; callers derive clients with other
 * timeouts through newBuilder(), which keeps the shared connection pool.
 */
public class HttpClients {
    private static OkHttpClient client;

    /**
     * synchronized so concurrent first calls build one client and share its pool.
     */
    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }
}
