/*
 * Shows a Google unified native ad in a template layout. The template comes from the templateType
 * attribute or from setTemplateType. addNativeLayout inflates it and caches the title, body,
 * call-to-action, icon, media and disconnect views. setNativeAd binds an ad's fields into them and
 * registers them with the ad view. The cached views come from the current template, so
 * setTemplateType drops earlier bindings until setNativeAd is called again.
 */
package com.sollalor.mediation.adview;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.github.florent37.viewanimator.ViewAnimator;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.lorvevel.turkeyvpn.R;

public class GANNativeView extends FrameLayout {

	private UnifiedNativeAd nativeAd;
	private UnifiedNativeAdView nativeAdView;
	private TextView nativeTitle;
	private TextView nativeBody;
	private TextView nativeCTA;
	private ImageView nativeIcon;
	private MediaView nativeMediaView;
	private View btnDisconnectVpn;
	private int templateType;

	public GANNativeView(@NonNull Context context) {
		this(context, null);
	}

	public GANNativeView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	public GANNativeView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context, attrs);
	}

	public UnifiedNativeAdView getNativeAdView() {
		return nativeAdView;
	}

	public View getBtnDisconnectVpn() {
		return btnDisconnectVpn;
	}

	/**
	 * True only when a store name is present and the advertiser is empty, for example a store name
	 * with a null advertiser.
	 */
	private boolean adHasOnlyStore(UnifiedNativeAd nativeAd) {
		String store = nativeAd.getStore();
		String advertiser = nativeAd.getAdvertiser();
		return !TextUtils.isEmpty(store) && TextUtils.isEmpty(advertiser);
	}

	public void setNativeAd(UnifiedNativeAd nativeAd) {
		this.nativeAd = nativeAd;

		NativeAd.Image icon = nativeAd.getIcon();
		String cta = nativeAd.getCallToAction();
		String title = nativeAd.getHeadline();
		String body = nativeAd.getBody();

		// Registering these views tells the SDK which ones show the headline, action and media.
		nativeAdView.setCallToActionView(nativeCTA);
		nativeAdView.setHeadlineView(nativeTitle);
		nativeAdView.setMediaView(nativeMediaView);

		nativeTitle.setText(title);
		nativeCTA.setText(cta);

		//Set the icon (app icon) if it's included in the ad
		if (icon != null) {
			nativeIcon.setVisibility(VISIBLE);
			nativeIcon.setImageDrawable(icon.getDrawable());
		} else {
			nativeIcon.setVisibility(GONE);
		}

		// A template may lack a body view; then the body text is not shown.
		if (nativeBody != null) {
			nativeBody.setText(body);
			nativeAdView.setBodyView(nativeBody);
		}

		// The ad is attached last, after its asset views are set and filled.
		nativeAdView.setNativeAd(nativeAd);

		// The call-to-action swings for 700 ms after a 500 ms delay.
		ViewAnimator.animate(nativeCTA)
				.swing()
				.duration(700)
				.startDelay(500)
				.start();

		// The container becomes visible only once an ad is bound.
		setVisibility(VISIBLE);
	}

	public void setTemplateType(int templateType) {
		this.templateType = templateType;
		// The old template is removed first, so only one layout child remains.
		removeAllViews();
		addNativeLayout();
	}

	/**
	 * Needs a prior setNativeAd, since nativeAd starts out null.
	 */
	public void destroyNativeAd() {
		nativeAd.destroy();
	}

	private void initView(Context context, @Nullable AttributeSet attrs) {
		// When attrs is null, the attributes fall back to their defaults.
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.nativeView, 0, 0);

		try {
			//Default native ad of ganSDK is media view
			templateType = typedArray.getResourceId(R.styleable.nativeView_templateType, R.layout.gan_ad_media_layout);
		} finally {
			typedArray.recycle();
		}

		addNativeLayout();
	}

	public void addNativeLayout() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(templateType, null, false);
		addView(view);

		// Any id missing from the template gives null; the media view must exist, because a
		// listener is set on it below.
		btnDisconnectVpn = view.findViewById(R.id.btn_disconnect_vpn);
		nativeAdView = view.findViewById(R.id.native_ad_view);
		nativeTitle = view.findViewById(R.id.native_title);
		nativeBody = view.findViewById(R.id.native_body);
		nativeCTA = view.findViewById(R.id.native_cta);
		nativeIcon = view.findViewById(R.id.native_icon);
		nativeMediaView = view.findViewById(R.id.native_mediaView);

		// Images added to the media view get adjustViewBounds, so they scale keeping their aspect
		// ratio.
		nativeMediaView.setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				if (child instanceof ImageView) {
					ImageView imageView = (ImageView) child;
					imageView.setAdjustViewBounds(true);
				}
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
			}
		});
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
	}
}
