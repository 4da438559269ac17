/*
 * Shows FAQ entries in an expandable list, with an email-support view added as a footer. The data
 * comes first from the remote "faq" config, chosen by full locale, then by language, then by a
 * "default" entry. If that yields nothing, the static faqConfig from an earlier asset load is
 * used. Failing both, FaqLoader reads a bundled asset on the single background executor and posts
 * showFaq back to the UI thread. The "type" extra, "general" when absent, is passed to FaqAdapter.
 */
package com.lorvevel.turkeyvpn.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import co.mellevel.lib.config.VpnConfigUtils;
import co.mellevel.lib.stat.config.ConfigManager;
import co.mellevel.lib.stat.executor.Prioritized;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.SingleThreadExecutor;

import com.lorvevel.turkeyvpn.R;
import com.lorvevel.turkeyvpn.adapter.FaqAdapter;
import com.lorvevel.turkeyvpn.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONObject;

public class FaqActivity extends BaseActivity {

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.email_support_btn:
                    AppUtils.sendSupportEmail(FaqActivity.this);
                    break;
            }
        }
    };

    /**
     * Static, so an FAQ loaded from assets outlives this activity and later openings skip the
     * loader.
     */
    private static JSONObject faqConfig;

    private void showFaq(JSONObject faqConfig) {
        // This layout is added with addFooterView below, so it appears after the entries.
        View header = getLayoutInflater().inflate(R.layout.faq_list_header_view, null);
        ImageView emailSupport = header.findViewById(R.id.email_support_btn);
        emailSupport.setOnClickListener(clickListener);

        String type = getIntent().getStringExtra("type");
        if (type == null) {
            type = "general";
        }

        ExpandableListView listView = findViewById(R.id.faq_list);
        boolean rtl = getResources().getBoolean(R.bool.enable_rtl);
        // 16 dp converted to pixels; for example, a density of 2.0 gives 32 px.
        int padding = (int) (getResources().getDisplayMetrics().density * 16);

        // With RTL enabled, the list and header paddings swap sides to mirror the left-to-right
        // layout.
        if (rtl) {
            listView.setPadding(0, 0, padding, 0);
            header.setPadding(padding, 0, 0, 0);
        } else {
            listView.setPadding(padding, 0, 0, 0);
            header.setPadding(0, 0, padding, 0);
        }

        listView.addFooterView(header);
        FaqAdapter adapter = new FaqAdapter(FaqActivity.this, type, faqConfig);
        listView.setAdapter(adapter);
    }

    private JSONObject loadFaqConfig() {
        JSONObject config = null;
        try {
            JSONObject faqConfig = ConfigManager.getRemoteJson("faq");
            if (faqConfig == null) {
                return null;
            }

            String locale = Locale.getDefault().toString();
            // For example, "pt_BR" gives the lang "pt", and the keys are tried as "pt_BR", then
            // "pt", then "default".
            String lang = locale.split("_")[0];

            if (faqConfig.has(locale)) {
                config = faqConfig.getJSONObject(locale);
            } else if (faqConfig.has(lang)) {
                config = faqConfig.getJSONObject(lang);
            } else {
                // A missing "default" key throws a JSONException, which is caught below, so the
                // method returns null and onCreate falls back.
                config = faqConfig.getJSONObject("default");
            }
        } catch (Exception e) {
        }

        return config;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        JSONObject config = loadFaqConfig();

        // The remote config takes precedence over the cached asset, so a remote "faq" entry
        // applies even after an asset has been loaded.
        if (config != null) {
            showFaq(config);
        } else if (faqConfig != null) {
            showFaq(faqConfig);
        } else {
            SingleThreadExecutor.getInstance().execute(new FaqLoader(this));
        }
    }

    // Reads the bundled FAQ asset matching the device language.
    private static class FaqLoader implements Runnable, Prioritized {
        private WeakReference<FaqActivity> activityRef;
        private Priority priority = Priority.IMMEDIATE;

        FaqLoader(FaqActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public int getPriority() {
            return priority.ordinal();
        }

        @Override
        public void run() {
            if (activityRef.get() != null) {
                try {

                    if ("ru".equalsIgnoreCase(Locale.getDefault().getLanguage())) {
                        faqConfig = new JSONObject(VpnConfigUtils.readAssetText(activityRef.get(), "configs/faq_ru.json"));
                    } else if ("in".equalsIgnoreCase(Locale.getDefault().getLanguage())) {
                        faqConfig = new JSONObject(VpnConfigUtils.readAssetText(activityRef.get(), "configs/faq_in.json"));
                    } else if("ar".equalsIgnoreCase(Locale.getDefault().getLanguage())){
                        faqConfig = new JSONObject(VpnConfigUtils.readAssetText(activityRef.get(), "configs/faq_ar.json"));
                    }else {
                        faqConfig = new JSONObject(VpnConfigUtils.readAssetText(activityRef.get(), "configs/faq_default.json"));
                    }

                } catch (Throwable e) {
                    // Any read or parse failure leaves the static field null, so nothing is shown
                    // and the next opening runs the loader again.
                    faqConfig = null;
                }
            }

            // The activity is checked again because it may have been collected while the asset was
            // being read.
            if (faqConfig != null && activityRef.get() != null) {
                activityRef.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activityRef.get().showFaq(faqConfig);
                    }
                });
            }
        }
    }
}
