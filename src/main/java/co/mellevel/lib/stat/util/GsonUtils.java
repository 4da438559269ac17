/*
 * Parses JSON into the given class with a new Gson, giving null for null or empty text or for any
 * parse failure.
 */
package co.mellevel.lib.stat.util;

import android.text.TextUtils;

import com.google.gson.Gson;

public class GsonUtils {
    public static <T> T fromJson(String json, Class<T> classType) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        Gson gson = new Gson();
        try {
            return gson.fromJson(json, classType);
        } catch (Exception e) {
            return null;
        }
    }
}
