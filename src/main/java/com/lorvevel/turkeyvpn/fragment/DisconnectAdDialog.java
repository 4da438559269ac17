/*
 * Confirms a VPN disconnect in a dialog and, for non-VIP users, fills the space above its buttons
 * with a native ad for the "will_disconnect" timing. onViewCreated stores the root layout and
 * shared layout params, then onStart asks AdShow for an ad and passes native ones to showAd.
 * showAd renders the ad by its type, anchors a close button and installs a click listener that
 * sets the click flags. onResume reads those flags to show a fresh ad or clear the old one, and
 * onStop reloads the current ad. Exit reports an event and disconnects; any dismissal re-enables
 * the activity's connect button.
 */
package com.lorvevel.turkeyvpn.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.DialogFragment;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.AdShow;
import co.mellevel.lib.ad.ResIds;
import co.mellevel.lib.ad.core.AdBase;
import co.mellevel.lib.ad.core.AdEventAdapter;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.BaseNativeAd;
import co.mellevel.lib.ad.nativead.FacebookNativeAd;
import co.mellevel.lib.ad.nativead.HomeNativeAd;
import co.mellevel.lib.ad.nativead.ImageLoadListener;
import co.mellevel.lib.config.UserSession;

import com.crashlytics.android.Crashlytics;
import com.lorvevel.turkeyvpn.R;
import com.lorvevel.turkeyvpn.activity.VpnMainActivity;

import java.util.HashMap;
import java.util.Map;

