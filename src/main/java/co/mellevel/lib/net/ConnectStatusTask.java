/*
 * Gathers connection-quality data and logs it as a "vpn_connect_status" event through StatAgent.
 * The nested builder collects source, hosts, speeds and the DNS flag. The private constructor
 * stamps a shared start time. run() then records VPN state, country, network type and speeds. It
 * picks up to four shuffled hosts and can add per-host DNS address counts. It then probes each
 * host, plus a pending proxy, over HTTPS and records the status codes. isRunning() reads the
 * shared static state so callers can avoid queuing overlapping reports.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.config.ProxyPool;
import co.mellevel.lib.net.api.ApiService;
import co.mellevel.lib.net.api.HttpClients;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.executor.Prioritized;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.util.NetworkUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

class ConnectStatusTask implements Runnable, Prioritized {

    /**
     * Shared by all instances. Construction sets it to now and run() resets it to 0, so it only
     * signals tasks that are built but not yet started.
     */
    private static AtomicLong lastStartTime = new AtomicLong(0);
    /**
     * Volatile because run() writes it on a worker thread while isRunning() may read it from any
     * thread.
     */
    private static volatile boolean running = false;

    private Context context;
    private List<String> hosts;
    private String source;
    private int downloadSpeed;
    private int downloadSpeedHighest;
    private int uploadSpeed;
    private int uploadSpeedHighest;
    private boolean checkDns;

    /**
     * True during a run, or within 10 s of a construction whose run has not begun. For example, a
     * task built at t=0 and still queued at t=9 s gives true, and at t=11 s gives false.
     */
    public static boolean isRunning() {
        return running || System.currentTimeMillis() - lastStartTime.get() < 10000;
    }

    @Override
    public int getPriority() {
        return Priority.LOW.ordinal();
    }

    @Override
    public void run() {
        // Zeroing the start time hands busy tracking over to the running flag for the rest of the
        // run.
        lastStartTime.set(0L);
        running = true;
        try {
            Map<String, String> eventData = new HashMap<>();
            eventData.put("source", source);
            // "3" when the VPN is running, otherwise "1".
            eventData.put("vpn_status", VpnAgent.getInstance(context).isVpnRunning() ? "3" : "1");
            eventData.put("sim_country", NetworkUtils.getCountryCode(context));
            eventData.put("net_type", NetworkUtils.getNetworkType(context));
            eventData.put("download_speed", String.valueOf(downloadSpeed));
            eventData.put("download_speed_highest", String.valueOf(downloadSpeedHighest));
            eventData.put("upload_speed", String.valueOf(uploadSpeed));
            eventData.put("upload_speed_highest", String.valueOf(uploadSpeedHighest));
            // The same picked copy feeds both the DNS summary and the probe. The summary must be
            // built first, because probeWebsites appends the pending proxy to this list.
            List<String> pickedList = pickHosts();
            if (checkDns && !TextUtils.isEmpty(buildIpSummary(pickedList)))
                eventData.put("dns", buildIpSummary(pickedList));
            // Null for a null or empty pick, in which case the key is left out.
            String probeResult = probeWebsites(pickedList);
            if (!TextUtils.isEmpty(probeResult)) {
                eventData.put("website_reachable", probeResult);
            }
            StatAgent.logEventWithParams(context, "vpn_connect_status", eventData);
        } finally {
            // Cleared even when an exception ends the run, so later reports are not skipped.
            running = false;
        }
    }


    /**
     * Only the builder calls this. Stamping lastStartTime here makes isRunning() report busy from
     * creation until run() starts.
     */
    private ConnectStatusTask(Context context, String source, List<String> hosts,
                              int downloadSpeed, int downloadSpeedHighest, int uploadSpeed,
                              int uploadSpeedHighest, boolean checkDns) {
        lastStartTime.set(System.currentTimeMillis());
        this.context = context;
        this.source = source;
        this.hosts = hosts;
        this.downloadSpeed = downloadSpeed;
        this.downloadSpeedHighest = downloadSpeedHighest;
        this.uploadSpeed = uploadSpeed;
        this.uploadSpeedHighest = uploadSpeedHighest;
        this.checkDns = checkDns;
    }

    private String probeWebsites(List<String> hosts) {
        if (hosts == null || hosts.isEmpty()) return null;

        // Appends to the list passed in, a copy made by pickHosts, so the shared hosts list is not
        // changed.
        hosts.add(ProxyPool.getPendingProxy());
        // Derives a client from the shared one so each connect, read and write step is capped at 5
        // s.
        OkHttpClient.Builder builder = HttpClients.getClient().newBuilder();
        builder.connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS);
        OkHttpClient client = builder.build();

        StringBuilder result = new StringBuilder();
        for (String host : hosts) {
            String url;
            if (!host.startsWith("http")) {
                if (host.startsWith("www")) {
                    url = "https://" + host;
                } else {
                    url = "https://www." + host;
                }
                result.append(host);
                result.append(":");
            } else {
                result.append(host.replace("https://", ""));
                result.append(":");
                url = host;
            }
            try {
                // A Retrofit instance is built per host because the base URL differs each time. An
                // exception here falls into the same catch and records 0.
                Retrofit retrofit = new Retrofit.Builder()
                        .client(client)
                        .addConverterFactory(ScalarsConverterFactory.create())
                        .baseUrl(url)
                        .build();
                ApiService api = retrofit.create(ApiService.class);
                // Any HTTP status, including error codes, is recorded as returned; only exceptions
                // produce 0.
                result.append(api.ping(url).execute().code());
                result.append(",");
            } catch (Exception e) {
                result.append("0");
                result.append(",");
            }

        }
        // Drops the trailing comma. The list is non-empty at this point, so at least one entry
        // exists.
        return result.substring(0, result.length() - 1);
    }

    /**
     * Returns "host:count" pairs, where count is the number of resolved addresses, e.g.
     * "a.com:2,b.com:0". The host is appended before the lookup, so a failed lookup still gets its
     * label with 0.
     */
    private String buildIpSummary(List<String> hosts) {
        if (hosts == null || hosts.isEmpty()) return null;
        StringBuilder ipSummary = new StringBuilder();
        for (String host : hosts) {
            try {
                ipSummary.append(host);
                ipSummary.append(":");
                // Blocking DNS lookup on the calling thread.
                InetAddress[] addresses = InetAddress.getAllByName(host);
                if (addresses == null) {
                    ipSummary.append("0");
                } else {
                    ipSummary.append(addresses.length);
                }
                ipSummary.append(",");
            } catch (Exception e) {
                ipSummary.append("0");
                ipSummary.append(",");
            }
        }
        return ipSummary.substring(0, ipSummary.length() - 1);
    }

    /**
     * Shuffles hosts in place and returns a copy of at most 4 entries; null for a null or empty
     * list.
     */
    private List<String> pickHosts() {
        if (hosts == null || hosts.isEmpty()) return null;

        // Shuffles the list reference passed to the builder's setHosts, so the caller's list is
        // reordered too.
        Collections.shuffle(hosts);
        int count = Math.min(4, hosts.size());
        return new ArrayList<>(hosts.subList(0, count));
    }

    /**
     * Unset fields keep Java defaults: null, 0 or false.
     */
    static class ConnectStatusBuilder {

        private Context context;
        private String source;
        private List<String> hosts;
        private int downloadSpeed;
        private int downloadSpeedHighest;
        private int uploadSpeed;
        private int uploadSpeedHighest;
        private boolean checkDns;

        ConnectStatusBuilder(Context context) {
            // Keeps the application context, since the built task may outlive the caller's
            // component while it waits to run.
            this.context = context.getApplicationContext();
        }

        ConnectStatusBuilder setHosts(List<String> hosts) {
            this.hosts = hosts;
            return this;
        }

        ConnectStatusBuilder setUploadSpeed(int uploadSpeed) {
            this.uploadSpeed = uploadSpeed;
            return this;
        }

        ConnectStatusBuilder setDownloadSpeedHighest(int downloadSpeedHighest) {
            this.downloadSpeedHighest = downloadSpeedHighest;
            return this;
        }

        ConnectStatusBuilder setUploadSpeedHighest(int uploadSpeedHighest) {
            this.uploadSpeedHighest = uploadSpeedHighest;
            return this;
        }

        ConnectStatusBuilder setSource(String source) {
            this.source = source;
            return this;
        }

        ConnectStatusBuilder setDownloadSpeed(int downloadSpeed) {
            this.downloadSpeed = downloadSpeed;
            return this;
        }

        ConnectStatusBuilder setCheckDns(boolean check) {
            this.checkDns = check;
            return this;
        }

        /**
         * Each call stamps the shared start time through the constructor, even if the task is
         * never run.
         */
        ConnectStatusTask build() {
            return new ConnectStatusTask(context, source, hosts, downloadSpeed, downloadSpeedHighest,
                    uploadSpeed, uploadSpeedHighest, checkDns);
        }
    }
}
