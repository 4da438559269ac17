/*
 * Provides AES helpers for strings and byte arrays, plus an MD5 hex digest. The string methods use
 * the first 16 characters of the key and carry ciphertext as Base64 without line breaks. The byte
 * methods use the first 24 characters and work on raw arrays. Every method returns null instead of
 * throwing a cipher error. On failure, decryptString also updates VpnAgent state, and decryptBytes
 * reports to Crashlytics and clears a preference flag.
 */
package co.mellevel.lib.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import co.mellevel.lib.VpnAgent;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.services.common.CommonUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    /**
     * Returns the UTF-8 plaintext of Base64 ciphertext made by encryptString with a key sharing
     * the same first 16 characters. Returns null on empty data, a key under 16 characters, or any
     * cipher failure.
     */
    @SuppressLint("GetInstance")
    public static String decryptString(Context context, String data, String key) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }

        // This call sits outside the try, so malformed Base64 makes Base64.decode throw
        // IllegalArgumentException to the caller instead of returning null.
        byte[] encrypted = Base64.decode(data, Base64.NO_WRAP);
        if (encrypted == null || TextUtils.isEmpty(key) || key.length() < 16) {
            return null;
        }

        try {
            // Only the first 16 characters act as key material; for an ASCII key getBytes gives 16
            // bytes, an AES-128 key.
            String aesKey = key.substring(0, 16);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec aesKeySpec = new SecretKeySpec(aesKey.getBytes(), "AES");
            cipher.init(Cipher.DECRYPT_MODE, aesKeySpec);
            byte[] result = cipher.doFinal(encrypted);
            if (result != null) {
                return new String(result, "UTF-8");
            }
        } catch (Exception e) {
            // A decryption failure disables stats unless CommonUtils.isAppDebuggable(context) holds;
            // null is returned either way.
            if (!CommonUtils.isAppDebuggable(context)) {
                VpnAgent.getInstance(context).setStatDisabled(true);
            }
        }
        return null;
    }

    /**
     * Inverse of decryptString: the text's UTF-8 bytes are encrypted under the key's first 16
     * characters, then encoded as Base64 without line breaks. Returns null for a key under 16
     * characters or on any cipher error; a null text throws NullPointerException before the key
     * check.
     */
    @SuppressLint("GetInstance")
    public static String encryptString(String text, String key) {
        byte[] result;
        try {
            result = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }

        if (TextUtils.isEmpty(key) || key.length() < 16) {
            return null;
        }

        try {
            String aesKey = key.substring(0, 16);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec aesKeySpec = new SecretKeySpec(aesKey.getBytes(), "AES");
            cipher.init(Cipher.ENCRYPT_MODE, aesKeySpec);
            byte[] encrypted = cipher.doFinal(result);
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the text's default-charset bytes, or null for
     * null or empty text.
     */
    public static String md5Hex(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }

        String hashString = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(text.getBytes());
            byte[] digest = messageDigest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                String input = Integer.toHexString(b & 0xFF);//byte默认是有符号，转成无符号
                // Pads one-digit values so that each byte yields exactly two characters, e.g. 0x0a
                // gives "a" and then "0a".
                while (input.length() < 2) {
                    input = "0" + input;
                }
                sb.append(input);
            }
            hashString = sb.toString();
        } catch (NoSuchAlgorithmException e) {
        }

        return hashString;
    }

    /**
     * Encrypts file contents under the key's first 24 characters (AES-192 for an ASCII key). A
     * 16-character key accepted by the string methods is rejected here. The output is raw
     * ciphertext, not Base64.
     */
    @SuppressLint("GetInstance")
    public static byte[] encryptBytes(byte[] data, String key) {
        if (data == null || TextUtils.isEmpty(key) || key.length() < 24) {
            return null;
        }

        try {
            String aesKey = key.substring(0, 24);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec aesKeySpec = new SecretKeySpec(aesKey.getBytes(), "AES");
            cipher.init(Cipher.ENCRYPT_MODE, aesKeySpec);
            return cipher.doFinal(data);
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Reverses encryptBytes using the same 24-character prefix. On a cipher failure, the exception
     * is sent to Crashlytics, and a non-empty sharedPrefKey is set to false in VpnConfigUtils'
     * preferences; null is returned in every failure case.
     */
    @SuppressLint("GetInstance")
    public static byte[] decryptBytes(Context context, byte[] data, String key, String sharedPrefKey) {
        if (data == null || TextUtils.isEmpty(key) || key.length() < 24) {
            return null;
        }

        try {
            String aesKey = key.substring(0, 24);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec aesKeySpec = new SecretKeySpec(aesKey.getBytes(), "AES");
            cipher.init(Cipher.DECRYPT_MODE, aesKeySpec);
            return cipher.doFinal(data);
        } catch (Exception e) {
            Crashlytics.logException(e);
            if (!TextUtils.isEmpty(sharedPrefKey)) {
                // turn off the given preference flag on failure
                VpnConfigUtils.getPrefs(context).edit().putBoolean(sharedPrefKey, false).apply();
                return null;
            }
        }
        return null;
    }
}
