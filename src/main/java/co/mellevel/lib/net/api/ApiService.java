package co.mellevel.lib.net.api;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * Retrofit endpoints of the API host. Plain bodies go to "api/...", bodies encrypted with the app
 * sign to "api/secure/..."; the connection log and the ping report are always encrypted.
 */
public interface ApiService {
    /**
     * These two have only the secure path, so their bodies must always be encrypted.
     */
    @POST("api/secure/send_conn_log")
    Call<String> sendConnLog(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("api/secure/send_ping_result")
    Call<String> sendPingResult(@HeaderMap Map<String, String> headers, @Body String body);

    /**
     * Plain and encrypted paths take the same arguments. The caller encrypts the String body
     * before the call, and String bodies and results need a converter that passes raw text.
     */
    @POST("api/query_remain")
    Call<String> queryRemain(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("api/secure/query_remain")
    Call<String> queryRemainEncrypted(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("api/activate_user")
    Call<String> activateUser(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("api/secure/activate_user")
    Call<String> activateUserEncrypted(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("api/get_servers")
    Call<String> getServers(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("api/secure/get_servers")
    Call<String> getServersEncrypted(@HeaderMap Map<String, String> headers, @Body String body);

    /**
     * Plain GET of an absolute URL; only the status code is read.
     */
    @GET
    Call<String> ping(@Url String url);
}
