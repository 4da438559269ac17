/*
 * Builds the app's ad setup from two remote JSON configs: an id config that maps placement keys to
 * ad units, and an ad config of placements plus load and show timings. loadConfig runs
 * loadIdConfig first, which creates or reuses an AdBase per ad unit id in the shared adInstances
 * map and records which id each key resolved to. parseAdList then resolves placement ad lists
 * through those mappings, and parseLoadTiming reads the placementConfigs filled earlier in the
 * same pass, so the placement loop must run before the timing loop. The singleton, created once in
 * init, also records the first launch time, sets analytics user properties and fetches the
 * advertising id on a background executor. An inner lifecycle tracker counts started activities so
 * it can close them when the app leaves the foreground.
 */
package co.mellevel.lib.ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import co.mellevel.lib.ad.core.AdBase;
import co.mellevel.lib.ad.core.AdPlacement;
import co.mellevel.lib.ad.config.AdItem;
import co.mellevel.lib.ad.config.AdPlacementConfig;
import co.mellevel.lib.ad.config.LoadTiming;
import co.mellevel.lib.ad.config.PlacementConfig;
import co.mellevel.lib.ad.fullscreen.AdmobFullAd;
import co.mellevel.lib.ad.fullscreen.AdxFullAd;
import co.mellevel.lib.ad.fullscreen.AlternateHomeAd;
import co.mellevel.lib.ad.fullscreen.FacebookFullAd;
import co.mellevel.lib.ad.fullscreen.VungleFullAd;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.FacebookNativeAd;
import co.mellevel.lib.ad.nativead.HomeNativeAd;
import co.mellevel.lib.ad.reward.AdmobRewardAd;
import co.mellevel.lib.ad.util.AdConfigReader;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.ConfigManager;
import co.mellevel.lib.stat.executor.Prioritized;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.PriorityExecutor;
import co.mellevel.lib.stat.util.NetworkUtils;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.vungle.warren.ui.VungleActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdManager {

    /* package */ final static Map<String, AdBase> adInstances = new HashMap<>();
    /* package */ static Map<String, Object> timingConfigs = new HashMap<>();
    /* package */ final static Map<String, AdPlacement> placementConfigs = new HashMap<>();

    /**
     * Volatile so the double-checked locking in init publishes a fully built instance to other
     * threads.
     */
    private static volatile AdManager instance;

    /**
     * Id config key to the ad unit id chosen for it; parseAdList resolves placement ad lists
     * through this map.
     */
    private final Map<String, String> adIdsByPlacement;

    /**
     * Text of the last parsed configs; when checkUpdate is true an identical text skips reparsing.
     * Both are reset to null when the singleton is created.
     */
    private static String lastAdConfigJson;
    private static String lastIdConfigJson;

    private final ActivityTracker activityTracker;

    private AdManager() {
        adIdsByPlacement = new HashMap<>();
        activityTracker = new ActivityTracker();
    }

    /**
     * Calls init on every call, so the first caller's context sets up the singleton and later
     * calls only return it.
     */
    public static AdManager getInstance(Context context) {
        AdManager.init(context);
        return instance;
    }

    /**
     * Double-checked locking makes the inner block run once per process; the context's application
     * context must be an Application, because it is cast to one.
     */
    public static void init(Context context) {
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) {
                    instance = new AdManager();
                    lastAdConfigJson = null;
                    lastIdConfigJson = null;

                    // Registering on the Application lets the tracker see every activity of the
                    // app, which its started-count logic depends on.
                    Context appContext = context.getApplicationContext();
                    ((Application) appContext).registerActivityLifecycleCallbacks(instance.activityTracker);

                    // Written only when missing (0 means unset), so it keeps the first launch;
                    // loadIdConfig and loadConfig measure user age and enable_after_active_days
                    // from it.
                    if (AdConfigReader.getPrefs(appContext).getLong("first_launch_time", 0) == 0L) {
                        AdConfigReader.getPrefs(appContext).edit().putLong("first_launch_time", System.currentTimeMillis()).apply();
                    }
                    FirebaseApp.initializeApp(appContext);
                    FirebaseAnalytics.getInstance(appContext).setUserProperty("version_code", String.valueOf(NetworkUtils.getVersionCode(appContext)));
                    FirebaseAnalytics.getInstance(appContext).setUserProperty("os_sdk_int", String.valueOf(Build.VERSION.SDK_INT));
                    FirebaseAnalytics.getInstance(appContext).setUserProperty("sim_country_code", NetworkUtils.getCountryCode(appContext));

                    // The stored value is the SHA-1 hash written by IdFetchTask; when it is absent
                    // the lookup runs on the executor, because AdvertisingIdClient blocks and must
                    // not run on the main thread.
                    String adId = AdConfigReader.getPrefs(appContext).getString("play_service_id", null);
                    if (TextUtils.isEmpty(adId)) {
                        PriorityExecutor.getInstance().execute(new IdFetchTask(appContext));
                    } else {
                        FirebaseAnalytics.getInstance(appContext).setUserProperty("device_ad_id", adId);
                    }
                }
            }
        }
    }

    /**
     * Arms a one-shot flag: the next time the started count drops to zero, the tracker finishes
     * all tracked activities and clears the flag.
     */
    public void setFinishOnStop(boolean finishOnStop) {
        activityTracker.finishOnStop = finishOnStop;
    }

    /**
     * Picks fresh_id for new users and falls back to id. It returns null when there is no id or no
     * type, or when the country filter rejects the unit. excluded_countries wins:
     * included_countries is read only when the excluded list is absent. Example: excluded ["US"]
     * with included ["DE"] and country "FR" passes, since the included list is ignored.
     */
    private String loadAdUnit(Context ctx, String placementId, JSONObject jsonAdUnit, boolean isNewUser) {
        String adId = null;
        if (isNewUser) {
            adId = jsonAdUnit.optString("fresh_id");
        }
        if (TextUtils.isEmpty(adId)) {
            adId = jsonAdUnit.optString("id");
        }
        if (TextUtils.isEmpty(adId)) {
            return null;
        }

        String type = jsonAdUnit.optString("type");
        if (TextUtils.isEmpty(type)) {
            return null;
        }

        JSONArray excludedCountries = jsonAdUnit.optJSONArray("excluded_countries");
        String countryCode = NetworkUtils.getCountryCode(ctx);
        if (excludedCountries != null) {
            for (int i = 0; i < excludedCountries.length(); i++) {
                if (countryCode.equalsIgnoreCase(excludedCountries.optString(i))) {
                    return null;
                }
            }
        } else {
            JSONArray includedCountries = jsonAdUnit.optJSONArray("included_countries");
            if (includedCountries != null) {
                boolean country_matched = false;
                for (int i = 0; i < includedCountries.length(); i++) {
                    if (countryCode.equalsIgnoreCase(includedCountries.optString(i))) {
                        country_matched = true;
                        break;
                    }
                }
                if (!country_matched) {
                    return null;
                }
            }
        }

        // Instances are cached by ad id, so two keys with the same id share one AdBase, and the
        // settings below from whichever key is processed last win.
        AdBase adBase = adInstances.get(adId);
        if (adBase == null) {
            // An unknown type leaves adBase null, so nothing is cached, yet the id is still
            // returned; parseAdList then finds no instance and skips that entry.
            switch (type) {
                case "full_admob": {
                    adBase = new AdmobFullAd(ctx, adId);
                    break;
                }
                case "full_vungle": {
                    // delay_init defaults to true when the key is missing.
                    boolean delayInit = jsonAdUnit.optBoolean("delay_init", true);
                    adBase = new VungleFullAd(ctx, adId, delayInit);
                    break;
                }
                case "full_fb":
                    adBase = new FacebookFullAd(ctx, adId);
                    break;
                case "full_adx": {
                    adBase = new AdxFullAd(ctx, adId);
                    break;
                }
                case "full_home": {
                    adBase = new AlternateHomeAd(ctx, adId);
                    break;
                }
                case "native_admob": {
                    adBase = new AdmobNativeAd(ctx, adId);
                    break;
                }
                // When blocked, no instance is cached, so a later reload tries again to create it.
                case "native_fb": {
                    // 某些场景阻止FB原生广告
                    if (!AdConfigReader.isFacebookNativeBlocked(ctx)) {
                        adBase = new FacebookNativeAd(ctx, adId);
                    }
                    break;
                }
                case "native_home": {
                    adBase = new HomeNativeAd(ctx, adId);
                    break;
                }
                case "reward_video_admob": {
                    adBase = new AdmobRewardAd(ctx, adId);
                    break;
                }
            }
            if (adBase != null) {
                adInstances.put(adId, adBase);
            }
        }

        // Applied on every load, including reused instances, so config changes reach existing ad
        // objects. The defaults are no retries, no forced reload, expiry -1 and no VPN check.
        if (adBase != null) {
            adBase.setMaxRetry(jsonAdUnit.optInt("error_reload", 0));
            adBase.setForceReload(jsonAdUnit.optBoolean("auto_reload", false));
            adBase.setExpireMinutes(jsonAdUnit.optInt("expired_time", -1));
            adBase.setVpnCheckEnabled(jsonAdUnit.optBoolean("ip_sensitive", false));
            adBase.setAdIdDescription(jsonAdUnit.optString("desc"));
            adBase.setConfigKey(placementId);
        }
        return adId;
    }

    @SuppressLint("MissingPermission")
    private boolean loadIdConfig(Context ctx, long firstLaunchTime, boolean checkUpdate) {
        JSONObject jsonIdConfig = ConfigManager.getJsonObject("platform_ad_id_config.json");
        if (jsonIdConfig == null) {
            StatAgent.logEvent(ctx, "ad_id_config_empty");
            return false;
        } else if (checkUpdate && TextUtils.equals(jsonIdConfig.toString(), lastIdConfigJson)) {
            return false;
        } else {
            lastIdConfigJson = jsonIdConfig.toString();
        }

        int newClientDays = jsonIdConfig.optInt("new_client_day", 3);
        // The 24L keeps the arithmetic in long. Example: with the default of 3 days the window is
        // 259,200,000 ms, so a first launch two days ago counts as a new user. An unset launch
        // time of 0 always counts as old.
        boolean newUser = System.currentTimeMillis() - firstLaunchTime < newClientDays * 24L * 60 * 60 * 1000L;
        if (newUser) {
            FirebaseAnalytics.getInstance(ctx).setUserProperty("ad_user", "fresh");
        } else {
            FirebaseAnalytics.getInstance(ctx).setUserProperty("ad_user", "old");
        }

        JSONObject jsonIds = jsonIdConfig.optJSONObject("id_config");
        if (jsonIds == null) {
            return false;
        }

        Iterator<String> placementKeyIterator = jsonIds.keys();

        // Cleared before refilling so keys dropped from the config stop resolving, though their ad
        // instances stay in adInstances.
        adIdsByPlacement.clear();

        while (placementKeyIterator.hasNext()) {
            String placementKey = placementKeyIterator.next();
            JSONObject jsonAdUnit = jsonIds.optJSONObject(placementKey);
            if (jsonAdUnit == null) {
                continue;
            }
            String adId = loadAdUnit(ctx, placementKey, jsonAdUnit, newUser);
            if (!TextUtils.isEmpty(adId)) {
                adIdsByPlacement.put(placementKey, adId);
            }
        }

        return true;
    }

    /* package */ void loadConfig(Context ctx, boolean checkUpdate) {
        // The id config is loaded first because the placements below resolve ad ids through
        // adIdsByPlacement; its return value feeds the change check further down.
        long firstLaunchTime = AdConfigReader.getPrefs(ctx).getLong("first_launch_time", 0L);
        boolean idConfigUpdate = loadIdConfig(ctx, firstLaunchTime, checkUpdate);

        JSONObject jsonAdConfig = ConfigManager.getJsonObject("platform_ad_config.json");
        if (jsonAdConfig == null) {
            StatAgent.logEvent(ctx, "ad_config_empty");
            return;
        }

        JSONObject jsonPlacements, jsonTimings;
        jsonPlacements = jsonAdConfig.optJSONObject("placements");
        jsonTimings = jsonAdConfig.optJSONObject("timings");
        // Both sections must be present; otherwise nothing is parsed and lastAdConfigJson is left
        // untouched.
        if (jsonPlacements == null || jsonTimings == null) {
            StatAgent.logEvent(ctx, "ad_config_abnormal");
            return;
        }

        // Skips only when checkUpdate is true, the ad config text is unchanged and the id config
        // did not change; a new id config forces a reparse because placement ad lists depend on
        // it.
        if (checkUpdate && TextUtils.equals(jsonAdConfig.toString(), lastAdConfigJson) && !idConfigUpdate) {
            return;
        } else {
            lastAdConfigJson = jsonAdConfig.toString();
        }

        Iterator<String> iterator = jsonPlacements.keys();
        while (iterator.hasNext()) {
            String placementKey = iterator.next();
            JSONObject jsonPlacement = jsonPlacements.optJSONObject(placementKey);
            if (jsonPlacement == null) {
                continue;
            }
            // Example: a value of 7 skips the placement until 604,800,000 ms have passed since
            // first launch. A skipped placement is not removed from placementConfigs.
            int enableAfterActiveDays = jsonPlacement.optInt("enable_after_active_days", 0);
            if (System.currentTimeMillis() - firstLaunchTime < enableAfterActiveDays * 24L * 60 * 60 * 1000L) {
                continue;
            }
            AdPlacement adPlacement = new AdPlacement();
            adPlacement.setName(placementKey);
            adPlacement.setMinShowCount(jsonPlacement.optInt("enable_after_show_times", 0));
            List<AdItem> adItems = parseAdList(jsonPlacement);
            // Placements whose ads all fail to resolve are not stored.
            if (!adItems.isEmpty()) {
                adPlacement.setAds(adItems);
                placementConfigs.put(placementKey, adPlacement);
            }
        }

        iterator = jsonTimings.keys();
        while (iterator.hasNext()) {
            String timingName = iterator.next();
            JSONObject jsonTiming = jsonTimings.optJSONObject(timingName);
            if (jsonTiming == null) {
                continue;
            }
            // A timing with a show object is treated as a show timing, and any load object it also
            // has is ignored.
            JSONObject jsonTimingShow = jsonTiming.optJSONObject("show");
            if (jsonTimingShow != null) {
                AdPlacementConfig adPlacementConfig = parseShowTiming(jsonTimingShow, timingName);
                timingConfigs.put(timingName, adPlacementConfig);
                continue;
            }
            JSONObject jsonTimingLoad = jsonTiming.optJSONObject("load");
            if (jsonTimingLoad != null) {
                LoadTiming loadTiming = parseLoadTiming(ctx, jsonTimingLoad, timingName);
                timingConfigs.put(timingName, loadTiming);
            }
        }
    }

    /**
     * Reads before_show_timings into fallbackKeys and after_show_timings into preloadKeys,
     * dropping empty names; a list that ends up empty is not assigned at all.
     */
    private AdPlacementConfig parseShowTiming(JSONObject jsonShowTiming, String timingName) {
        AdPlacementConfig adPlacementConfig = new AdPlacementConfig();
        adPlacementConfig.placement = jsonShowTiming.optString("placement");
        adPlacementConfig.delaySeconds = jsonShowTiming.optInt("home_delay_show", 0);
        jsonShowTiming.optInt("delay_show", 0);
        adPlacementConfig.waitSeconds = jsonShowTiming.optInt("show_timeout", 0);
        adPlacementConfig.name = timingName;

        JSONArray jsonBefores = jsonShowTiming.optJSONArray("before_show_timings");
        if (jsonBefores != null) {
            List<String> before_timings = new ArrayList<>();
            for (int i = 0; i < jsonBefores.length(); i++) {
                String name = jsonBefores.optString(i);
                if (!TextUtils.isEmpty(name)) {
                    before_timings.add(name);
                }
            }
            if (!before_timings.isEmpty()) {
                adPlacementConfig.fallbackKeys = before_timings;
            }
        }

        JSONArray jsonAfters = jsonShowTiming.optJSONArray("after_show_timings");
        if (jsonAfters != null) {
            List<String> after_timings = new ArrayList<>();
            for (int i = 0; i < jsonAfters.length(); i++) {
                String name = jsonAfters.optString(i);
                if (!TextUtils.isEmpty(name)) {
                    after_timings.add(name);
                }
            }
            if (!after_timings.isEmpty()) {
                adPlacementConfig.preloadKeys = after_timings;
            }
        }
        return adPlacementConfig;
    }

    /**
     * interval defaults to 15 and sequential to true. Entries in placement_config are checked in
     * order, and only the first whose network list is absent, empty or contains the current
     * network type is used. Scanning stops at that entry even if it has no placements object,
     * which leaves the timing without placements.
     */
    private LoadTiming parseLoadTiming(Context ctx, JSONObject jsonLoadTiming, String timingName) {
        LoadTiming loadTiming = new LoadTiming();
        loadTiming.name = timingName;
        loadTiming.interval = jsonLoadTiming.optInt("serial_timeout", 15);
        loadTiming.sequential = jsonLoadTiming.optBoolean("serial_continue_pull", true);

        List<PlacementConfig> placementConfigs = new ArrayList<>();
        JSONArray jsonPlacementConfigs = jsonLoadTiming.optJSONArray("placement_config");
        if (jsonPlacementConfigs != null) {
            String network = NetworkUtils.getNetworkType(ctx);

            for (int i = 0; i < jsonPlacementConfigs.length(); i++) {
                JSONObject jsonPlacementConfig = jsonPlacementConfigs.optJSONObject(i);
                if (jsonPlacementConfig == null) {
                    continue;
                }

                boolean matched = false;

                JSONArray jsonNetworks = jsonPlacementConfig.optJSONArray("network");
                if (null == jsonNetworks || jsonNetworks.length() <= 0) {
                    matched = true;
                } else {
                    for (int j = 0; j < jsonNetworks.length(); j++) {
                        if (network.equalsIgnoreCase(jsonNetworks.optString(j))) {
                            matched = true;
                            break;
                        }
                    }
                }

                if (!matched) {
                    continue;
                }

                JSONObject jsonPlacements = jsonPlacementConfig.optJSONObject("placements");
                if (jsonPlacements == null) {
                    break;
                }

                Iterator<String> iterator = jsonPlacements.keys();
                while (iterator.hasNext()) {
                    String placementId = iterator.next();
                    JSONArray jsonPriorities = jsonPlacements.optJSONArray(placementId);
                    // Qualified with the class name because the local list declared above has the
                    // same name; this reads the placements parsed earlier in loadConfig.
                    AdPlacement adPlacement = AdManager.placementConfigs.get(placementId);
                    if (jsonPriorities == null || adPlacement == null) {
                        continue;
                    }
                    List<AdItem> adItems = adPlacement.getAds();
                    if (adItems.isEmpty()) {
                        continue;
                    }

                    PlacementConfig placementConfig = new PlacementConfig();
                    placementConfig.placement = placementId;

                    // Each priority group lists 1-based positions in the placement's ads list.
                    // Example: ads [A, B, C] with priorities [[2, 1], [3]] give groups [[B, A],
                    // [C]]. A position of 0 or 4 is skipped, and a group left empty is dropped.
                    List<List<String>> networkGroups = new ArrayList<>();

                    // 当priorities为空数组时，所有广告作为一组
                    if (jsonPriorities.length() == 0) {
                        List<String> group = new ArrayList<>(adItems.size());
                        for (AdItem item : adItems) {
                            if (item.ad != null) {
                                group.add(item.ad.getAdId());
                            }
                        }
                        networkGroups.add(group);
                    } else {
                        for (int priority = 0; priority < jsonPriorities.length(); priority++) {
                            JSONArray adIds = jsonPriorities.optJSONArray(priority);
                            if (adIds != null) {
                                List<String> group = new ArrayList<>();
                                for (int p = 0; p < adIds.length(); p++) {
                                    int order = adIds.optInt(p, -1) - 1;
                                    if (order < 0 || order >= adItems.size()) {
                                        continue;
                                    }
                                    AdBase ad = adItems.get(order).ad;
                                    if (ad != null) {
                                        group.add(ad.getAdId());
                                    }
                                }
                                if (!group.isEmpty()) {
                                    networkGroups.add(group);
                                }
                            }
                        }
                    }
                    // When no group survives, adKeys stays unset, but the placement is still
                    // added.
                    if (!networkGroups.isEmpty()) {
                        placementConfig.adKeys = networkGroups;
                    }
                    placementConfigs.add(placementConfig);
                }

                break;
            }
        }

        // The timing's placements are assigned only when at least one placement was built.
        if (!placementConfigs.isEmpty()) {
            loadTiming.placements = placementConfigs;
        }
        return loadTiming;
    }

    /**
     * Each entry's key is an id config key, resolved to an ad id through adIdsByPlacement and then
     * to an instance in adInstances. Entries whose key, id or instance is missing are skipped, and
     * list order is kept, which the 1-based priority positions rely on.
     */
    private List<AdItem> parseAdList(JSONObject jsonPlacement) {
        List<AdItem> adItems = new ArrayList<>();
        JSONArray jsonList = jsonPlacement.optJSONArray("ads");
        if (jsonList != null) {
            for (int i = 0; i < jsonList.length(); i++) {
                JSONArray jsonItem = jsonList.optJSONArray(i);
                if (jsonItem != null) {
                    int adModeIndex = 0;
                    // The mode index is the optional second element of each [key, mode] pair and
                    // defaults to 0.
                    if (jsonItem.length() > 1) {
                        adModeIndex = jsonItem.optInt(1, 0);
                    }
                    if (jsonItem.length() <= 0) {
                        continue;
                    }
                    String key = jsonItem.optString(0);
                    if (TextUtils.isEmpty(key)) {
                        continue;
                    }

                    String adId = adIdsByPlacement.get(key);
                    if (TextUtils.isEmpty(adId)) {
                        continue;
                    }
                    AdBase ad = adInstances.get(adId);
                    if (ad != null) {
                        adItems.add(new AdItem(ad, adModeIndex));
                    }
                }
            }
        }
        return adItems;
    }

    /**
     * Runs at low priority on PriorityExecutor. Failures are swallowed, and because the preference
     * then stays empty, the next process start tries again.
     */
    private static class IdFetchTask implements Runnable, Prioritized {

        private Context appContext;

        private IdFetchTask(Context context) {
            appContext = context.getApplicationContext();
        }

        @Override
        public int getPriority() {
            return Priority.LOW.ordinal();
        }

        @SuppressLint("MissingPermission")
        @Override
        public void run() {
            try {
                // The raw advertising id is hashed with SHA-1 before it is stored or sent to
                // analytics.
                String advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(appContext).getId();
                String adId = NetworkUtils.sha1(advertisingId);
                if (!TextUtils.isEmpty(adId)) {
                    AdConfigReader.getPrefs(appContext).edit().putString("play_service_id", adId).apply();
                    FirebaseAnalytics.getInstance(appContext).setUserProperty("device_ad_id", adId);
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * A device is banned only when SDK_INT appears in ban_sdk_versions and either the brand equals
     * a ban_brands entry (ignoring case) or the lowercased model contains a ban_models entry. A
     * missing ban_sdk_versions makes getJSONArray throw, which is caught and gives false. Example:
     * SDK 28 with versions [27, 28], model "SM-G960F" and ban_models ["sm-g96"] gives true.
     */
    public static boolean isBannedDevice(String adConfigName) {
        if (TextUtils.isEmpty(adConfigName)) {
            return false;
        }

        boolean is_banned_sdk = false;
        int sdk = Build.VERSION.SDK_INT;
        String brand = Build.BRAND;
        JSONObject config = ConfigManager.getJsonObject(adConfigName);
        if (config != null) {
            try {
                JSONArray ban_sdk_versions = config.getJSONArray("ban_sdk_versions");
                if (ban_sdk_versions != null) {
                    for (int i = 0; i < ban_sdk_versions.length(); ++i) {
                        int version = ban_sdk_versions.getInt(i);
                        if (sdk == version) {
                            is_banned_sdk = true;
                            break;
                        }
                    }
                }

                if (is_banned_sdk) {
                    JSONArray ban_brands = config.optJSONArray("ban_brands");
                    if (ban_brands != null) {
                        for (int i = 0; i < ban_brands.length(); i++) {
                            String name = ban_brands.getString(i);
                            if (!TextUtils.isEmpty(name) && name.equalsIgnoreCase(brand)) {
                                return true;
                            }
                        }
                    }

                    String model = Build.MODEL;
                    if (!TextUtils.isEmpty(model)) {
                        model = model.toLowerCase(Locale.US);
                        JSONArray ban_models = config.optJSONArray("ban_models");
                        if (ban_models != null) {
                            for (int i = 0; i < ban_models.length(); i++) {
                                String name = ban_models.getString(i);
                                if (!TextUtils.isEmpty(name) && model.contains(name.toLowerCase(Locale.US))) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            } catch (JSONException ignored) {
            }
        }
        return false;
    }

    /**
     * startedCount is started minus stopped activities. activityStack holds activities in start
     * order while the app is in the foreground and is cleared when the count reaches zero.
     */
    private class ActivityTracker implements Application.ActivityLifecycleCallbacks {

        private LinkedList<Activity> activityStack;
        private int startedCount;
        private volatile boolean finishOnStop;

        private ActivityTracker() {
            activityStack = new LinkedList<>();
            startedCount = 0;
            finishOnStop = false;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // 没有已启动的Activity时直接打开的VungleActivity：记录数据并关闭
            if (startedCount == 0 && activity instanceof VungleActivity) {
                StatAgent.logEvent(activity.getApplicationContext(), "vungle_ad_illegal_show");
                try {
                    activity.finish();
                } catch (Throwable throwable) {
                    Crashlytics.logException(throwable);
                }
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedCount++;

            // The contains check keeps an activity from being added twice when it is stopped and
            // started again.
            if (!activityStack.contains(activity)) {
                activityStack.addLast(activity);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // When the count reaches zero the app has left the foreground. finishActivities must
            // run before the clear, because it walks the stack.
            startedCount--;
            if (startedCount == 0) {
                if (finishOnStop) {
                    finishActivities();
                    finishOnStop = false;
                }

                activityStack.clear();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            activityStack.remove(activity);
        }

        private void finishActivities() {
            // Walks from the newest activity to the oldest; a failing finish is logged and does
            // not stop the loop.
            for (int i = activityStack.size() - 1; i >= 0; i--) {
                try {
                    Activity activity = activityStack.get(i);
                    if (!activity.isFinishing()) {
                        activity.finish();
                    }
                } catch (Throwable e) {
                    Crashlytics.logException(e);
                }
            }
        }
    }
}
