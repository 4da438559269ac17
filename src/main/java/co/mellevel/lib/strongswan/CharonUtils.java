/*
 * Hex-encodes byte arrays in lowercase for callers and declares a native check of IKE or ESP
 * proposal strings.
 */
package co.mellevel.lib.strongswan;

import androidx.annotation.Keep;

@Keep
public class CharonUtils {
    static final char[] HEXDIGITS = "0123456789abcdef".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        char[] hex = new char[2 * bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns a negative byte into 0..255, so -1 becomes 255 and is
            // written as "ff", and 0x3C is written as "3c".
            int b = bytes[i] & 0xFF;
            hex[2 * i] = HEXDIGITS[(b & 0xF0) >> 4];
            hex[2 * i + 1] = HEXDIGITS[b & 0x0F];
        }
        return new String(hex);
    }

    public static native boolean isProposalValid(boolean ike, String proposal);
}
