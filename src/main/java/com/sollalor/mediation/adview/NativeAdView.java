/*
 * Container that loads a mediated native ad and shows a shimmer placeholder while it loads. XML
 * attributes set the unit ids, network priority, start delay, reload count, test mode and layouts.
 * With isLoadOnInit, loading starts timeDelay ms after construction. isAdLoading stops overlapping
 * loads, and isAdLoaded decides whether the placeholder replaces what is shown. The load callbacks
 * forward to an outside listener, keep the returned view and wire its disconnect button. showAds
 * fades a view out and then swaps it in.
 */
package com.sollalor.mediation.adview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.mellevel.lib.VpnAgent;

import com.sollalor.mediation.nativead.MediationNativeAd;
import com.sollalor.mediation.nativead.NativeAdListener;
import com.sollalor.mediation.nativead.NativeAdUnit;
import com.sollalor.mediation.network.admob.GANAdOptions;
import com.lorvevel.turkeyvpn.R;
import com.lorvevel.turkeyvpn.activity.VpnMainActivity;

public class NativeAdView extends FrameLayout {
	/**
	 * Stays 0 when the view is built without attrs; with attrs the default read is 500 ms.
	 */
	private int timeDelay = 0;
	private boolean isLoadOnInit = true;
	private boolean isTestMode = false;
	private String ganUnitId = "";
	private String gabUnitId = "";
	private String fanUnitId = "";
	private String priority = "";
	/**
	 * These defaults hold only when attrs is null.
	 */
	private int templateLayout = R.layout.gan_ad_media_layout;
	private int shimmerLayout = R.layout.gan_ad_media_shimmer_layout;
	private NativeAdListener listener;
	private int numberReload = 0;
	private AlertDialog dialog;
	private View adView;
	private View loadingView;
	private boolean isAdLoaded = false;
	private boolean isAdLoading = false;

	public NativeAdView(@NonNull Context context) {
		this(context, null);
	}

