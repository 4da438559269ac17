package co.mellevel.lib.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.res.StringRes;
import co.mellevel.lib.model.ServerType;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.AuthorizeException;
import co.mellevel.lib.net.api.ApiClient;
import co.mellevel.lib.stat.Conn;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.StatRoomDatabase;
import co.mellevel.lib.stat.config.ConfigManager;
import co.mellevel.lib.stat.util.Logger;
import co.mellevel.lib.stat.util.NetworkUtils;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.services.common.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VpnConfigUtils {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
    private static Map<String, String> countryNames;

    /**
     * Servers are split by protocol, and each protocol gets its own cache file so loadServerAreas
     * can read just the one for the active protocol. Servers with any other protocol are dropped.
     * The sets remove duplicate keys, so each area is written once however many servers share it.
     */
    public static void saveServerAreas(Context context, List<VpnServer> availableServers) {
        Set<String> ovServerAreas = new HashSet<>();
        Set<String> ipsecServerAreas = new HashSet<>();
        for (VpnServer server : availableServers) {
            if (TextUtils.equals(server.protocol, "ov")) {
                ovServerAreas.add(serverKey(server));
            } else if (TextUtils.equals(server.protocol, "ipsec")) {
                ipsecServerAreas.add(serverKey(server));
            }
        }

        // Any write failure is swallowed, leaving the previous file in place.
        try {
            JSONArray jsonArray = new JSONArray(ovServerAreas);
            ObjectFileStore.writeText(getCachePath(context, "server_areas.json"), jsonArray.toString(), "UTF-8");

            JSONArray ipsecServers = new JSONArray(ipsecServerAreas);
            ObjectFileStore.writeText(getCachePath(context, "server_areas_ipsec.json"), ipsecServers.toString(), "UTF-8");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns area keys in the form "flag:area:type" for the current protocol. Returns an empty
     * list if the file is missing, unreadable or malformed.
     */
    public static List<String> loadServerAreas(Context context) {
        List<String> serverAreas = new ArrayList<>();
        try {
            String cache;
            if (TextUtils.equals(VpnAgent.getInstance(context).getProtocol(), "ipsec")) {
                cache = getCachePath(context, "server_areas_ipsec.json");
            } else {
                cache = getCachePath(context, "server_areas.json");
            }
            File cacheFile = new File(cache);
            if (cacheFile.exists()) {
                String areaArray = ObjectFileStore.readText(cache, "UTF-8");
                if (areaArray != null) {
                    JSONArray jsonArray = new JSONArray(areaArray);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String serverArea = jsonArray.getString(i);
                        // Entries saved without a server type get the free type appended. For
                        // example, "us:Dallas" becomes "us:Dallas:" plus the free type. The check
                        // is a substring match, so a type string anywhere in the key counts.
                        if (!serverArea.contains(ServerType.VIP.type) && !serverArea.contains(ServerType.CUSTOM.type)
                                && !serverArea.contains(ServerType.FREE.type)) {
                            serverArea = serverArea + ":" + ServerType.FREE.type;
                        }
                        serverAreas.add(serverArea);
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        return serverAreas;
    }

    /**
     * Flattens every area list in the session cache into one file. An empty cache deletes the
     * file, so a later load yields no backup servers instead of stale ones.
     */
    public static void saveBackupServers(final Context context) {
        List<VpnServer> newCache = new ArrayList<>();
        for (Map.Entry<String, List<VpnServer>> entry : UserSession.serverCache.entrySet()) {
            newCache.addAll(entry.getValue());
        }

        String cache = getCachePath(context, "backup_servers.ser");

        if (newCache.isEmpty()) {
            File cacheFile = new File(cache);
            if (cacheFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                cacheFile.delete();
            }
        } else {
            // The flag defaults to true. Once it is stored as true, later writes stay encrypted.
            // When it is false, CommonUtils.isAppDebuggable decides the format.
            boolean encrypted = getPrefs(context).getBoolean("backup_server_encryption", true);
            if (!encrypted) {
                JSONObject encryptConfig = RemoteConfig.getEncryptConfig(context);
                encrypted = CommonUtils.isAppDebuggable(context);
                if (!encrypted && encryptConfig != null) {
                    // the mandatory flag is read but not applied
                    encryptConfig.optBoolean("backup_server_mandatory", false);
                }
            }

            if (encrypted) {
                ObjectFileStore.writeEncryptedList(cache, newCache, getAppSign(context));
            } else {
                ObjectFileStore.writeList(cache, newCache);
            }

            // The format flag is stored after the write because the loader picks the read path
            // from this flag. If flag and file disagree, the list cannot be read back.
            getPrefs(context).edit().putBoolean("backup_server_encryption", encrypted).apply();
        }
    }

    /**
     * Groups cached backup servers by serverKey. A missing or unreadable file gives an empty map.
     */
    public static Map<String, List<VpnServer>> loadBackupServersByArea(Context context) {
        String sharedPrefKey = null;
        String cache = getCachePath(context, "backup_servers.ser");

        JSONObject encryptConfig = RemoteConfig.getEncryptConfig(context);
        if (!CommonUtils.isAppDebuggable(context) && encryptConfig != null) {
            // the mandatory flag is read but not applied
            encryptConfig.optBoolean("backup_server_mandatory", false);
            sharedPrefKey = "backup_server_encryption";
        }

        List<VpnServer> originServers;
        // Must use the same preference key and default as saveBackupServers, or the file is read
        // in the wrong format.
        boolean encrypted = getPrefs(context).getBoolean("backup_server_encryption", true);
        if (encrypted) {
            originServers = ObjectFileStore.readEncryptedList(context, cache, getAppSign(context), sharedPrefKey);
        } else {
            originServers = ObjectFileStore.readList(cache);
        }

        if (originServers == null) {
            originServers = new ArrayList<>();
        }

        Map<String, List<VpnServer>> serverMap = new HashMap<>();
        for (VpnServer server : originServers) {
            String key = serverKey(server);
            if (!serverMap.containsKey(key)) {
                serverMap.put(key, new ArrayList<VpnServer>());
            }
            serverMap.get(key).add(server);
        }

        Comparator<VpnServer> comparator = new Comparator<VpnServer>() {
            @Override
            public int compare(VpnServer o1, VpnServer o2) {
                // Descending by load: for loads 30, 80 and 50 the order becomes 80, 50, 30.
                return o1.load > o2.load ? -1 : o1.load < o2.load ? 1 : 0;
            }
        };
        for (Map.Entry<String, List<VpnServer>> entry : serverMap.entrySet()) {
            List<VpnServer> servers = entry.getValue();
            Collections.sort(servers, comparator);
        }

        return serverMap;
    }

    /**
     * Defaults to true when the manifest has no such key. It also returns true when metaData is
     * absent, because that lookup throws and the exception is caught.
     */
    public static boolean shouldQueryRemain(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData.getBoolean("query_remain", true);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * A remote list of user groups takes precedence. If it contains the user's group
     * (case-insensitive), the protocol is off whatever the manifest says. Otherwise the manifest
     * flag decides, defaulting to false.
     */
    public static boolean isStrongSwanEnabled(Context context) {
        JSONObject jsonObject = ConfigManager.getRemoteJson("disable_strongswan_config");
        if (jsonObject != null) {
            JSONArray userGroups = jsonObject.optJSONArray("user_groups");
            if (userGroups != null) {
                String userGroup = VpnPrefs.getUserGroup(context);
                for (int i = 0; i < userGroups.length(); i++) {
                    String group = userGroups.optString(i);
                    if (!TextUtils.isEmpty(group) && group.equalsIgnoreCase(userGroup)) {
                        return false;
                    }
                }
            }
        }

        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData.getBoolean("strongswan", false);
        } catch (Throwable ignored) {
        }
        return false;

    }

    /**
     * Mirrors saveBackupServers, with its own file and its own format flag. Saving an empty list
     * deletes the file.
     */
    public static void saveValidServers(Context mContext, List<VpnServer> servers) {
        String filePath = getCachePath(mContext, "server_valid_cached.ser");
        if (servers.isEmpty()) {
            File cacheFile = new File(filePath);
            if (cacheFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                cacheFile.delete();
            }
        } else {
            boolean encrypted = getPrefs(mContext).getBoolean("valid_server_encryption", true);
            if (!encrypted) {
                JSONObject encryptConfig = RemoteConfig.getEncryptConfig(mContext);
                encrypted = CommonUtils.isAppDebuggable(mContext);
                if (!encrypted && encryptConfig != null) {
                    // the mandatory flag is read but not applied
                    encryptConfig.optBoolean("valid_server_mandatory", false);
                }
            }

            if (encrypted) {
                ObjectFileStore.writeEncryptedList(filePath, servers, getAppSign(mContext));
            } else {
                ObjectFileStore.writeList(filePath, servers);
            }

            getPrefs(mContext).edit().putBoolean("valid_server_encryption", encrypted).apply();
        }
    }

    /**
     * An empty or unreadable cache file is deleted and an empty list is returned, never null.
     */
    public static List<VpnServer> loadValidServers(Context context) {
        List<VpnServer> validList = null;
        String cache = getCachePath(context, "server_valid_cached.ser");
        String sharedPrefKey = null;
        JSONObject encryptConfig = RemoteConfig.getEncryptConfig(context);
        if (!CommonUtils.isAppDebuggable(context) && encryptConfig != null) {
            // the mandatory flag is read but not applied
            encryptConfig.optBoolean("valid_server_mandatory", false);
            sharedPrefKey = "valid_server_encryption";
        }

        boolean encryption = getPrefs(context).getBoolean("valid_server_encryption", true);
        if (encryption) {
            validList = ObjectFileStore.readEncryptedList(context, cache, getAppSign(context), sharedPrefKey);
        } else {
            validList = ObjectFileStore.readList(cache);
        }

        if (validList == null || validList.isEmpty()) {
            File cacheFile = new File(cache);
            if (cacheFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                cacheFile.delete();
            }
            validList = new ArrayList<>();
        } else {
            // Copies each stored connection's score onto the first cached server with the same
            // host. Servers with no record keep their own score.
            StatRoomDatabase roomDatabase = StatRoomDatabase.getInstance(context);
            if (roomDatabase != null) {
                List<Conn> connList = null;
                try {
                    connList = roomDatabase.connDao().getAll();
                } catch (Exception ignored) {
                    // If the database query fails, the list is returned without scores.
                    return validList;
                }
                if (connList != null && !connList.isEmpty()) {
                    for (Conn conn : connList) {
                        for (VpnServer server : validList) {
                            if (TextUtils.equals(conn.serverIp, server.host)) {
                                server.scoreRecord = conn.score;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return validList;
    }

    /**
     * Same scheme as saveValidServers, but with a separate file and flag for ipsec servers.
     */
    public static void saveValidIpsecServers(Context mContext, List<VpnServer> servers) {
        String filePath = getCachePath(mContext, "server_valid_cached_ipsec.ser");
        if (servers.isEmpty()) {
            File cacheFile = new File(filePath);
            if (cacheFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                cacheFile.delete();
            }
        } else {
            boolean encrypted = getPrefs(mContext).getBoolean("valid_ipsec_server_encryption", true);
            if (!encrypted) {
                JSONObject encryptConfig = RemoteConfig.getEncryptConfig(mContext);
                encrypted = CommonUtils.isAppDebuggable(mContext);
                if (!encrypted && encryptConfig != null) {
                    // the mandatory flag is read but not applied
                    encryptConfig.optBoolean("valid_ipsec_server_mandatory", false);
                }
            }

            if (encrypted) {
                ObjectFileStore.writeEncryptedList(filePath, servers, getAppSign(mContext));
            } else {
                ObjectFileStore.writeList(filePath, servers);
            }

            getPrefs(mContext).edit().putBoolean("valid_ipsec_server_encryption", encrypted).apply();
        }
    }

    /**
     * Like loadValidServers, but no connection scores are merged in.
     */
    public static List<VpnServer> loadValidIpsecServers(Context context) {
        List<VpnServer> validList = null;
        String cache = getCachePath(context, "server_valid_cached_ipsec.ser");
        String sharedPrefKey = null;
        JSONObject encryptConfig = RemoteConfig.getEncryptConfig(context);
        if (!CommonUtils.isAppDebuggable(context) && encryptConfig != null) {
            // the mandatory flag is read but not applied
            encryptConfig.optBoolean("valid_ipsec_server_mandatory", false);
            sharedPrefKey = "valid_ipsec_server_encryption";
        }

        boolean encryption = getPrefs(context).getBoolean("valid_ipsec_server_encryption", true);
        if (encryption) {
            validList = ObjectFileStore.readEncryptedList(context, cache, getAppSign(context), sharedPrefKey);
        } else {
            validList = ObjectFileStore.readList(cache);
        }

        if (validList == null || validList.isEmpty()) {
            File cacheFile = new File(cache);
            if (cacheFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                cacheFile.delete();
            }
            validList = new ArrayList<>();
        }
        return validList;
    }

    public static void putStringPref(Context context, String key, String val) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(key, val);
        editor.apply();
    }

    public static void putLongPref(Context context, String key, long val) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putLong(key, val);
        editor.apply();
    }

    public static String getStringPref(Context context, String key) {
        SharedPreferences sp = getPrefs(context);
        return sp.getString(key, null);
    }

    public static String getPref(Context context, String key, String defValue) {
        SharedPreferences sp = getPrefs(context);
        return sp.getString(key, defValue);
    }

    public static long getLongPref(Context context, String key) {
        SharedPreferences sp = getPrefs(context);
        // A missing key reads as 0.
        return sp.getLong(key, 0);
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE);
    }

    /**
     * A null context yields a key starting with ".vpnsdk.".
     */
    static String buildPrefKey(Context context, String key) {
        return (context != null ? context.getPackageName() : "") + ".vpnsdk." + key;
    }

    /**
     * The key format is "flag:area:type", for example "us:Dallas:" plus the type string. Cached
     * area lists and backup grouping depend on this exact format.
     */
    public static String serverKey(VpnServer server) {
        return server.flag + ":" + server.area + ":" + server.serverType.type;
    }

    /**
     * The token is generated once and persisted, so later calls return the same account until the
     * preference is cleared or replaced.
     */
    public static String getOrCreateClientId(Context context) {
        String account = VpnPrefs.getVpnAccount(context);
        if (TextUtils.isEmpty(account)) {
            account = generateRandomToken();
            VpnPrefs.setVpnAccount(context, account);
        }
        return account;
    }

    public static String getOrCreateClientKey(Context context) {
        String key = VpnPrefs.getVpnPassword(context);
        if (TextUtils.isEmpty(key)) {
            key = generateRandomToken();
            VpnPrefs.setVpnPassword(context, key);
        }
        return key;
    }

    /**
     * The result is always 20 characters: 't', then 18 hex digits, then one check digit. Because
     * 256 is a multiple of 16, each digit is uniform.
     */
    private static String generateRandomToken() {
        int base = HEX_DIGITS.length;
        StringBuilder sb = new StringBuilder(20);
        sb.append('t');
        Random random = new SecureRandom();
        int remainder = base;
        byte[] bytes = new byte[18];
        int length = bytes.length;
        int[] codes = new int[length];
        random.nextBytes(bytes);
        for (int i = 0; i < length; i++) {
            codes[i] = (bytes[i] & 0xFF) % base;
        }
        for (int code : codes) {
            sb.append(HEX_DIGITS[code]);
            // Running check: with remainder 16 and code 5, x = 5, and the new remainder is 5*2 %
            // 17 = 10.
            int x = (remainder + code) % base;
            remainder = x > 0 ? x : base;
            remainder = remainder * 2 % (base + 1);
        }
        // trailing check digit
        int checkDigit = 1;
        if (remainder != 0) {
            // This picks the digit that completes the running check. If the remainder is 1 the
            // digit is 0; otherwise it is 17 minus the remainder.
            checkDigit = remainder == 1 ? 0 : (base + 1) - remainder;
        }
        sb.append(HEX_DIGITS[checkDigit]);
        return sb.toString();
    }

    /**
     * The context is not used; the value is the build-time constant.
     */
    public static String getAppSign(Context context) {
        return BuildInfo.as;
    }

    @SuppressLint("PackageManagerGetSignatures")
    private static String getSignatureSha1(Context context) {
        String result = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            for (Signature signature : signatures) {
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                digest.update(signature.toByteArray());
                // Base64.DEFAULT ends the output with a newline, so the result is trimmed. The
                // first signer giving a non-empty digest wins.
                result = Base64.encodeToString(digest.digest(), Base64.DEFAULT);
                if (!TextUtils.isEmpty(result)) {
                    result = result.trim();
                    break;
                }
            }
        } catch (Throwable e) {
            Crashlytics.logException(e);
        }
        return result;
    }

    private static String getSigningSha1(Context context) {
        String result = null;
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            SigningInfo signingInfo = packageInfo.signingInfo;
            Signature[] signatures;
            // With several signers the current set is used. Otherwise the certificate history is
            // used, and its first entry decides the result.
            if (signingInfo.hasMultipleSigners()) {
                signatures = signingInfo.getApkContentsSigners();
            } else {
                signatures = signingInfo.getSigningCertificateHistory();
            }

            for (Signature signature : signatures) {
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                digest.update(signature.toByteArray());
                result = Base64.encodeToString(digest.digest(), Base64.DEFAULT);
                if (!TextUtils.isEmpty(result)) {
                    result = result.trim();
                    break;
                }
            }
        } catch (Throwable e) {
            Crashlytics.logException(e);
        }
        return result;
    }

    public static String getExternalPlugins(Context context) {
        String plugins = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            plugins = appInfo.metaData.getString("external_plugins");
        } catch (Throwable ignored) {
        }
        return plugins;
    }

    /**
     * Returns -1 only if the lookup throws, including when metaData is absent. A missing key
     * returns 0.
     */
    public static int getAppType(Context context) {
        int appType = -1;
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            appType = appInfo.metaData.getInt("app_type");
        } catch (Exception ignored) {
        }
        return appType;
    }

    public static String getMetaString(Context context, String key, String def) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            String value = appInfo.metaData.getString(key);
            if (value != null && value.length() > 0) {
                return value;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return def;
    }

    /**
     * Returns 0 both for a missing key and for an explicit 0.
     */
    public static int getIntMetaData(Context context, String key) {
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            int value = appInfo.metaData.getInt(key);
            if (value != 0) {
                return value;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The country-name map is built on first use from the installed locales. An unknown code is
     * returned unchanged.
     */
    public static String localizeCountry(String ccode) {
        if (countryNames == null) {
            countryNames = buildCountryNames();
        }

        String name = countryNames.get(ccode);
        return name != null ? name : ccode;
    }

    private static Map<String, String> buildCountryNames() {
        Map<String, String> countries = new HashMap<String, String>();
        for (Locale loc : Locale.getAvailableLocales()) {
            String ccode = loc.getCountry();
            if (ccode != null && ccode.length() != 0) {
                countries.put(ccode, loc.getDisplayCountry());
            }
        }
        return countries;
    }

    /**
     * The nonce goes both into the signature and into X-Nonce. The same value must be used for
     * both.
     */
    public static Map<String, String> buildHeaders(Context context, String nonce) {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Auth-Token", computeRequestSign(context, nonce));
        headers.put("X-App-Type", String.valueOf(getAppType(context)));
        context.getPackageName();
        headers.put("X-App-Package-Name", BuildInfo.PACKAGE_NAME);
        headers.put("X-App-Ver-Code", String.valueOf(NetworkUtils.getVersionCode(context)));
        headers.put("X-App-Ver-Name", NetworkUtils.getVersionName(context));
        headers.put("X-Nonce", nonce);
        headers.put("Accept-Language", Locale.getDefault().toString());

        headers.put("User-Agent", getUserAgent(context));
        return headers;
    }

    public static String computeRequestSign(Context context, String nonce) {
        try {
            context.getPackageName();
            // Field labels and their order define the signed string, so reordering them changes
            // every signature. A missing auth_key contributes an empty string.
            String source = "apk_sign" + getAppSign(context)
                    + "app_package_name" + BuildInfo.PACKAGE_NAME
                    + "app_ver_code" + NetworkUtils.getVersionCode(context)
                    + "app_ver_name" + NetworkUtils.getVersionName(context)
                    + "nonce" + nonce
                    + "auth_appkey" + VpnConfigUtils.getMetaString(context, "auth_key", "");

            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // getBytes() uses the platform default charset.
            digest.update(source.getBytes());
            // A SHA-1 digest is 20 bytes, which gives 40 hex characters.
            return toHex(digest.digest());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Each byte becomes two lowercase hex characters, high nibble first. For example, 0xAB gives
     * "ab".
     */
    private static String toHex(byte[] buf) {
        char[] result = new char[2 * buf.length];
        for (int i = 0, j = 0; i < buf.length; i++) {
            int byteValue = buf[i] & 0xFF;
            result[j++] = HEX_DIGITS[byteValue >>> 4];
            result[j++] = HEX_DIGITS[byteValue & 0xF];
        }
        return new String(result);
    }

    public static String getUserAgent(Context context) {
        String versionName = NetworkUtils.getVersionName(context);
        context.getString(StringRes.app_name);
        // Whitespace is removed from the name. For name "My App" and version "1.0" the result is
        // "MyApp/1.0(Android)".
        String appName = BuildInfo.APP_NAME.replaceAll("\\s+", "");
        return appName + "/" + versionName + "(Android)";
    }

    /**
     * Returns null when the response is empty or its JSON is malformed. Missing token,
     * activated_at or user_id also count as malformed.
     */
    public static UserInfo activateDevice(Context context) throws AuthorizeException {
        try {
            String result = ApiClient.activateUser(context);
            if (!TextUtils.isEmpty(result)) {
                JSONObject json = new JSONObject(result);
                UserInfo userInfo = new UserInfo();
                userInfo.userToken = json.getString("token");
                userInfo.activateAt = json.getString("activated_at");
                userInfo.userId = json.getInt("user_id");
                FirebaseAnalytics.getInstance(context).setUserId(String.valueOf(userInfo.userId));

                // A missing activated_hours field is stored as -1.
                userInfo.activatedHours = json.optInt("activated_hours", -1);

                // Server-issued credentials replace the locally generated account and password
                // only when present and non-empty.
                if (json.has("user_name") && !TextUtils.isEmpty(json.getString("user_name"))) {
                    VpnPrefs.setVpnAccount(context, json.getString("user_name"));
                }

                if (json.has("user_passwd") && !TextUtils.isEmpty(json.getString("user_passwd"))) {
                    VpnPrefs.setVpnPassword(context, json.getString("user_passwd"));
                }
                return userInfo;
            }
        } catch (JSONException e) {
            Logger.error("activate", "activate exception", e);
        }
        return null;
    }

    public static String readAssetText(Context context, String fileName) {
        InputStream is = null;
        InputStreamReader isr = null;
        try {
            is = context.getAssets().open(fileName);
            isr = new InputStreamReader(is, "UTF-8");
            StringBuilder builder = new StringBuilder();
            char[] buf = new char[8192];
            int len;
            // The loop stops at end of stream (-1) or a zero-length read.
            while ((len = isr.read(buf, 0, buf.length)) > 0) {
                builder.append(buf, 0, len);
            }
            return builder.toString();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                VpnConfigUtils.closeQuietly(is);
            }
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public static String readEncryptedAsset(Context context, String fileName, String encryptKey) {
        InputStream input = null;
        try {
            input = context.getAssets().open(fileName);

            byte[] buf = new byte[1024];
            int len;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            while ((len = input.read(buf)) != -1) {
                output.write(buf, 0, len);
            }
            output.flush();
            byte[] bytes = output.toByteArray();
            output.close();

            // Returns null if the asset is missing, reading fails, or decryption yields null.
            byte[] data = CryptoUtils.decryptBytes(context, bytes, encryptKey, null);
            if (data != null) {
                return new String(data, "UTF-8");
            }
        } catch (Exception ignored) {
        } finally {
            if (input != null) {
                VpnConfigUtils.closeQuietly(input);
            }
        }
        return null;
    }

    /**
     * Cache files live in the app's private files directory.
     */
    public static String getCachePath(Context context, String fileName) {
        return context.getFilesDir().getAbsolutePath() + File.separator + fileName;
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public static String getNetworkCountry(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                return null;
            }
            return telephonyManager.getNetworkCountryIso();
        } catch (Exception ignored) {
        }
        return null;
    }

    public static void reportNetworkFlow(Context context, long flow) {
        Map<String, String> map = new HashMap<>();
        // Bytes are bucketed by whole megabytes. 700 KB gives flowMB = 0, so "0.5M-1M". 3.5 MB
        // gives flowMB = 3, so "1M-5M".
        if (flow < 0.5 * 1024 * 1024) {
            map.put("receive", "0-0.5M");
        } else {
            long flowMB = flow / 1024 / 1024;
            if (flowMB < 1) {
                map.put("receive", "0.5M-1M");
            } else if (flowMB < 5) {
                map.put("receive", "1M-5M");
            } else if (flowMB < 10) {
                map.put("receive", "5M-10M");
            } else if (flowMB < 50) {
                map.put("receive", "10M-50M");
            } else if (flowMB < 100) {
                map.put("receive", "50M-100M");
            } else if (flowMB < 200) {
                map.put("receive", "100M-200M");
            } else if (flowMB < 300) {
                map.put("receive", "200M-300M");
            } else if (flowMB < 400) {
                map.put("receive", "300M-400M");
            } else if (flowMB < 500) {
                map.put("receive", "400M-500M");
            } else {
                map.put("receive", ">500M");
            }
        }

        VpnServer currentServer = VpnAgent.getInstance(context).getCurrentServer();
        if (currentServer != null) {
            map.put("host_ip", currentServer.host);
            map.put("server", currentServer.flag);
        }
        StatAgent.logEventWithParams(context, "vpn_4_1_min_networkflow", map);
    }
}
