/*
 * Reads device connectivity, cellular generation, SIM operator, network country and app version
 * for reporting, and hashes strings to SHA-1 hex. getNetworkType, isNetworkAvailable and
 * isWifiConnected share one pattern: below API 23 they read the active NetworkInfo; from API 23
 * they read the active network's capabilities. When that network is a VPN, they scan every network
 * for a connected Wi-Fi or mobile one beneath it. Country and operator codes are memoized in
 * volatile statics, and failures are logged to Crashlytics and turned into fallback strings such
 * as "others", "wifi" or "??".
 */
package co.mellevel.lib.stat.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import co.mellevel.lib.config.BuildInfo;

import com.crashlytics.android.Crashlytics;

import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

/**
 * Network Utils
 */
public class NetworkUtils {

    /**
     * Holds the last value written by getCountryIso: either "??" or an upper-case two-letter code.
     * Volatile so a write on one thread is seen by others; concurrent first calls only repeat the
     * same lookup.
     */
    private static volatile String countryCode;
    /**
     * Null until a TelephonyManager is found; an empty string when the SIM reports no operator.
     */
    private static volatile String operatorCode;

    /**
     * Any non-empty memo, "??" included, is returned as is. Once getCountryIso has run with a
     * telephony manager, later calls here skip the lookup.
     */
    public static String getCountryCode(Context context) {
        if (TextUtils.isEmpty(countryCode)) {
            return getCountryIso(context);
        }
        return countryCode;
    }

    /**
     * Returns "no_net" without a usable connection, and an SSID or "wifi" on Wi-Fi. Otherwise it
     * returns the cellular generation followed by the SIM operator's MCC+MNC digits, such as "4G"
     * plus those digits, or just "4G" when no operator is reported.
     */
    @SuppressLint("MissingPermission")
    public static String getNetworkName(Context context) {
        if (!isNetworkAvailable(context)) {
            return "no_net";
        }

        if (isWifiConnected(context)) {
            try {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                if (wifiManager == null) return "wifi";

                WifiInfo curWifi = wifiManager.getConnectionInfo();
                // Through API 26 the connection info's SSID is returned directly. Later versions
                // instead match the current network id against the configured networks list.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
                    return curWifi.getSSID();
                }

                List<WifiConfiguration> netList = wifiManager.getConfiguredNetworks();
                if(netList == null) return "wifi";

                for (WifiConfiguration cur : netList) {
                    if (cur.networkId == curWifi.getNetworkId()) return cur.SSID;
                }
            } catch (Throwable tr) {
                Crashlytics.logException(tr);
            }
            // Reached when the configured list is null, no entry matches the current network id,
            // or an exception was logged.
            return "wifi";
        }