	public NativeAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NativeAdView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(attrs);
	}

	private void init(@Nullable AttributeSet attrs) {
		if (attrs != null) {
			TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.nativeView, 0, 0);
			// getString gives null for an attribute that is not set, replacing the empty defaults.
			gabUnitId = typedArray.getString(R.styleable.nativeView_gabUnitId);
			ganUnitId = typedArray.getString(R.styleable.nativeView_ganUnitId);
			fanUnitId = typedArray.getString(R.styleable.nativeView_fanUnitId);
			priority = typedArray.getString(R.styleable.nativeView_priority);
			timeDelay = typedArray.getInt(R.styleable.nativeView_timeDelay, 500);
			isLoadOnInit = typedArray.getBoolean(R.styleable.nativeView_isLoadOnInit, true);
			// Handed to the mediation object before each load.
			numberReload = typedArray.getInt(R.styleable.nativeView_numberReload, 0);
			isTestMode = typedArray.getBoolean(R.styleable.nativeView_isTestMode, false);
			templateLayout = typedArray.getResourceId(R.styleable.nativeView_templateType, R.layout.gan_ad_media_layout);
			shimmerLayout = typedArray.getResourceId(R.styleable.nativeView_shimmerType, R.layout.gan_ad_media_shimmer_layout);

			typedArray.recycle();
		}

		if (!isLoadOnInit) {
			return;
		}

		// The load runs from the view's message queue after the delay.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				loadNativeAd();
			}
		}, timeDelay);
	}

	public void setDialog(AlertDialog dialog) {
		this.dialog = dialog;
	}

	public void loadNativeAd() {
		// The flag is cleared only in onAdLoaded and onAdFailedToLoad, so until one of them fires,
		// further calls return here.
		if (isAdLoading) {
			return;
		}

		isAdLoading = true;

		// The placeholder is inflated once and reused on later loads.
		if(loadingView == null) {
			loadingView = LayoutInflater.from(getContext()).inflate(shimmerLayout, null);
		}

		initDisconnectBtn(loadingView);

		// When an ad is already shown, a reload keeps it on screen instead of swapping in the
		// placeholder.
		if(!isAdLoaded) {
			removeAllViews();
			addLoadingView();
		}

		GANAdOptions.Builder ganAdOptions = new GANAdOptions.Builder()
				.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
				.setTemplateLayout(templateLayout);
		// In test mode the unit id set on the builder above stays; otherwise ganUnitId replaces
		// it.
		if (!isTestMode) {
			ganAdOptions.setAdUnitId(ganUnitId);
		}

		MediationNativeAd.Builder builder = new MediationNativeAd.Builder(getContext())
				.setGANOptions(ganAdOptions.build());
		// An empty or null priority leaves the builder's own order.
		if (!TextUtils.isEmpty(priority)) {
			builder.setPriority(priority);
		}
		final MediationNativeAd nativeAd = builder.build();
		nativeAd.setListener(new NativeAdListener() {
			@Override
			public void onAdLoaded(NativeAdUnit nativeAdUnit, View adView) {
				if (listener != null) {
					listener.onAdLoaded(nativeAdUnit, adView);
				}
				// The view is kept for the next load and for showAds.
				NativeAdView.this.adView = adView;
				initDisconnectBtn(NativeAdView.this.adView);
				isAdLoaded = true;
				isAdLoading = false;
			}

			@Override
			public void onAdFailedToLoad(NativeAdUnit nativeAdUnit, View adView, String errorMessage, int errorCode) {
				if (listener != null) {
					listener.onAdFailedToLoad(nativeAdUnit, adView, errorMessage, errorCode);
				}
				// A failure also stores the view it is given, which may be null.
				NativeAdView.this.adView = adView;
				initDisconnectBtn(NativeAdView.this.adView);
				isAdLoaded = false;
				isAdLoading = false;
			}

			@Override
			public void onAdImpression(NativeAdUnit nativeAdUnit) {
				if (listener != null) {
					listener.onAdImpression(nativeAdUnit);
				}
			}

			@Override
			public void onAdClicked(NativeAdUnit nativeAdUnit) {
				if (listener != null) {
					listener.onAdClicked(nativeAdUnit);
				}
			}
		});
		nativeAd.setNumberReload(numberReload);
		// Passes the view from the previous result, null on the first load.
		nativeAd.load(adView);
	}

	private void initDisconnectBtn(View adView){
		// A failure after every network comes with no view.
		if (adView == null) return;
		View btnDisconnectVpn = adView.findViewById(R.id.btn_disconnect_vpn);
		if (btnDisconnectVpn != null) {
			btnDisconnectVpn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Outside VpnMainActivity, the button reports a failed connection and
					// dismisses the dialog if one was set; inside it, the activity shows its
					// disconnect ads.
					if (!(getContext() instanceof VpnMainActivity)) {
						VpnAgent.getInstance(getContext()).onConnectFailed();
						if (dialog == null) return;
						dialog.dismiss();
						return;
					}

					((VpnMainActivity) getContext()).showDisconnectAds();
				}
			});
		}
	}

	public boolean isAdLoaded() {
		return isAdLoaded;
	}

	public void setNativeAdListener(NativeAdListener listener) {
		this.listener = listener;
	}

	/**
	 * Exceptions from clearing children are swallowed; this override also serves the internal
	 * calls.
	 */
	@Override
	public void removeAllViews() {
		try {
			super.removeAllViews();
		} catch (Exception ignored) {
		}
	}

	/**
	 * The placeholder is re-added beneath, and the ad is centered on top, since later FrameLayout
	 * children draw above.
	 */
	private void addAdView(View view){
		removeAllViews();
		addLoadingView();
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		addView(view, layoutParams);
		view.setVisibility(VISIBLE);
		// Restores the opacity that showAds faded to zero, over 500 ms.
		view.animate().alpha(1f).setDuration(500).setListener(null).start();
	}

	public void addLoadingView(){
		// loadingView is created by loadNativeAd, so this needs a load to have started first.
		addView(loadingView);
	}

	public void showAds(View view) {
		// The view fades to zero over 500 ms; then the stored adView is hidden and the view is
		// swapped in. adView must be set by then.
		view.animate().alpha(0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				adView.setVisibility(INVISIBLE);
				addAdView(view);
			}
		}).start();
	}
}
