package co.mellevel.lib.ad.promote;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.ad.util.AdConfigReader;
import co.mellevel.lib.stat.config.ConfigManager;

import org.json.JSONObject;

/**
 * The promoted app of the promo card, from the "promote_config" config.
 */
public class PromoteConfig {

    /**
     * Null when there is no config, or when the promoted app is already installed.
     */
    public static JSONObject load(Context context) {
        // No "promote_config" value means no promo card.
        JSONObject config = ConfigManager.getJsonObject("promote_config");
        if (config == null) {
            return null;
        }
        // An empty or missing app_pkg_name skips the install check, so the config is returned as
        // it is.
        String pkgName = config.optString("app_pkg_name");
        if (!TextUtils.isEmpty(pkgName) && AdConfigReader.isInstalled(context, pkgName)) {
            return null;
        }
        return config;
    }
}
