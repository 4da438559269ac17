/*
 * Sends the library's API calls (connection logs, ping results, remaining-quota queries, user
 * activation and server lists) to base URLs taken from ProxyPool, with at most two attempts per
 * call. Each attempt builds a fresh Retrofit on the client from HttpClients, usually encrypts the
 * body with the app sign as key and adds an MD5 digest of the plaintext as the X-Request-Digest
 * header, then runs the request synchronously. Every public call fills one stat map per call and
 * reports api_start, api_succeed or api_fail through logApiEvent, which adds device and network
 * fields before handing the map to StatAgent. Responses go through parseResponseBody, which
 * decrypts only when the server marks the body with a digest header. A 408, a 5xx or an
 * IOException advances ProxyPool before the second attempt; other error codes end the call with
 * null.
 */
package co.mellevel.lib.net.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.config.BuildInfo;
import co.mellevel.lib.config.CryptoUtils;
import co.mellevel.lib.config.ProxyPool;
import co.mellevel.lib.config.VpnConfigUtils;
import co.mellevel.lib.net.AuthorizeException;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.util.Logger;
import co.mellevel.lib.stat.util.NetworkUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Headers;
import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Holds only static methods; the host-rotation state they depend on lives in ProxyPool, not here.
 */
public class ApiClient {
    private static final String TAG = "e";
    /**
     * Only activateUser uses this, drawing a nonce from 0 to 9,999,999 for each attempt.
     */
    private static final SecureRandom NONCE_RANDOM = new SecureRandom();
    /**
     * Matches a dotted IPv4 address with each octet in 0–255. It is used with find(), so the first
     * such address inside a base URL becomes the "proxy" stat; a URL with a host name adds
     * nothing, and the value from an earlier attempt of the same call stays in the map.
     */
    private static final Pattern IP_PATTERN = Pattern
            .compile("(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)");

    /**
     * Whole seconds since start, truncated by integer division; anything over one minute becomes
     * "-1". Example: 60,999 ms gives 60, which is ≤ 60, so "60"; 61,500 ms gives 61, so "-1".
     */
    private static String elapsedSecondsSince(long start) {
        long elapsed = (System.currentTimeMillis() - start) / 1000;
        if (elapsed <= TimeUnit.MINUTES.toSeconds(1)) {
            return String.valueOf(elapsed);
        } else {
            return "-1";
        }
    }

