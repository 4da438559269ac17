/*
 * Keeps a shuffled, process-wide pool of proxy endpoints gathered from manifest meta-data and from
 * remote config, and hands out one endpoint at a time. init seeds the pool from the manifest and
 * loadConfig merges remote entries. Both then reshuffle, which marks up to two VIP and two common
 * entries as pending VPN bypass candidates. getSelectedIps turns those candidates' IPv4 addresses
 * into the bypass list and flags them. nextProxy then walks from serverIndex to an unflagged entry
 * that matches the user's VIP state, while getPendingProxy walks from fallbackIndex to a flagged
 * one. Public methods lock the class, which guards the shared list and both cursors.
 */
package co.mellevel.lib.config;

import android.content.Context;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import co.mellevel.lib.stat.config.ConfigManager;
import co.mellevel.lib.stat.util.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProxyPool {
    /**
     * Seeded from the clock. It drives both the shuffle order and the random start index that
     * shuffleEntries picks.
     */
    private static final Random random = new Random(System.currentTimeMillis());

    private static final List<ProxyEntry> entries = new ArrayList<>();
    /**
     * Start position for the scans in nextProxy and getFallbackProxy. shuffleEntries sets it at
     * random, and advanceServer wraps it back to 0 when it reaches the entry count.
     */
    private static int serverIndex = 0;
    /**
     * Start position for the scan in getPendingProxy. Every shuffle resets it to 0.
     */
    private static int fallbackIndex = 0;
    /**
     * False when the device country is listed in disable_countries. Then nextProxy and
     * getPendingProxy defer to getFallbackProxy, and the shuffle marks no entry as a bypass
     * candidate.
     */
    private static volatile boolean proxyEnabled = true;

    /**
     * Returns true only when the string was not already present. Equality compares only the proxy
     * string, so a duplicate keeps the vip flag of whichever copy arrived first; a manifest entry
     * that remote config lists again is no longer marked as an apk entry, so removeApkEntries
     * keeps it.
     */
    private static boolean addEntry(String proxy, boolean apkProxy, boolean vip) {
        ProxyEntry entry = new ProxyEntry(proxy, apkProxy, vip);
        int index = entries.indexOf(entry);
        if (index < 0) {
            entries.add(entry);
            return true;
        }
        if (!apkProxy) {
            entries.get(index).apkProxy = false;
        }
        return false;
    }

    /**
     * Manifest entries are marked as apk entries, so a remote config that adds anything new will
     * drop those it does not list itself later in removeApkEntries.
     */
    public static synchronized void init(Context context) {
        // The country check runs before entries are added, so the shuffle at the end already sees
        // the current value.
        proxyEnabled = isProxyAllowed(context);
        String proxy = VpnConfigUtils.getMetaString(context, "vpn_sdk_api1", null);
        if (!TextUtils.isEmpty(proxy)) {
            addEntry(proxy, true, false);
        }

        proxy = VpnConfigUtils.getMetaString(context, "vpn_sdk_api2", null);
        if (!TextUtils.isEmpty(proxy)) {
            addEntry(proxy, true, false);
        }

        proxy = VpnConfigUtils.getMetaString(context, "vpn_sdk_api3", null);
        if (!TextUtils.isEmpty(proxy)) {
            addEntry(proxy, true, false);
        }

        proxy = VpnConfigUtils.getMetaString(context, "vpn_sdk_api4", null);
        if (!TextUtils.isEmpty(proxy)) {
            addEntry(proxy, true, false);
        }

        proxy = VpnConfigUtils.getMetaString(context, "vpn_sdk_vip", null);
        if (!TextUtils.isEmpty(proxy)) {
            addEntry(proxy, true, true);
        }

        // Runs even when no meta-data key was set. With an empty pool it returns early and leaves
        // both cursors unchanged.
        shuffleEntries();
    }

    /**
     * A missing config or an empty list counts as allowed. Otherwise the device country code is
     * compared case-insensitively with each listed code, so "us" matches "US".
     */
    private static boolean isProxyAllowed(Context context) {
        JSONObject root = ConfigManager.getRemoteJson("proxy_bypass_config");
        if (root == null) {
            return true;
        }

        JSONArray array = root.optJSONArray("disable_countries");
        if (array == null || array.length() <= 0) {
            return true;
        }

        String currCountry = NetworkUtils.getCountryCode(context);
        for (int i = 0; i < array.length(); i++) {
            if (currCountry.equalsIgnoreCase(array.optString(i))) {
                return false;
            }
        }
        return true;
    }

    public static synchronized List<String> getSelectedIps() {
        List<ProxyEntry> vipEntries = new ArrayList<>();
        List<ProxyEntry> commonEntries = new ArrayList<>();
        for (ProxyEntry entry: entries) {
            if (entry.pendingBypassVpn) {
                if (entry.vip) {
                    vipEntries.add(entry);
                } else {
                    commonEntries.add(entry);
                }
            }
            entry.bypassVpn = false;
        }

        // Matches a dotted quad with each octet from 0 to 255. find() takes the first match
        // anywhere in the proxy string, so proxies given by host name add no address.
        String ipv4Pattern = "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
        Pattern pattern = Pattern.compile(ipv4Pattern);
        List<String> ips = new ArrayList<>();

        boolean vip = UserSession.isVip();
        //VIP 用户优先选择 VIP Server 进行代理
        if (vip && !vipEntries.isEmpty()) {
            for (ProxyEntry entry: vipEntries) {
                Matcher matcher = pattern.matcher(entry.proxy);
                if (matcher.find()) {
                    String address = matcher.group();
                    ips.add(address);
                    entry.bypassVpn = true;
                }

                // Checked after each entry, so the result never holds more than two addresses.
                if (ips.size() == 2) {
                    break;
                }
            }

            // Common candidates are used only when no VIP candidate produced an address.
            if (!ips.isEmpty()) {
                return ips;
            }
        }

        for (ProxyEntry entry: commonEntries) {
            Matcher matcher = pattern.matcher(entry.proxy);
            if (matcher.find()) {
                String address = matcher.group();
                ips.add(address);
                entry.bypassVpn = true;
            }

            if (ips.size() == 2) {
                break;
            }
        }
        return ips;
    }

    /**
     * Scans at most size entries starting at serverIndex and wrapping. With size 5 and serverIndex
     * 3 it visits 3, 4, 0, 1, 2. It skips flagged bypass entries and, when the pool holds any VIP
     * entry, entries whose VIP flag differs from the user's. The hit becomes the new serverIndex,
     * so repeated calls return the same entry until advanceServer moves on.
     */
    public static synchronized String nextProxy() {
        if (!proxyEnabled) {
            return getFallbackProxy();
        }

        int size = entries.size();
        if (size == 0) {
            return "https://api.proxy-host.example/";
        }

        // True when the pool holds no VIP entry. In that case VIP users are served common entries
        // too.
        boolean matchAll = true;
        for (ProxyEntry entry: entries) {
            if (entry.vip) {
                matchAll = false;
                break;
            }
        }

        boolean vip = UserSession.isVip();
        for (int i = serverIndex; i < serverIndex + size; i++) {
            ProxyEntry entry;
            // i never exceeds 2·size−1, so subtracting size once brings it back into range.
            if (i >= entries.size()) {
                entry = entries.get(i - size);
            } else {
                entry = entries.get(i);
            }
            if (!matchAll && entry.vip != vip) {
                continue;
            }

            if (!entry.bypassVpn) {
                serverIndex = i % size;
                return entry.proxy;
            }
        }

        // Reached when every matching entry is flagged for bypass. getFallbackProxy ignores those
        // flags.
        return getFallbackProxy();
    }

    /**
     * Steps to the next start position for getPendingProxy and wraps to 0 at the entry count. With
     * an empty pool it stays at 0.
     */
    public static synchronized void advanceFallback() {
        fallbackIndex++;
        if (fallbackIndex < entries.size()) {
            return;
        }

        fallbackIndex = 0;
    }

    /**
     * Moves nextProxy and getFallbackProxy on to the next start position, wrapping to 0 at the
     * entry count.
     */
    public static synchronized void advanceServer() {
        serverIndex++;
        if (serverIndex < entries.size()) {
            return;
        }

        serverIndex = 0;
    }

    /**
     * After the random reorder, the first two VIP entries and the first two common entries become
     * pending candidates; when proxies are disabled none do. Pending flags take effect only when
     * getSelectedIps runs next, and bypassVpn flags from earlier stay until then.
     */
    private static void shuffleEntries() {
        if (entries.isEmpty()) {
            return;
        }

        Collections.shuffle(entries, random);

        int commonSlots = 2;
        int vipSlots = 2;

        for (ProxyEntry entry: entries) {
            if (!proxyEnabled) {
                entry.pendingBypassVpn = false;
                continue;
            }

            if (entry.vip) {
                if (vipSlots > 0) {
                    entry.pendingBypassVpn = true;
                    vipSlots--;
                } else {
                    entry.pendingBypassVpn = false;
                }
            } else {
                if (commonSlots > 0) {
                    entry.pendingBypassVpn = true;
                    commonSlots--;
                } else {
                    entry.pendingBypassVpn = false;
                }
            }
        }

        // nextInt(size) gives a start from 0 to size−1. The early return guarantees that size is
        // not zero here.
        serverIndex = random.nextInt(entries.size());
        fallbackIndex = 0;
    }

    /**
     * Merges the "server" and "vip" arrays. Manifest entries are dropped and the pool reshuffled
     * only when at least one new string was added, so an identical config leaves order, cursors
     * and flags as they were. Any exception is logged and ends the merge: entries already added
     * stay, but no reshuffle happens.
     */
    public static synchronized void loadConfig(Context context) {
        try {
            JSONObject root = ConfigManager.getRemoteJson("proxy_server_config");
            if (root == null) {
                return;
            }

            boolean changed = false;
            JSONArray array = root.optJSONArray("server");
            for (int i = 0; array != null && i < array.length(); i++) {
                String server = array.getString(i);
                if (!TextUtils.isEmpty(server)) {
                    changed |= addEntry(server, false, false);
                }
            }

            array = root.optJSONArray("vip");
            for (int i = 0; array != null && i < array.length(); i++) {
                String server = array.getString(i);
                if (!TextUtils.isEmpty(server)) {
                    changed |= addEntry(server, false, true);
                }
            }

            if (changed) {
                // The country is checked again so the shuffle that follows sees a fresh value.
                proxyEnabled = isProxyAllowed(context);
                // Removal comes before the shuffle, so candidates are picked only from the entries
                // that remain.
                removeApkEntries();
                shuffleEntries();
            }
        } catch (Throwable e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Returns the first bypass-flagged entry, scanning from fallbackIndex and wrapping as
     * nextProxy does, without any VIP filtering. If nothing is flagged, for example before
     * getSelectedIps has run, it uses getFallbackProxy.
     */
    public static synchronized String getPendingProxy() {
        if (!proxyEnabled) {
            return getFallbackProxy();
        }

        int size = entries.size();
        if (size == 0) {
            return "https://api.proxy-host.example/";
        }

        for (int i = fallbackIndex; i < fallbackIndex + size; i++) {
            ProxyEntry entry;
            if (i >= entries.size()) {
                entry = entries.get(i - size);
            } else {
                entry = entries.get(i);
            }

            if (entry.bypassVpn) {
                fallbackIndex = i % size;
                return entry.proxy;
            }
        }

        return getFallbackProxy();
    }

    /**
     * Removes every entry that came from the manifest alone, leaving only the entries from remote
     * config.
     */
    private static void removeApkEntries() {
        Iterator<ProxyEntry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            ProxyEntry entry = iterator.next();
            if (entry.apkProxy) {
                iterator.remove();
            }
        }
    }

    /**
     * Works like nextProxy but ignores bypass flags. If the pool has VIP entries and none matches
     * the user, which can only happen for a non-VIP user with an all-VIP pool, it returns the
     * first entry and leaves serverIndex unchanged.
     */
    public static synchronized String getFallbackProxy() {
        int size = entries.size();
        if (size == 0) {
            return "https://api.proxy-host.example/";
        }

        boolean matchAll = true;
        for (ProxyEntry proxyEntry: entries) {
            if (proxyEntry.vip) {
                matchAll = false;
                break;
            }
        }

        boolean vip = UserSession.isVip();
        for (int i = serverIndex; i < serverIndex + size; i++) {
            ProxyEntry entry;
            if (i >= entries.size()) {
                entry = entries.get(i - size);
            } else {
                entry = entries.get(i);
            }
            if (matchAll || entry.vip == vip) {
                serverIndex = i % size;
                return entry.proxy;
            }
        }

        return entries.get(0).proxy;
    }

    /**
     * apkProxy marks an entry known only from the manifest. bypassVpn marks an entry whose address
     * getSelectedIps put into the bypass list.
     */
    private static class ProxyEntry {
        String proxy;
        boolean apkProxy;
        boolean vip;
        boolean bypassVpn = false;
        //是否被下一次可用的 VPN Server IP 用做 bypass
        boolean pendingBypassVpn = false;

        ProxyEntry(String proxy, boolean apkProxy, boolean vip) {
            this.proxy = proxy;
            this.apkProxy = apkProxy;
            this.vip = vip;
        }

        /**
         * Matches on the proxy string only, so apkProxy, vip and the bypass flags play no part in
         * indexOf.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ProxyEntry) {
                return TextUtils.equals(this.proxy, ((ProxyEntry) obj).proxy);
            }
            return super.equals(obj);
        }

        @Override
        public String toString() {
            return "{proxy: " + proxy + " bypassVpn: " + bypassVpn + "  vip: " + vip + "  apkProxy: " + apkProxy + "  pendingBypassVpn: " + pendingBypassVpn + "}";
        }
    }
}
