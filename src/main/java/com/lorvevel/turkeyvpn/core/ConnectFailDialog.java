/*
 * Builds a dialog shown after a failed connection and reports the user's choice to a listener. The
 * dialog takes its three texts from a stored popup config, which the constructor reads once. If
 * the config or any of its texts is missing, the dialog is marked unshowable and show() does
 * nothing. Each successful show logs an event and adds one to a stored counter. The two buttons
 * dismiss first, then call the listener, then log a click event.
 */
package com.lorvevel.turkeyvpn.core;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import co.mellevel.lib.stat.StatAgent;

import com.crashlytics.android.Crashlytics;

import com.lorvevel.turkeyvpn.R;
import com.lorvevel.turkeyvpn.util.AppPrefs;
import com.lorvevel.turkeyvpn.util.AppSettings;

import org.json.JSONObject;

public class ConnectFailDialog extends AppCompatDialog implements View.OnClickListener {

    private ConnectFailListener listener;
    //文案未配置时不显示
    private boolean canShow = true;

    public ConnectFailDialog(Context context) {
        super(context, R.style.MissionDialog);
        setContentView(R.layout.dialog_promo_layout);
        setupViews();
    }

    private void setupViews() {
        TextView tvGuideLabel = findViewById(R.id.tv_guide_text);
        TextView tvPositive = findViewById(R.id.tv_positive);
        TextView tvNeutral = findViewById(R.id.tv_neutral);
        ImageView ivClose = findViewById(R.id.img_close);

        // Returning early skips wiring listeners and texts, and show() relies on canShow being
        // false so the bare layout is never displayed.
        JSONObject data = AppPrefs.getConnectFailPopupConfig(getContext());
        if (data == null) {
            canShow = false;
            return;
        }
        String guide = data.optString("guide_text");
        String positiveText = data.optString("positive_text");
        // The neutral button's text is read from the "negative_text" key.
        String neutralText = data.optString("negative_text");
        if (TextUtils.isEmpty(guide) || TextUtils.isEmpty(positiveText) || TextUtils.isEmpty(neutralText)) {
            canShow = false;
            return;
        }

        if (ivClose != null) {
            ivClose.setOnClickListener(this);
        }

        if (tvNeutral != null) {
            tvNeutral.setOnClickListener(this);
            tvNeutral.setText(neutralText);
        }

        if (tvPositive != null) {
            tvPositive.setOnClickListener(this);
            tvPositive.setText(positiveText);
        }

        if (tvGuideLabel != null) {
            tvGuideLabel.setText(guide);
        }
    }

    @Override
    public void dismiss() {
        // Any throwable from the platform dismiss is swallowed, so onClick still goes on to the
        // listener call and the logging after it.
        try {
            super.dismiss();
        } catch (Throwable ignore) {
        }

    }

    @Override
    public void onClick(View v) {
        // The close icon only dismisses: it calls no listener and logs nothing.
        if (v.getId() == R.id.img_close) {
            dismiss();
        } else if (v.getId() == R.id.tv_neutral) {
            dismiss();
            if (listener != null) {
                listener.onRetry();
            }
            StatAgent.logEvent(getContext(), "vpn_6_connect_fail_popup_retry");
        } else if (v.getId() == R.id.tv_positive) {
            dismiss();
            if (listener != null) {
                listener.onUpgrade();
            }
            StatAgent.logEvent(getContext(), "vpn_6_connect_fail_popup_upgrade");
        }
    }

    @Override
    public void show() {
        if (canShow) {
            // Showing, logging and the counter update share one try block. If super.show() throws,
            // neither the event nor the count increment happens, and the failure goes to
            // Crashlytics.
            try {
                super.show();
                StatAgent.logEvent(getContext(), "vpn_6_connect_fail_popup_show");
                int count = AppSettings.getConnectFailPopupCount(getContext());
                AppSettings.setConnectFailPopupCount(getContext(), count + 1);
            } catch (Throwable t) {
                Crashlytics.logException(t);
            }
        }
    }

    public interface ConnectFailListener {

        void onRetry();

        void onUpgrade();
    }

    public void setListener(ConnectFailListener listener) {
        this.listener = listener;
    }
}