    /**
     * Builds the JSON device and app description that activateUser sends as its request body;
     * JSONException from any put is passed on to the caller.
     */
    @SuppressLint("HardwareIds")
    private static JSONObject buildCommonParams(Context context) throws JSONException {
        JSONObject params = new JSONObject();
        // The operator code is sent under the key "imsi" and only when it is non-empty, so the key
        // may be absent.
        String imsi = NetworkUtils.getOperatorCode(context);
        if (!TextUtils.isEmpty(imsi)) {
            params.put("imsi", imsi);
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidId)) {
            androidId = UUID.randomUUID().toString();
        }
        // Read as an int through VpnConfigUtils.getIntMetaData under the key "app_type".
        params.put("app_type", VpnConfigUtils.getIntMetaData(context, "app_type"));
        params.put("app_uuid", BuildInfo.getAppUuid());
        params.put("os_name", "Android");
        params.put("os_ver", Build.VERSION.RELEASE);
        // Locale.toString gives language and region joined by an underscore, for example "en_US".
        params.put("os_lang", Locale.getDefault().toString());
        params.put("dev_manufacturer", Build.MANUFACTURER);
        params.put("dev_model", Build.MODEL);
        params.put("app_dist_channel", "google_play");
        // The return value is discarded; the package name sent is BuildInfo.PACKAGE_NAME.
        context.getPackageName();
        params.put("app_package_name", BuildInfo.PACKAGE_NAME);
        params.put("app_ver_code", NetworkUtils.getVersionCode(context));
        params.put("app_ver_name", NetworkUtils.getVersionName(context));
        params.put("country", NetworkUtils.getCountryCode(context));
        return params;
    }

    /**
     * Posts a connection log and returns the decoded response text, or null on any failure. An
     * empty app sign returns null before any request, because it is the key for both encryption
     * and decryption. The caller's headers map is changed: X-Request-Digest is written into it on
     * every attempt.
     */
    public static String sendConnLog(Context context, Map<String, String> headers, String rawBody) {
        Context appContext = context.getApplicationContext();
        String appSign = VpnConfigUtils.getAppSign(appContext);
        if (TextUtils.isEmpty(appSign)) {
            return null;
        }

        // Reset at the start of each attempt, so cost_time measures only the current attempt.
        long requestTime = 0;
        boolean retryWithMainHost = false;
        Map<String, String> statParams = new HashMap<>();
        // Read once; a VPN that connects or drops during the loop does not change which host is
        // used.
        boolean isVpnConnected = ACVpnService.isConnected();
        int retryCount = 0;
        // Runs at most twice, with retryCount 0 and then 1; only a transient failure reaches the
        // bottom of the loop and so a second attempt.
        do {
            // only the first attempt goes through the VPN host
            boolean useVpnHost = isVpnConnected && !retryWithMainHost;
            String baseUrl = null;
            if (useVpnHost) {
                // While the VPN is connected, the first attempt uses the pending proxy; in every
                // other case the next proxy in rotation is used.
                baseUrl = ProxyPool.getPendingProxy();
            } else {
                baseUrl = ProxyPool.nextProxy();
            }
            try {
                requestTime = System.currentTimeMillis();
                // Rebuilt on every attempt because the base URL can change after ProxyPool is
                // advanced.
                Retrofit retrofit = new Retrofit.Builder()
                        .client(HttpClients.getClient())
                        .addConverterFactory(ScalarsConverterFactory.create())
                        .baseUrl(baseUrl)
                        .build();
                ApiService apiService = retrofit.create(ApiService.class);
                String postBody = CryptoUtils.encryptString(rawBody, appSign);
                // The digest is taken over the plaintext body, not the encrypted body that is
                // actually posted.
                String digest = CryptoUtils.md5Hex(rawBody);
                // An empty digest ends the call with null before any request is sent or any stat
                // event is logged.
                if (TextUtils.isEmpty(digest)) {
                    break;
                } else {
                    headers.put("X-Request-Digest", digest);
                }
                Call<String> caller = apiService.sendConnLog(headers, postBody);
                statParams.put("api_name", "send_conn_log");
                statParams.put("retry_count", String.valueOf(retryCount));
                Matcher ipMatcher = IP_PATTERN.matcher(baseUrl);
                if (ipMatcher.find()) {
                    statParams.put("proxy", ipMatcher.group());
                }
                // Removes the previous attempt's timing and status, so the second api_start event
                // does not report the first attempt's results.
                statParams.remove("cost_time");
                statParams.remove("error_code");
                logApiEvent(appContext, "api_start", statParams);
                // Blocks the calling thread until the request completes or fails with an
                // IOException.
                Response<String> response = caller.execute();
                statParams.put("cost_time", elapsedSecondsSince(requestTime));
                // isSuccessful covers status 200–299; the decoded body is returned straight away.
                if (response.isSuccessful()) {
                    logApiEvent(appContext, "api_succeed", statParams);
                    return parseResponseBody(appContext, response, appSign);
                } else {
                    int status = response.code();
                    statParams.put("error_code", String.valueOf(status));
                    logApiEvent(appContext, "api_fail", statParams);
                    // Treated as transient: 408, or any code whose decimal form starts with "5"
                    // (500–599). Example: 503 advances the pool and loops again; 404 takes the
                    // else branch and ends with null.
                    if (status == HttpURLConnection.HTTP_CLIENT_TIMEOUT ||
                            String.valueOf(status).startsWith("5")) {
                        // parseResponseBody reads the error body here, and that body can be read
                        // only once.
                        String errorBody = parseResponseBody(appContext, response, appSign);
                        if (!TextUtils.isEmpty(errorBody)) {
                            Logger.error(TAG, "connection error " + status + "/" + errorBody);
                        } else {
                            Logger.error(TAG, "connection error " + status + "/" + response.message());
                        }
                        // A failed VPN-host attempt advances the fallback; a failed main-host
                        // attempt advances the server rotation.
                        if (useVpnHost) {
                            ProxyPool.advanceFallback();
                        } else {
                            ProxyPool.advanceServer();
                        }
                    } else {
                        String errorBody = parseResponseBody(appContext, response, appSign);
                        if (!TextUtils.isEmpty(errorBody)) {
                            Logger.error(TAG, "connection error " + status + "/" + errorBody);
                        } else {
                            Logger.error(TAG, "connection error " + status + "/" + response.message());
                        }
                        break;
                    }
                }
            } catch (IOException e) {
                // Network errors and timeouts reach this point; no error_code is recorded, and the
                // pool is advanced just as for a transient status.
                statParams.put("cost_time", elapsedSecondsSince(requestTime));
                logApiEvent(appContext, "api_fail", statParams);
                if (useVpnHost) {
                    ProxyPool.advanceFallback();
                } else {
                    ProxyPool.advanceServer();
                }
            }
            retryCount++;
            // From the second attempt on, the main host is used. Example: with the VPN connected,
            // attempt 0 uses getPendingProxy and attempt 1 uses nextProxy; without it, both
            // attempts use nextProxy, with advanceServer in between.
            retryWithMainHost = true;
        } while (retryCount < 2);
        // Reached after two failed attempts or after a transient failure on the last one.
        return null;
    }

    /**
     * Same flow as sendConnLog, but it posts through sendPingResult and tags the stats
     * "send_ping_result"; the caller's headers map also receives X-Request-Digest.
     */
    public static String sendPingResult(Context context, Map<String, String> headers, String bodyString) {
        Context appContext = context.getApplicationContext();
        String appSign = VpnConfigUtils.getAppSign(appContext);
        if (TextUtils.isEmpty(appSign)) {
            return null;
        }

        long startTime = 0;

        Map<String, String> statParams = new HashMap<>();
        boolean isVpnConnected = ACVpnService.isConnected();
        // Set to true after the first attempt, so only attempt 0 can go through the VPN host.
        boolean useFallback = false;
        int retryIndex = 0;
        do {
            // only the first attempt goes through the VPN host
            boolean useVpnHost = isVpnConnected && !useFallback;
            String baseUrl = null;
            if (useVpnHost) {
                baseUrl = ProxyPool.getPendingProxy();
            } else {
                baseUrl = ProxyPool.nextProxy();
            }
            try {
                startTime = System.currentTimeMillis();
                Retrofit retrofit = new Retrofit.Builder()
                        .client(HttpClients.getClient())
                        .addConverterFactory(ScalarsConverterFactory.create())
                        .baseUrl(baseUrl)
                        .build();
                ApiService apiService = retrofit.create(ApiService.class);
                // Encrypted with the app sign, while the digest below covers the plaintext.
                String encryptBody = CryptoUtils.encryptString(bodyString, appSign);
                String digest = CryptoUtils.md5Hex(bodyString);
                if (TextUtils.isEmpty(digest)) {
                    break;
                } else {
                    headers.put("X-Request-Digest", digest);
                }
                Call<String> caller = apiService.sendPingResult(headers, encryptBody);
                statParams.put("api_name", "send_ping_result");
                statParams.put("retry_count", String.valueOf(retryIndex));
                Matcher ipMatcher = IP_PATTERN.matcher(baseUrl);
                if (ipMatcher.find()) {
                    statParams.put("proxy", ipMatcher.group());
                }
                statParams.remove("cost_time");
                statParams.remove("error_code");
                logApiEvent(appContext, "api_start", statParams);
                Response<String> response = caller.execute();
                // cost_time is written only after the response arrives, so the api_start event
                // never carries it.
                statParams.put("cost_time", elapsedSecondsSince(startTime));
                if (response.isSuccessful()) {
                    logApiEvent(appContext, "api_succeed", statParams);
                    return parseResponseBody(appContext, response, appSign);
                } else {
                    int status = response.code();
                    statParams.put("error_code", String.valueOf(status));
                    logApiEvent(appContext, "api_fail", statParams);
                    // 408 and 5xx rotate the pool and retry; any other failure status ends the
                    // loop with null.
                    if (status == HttpURLConnection.HTTP_CLIENT_TIMEOUT ||
                            String.valueOf(status).startsWith("5")) {
                        String errorBody = parseResponseBody(appContext, response, appSign);
                        if (!TextUtils.isEmpty(errorBody)) {
                            Logger.error(TAG, "connection error " + status + "/" + errorBody);
                        } else {
                            Logger.error(TAG, "connection error " + status + "/" + response.message());
                        }
                        if (useVpnHost) {
                            ProxyPool.advanceFallback();
                        } else {
                            ProxyPool.advanceServer();
                        }
                    } else {
                        String errorBody = parseResponseBody(appContext, response, appSign);
                        if (!TextUtils.isEmpty(errorBody)) {
                            Logger.error(TAG, "connection error " + status + "/" + errorBody);
                        } else {
                            Logger.error(TAG, "connection error " + status + "/" + response.message());
                        }
                        break;
                    }
                }
            } catch (IOException e) {
                statParams.put("cost_time", elapsedSecondsSince(startTime));
                logApiEvent(appContext, "api_fail", statParams);
                if (useVpnHost) {
                    ProxyPool.advanceFallback();
                } else {
                    ProxyPool.advanceServer();
                }
            }
            retryIndex++;
            // From here on the main host is used, and its failures advance the server rotation
            // instead of the fallback.
            useFallback = true;
        } while (retryIndex < 2);
        return null;
    }

    /**
     * Adds fields to the caller's map in place, so they stay in later events from the same call.
     */
    private static void logApiEvent(Context context, String type, Map<String, String> params) {
        // Sent as "imsi" only when non-empty; a value added by an earlier event of this call is
        // not removed.
        String imsi = NetworkUtils.getOperatorCode(context);
        if (!TextUtils.isEmpty(imsi)) {
            params.put("imsi", imsi);
        }
        VpnAgent vpnAgent = VpnAgent.getInstance(context);
        // vpn_country is added only while the VPN is connected and a current server is set;
        // otherwise a value from an earlier event in the same call stays in the map.
        if (ACVpnService.isConnected() && vpnAgent.getCurrentServer() != null) {
            params.put("vpn_country", vpnAgent.getCurrentServer().flag);
        }
        // network_status is overwritten on every event, so each event reports the network at the
        // time it is logged.
        String networkType = NetworkUtils.getNetworkType(context);
        params.put("network_status", networkType);
        StatAgent.logEventWithParams(context, type, params);
    }

    /**
     * Turns a response into text. A non-empty X-Response-Digest header marks the body as
     * encrypted, and it is decrypted with appSign; without that header the body is returned as it
     * came. Returns null for a null response, a missing error body, or an IOException while
     * reading the error body.
     */
    public static String parseResponseBody(Context context, Response<String> response, String appSign) {
        if (response != null) {
            Headers headers = response.headers();
            // The header is checked for presence only; its value is not compared with anything
            // here.
            if (headers != null && !TextUtils.isEmpty(headers.get("X-Response-Digest"))) {
                if (response.isSuccessful()) {
                    String encryptJson = response.body();
                    return CryptoUtils.decryptString(context, encryptJson, appSign);
                } else {
                    if (response.errorBody() != null) {
                        try {
                            // Reading errorBody() consumes it, so each failed response should be
                            // passed here only once.
                            return CryptoUtils.decryptString(context, response.errorBody().string(), appSign);
                        } catch (IOException ignored) {
                        }
                    }
                }
            } else {
                // An unmarked body is returned unchanged, whether or not the request was
                // encrypted.
                if (response.isSuccessful()) {
                    return response.body();
                } else {
                    if (response.errorBody() != null) {
                        try {
                            return response.errorBody().string();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }
        // Null reaches the callers, and their error logging then falls back to response.message().
        return null;
    }

    /**
     * Queries the remaining amount through nextProxy on both attempts; a connected VPN makes no
     * difference here. Returns the decoded body, or null after failures or when the app sign is
     * empty.
     */
    public static String queryRemain(Context context, Map<String, String> headers, String bodyString) {
        Context appContext = context.getApplicationContext();
        String appSign = VpnConfigUtils.getAppSign(appContext);
        if (TextUtils.isEmpty(appSign)) {
            return null;
        }
        Map<String, String> statParams = new HashMap<>();
        VpnAgent vpnAgent = VpnAgent.getInstance(appContext);
        boolean disableStat;
        int retryIndex = 0;
        long startTime = 0;
        do {
            // Read again on each attempt. When true, the plain body goes through queryRemain;
            // otherwise the body is encrypted, given a digest header and sent through
            // queryRemainEncrypted.
            disableStat = vpnAgent.isStatDisabled();
            String baseUrl = null;

            // The timer starts before the Retrofit is built and the body is encrypted, so
            // cost_time includes that work.
            startTime = System.currentTimeMillis();
            baseUrl = ProxyPool.nextProxy();
            try {
                Retrofit retrofit = new Retrofit.Builder()
                        .client(HttpClients.getClient())
                        .addConverterFactory(ScalarsConverterFactory.create())
                        .baseUrl(baseUrl)
                        .build();
                statParams.put("api_name", "query_remain");
                statParams.put("retry_count", String.valueOf(retryIndex));
                Matcher ipMatcher = IP_PATTERN.matcher(baseUrl);
                if (ipMatcher.find()) {
                    statParams.put("proxy", ipMatcher.group());
                }
                statParams.remove("cost_time");
                statParams.remove("error_code");
                // api_start is logged before the digest is computed here, so an empty digest ends
                // the call after the start event, with no succeed or fail event.
                logApiEvent(appContext, "api_start", statParams);
                ApiService apiService = retrofit.create(ApiService.class);
                Call<String> caller;
                // The flag's value picks both the endpoint and whether X-Request-Digest is set on
                // this attempt.
                if (disableStat) {
                    caller = apiService.queryRemain(headers, bodyString);
                } else {
                    String encryptBody = CryptoUtils.encryptString(bodyString, appSign);
                    String digest = CryptoUtils.md5Hex(bodyString);
                    if (TextUtils.isEmpty(digest)) {
                        break;
                    } else {
                        headers.put("X-Request-Digest", digest);
                        caller = apiService.queryRemainEncrypted(headers, encryptBody);
                    }
                }
                Response<String> response = caller.execute();
                statParams.put("cost_time", elapsedSecondsSince(startTime));
                if (response.isSuccessful()) {
                    logApiEvent(appContext, "api_succeed", statParams);
                    return parseResponseBody(appContext, response, appSign);
                } else {
                    int status = response.code();
                    statParams.put("error_code", String.valueOf(status));
                    logApiEvent(appContext, "api_fail", statParams);
                    // On 408 or 5xx the server rotation is advanced and the loop always goes on to
                    // the second attempt; here the fallback is never used.
                    if (status == HttpURLConnection.HTTP_CLIENT_TIMEOUT ||
                            String.valueOf(status).startsWith("5")) {
                        String errorBody = parseResponseBody(appContext, response, appSign);
                        if (!TextUtils.isEmpty(errorBody)) {
                            Logger.error(TAG, "connection error " + status + "/" + errorBody);
                        } else {
                            Logger.error(TAG, "connection error " + status + "/" + response.message());
                        }
                        ProxyPool.advanceServer();
                    } else {
                        // Example: attempt 0 goes out encrypted and gets a 400. If the flag is now
                        // true, the loop continues and attempt 1 sends the plain body; if the flag
                        // is unchanged, the call ends with null.
                        String errorBody = parseResponseBody(appContext, response, appSign);
                        if (!TextUtils.isEmpty(errorBody)) {
                            Logger.error(TAG, "connection error " + status + "/" + errorBody);
                        } else {
                            Logger.error(TAG, "connection error " + status + "/" + response.message());
                        }
                        // retry only when the encryption mode changed meanwhile
                        if (vpnAgent.isStatDisabled() == disableStat) {
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                statParams.put("cost_time", elapsedSecondsSince(startTime));
                logApiEvent(appContext, "api_fail", statParams);
                // Unlike the status branch above, an IOException always leads to another attempt,
                // as long as one is left.
                ProxyPool.advanceServer();
            }
            retryIndex++;
        } while (retryIndex < 2);
        return null;
    }

    /**
     * Registers the device by sending buildCommonParams plus a nonce, with a signed X-Auth-Token
     * header. It returns the decoded body, returns null on failure or an empty app sign, and
     * throws AuthorizeException on 401 or 403 without retrying.
     */
    public static String activateUser(Context context) throws AuthorizeException, JSONException {
        Context appContext = context.getApplicationContext();
        String appSign = VpnConfigUtils.getAppSign(appContext);
        if (TextUtils.isEmpty(appSign)) {
            return null;
        }

        // Built once and reused; only the nonce changes between attempts.
        JSONObject bodyInfo = buildCommonParams(appContext);
        // A map local to this call, so unlike the other methods the caller's headers are not
        // changed.
        Map<String, String> headers = new HashMap<>();
        Map<String, String> statParams = new HashMap<>();
        VpnAgent vpnAgent = VpnAgent.getInstance(appContext);
        boolean disableStat;
        int retryIndex = 0;
        long startTime = 0;
        do {
            disableStat = vpnAgent.isStatDisabled();
            String baseUrl = null;

            startTime = System.currentTimeMillis();
            baseUrl = ProxyPool.nextProxy();
            try {
                Retrofit retrofit = new Retrofit.Builder()
                        .client(HttpClients.getClient())
                        .addConverterFactory(ScalarsConverterFactory.create())
                        .baseUrl(baseUrl)
                        .build();
                // A new nonce on each attempt, so the second attempt's body, token and digest all
                // differ from the first.
                String nonce = String.valueOf(NONCE_RANDOM.nextInt(10000000));
                bodyInfo.put("nonce", nonce);
                // The token is computed from the same nonce that goes into the body, so the two
                // must be set together.
                String authSign = VpnConfigUtils.computeRequestSign(appContext, nonce);
                headers.put("X-Auth-Token", authSign);
                headers.put("User-Agent", VpnConfigUtils.getUserAgent(appContext));

                statParams.put("api_name", "activate_user");
                statParams.put("retry_count", String.valueOf(retryIndex));
                Matcher ipMatcher = IP_PATTERN.matcher(baseUrl);
                if (ipMatcher.find()) {
                    statParams.put("proxy", ipMatcher.group());
                }
                statParams.remove("cost_time");
                statParams.remove("error_code");
                logApiEvent(appContext, "api_start", statParams);
                ApiService apiService = retrofit.create(ApiService.class);
                // Serialized after the nonce is set, so both the payload and its digest include
                // the current nonce.
                String requestPayload = bodyInfo.toString();
                Call<String> caller;
                // When true, the JSON is posted in plain form through activateUser; otherwise it
                // is encrypted with the app sign and sent through activateUserEncrypted.
                if (disableStat) {
                    caller = apiService.activateUser(headers, requestPayload);
                } else {
                    String encryptBody = CryptoUtils.encryptString(requestPayload, appSign);
                    String digest = CryptoUtils.md5Hex(requestPayload);
                    if (TextUtils.isEmpty(digest)) {
                        break;
                    } else {
                        headers.put("X-Request-Digest", digest);
                        caller = apiService.activateUserEncrypted(headers, encryptBody);
                    }
                }
                Response<String> response = caller.execute();
                statParams.put("cost_time", elapsedSecondsSince(startTime));
                if (response.isSuccessful()) {
                    logApiEvent(appContext, "api_succeed", statParams);
                    return parseResponseBody(appContext, response, appSign);
                } else {
                    int status = response.code();
                    statParams.put("error_code", String.valueOf(status));
                    logApiEvent(appContext, "api_fail", statParams);
                    // Authorization failures are checked before the transient codes, so 401 and
                    // 403 leave the method at once as an exception rather than as null.
                    if (status == HttpURLConnection.HTTP_UNAUTHORIZED ||
                            status == HttpURLConnection.HTTP_FORBIDDEN) {
                        Logger.error(TAG, "unauthorized " + status);
                        throw new AuthorizeException("unauthorized");
                    } else if (status == HttpURLConnection.HTTP_CLIENT_TIMEOUT ||
                            String.valueOf(status).startsWith("5")) {
                        String errorBody = parseResponseBody(appContext, response, appSign);
                        if (!TextUtils.isEmpty(errorBody)) {
                            Logger.error(TAG, "connection error " + status + "/" + errorBody);
                        } else {
                            Logger.error(TAG, "connection error " + status + "/" + response.message());
                        }
                        // Like queryRemain, this method uses only the server rotation, because it
                        // always picks its host with nextProxy.
                        ProxyPool.advanceServer();
                    } else {
                        String errorBody = parseResponseBody(appContext, response, appSign);
                        if (!TextUtils.isEmpty(errorBody)) {
                            Logger.error(TAG, "connection error " + status + "/" + errorBody);
                        } else {
                            Logger.error(TAG, "connection error " + status + "/" + response.message());
                        }
                        // retry only when the encryption mode changed meanwhile
                        if (vpnAgent.isStatDisabled() == disableStat) {
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                // No error_code is set on this path; the cost_time left from a previous event is
                // replaced here.
                statParams.put("cost_time", elapsedSecondsSince(startTime));
                logApiEvent(appContext, "api_fail", statParams);
                ProxyPool.advanceServer();
            }
            retryIndex++;
        } while (retryIndex < 2);
        return null;
    }

    /**
     * Fetches the server list with a longer read timeout. The first attempt goes through the
     * pending proxy when the VPN is connected, and the plain or encrypted endpoint is chosen from
     * vpnAgent.isStatDisabled(). It throws AuthorizeException on 401 or 403 and otherwise returns
     * the decoded body or null, adding X-Request-Digest to the caller's headers when it encrypts.
     */
    public static String getServers(Context context, Map<String, String> headers, String rawBody) throws AuthorizeException {
        Context appContext = context.getApplicationContext();
        String appSign = VpnConfigUtils.getAppSign(appContext);
        if (TextUtils.isEmpty(appSign)) {
            return null;
        }
        // Derived from the shared client with a 20,000 ms (20 s) read timeout; OkHttp's newBuilder
        // keeps the shared connection pool and dispatcher. It is built once and used for both
        // attempts.
        OkHttpClient okHttpClient = HttpClients.getClient().newBuilder()
                .readTimeout(20 * 1000, TimeUnit.MILLISECONDS)
                .build();

        Map<String, String> statParams = new HashMap<>();
        VpnAgent vpnAgent = VpnAgent.getInstance(appContext);
        boolean disableStat;
        // Cleared at the end of each pass, so it also decides which pool is advanced on failure.
        boolean isVpnConnected = ACVpnService.isConnected();
        int retryIndex = 0;
        long startTime = 0;
        do {
            // Read again on each attempt, because the retry rule for non-transient codes compares
            // it with its value after the response.
            disableStat = vpnAgent.isStatDisabled();
            String baseUrl = null;
            if (isVpnConnected) {
                baseUrl = ProxyPool.getPendingProxy();
            } else {
                baseUrl = ProxyPool.nextProxy();
            }
            try {
                startTime = System.currentTimeMillis();
                Retrofit retrofit = new Retrofit.Builder()
                        .client(okHttpClient)
                        .addConverterFactory(ScalarsConverterFactory.create())
                        .baseUrl(baseUrl)
                        .build();
                statParams.put("api_name", "get_servers");
                statParams.put("retry_count", String.valueOf(retryIndex));
                Matcher ipMatcher = IP_PATTERN.matcher(baseUrl);
                if (ipMatcher.find()) {
                    statParams.put("proxy", ipMatcher.group());
                }
                statParams.remove("cost_time");
                statParams.remove("error_code");
                logApiEvent(appContext, "api_start", statParams);
                ApiService apiService = retrofit.create(ApiService.class);
                Call<String> caller;
                if (disableStat) {
                    caller = apiService.getServers(headers, rawBody);
                } else {
                    String encryptBody = CryptoUtils.encryptString(rawBody, appSign);
                    String digest = CryptoUtils.md5Hex(rawBody);
                    if (TextUtils.isEmpty(digest)) {
                        break;
                    } else {
                        headers.put("X-Request-Digest", digest);
                        caller = apiService.getServersEncrypted(headers, encryptBody);
                    }
                }
                Response<String> response = caller.execute();
                statParams.put("cost_time", elapsedSecondsSince(startTime));
                if (response.isSuccessful()) {
                    logApiEvent(appContext, "api_succeed", statParams);
                    return parseResponseBody(appContext, response, appSign);
                } else {
                    int status = response.code();
                    statParams.put("error_code", String.valueOf(status));
                    logApiEvent(appContext, "api_fail", statParams);
                    if (status == HttpURLConnection.HTTP_UNAUTHORIZED ||
                            status == HttpURLConnection.HTTP_FORBIDDEN) {
                        Logger.error(TAG, "unauthorized " + status);
                        throw new AuthorizeException("unauthorized");
                    } else if (status == HttpURLConnection.HTTP_CLIENT_TIMEOUT ||
                            String.valueOf(status).startsWith("5")) {
                        String errorBody = parseResponseBody(appContext, response, appSign);
                        if (!TextUtils.isEmpty(errorBody)) {
                            Logger.error(TAG, "connection error " + status + "/" + errorBody);
                        } else {
                            Logger.error(TAG, "connection error " + status + "/" + response.message());
                        }
                        // The fallback is advanced only if the failed attempt went through the
                        // pending proxy, and that can only be attempt 0.
                        if (isVpnConnected) {
                            ProxyPool.advanceFallback();
                        } else {
                            ProxyPool.advanceServer();
                        }
                    } else {
                        String errorBody = parseResponseBody(appContext, response, appSign);
                        if (!TextUtils.isEmpty(errorBody)) {
                            Logger.error(TAG, "connection error " + status + "/" + errorBody);
                        } else {
                            Logger.error(TAG, "connection error " + status + "/" + response.message());
                        }
                        // retry only when the encryption mode changed meanwhile
                        if (vpnAgent.isStatDisabled() == disableStat) {
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                statParams.put("cost_time", elapsedSecondsSince(startTime));
                logApiEvent(appContext, "api_fail", statParams);
                if (isVpnConnected) {
                    ProxyPool.advanceFallback();
                } else {
                    ProxyPool.advanceServer();
                }
            }
            // Forces the second attempt onto nextProxy and advanceServer. Example: connected, 502
            // on attempt 0 → advanceFallback, then attempt 1 goes to nextProxy.
            isVpnConnected = false;
            retryIndex++;
        } while (retryIndex < 2);
        // Reached after two failed attempts; unauthorized responses never get here because they
        // throw.
        return null;
    }
}
