/*
 * Runs the splash screen: it plays one of three entry animations and then opens a main activity
 * whose class name comes from XML attributes. On init it reads the attributes, inflates the ad
 * area, attaches a native ad view and checks a private preferences flag. Before the policy is
 * accepted it shows a start button and a policy link. After that it plays either the premium
 * slide-up, which opens main when it ends, or the normal animation. The normal path fades in a
 * skip control and the ad, then counts down. When the count ends, the skip control opens main.
 */
package com.sollalor.splash;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollalor.base.BaseFrameLayout;
import com.sollalor.mediation.adview.NativeAdView;
import com.sollalor.mediation.nativead.NativeAdListener;
import com.sollalor.mediation.nativead.NativeAdUnit;
import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.lorvevel.turkeyvpn.R;

import java.lang.reflect.Method;

public class SplashView extends BaseFrameLayout {

    /**
     * Set by casting the context in init, so this view must be inflated with an Activity context.
     */
    private Activity activity;

    /**
     * Set only by initNormalAnim. It gates the timer restart in onResume and the fade transition
     * in openMain.
     */
    private boolean isSplashAds;
    private boolean isActivityPause = false;
    private View viewStart, viewSlogan, viewSkipAds, viewBgAds, viewSplashAds,
            tvSkipAd;
    private ViewGroup splashNative;
    private ImageView ivLogo;
    private CountDownTimer timer;
    private AnimatorSet premiumAnimator;
    private SharedPreferences preference;

    /**
     * Seconds left on the countdown. It starts from the countdown attribute and is overwritten on
     * each tick, so a rebuilt timer continues from what is left.
     */
    private int currTick;
    private String mainClass;
    private String policyClass;
    private TextView tvPolicy, tvSkipAdTimer, tvSlogan;

    public SplashView(Context context) {
        super(context);
    }

    public SplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SplashView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int onLayoutId() {
        return R.layout.splash_view;
    }

