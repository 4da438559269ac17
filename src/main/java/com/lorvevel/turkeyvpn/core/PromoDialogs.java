/*
 * Static helpers that build and show app-level alert dialogs: a promotion card after repeated
 * connection failures, an upgrade prompt, an exit prompt asking for a rating, and two error
 * prompts. The promotion and upgrade dialogs read their settings from remote config, return
 * whether they showed, and report clicks through small listener interfaces. The upgrade prompt
 * keeps state in AppSettings, a last-show time and a "versionCode,count" string, which limit how
 * often it appears. The exit and error dialogs cannot be cancelled, and each ends by killing the
 * app's process.
 */
package com.lorvevel.turkeyvpn.core;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.config.UserSession;
import co.mellevel.lib.ad.util.AdConfigReader;
import co.mellevel.lib.ad.promote.PromoteConfig;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.ConfigManager;
import co.mellevel.lib.stat.util.NetworkUtils;

import com.crashlytics.android.Crashlytics;

import com.lorvevel.turkeyvpn.R;
import com.lorvevel.turkeyvpn.util.AppSettings;

import org.json.JSONObject;

public class PromoDialogs {

    /**
     * 首页广告连接失败后的提示
     */
    public static boolean showPromoCard(final Context context, int connectFailCount, final PromoListener listener) {
        JSONObject adJson = PromoteConfig.load(context);
        JSONObject config = ConfigManager.getJsonObject("home_ad_show_params");
        // A missing config and a missing key both give a threshold of 4 failures.
        int showTimes = config != null ? config.optInt("retry_times_to_show", 4) : 4;
        //连接失败次数达到配置值后弹推广，配置值小于3时不弹
        if (showTimes < 3 || connectFailCount < showTimes || adJson == null || UserSession.isVip()) {
            // Example: with the default 4, failure counts 1 to 3 return false here and the card
            // first appears on the fourth. A missing promote config or a VIP user also returns
            // false.
            return false;
        }

        // If btn_action, app_pkg_name or app_url is missing, getString throws, and the catch below
        // turns that into a false return with no dialog.
        try {
            String applyText = adJson.getString("btn_action") + "(AD)";
            final String pkgName = adJson.getString("app_pkg_name");
            final String trackUrl = adJson.getString("app_url");
            final boolean useTrackUrl = adJson.optBoolean("use_track_url", true);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.dialog_title_promo));
            builder.setMessage(context.getString(R.string.dialog_content_promo));
            builder.setPositiveButton(context.getString(R.string.txt_retry), (dialog, which) -> {
                StatAgent.logEventWithParam(context, "promote_card_click", "retry");
                if (listener != null) {
                    listener.onRetry();
                }
            });
            // The negative button carries the ad action. use_track_url, true by default, chooses
            // between opening the tracking URL and opening the store page for the package.
            builder.setNegativeButton(applyText, (dialog, which) -> {
                StatAgent.logEventWithParam(context, "promote_card_click", "open_app_url");
                if (useTrackUrl) {
                    AdConfigReader.openTrackingUrl(context, trackUrl);
                } else {
                    AdConfigReader.openStorePage(context, pkgName);
                }
                if (listener != null) {
                    listener.onOpenApp();
                }
            });
            builder.create().show();
            StatAgent.logEvent(context, "promote_card_show");
            return true;
        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * @return false 禁用推广
     */
    public static boolean isPromoEnabled(Context context) {
        // Returns false for every context, and the argument is not read.
        return false;
    }