        // Handles cellular and any other transport: the generation bucket from
        // getNetworkGeneration, with the operator appended only when it is non-empty.
        String generation = getNetworkGeneration(context);
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            String operator = telephonyManager.getSimOperator();
            if (!TextUtils.isEmpty(operator)) {
                generation += operator;
            }
        }
        return generation;
    }

    /**
     * Refreshes countryCode on every call that finds a telephony manager. A null context or a
     * missing manager returns "??" without touching the memo.
     */
    public static String getCountryIso(Context context) {
        if (context == null) {
            return "??";
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return "??";
        }
        String iso = telephonyManager.getNetworkCountryIso();
        // Anything but exactly two characters, empty included, maps to "??". Locale.US keeps
        // upper-casing independent of the device locale, so "us" becomes "US".
        if (iso == null || iso.length() != 2) {
            countryCode = "??";
        } else {
            countryCode = iso.toUpperCase(Locale.US);
        }
        return countryCode;
    }

    /**
     * Computed at most once per process, once a telephony manager exists. While no manager is
     * found it returns null and retries on the next call, so context must be non-null until then.
     */
    public static String getOperatorCode(Context context) {
        if (operatorCode == null) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                String operator = telephonyManager.getSimOperator();
                if (!TextUtils.isEmpty(operator)) {
                    operatorCode = operator;
                } else {
                    operatorCode = "";
                }
            }
        }
        return operatorCode;
    }

    /**
     * Buckets TelephonyManager.getNetworkType into "2G", "3G" or "4G". Any type not listed,
     * NETWORK_TYPE_UNKNOWN included, and a missing telephony manager give "others".
     */
    private static String getNetworkGeneration(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return "others";
        }
        switch (telephonyManager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";

            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";

            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case 19: // LTE carrier aggregation (hidden constant)
                return "4G";
            default:
                return  "others";
        }
    }

    /**
     * Classifies the active connection as "WiFi", a cellular generation from getNetworkGeneration,
     * or "others". The spelling "WiFi" differs from the "wifi" fallback of getNetworkName. No
     * connection, a network that is neither Wi-Fi nor mobile such as Ethernet, and any thrown
     * error all give "others".
     */
    @SuppressLint("MissingPermission")
    public static String getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return "others";
            }

            // Before API 23 there is no getActiveNetwork, so the legacy NetworkInfo type is
            // checked.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                NetworkInfo activeInfo = cm.getActiveNetworkInfo();
                if (activeInfo == null || !activeInfo.isConnected()) {
                    return "others";
                }

                if (activeInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    return "WiFi";
                }

                if (activeInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return getNetworkGeneration(context);
                }
            } else {
                final Network network = cm.getActiveNetwork();
                if(network != null) {
                    NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                    if(capabilities != null) {
                        // A VPN hides the underlying transport, so every network is scanned and
                        // the first connected one of type Wi-Fi or mobile decides, in
                        // getAllNetworks order. The VPN's own entry has neither type and is passed
                        // over. If none qualifies, control falls through to "others".
                        if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                            Network[] networkArray = cm.getAllNetworks();
                            if (networkArray != null) {
                                for (final Network innerNetwork : networkArray) {
                                    if(innerNetwork != null) {
                                        final NetworkInfo networkInfo = cm.getNetworkInfo(innerNetwork);
                                        if (networkInfo != null && networkInfo.isConnected()) {
                                            final int type = networkInfo.getType();
                                            if(type == ConnectivityManager.TYPE_WIFI) {
                                                return "WiFi";
                                            }
                                            if (type == ConnectivityManager.TYPE_MOBILE) {
                                                return getNetworkGeneration(context);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Wi-Fi is tested before cellular, so a network reporting both
                            // transports counts as "WiFi".
                            if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                                return "WiFi";
                            } else if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                                return getNetworkGeneration(context);
                            } else {
                                return "others";
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            Crashlytics.logException(t);

        }
        return "others";
    }

    /**
     * Returns a BuildInfo constant rather than reading the installed package, unlike
     * getAppVersionName.
     */
    public static int getVersionCode(Context context) {
        return BuildInfo.VERSION_CODE;
    }

    public static String getVersionName(Context context) {
        return BuildInfo.VERSION_NAME;
    }

    /**
     * True only for a connected Wi-Fi or mobile network, found with the same API-level and VPN
     * handling as getNetworkType. Ethernet alone gives false, as does any error.
     */
    @SuppressLint("MissingPermission")
    public static boolean isNetworkAvailable(Context context){
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                NetworkInfo netinfo = cm.getActiveNetworkInfo();
                if (netinfo != null) {
                    return netinfo.isConnected()
                            && (netinfo.getType() == cm.TYPE_WIFI || netinfo.getType() == cm.TYPE_MOBILE);
                }
            } else {
                final Network network = cm.getActiveNetwork();
                if(network != null) {
                    NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                    if(capabilities != null) {
                        // Same VPN scan as getNetworkType, but any connected Wi-Fi or mobile
                        // network beneath the VPN is enough.
                        if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                            Network[] networkArray = cm.getAllNetworks();
                            if (networkArray != null) {
                                for (final Network innerNetwork : networkArray) {
                                    if(innerNetwork != null) {
                                        final NetworkInfo networkInfo = cm.getNetworkInfo(innerNetwork);
                                        if (networkInfo != null && networkInfo.isConnected()) {
                                            final int type = networkInfo.getType();
                                            if(type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_MOBILE) {
                                                return true;
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            Crashlytics.logException(t);
        }
        return false;
    }

    /**
     * True when the active network is Wi-Fi, or, behind a VPN, when any connected network is
     * Wi-Fi. Cellular, no connection and any error give false. getNetworkName relies on this to
     * choose its SSID branch.
     */
    @SuppressLint("MissingPermission")
    public static boolean isWifiConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                NetworkInfo netinfo = cm.getActiveNetworkInfo();
                if (netinfo != null) {
                    return netinfo.isConnected() && (netinfo.getType() == cm.TYPE_WIFI);
                }
            } else {
                final Network network = cm.getActiveNetwork();
                if(network != null) {
                    NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                    if(capabilities != null) {
                        if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                            Network[] networkArray = cm.getAllNetworks();
                            if (networkArray != null) {
                                for (final Network innerNetwork : networkArray) {
                                    if(innerNetwork != null) {
                                        final NetworkInfo networkInfo = cm.getNetworkInfo(innerNetwork);
                                        if (networkInfo != null && networkInfo.isConnected()) {
                                            final int type = networkInfo.getType();
                                            if(type == ConnectivityManager.TYPE_WIFI) {
                                                return true;
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            Crashlytics.logException(t);
        }
        return false;
    }


    /**
     * 获取应用程序的版本名称
     */
    public static String getAppVersionName(Context context) {
        // Read from the installed package through PackageManager; a NameNotFoundException gives
        // "invalid".
        String verName;
        try {
            verName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            verName = "invalid";
        }
        return verName;
    }

    /**
     * Returns null for null or empty input and for any digest error. Otherwise it returns the
     * 20-byte SHA-1 of the string's bytes in the platform default charset, written as 40
     * lower-case hex characters.
     */
    public static String sha1(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.update(value.getBytes());
            byte[] digestMessage = messageDigest.digest();
            return toHex(digestMessage);
        } catch (Exception e) {
            return null;
        }
    }

    // 将字节数组转换为16进制字符串
    private static String toHex(byte[] bytes) {
        char[] hexDigits = "0123456789abcdef".toCharArray();
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xf0 before the unsigned shift drops the sign bits a negative byte gets
            // when widened to int. For byte 0xAF (-81), 0xA0 >>> 4 = 10 gives 'a' and the low
            // nibble 0x0F gives 'f', so the pair is "af". Without the mask, -81 >>> 4 would be a
            // huge index.
            int nibble = (bytes[i] & 0x0f0) >>> 4;
            chars[i * 2] = hexDigits[nibble];
            nibble = bytes[i] & 0x0f;
            chars[i * 2 + 1] = hexDigits[nibble];
        }
        return new String(chars);
    }

}