    @Override
    protected void init(AttributeSet attrs) {
        activity = (Activity) getContext();
        // Views must be looked up before getFromAttributes, which writes to tvSkipAdTimer and adds
        // into splashNative. The timer must be built after it, because it sizes itself from
        // currTick.
        addSplashAdLayout();
        initViews();
        getFromAttributes(attrs);
        // This private file holds only the policy flag, which the start button writes.
        preference = activity.getSharedPreferences("splash_screen", Context.MODE_PRIVATE);
        initCountDownTimer();
        tvPolicy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openPolicy();
            }
        });

        // check and run anim
        if (!preference.getBoolean("key_accept_policy", false)) {
            // The flag is false until the start button has been pressed once, so this branch runs
            // on first launch.
            initFirstTimeAnim();
        } else {
            // Premium users skip the countdown and ad controls entirely.
            if (isPremium()) initPremiumAnim();
            else initNormalAnim();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a pause that actually happened restarts the timer, rebuilt from the currTick left
        // over, so a resume counts down the remaining seconds rather than the full length. The
        // countdown belongs to the normal animation, so without it (the first-time screen before
        // the policy is accepted, the premium path) a resume starts no timer.
        if (isActivityPause) {
            isActivityPause = false;
            if (isSplashAds) {
                // The old timer is cancelled before the field is replaced, so two countdowns never
                // drive the same label.
                releaseTimer();
                initCountDownTimer();
                timer.start();
            }
        }
        if (premiumAnimator != null) premiumAnimator.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActivityPause = true;
        releaseTimer();
        // Held while the app is away, so its end does not open the main screen unasked.
        if (premiumAnimator != null) premiumAnimator.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Cancel only: the field keeps the instance, so later null checks still see a timer.
     */
    private void releaseTimer() {
        if (timer != null) timer.cancel();
    }

    /**
     * With null attrs nothing is read. currTick stays 0, so the countdown finishes at once, and
     * the class names stay null, so both open calls fall into their catch.
     */
    private void getFromAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.splashView, 0, 0);
            mainClass = typedArray.getString(R.styleable.splashView_mainClass);
            policyClass = typedArray.getString(R.styleable.splashView_policyClass);
            // With the default of 3 the timer runs 3000 ms.
            currTick = typedArray.getInt(R.styleable.splashView_countdown, 3);
            typedArray.getString(R.styleable.splashView_slogan);
            typedArray.recycle();

            // A second styleable set, nativeView, is read from the same attributes.
            TypedArray typedArrayNative = getContext().obtainStyledAttributes(attrs, R.styleable.nativeView, 0, 0);
            typedArrayNative.getBoolean(R.styleable.nativeView_isTestMode, false);
            typedArrayNative.recycle();

            // native ad
            addNativeView(attrs);

            // Shows the starting count before the first tick arrives.
            tvSkipAdTimer.setText(String.valueOf(currTick));
        }
    }

    private void addNativeView(AttributeSet attrs) {
        final NativeAdView nativeAdView = new NativeAdView(getContext(), attrs);
        nativeAdView.loadNativeAd();
        nativeAdView.setNativeAdListener(new NativeAdListener() {
            @Override
            public void onAdClicked(NativeAdUnit adUnit) {
                // A click on the ad leaves the splash the same way a skip does, including
                // finishing the activity.
                openMain();
            }

            @Override
            public void onAdFailedToLoad(NativeAdUnit adUnit, View view, String message, int code) {

            }

            @Override
            public void onAdImpression(NativeAdUnit adUnit) {

            }

            @Override
            public void onAdLoaded(NativeAdUnit adUnit, final View view) {
                // Display is held back 1500 ms after the ad loads.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        nativeAdView.showAds(view);
                    }
                }, 1500);
            }
        });
        // The ad sits inside splashNative, which becomes visible through the normal animation's
        // fade-in.
        splashNative.addView(nativeAdView);
    }

    private void addSplashAdLayout() {
        ViewGroup viewGroup = findViewById(R.id.splashContainer);

        // add splash ad xml layout to view group
        View view = LayoutInflater.from(getContext()).inflate(R.layout.include_ad, null);
        // Inflated with a null parent, so the root's XML layout params are dropped and addView
        // supplies default ones.
        viewGroup.addView(view);
    }

    private void initViews() {
        tvPolicy = findViewById(R.id.tvPolicy);
        tvSlogan = findViewById(R.id.tvSlogan);
        viewStart = findViewById(R.id.view);
        viewSlogan = findViewById(R.id.viewName);
        ivLogo = findViewById(R.id.splashImg);
        viewSplashAds = findViewById(R.id.splashAdLayout);
        viewBgAds = findViewById(R.id.viewSplashBg);
        viewSkipAds = findViewById(R.id.layoutSkipAd);
        splashNative = findViewById(R.id.splashNative);
        tvSkipAdTimer = findViewById(R.id.tvSkipTimer);
        tvSkipAd = findViewById(R.id.tvSkipAd);

        // The two-argument Html.fromHtml exists only from API 24, so older devices use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tvPolicy.setText(Html.fromHtml("By Using This app, You Must Agree to<br/>Our <u>Privacy policy</u>", Html.FROM_HTML_MODE_COMPACT));
        } else {
            tvPolicy.setText(Html.fromHtml("By Using This app, You Must Agree to<br/>Our <u>Privacy policy</u>"));
        }
    }

    private void initCountDownTimer() {
        // The timer runs currTick seconds with one tick per second. For example, 3 gives a 3000 ms
        // timer.
        timer = new CountDownTimer((currTick * 1000), 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so a reading of 2999 ms shows 2.
                tvSkipAdTimer.setText(String.valueOf((int) (millisUntilFinished / 1000)));
                // Storing the truncated value means a resume can drop the fraction of a second
                // that was left.
                currTick = (int) (millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                onFinishTimer();
            }
        };
    }

    /**
     * The skip control gets its click listener only here, so it cannot be tapped while the count
     * runs.
     */
    private void onFinishTimer() {
        tvSkipAdTimer.setVisibility(GONE);
        tvSkipAd.setVisibility(VISIBLE);

        viewSkipAds.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onSkipAds();
            }
        });
    }

    /**
     * Each step of this chain starts after the previous one: logo 1200 ms, slogan 1200 ms, policy
     * link 700 ms, then start button 700 ms. The button is fully in after about 3.8 s.
     */
    private void initFirstTimeAnim() {
        // Pressing start saves the flag, so later launches skip this screen, then continues into
        // the normal animation in place.
        viewStart.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // save action
                preference.edit().putBoolean("key_accept_policy", true).apply();

                // run anim
                initNormalAnim();

                // hide layouts
                viewStart.setVisibility(GONE);
                tvPolicy.setVisibility(GONE);
            }
        });
        tvPolicy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openPolicy();
            }
        });
        // Visibility is set in each onStart so that each view appears only when its own step
        // begins.
        ViewAnimator.animate(ivLogo).slideTopIn().fadeIn().onStart(new AnimationListener.Start() {
            @Override
            public void onStart() {
                ivLogo.setVisibility(VISIBLE);
            }
        }).duration(1200).thenAnimate(viewSlogan).fadeIn().duration(1200).onStart(new AnimationListener.Start() {
            @Override
            public void onStart() {
                viewSlogan.setVisibility(VISIBLE);
            }
        }).thenAnimate(tvPolicy).duration(700).onStart(new AnimationListener.Start() {
            @Override
            public void onStart() {
                tvPolicy.setVisibility(VISIBLE);
            }
        }).slideBottomIn().thenAnimate(viewStart).duration(700).onStart(new AnimationListener.Start() {
            @Override
            public void onStart() {
                viewStart.setVisibility(VISIBLE);
            }
        }).slideBottomIn().start();
    }

    private void initNormalAnim() {
        // Marks the ad path, so onResume restarts the timer and openMain uses the fade transition.
        isSplashAds = true;
        viewSplashAds.setVisibility(VISIBLE);
        TextView title = findViewById(R.id.tvSlogan);
        title.setTextColor(Color.parseColor("#bbffffff"));
        TextView name = findViewById(R.id.tvName);
        name.setTextColor(Color.parseColor("#ffffff"));

        // The height is read when the runnable runs, one second later, so the background slides up
        // by its full measured height.
        viewBgAds.postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewAnimator.animate(viewBgAds).translationY(0, -viewBgAds.getHeight())
                        .duration(1000).start();
            }
        }, 1000);
        ivLogo.setVisibility(VISIBLE);
        viewSlogan.setVisibility(VISIBLE);
        // Offsets are given in dp and scaled by density. At density 2 and 1080 px width, the logo
        // moves 460 px left and 180 px up, and the name moves 260 px left and 362 px up.
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        final int yDistanceLogo = (int) (metrics.density * 90);
        final int yDistanceName = (int) (metrics.density * 181);
        int centerX = metrics.widthPixels / 2;
        final int xDistanceLogo = centerX - (int) (metrics.density * 40);
        final int xDistanceName = centerX - (int) (metrics.density * 140);

        tvSlogan.setVisibility(View.INVISIBLE);
        ViewAnimator.animate(ivLogo).translationX(-xDistanceLogo).translationY(-yDistanceLogo).scale(0.4f)
                .duration(1000).startDelay(1000).start();

        ViewAnimator.animate(viewSlogan).translationX(-xDistanceName).translationY(-yDistanceName).scale(0.75f)
                .duration(1000).startDelay(1000).start();

        ObjectAnimator skipAdsFadeIn = ObjectAnimator.ofFloat(viewSkipAds, View.ALPHA, 0, 1);
        skipAdsFadeIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                viewSkipAds.setVisibility(View.VISIBLE);
            }
        });

        ObjectAnimator nativeAdFadeIn = ObjectAnimator.ofFloat(splashNative, View.ALPHA, 0, 1);
        nativeAdFadeIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                splashNative.setVisibility(View.VISIBLE);
            }

            // If the fade ends while paused, the timer is not started here; onResume starts it
            // instead from currTick.
            @Override
            public void onAnimationEnd(Animator animation) {
                // start timer
                if (timer != null && !isActivityPause) timer.start();
            }
        });
        // Both fades start after 2000 ms and take 1000 ms, so the skip control and ad are fully
        // shown at 3 s, when the countdown begins.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(1000);
        animatorSet.setStartDelay(2000);
        animatorSet.playTogether(skipAdsFadeIn, nativeAdFadeIn);
        animatorSet.start();
    }

    /**
     * No countdown or skip control here. After a 1 s delay the logo and slogan rise for 1000 ms
     * while the slogan fades, and the fade's end opens main, about 2 s in all.
     */
    private void initPremiumAnim() {
        viewSplashAds.setVisibility(VISIBLE);
        viewBgAds.postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewAnimator.animate(viewBgAds).translationY(0, -viewBgAds.getHeight())
                        .duration(1000).start();
            }
        }, 1000);
        ivLogo.setVisibility(VISIBLE);
        viewSlogan.setVisibility(VISIBLE);

        // The start offset is applied before the start delay, so the views do not sit at their
        // final spot during the first second.
        viewSlogan.setTranslationY(300);
        ivLogo.setTranslationY(300);

        ObjectAnimator logoSlideUp = ObjectAnimator.ofFloat(ivLogo, View.TRANSLATION_Y, 300, 0);
        ObjectAnimator sloganSlideUp = ObjectAnimator.ofFloat(viewSlogan, View.TRANSLATION_Y, 300, 0);
        ObjectAnimator sloganFadeOut = ObjectAnimator.ofFloat(viewSlogan, View.ALPHA, 1, 0);
        sloganFadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                openMain();
            }
        });
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(1000);
        animatorSet.setStartDelay(1000);
        animatorSet.playTogether(logoSlideUp, sloganSlideUp, sloganFadeOut);
        // Kept so onPause and onResume can hold and continue the animation.
        premiumAnimator = animatorSet;
        animatorSet.start();
    }

    /**
     * The policy activity is loaded by name. Any failure, such as a null or unknown name, is only
     * logged, and the splash stays open.
     */
    private void openPolicy() {
        try {
            Class<?> clazz = Class.forName(policyClass);
            activity.startActivity(new Intent(activity, clazz));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Main is started by class name. finish runs whether or not that start succeeded.
     */
    private void openMain() {
        try {
            Class<?> clazz = Class.forName(mainClass);
            activity.startActivity(new Intent(activity, clazz));
        } catch (Exception e) {
            e.printStackTrace();
        }

        activity.finish();

        // Only the normal path fades between activities; the premium path uses the default
        // transition.
        if (isSplashAds)
            activity.overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
    }

    /**
     * Public entry that does what the skip control does once the countdown has ended.
     */
    public void onSkipAds() {
        openMain();
    }

    /**
     * Looks up a billing helper by reflection, takes its instance and asks whether any
     * subscription exists. Any exception, such as the class being absent, counts as not premium.
     */
    private boolean isPremium() {
        try {
            Class<?> iap = Class.forName("com.billing.iap.IAPHelper");
            Method method = iap.getDeclaredMethod("getInstance");
            Object object = method.invoke(new Class[]{});
            method = iap.getDeclaredMethod("hasAnySubscription");
            return (boolean) method.invoke(object);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same API-level split as the policy text: compact mode from API 24, the one-argument form
     * below that.
     */
    public Spanned fromHtml(String source) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_COMPACT);
        } else {
            return Html.fromHtml(source);
        }
    }
}