    /**
     * 退出提示
     */
    public static void showExitDialog(final Context context) {
        VpnAgent vpnAgent = VpnAgent.getInstance(context);
        // A running VPN is passed to onConnectFailed before the dialog is built.
        if (vpnAgent.isVpnRunning()) {
            vpnAgent.onConnectFailed();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton(R.string.dialog_button_exit, (dialog, which) -> {
            try {
                dialog.cancel();
                AdConfigReader.openStorePage(context, context.getPackageName());
            } catch (Exception ignore) {
            }
        });
        TextView titleView = new TextView(context);
        titleView.setTextColor(context.getResources().getColor(R.color.color_text_dark_normal));
        titleView.setText(context.getString(R.string.dialog_ask_to_rate));
        // Converts dp sizes to pixels; for example, 16 dp at density 2.0 gives 32 px of padding
        // between the icon and the title text.
        float density = Resources.getSystem().getDisplayMetrics().density;
        Drawable image = context.getResources().getDrawable(R.drawable.ic_dialog_rate);
        image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
        titleView.setCompoundDrawablePadding((int) (16 * density));
        // The icon is placed to the right of the title when the is_right_to_left resource is true,
        // and to the left otherwise.
        if (context.getResources().getBoolean(R.bool.is_right_to_left)) {
            titleView.setCompoundDrawables(null, null, image, null);
        } else {
            titleView.setCompoundDrawables(image, null, null, null);
        }
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (24 * density);
        titleView.setPadding(padding, padding, padding, (int) (8 * density));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        AlertDialog dialog = builder.create();
        dialog.setCustomTitle(titleView);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        // Any dismissal ends the process, including the one that follows the positive button's
        // cancel. Because the dialog is not cancelable, that button is the only way out.
        dialog.setOnDismissListener(dialogInterface -> android.os.Process.killProcess(android.os.Process.myPid()));
        dialog.show();
    }

    /**
     * 致命错误退出
     */
    public static void showErrorAndExit(final Context context) {
        VpnAgent vpnAgent = VpnAgent.getInstance(context);
        if (vpnAgent.isVpnRunning()) {
            vpnAgent.onConnectFailed();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.txt_oops);
        builder.setMessage(R.string.dialog_load_app_data_failed);
        builder.setPositiveButton(R.string.btn_close_app, (dialog, which) -> {
            try {
                dialog.dismiss();
            } catch (Exception ignore) {
            }
            // The process is killed even if dismiss throws.
            android.os.Process.killProcess(android.os.Process.myPid());
        });
        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * 升级提示
     */
    public static boolean showUpgradeDialog(final Context context, final UpgradeListener listener) {
        JSONObject json = ConfigManager.getJsonObject("upgrade_config");
        if (json == null) {
            return false;
        }

        final String title = json.optString("title");
        final String content = json.optString("content");
        String upgradeBtn = json.optString("upgrade_btn");
        // With the default 0, any app version code of 0 or more returns false below.
        int versionCode = json.optInt("version_code", 0);
        int hoursLimit = json.optInt("hours_limit", 48);
        int singleVersionShowTimesLimit = json.optInt("single_version_show_times_limit", 3);

        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(content) || TextUtils.isEmpty(upgradeBtn)) {
            return false;
        }

        int appVersionCode = NetworkUtils.getVersionCode(context);
        // Only builds older than the configured version_code go on; for example, app 118 against
        // config 120 continues.
        if (appVersionCode >= versionCode) {
            return false;
        }

        //[upgrade_version_code,show_count]
        String upgradeInfo = AppSettings.getUpgradeShowInfo(context);

        // Starts at 0, so a stored record for a different version, or no record at all, counts as
        // zero shows for this version.
        int showTimes = 0;
        if (!TextUtils.isEmpty(upgradeInfo)) {
            // Matched on the stored version code before the comma, so "120,2" counts only for
            // version_code 120.
            boolean isSameVersion = upgradeInfo.split(",")[0].equals(String.valueOf(versionCode));
            if (isSameVersion) {
                String[] infos = upgradeInfo.split(",");
                // A record with no count after the comma keeps showTimes at 0. A non-numeric count
                // is reported to Crashlytics and blocks the prompt.
                if (infos.length >= 2) {
                    try {
                        showTimes = Integer.valueOf(infos[1]);
                    } catch (Throwable t) {
                        Crashlytics.logException(t);
                        return false;
                    }
                }
            }

            //检查版本号的展示次数
            if (showTimes >= singleVersionShowTimesLimit) {
                return false;
            }
        }

        //检查两次升级提示的间隔时间
        long lastShowTime = AppSettings.getLastUpgradeShowTime(context);
        // The default of 48 hours gives 172,800,000 ms, and the L suffix makes the last
        // multiplication run in long. A prompt last shown 47 hours ago is blocked.
        long gap = hoursLimit * 60 * 60 * 1000L;
        long curGap = System.currentTimeMillis() - lastShowTime;
        if (curGap <= gap) {
            return false;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(content);
        builder.setPositiveButton(upgradeBtn, (dialog, which) -> {
            AdConfigReader.openStorePage(context, context.getPackageName());
            if (listener != null) {
                listener.onUpgrade();
            }
        });

        AlertDialog alertDialog = builder.create();
        // The show time is saved just before show() and the new count just after, so every shown
        // prompt counts toward both limits.
        AppSettings.updateUpgradeShowTime(context);
        alertDialog.show();

        showTimes += 1;
        AppSettings.setUpgradeShowInfo(context, versionCode + "," + showTimes);
        // The dismiss listener is attached after show(). It also fires after the upgrade button,
        // so onUpgrade is followed by onDismiss.
        alertDialog.setOnDismissListener(dialogInterface -> {
            if (listener != null) {
                listener.onDismiss();
            }
        });

        return true;
    }

    public interface UpgradeListener {
        void onUpgrade();

        void onDismiss();
    }

    public interface PromoListener {
        void onRetry();

        void onOpenApp();
    }

    /**
     * 重大错误，退出程序.
     */
    public static void showFatalDialog(Context context) {
        // Unlike showErrorAndExit, this does not check or touch the VPN state before showing.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.dialog_content_fatal);
        builder.setPositiveButton(R.string.btn_exit, (dialog, which) -> {
            dialog.dismiss();
            android.os.Process.killProcess(android.os.Process.myPid());
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }
}