public class DisconnectAdDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Root view from onViewCreated; it is null until then, and onStart, onResume and onStop return
     * early while it is null.
     */
    private ConstraintLayout container;
    private ConstraintLayout.LayoutParams layoutParams;
    private ConstraintLayout nativeAdLayout;
    private ContentLoadingProgressBar progressBar;
    private TextView actionButton;
    private TextView titleView;
    private TextView descriptionView;
    private ImageView adImage;
    private VpnMainActivity activity;
    /**
     * Ad currently on screen; showAd assigns it and releases the previous one, and onDestroy tears
     * it down.
     */
    private BaseNativeAd currentAd;
    private ImageView closeButton;
    /**
     * True while the shown ad is unclicked and Exit has not been pressed; onStop reloads the ad
     * only while this is true.
     */
    private boolean adPending = true;
    /**
     * Both flags are set together by every click listener and cleared each time showAd renders a
     * new ad.
     */
    private boolean hasClickedAd = false;
    private boolean showAdOnResume = false;

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Cancel only closes the dialog and leaves the VPN running.
        if (viewId == R.id.buttonCancel) {
            try {
                dismissAllowingStateLoss();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        } else if (viewId == R.id.buttonExit) {
            // Cleared before dismissing so a later onStop does not reload the ad.
            adPending = false;
            VpnAgent agent = VpnAgent.getInstance(activity);
            Map<String, String> disconnectArgs = new HashMap<>();
            // The tag is "ipsec" only for that exact protocol; any other value, including null, is
            // reported as "ov".
            if (TextUtils.equals(agent.getProtocol(), "ipsec")) {
                disconnectArgs.put("protocol", "ipsec");
            } else {
                disconnectArgs.put("protocol", "ov");
            }
            agent.reportEvent("vpn_5_disconnect", disconnectArgs);
            agent.onConnectFailed();
            activity.onVpnDisconnected();

            try {
                dismissAllowingStateLoss();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }

        } else if (viewId == R.id.closeButton) {
            // Removes the ad views and the close button itself, leaving only the dialog's fixed
            // views.
            removeExtraViews();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default dialog theme and drops only the title.
        setStyle(STYLE_NO_TITLE, 0);
        // The cast throws ClassCastException if the host is not a VpnMainActivity.
        activity = (VpnMainActivity) getActivity();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Touches outside the dialog do not cancel it, so the user has to pick a button.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Width is applied on show, when the window exists. If the fraction resolves to
                // 0.9 on a 1080 px wide screen, the width becomes 972 px.
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                Window window = ((Dialog) dialog).getWindow();
                if (window != null) {
                    layoutParams.copyFrom(window.getAttributes());

                    DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                    float fraction = activity.getResources().getFraction(R.fraction.cancel_server_update_dialog_width, 1, 1);
                    layoutParams.width = (int) (metrics.widthPixels * fraction);
                    // A null background removes the window's default frame so only the layout's
                    // own background is drawn.
                    window.setBackgroundDrawable(null);
                    window.setAttributes(layoutParams);
                }
            }

        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the dialog attaches the view itself.
        return inflater.inflate(R.layout.fragment_disconnection_ad, container, false);
    }

    @Override
    public void onDestroy() {
        // Release the ad and clear its listeners
        if (currentAd != null) {
            currentAd.release();
            currentAd.setIconListener(null);
            currentAd.setImageListener(null);
            currentAd.setListener(null);
        }
        // After the generic release, each SDK-specific type also gets its own teardown call.
        if (currentAd instanceof AdmobNativeAd) {
            ((AdmobNativeAd) currentAd).destroyNativeAd();
        } else if (currentAd instanceof FacebookNativeAd) {
            ((FacebookNativeAd) currentAd).releaseAd(true);
        }

        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs for Cancel, Exit and any other dismissal.
        activity.enableConnectButton();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (container == null) return;

        if (showAdOnResume) {
            // A new ad is requested only after a click, for non-VIP users, and only when one is
            // ready for this timing.
            if (hasClickedAd && !UserSession.isVip() && AdShow.hasReadyAd("will_disconnect")) {
                VpnAgent agent = VpnAgent.getInstance(activity);
                String country = null;
                if (agent.isVpnRunning() && agent.getCurrentServer() != null) {
                    country = agent.getCurrentServer().flag;
                }
                AdShow.Builder builder = new AdShow.Builder(activity);
                builder.setScene(country);
                builder.setTimings("will_disconnect");
                // Keeps the "full_home" ad id out of this request.
                builder.blockIds(new String[]{"full_home"});
                AdBase readyAd = builder.build().showAd();

                // The return keeps the new ad on screen; if showAd throws, execution falls through
                // and the views are cleared.
                if (readyAd instanceof BaseNativeAd) {
                    try {
                        showAd((BaseNativeAd) readyAd);
                        return;
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
            }

            // Reached after a click when no replacement ad could be shown, so the clicked ad's
            // views go.
            removeExtraViews();
        }
    }

    @Override
    public void onStart() {

        try {
            // super.onStart() is where the dialog window is shown.
            super.onStart();
        } catch (Exception e) {
            // The dialog could not be shown, so disconnect right away
            VpnAgent agent = VpnAgent.getInstance(activity);
            Map<String, String> disconnectArgs = new HashMap<>();
            if (TextUtils.equals(agent.getProtocol(), "ipsec")) {
                disconnectArgs.put("protocol", "ipsec");
            } else {
                disconnectArgs.put("protocol", "ov");
            }
            agent.reportEvent("vpn_5_disconnect", disconnectArgs);
            agent.onConnectFailed();
            activity.onVpnDisconnected();

            try {
                dismissAllowingStateLoss();
            } catch (Exception ce) {
                Crashlytics.logException(ce);
            }
            return;
        }

        if (container == null) return;
        // VIP users see the dialog without an ad.
        if (UserSession.isVip()) return;

        try {
            VpnAgent agent = VpnAgent.getInstance(activity);
            // Country stays null when the VPN is down or there is no current server.
            String country = null;
            if (agent.isVpnRunning() && agent.getCurrentServer() != null) {
                country = agent.getCurrentServer().flag;
            }
            AdShow.Builder builder = new AdShow.Builder(activity);
            builder.setScene(country);
            builder.setTimings("will_disconnect");
            builder.blockIds(new String[]{"full_home"});
            AdBase readyAd = builder.build().showAd();

            // Only native ads are rendered here; any other result leaves the ad area empty.
            if (readyAd instanceof BaseNativeAd) {
                showAd((BaseNativeAd) readyAd);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            // Drops any half-built ad views after an error.
            removeExtraViews();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (container == null) return;

        VpnAgent agent = VpnAgent.getInstance(activity);
        // Reloads only while the VPN runs and the shown ad has not been clicked.
        if (agent.isVpnRunning() && adPending && currentAd != null) {
            currentAd.load();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout's root must be a ConstraintLayout, or this cast throws.
        this.container = (ConstraintLayout) view;

        view.findViewById(R.id.buttonCancel).setOnClickListener(this);
        view.findViewById(R.id.buttonExit).setOnClickListener(this);
        // These shared params are reused for every ad layout added to the container, placing
        // each one above R.id.divider.
        layoutParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomToTop = R.id.divider;
        // The connect button is re-enabled here and again in onDismiss.
        activity.enableConnectButton();
    }

    /**
     * Reuses one lazily created ImageView and pins it to the top-left of the view with the given
     * id. At density 3.0 the top margin is 48 px and the side margins are 24 px.
     */
    private void placeCloseButton(int viewId) {
        if (closeButton == null) {
            closeButton = new ImageView(activity);
            closeButton.setImageResource(R.drawable.ic_close_gray_24dp);
            closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            closeButton.setId(R.id.closeButton);
            closeButton.setOnClickListener(this);
        }

        // The button is detached first because addView throws if a child still has a parent.
        container.removeView(closeButton);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topToTop = viewId;
        params.leftToLeft = viewId;
        params.startToStart = viewId;

        float density = activity.getResources().getDisplayMetrics().density;
        params.topMargin = (int) (16 * density);
        params.leftMargin = params.rightMargin = (int) (8 * density);
        container.addView(closeButton, params);

    }

    // Removes every child except the dialog's own fixed views
    private void removeExtraViews() {
        // Removing a child shifts later indices, so after each removal the method recurses and
        // breaks, restarting the scan at index 0 until no extra child remains.
        for (int index = 0; index < container.getChildCount(); index++) {
            View child = container.getChildAt(index);
            if (child.getId() != R.id.buttonSeparator
                    && child.getId() != R.id.adTagView
                    && child.getId() != R.id.divider
                    && child.getId() != R.id.buttonCancel
                    && child.getId() != R.id.buttonExit
            ) {
                container.removeViewAt(index);
                removeExtraViews();
                break;
            }
        }
    }

    private void showAd(BaseNativeAd ad) {
        // The previous ad is released before another replaces it, even when the new ad is of a
        // different type.
        if (currentAd != null) {
            currentAd.release();
        }

        if (ad instanceof AdmobNativeAd) {
            removeExtraViews();
            AdmobNativeAd admobNativeAd = (AdmobNativeAd) ad;

            // The AdmobNativeAd inflates its own layout into the container, and the close button
            // is anchored to its root view.
            admobNativeAd.show(container, R.layout.admob_native_ad_quiet_ec_bottom, layoutParams);
            placeCloseButton(ResIds.admobRootView);

            // Dismissing this ad triggers a reload, and a click only sets the flags.
            ad.setListener(new AdEventAdapter() {
                @Override
                public void onDismissed() {
                    super.onDismissed();
                    ad.setListener(null);
                    ad.load();
                }

                @Override
                public void onClick() {
                    super.onClick();
                    hasClickedAd = true;
                    showAdOnResume = true;
                    adPending = false;
                }
            });
            // Each render resets the flags, so the new ad counts as pending and unclicked.
            currentAd = ad;
            hasClickedAd = false;
            showAdOnResume = false;
            adPending = true;
            return;
        } else if (ad instanceof FacebookNativeAd) {
            removeExtraViews();
            FacebookNativeAd fbNativeAd = (FacebookNativeAd) ad;
            fbNativeAd.attachAdView(container, R.layout.fb_native_ad_quiet_ec_bottom, layoutParams);
            placeCloseButton(ResIds.fbRootView);

            // For this type, a click also unhooks the listener and reloads the ad right away.
            ad.setListener(new AdEventAdapter() {
                @Override
                public void onClick() {
                    super.onClick();
                    hasClickedAd = true;
                    showAdOnResume = true;
                    adPending = false;
                    ad.setListener(null);
                    ad.load();
                }
            });

            currentAd = ad;
            hasClickedAd = false;
            showAdOnResume = false;
            adPending = true;
            return;
        }

        // The generic layout and its child views are inflated once and cached for later ads.
        if (nativeAdLayout == null) {
            nativeAdLayout = (ConstraintLayout) activity.getLayoutInflater().inflate(R.layout.layout_ad_native_quiet_ec_bottom, null);
            progressBar = nativeAdLayout.findViewById(R.id.progressBar);
            adImage = nativeAdLayout.findViewById(R.id.adImage);
            titleView = nativeAdLayout.findViewById(R.id.titleView);
            descriptionView = nativeAdLayout.findViewById(R.id.descriptionView);
            actionButton = nativeAdLayout.findViewById(R.id.actionButton);
        }
        // Attaches the layout only if it is not already in the container, so a repeat call just
        // refreshes its content.
        if (container.indexOfChild(nativeAdLayout) == -1) {
            removeExtraViews();
            container.addView(nativeAdLayout, layoutParams);
            placeCloseButton(R.id.recommended_list);
        }

        progressBar.setVisibility(View.INVISIBLE);
        actionButton.setVisibility(View.VISIBLE);
        titleView.setText(ad.headline);
        descriptionView.setText(ad.body);
        // A HomeNativeAd whose target app is already installed shows "View" instead of its call to
        // action.
        if (ad instanceof HomeNativeAd && ((HomeNativeAd) ad).isTargetAppInstalled()) {
            actionButton.setText("View");
        } else {
            actionButton.setText(ad.callToAction);
        }
        Bitmap bitmap = ad.image;
        // A recycled bitmap cannot be drawn, so it takes the URL path instead.
        if (bitmap != null && !bitmap.isRecycled()) {
            adImage.setImageBitmap(ad.image);
        } else {
            String url = ad.imageUrl;
            if (TextUtils.isEmpty(url)) {
                adImage.setImageResource(R.drawable.ic_ad_image_default);
            } else {
                // Shows a placeholder until the image loads; the callback updates the image only
                // if this ad is still the current one.
                adImage.setImageResource(R.drawable.ic_ad_image_portrait);
                ad.setImageListener(new ImageLoadListener() {
                    @Override
                    public void onBitmapLoaded(BaseNativeAd ad, Bitmap bitmap) {
                        if (currentAd != null &&
                                currentAd == ad) {
                            adImage.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }
        // Registers the layout with the ad so the ad's click handling is wired to it.
        ad.registerView(nativeAdLayout);

        // On click, the ad is released, the button is swapped for a progress bar and the flags are
        // set. The listener is then removed before reloading so a stale click is not handled
        // twice.
        ad.setListener(new AdEventAdapter() {
            @Override
            public void onClick() {
                super.onClick();
                ad.release();
                actionButton.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                hasClickedAd = true;
                showAdOnResume = true;
                adPending = false;
                ad.setListener(null);
                ad.load();

            }
        });

        hasClickedAd = false;
        showAdOnResume = false;
        adPending = true;
        currentAd = ad;
    }
}
