/*
 * Posts a ping-result JSON payload, stamped with the current user's id, to the API with the app's
 * User-Agent header. It logs the request and the response. Any failure is logged and dropped, and
 * it runs at LOW priority.
 */
package co.mellevel.lib.net;

import android.content.Context;

import co.mellevel.lib.config.UserSession;
import co.mellevel.lib.config.VpnConfigUtils;
import co.mellevel.lib.net.api.ApiClient;
import co.mellevel.lib.stat.executor.Prioritized;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PingResultTask implements Runnable, Prioritized {

    private Priority priority = Priority.LOW;

    private Context context;
    private JSONObject payload;

    PingResultTask(Context context, JSONObject payload) {
        this.context = context.getApplicationContext();
        this.payload = payload;
    }

    @Override
    public int getPriority() {
        return priority.ordinal();
    }

    @Override
    public void run() {
        try {
            // Modifies the caller's payload object. A null current user throws here and ends in
            // the catch below.
            payload.put("user_id", UserSession.currentUser.userId);
            Logger.warn("SendPingResultTask", "Send ping result:" + payload);
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", VpnConfigUtils.getUserAgent(context));

            // The response is only logged; nothing is parsed or returned.
            String response = ApiClient.sendPingResult(context, headers, payload.toString());
            Logger.warn("SendPingResultTask", "Send ping result resp:" + response);
        } catch (Throwable e) {
            Logger.warn("SendPingResultTask", "sendPingResult Exception:" + e.getMessage());
        }
    }
}
