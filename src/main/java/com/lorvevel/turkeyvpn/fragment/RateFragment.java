/*
 * Shows a five-star rating screen: each star slides in from the side, bounces and turns gold, and
 * then two icons replay a scale, drift and flicker animation every 2.1 seconds. The star sequence
 * is run by StarAnimationTask, StarAnimatorListener and StarFillRunnable. They write this
 * fragment's starAnimator, fillAnimator and isLastStar fields and call back into
 * createSlideInAnimator, createBounceAnimator and addLoopListener. A tap on a star or on the main
 * icon logs an event with the country and an optional "source" argument. A rating that
 * AppPrefs.isGoodRating accepts fills the stars and, 300 ms later, removes the fragment and opens
 * the store page. Any other rating, or the close button, marks the prompt dismissed and removes
 * the fragment.
 */
package com.lorvevel.turkeyvpn.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import co.mellevel.lib.ad.util.AdConfigReader;
import co.mellevel.lib.config.VpnPrefs;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.ConfigManager;
import co.mellevel.lib.stat.util.NetworkUtils;

import com.lorvevel.turkeyvpn.R;
import com.lorvevel.turkeyvpn.util.AppPrefs;
import com.lorvevel.turkeyvpn.util.AppSettings;
import com.lorvevel.turkeyvpn.util.ToastHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RateFragment extends Fragment {
    /**
     * Set to the hosting activity in onCreate; used for resources, stats, prefs and to reach the
     * support fragment manager in dismissDialog.
     */
    private Context mContext;

    /**
     * Overwritten by each StarAnimationTask, so it only holds the slide-in of the star that
     * started most recently.
     */
    Animator starAnimator;
    /**
     * Overwritten with each star's bounce by StarFillRunnable; addLoopListener attaches its
     * listener to whatever is stored here.
     */
    Animator fillAnimator;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment; it
     * runs the star tasks, the star fills, the icon loop and the delayed rating.
     */
    Handler handler = new Handler();

    private ImageView mainIcon;
    private ImageView secondaryIcon;

    /**
     * One duration, 500 ms, shared by the slide-in and bounce animators.
     */
    private long animDuration = 500L;
    /**
     * A value of 0 means not yet computed; createSlideInAnimator fills it on first use.
     */
    private float maxTranslation = 0.0f;
    /**
     * Holds stars 1 to 5 in order, so index i stands for rating i + 1; onStarSelected relies on
     * this when colouring stars.
     */
    private ImageView[] starViews;
    /**
     * StarFillRunnable sets this for every star, and it is true only while the fifth star's bounce
     * is being set up, so only that bounce gets the loop listener.
     */
    boolean isLastStar;
    /**
     * Kept from onViewCreated; when onCreateView runs again it returns this view instead of
     * inflating a new one.
     */
    private View rootView;

    /**
     * Built lazily by createIntroAnimator and then reused; calling cancel and then start replays
     * it from the beginning.
     */
    private AnimatorSet animatorSet;

    // Resets both icons and replays the intro animation every 2.1 seconds
    private Runnable loopRunnable = new Runnable() {
        @Override
        public void run() {
            // Both icons return to full alpha, no offset and scale 0, so every replay starts from
            // the same pose even when cancel cut the last run short.
            mainIcon.setTranslationX(0.0f);
            mainIcon.setTranslationY(0.0f);
            mainIcon.setAlpha(1.0f);
            mainIcon.setScaleX(0.0f);
            mainIcon.setScaleY(0.0f);
            secondaryIcon.setTranslationX(0.0f);
            secondaryIcon.setTranslationY(0.0f);
            secondaryIcon.setAlpha(1.0f);
            secondaryIcon.setScaleX(0.0f);
            secondaryIcon.setScaleY(0.0f);

            // The longest intro animators finish at 800 + 1200 = 2000 ms, so rescheduling after
            // 2100 ms leaves a 100 ms pause between runs.
            try {
                animatorSet.cancel();
                animatorSet.start();
                handler.removeCallbacks(loopRunnable);
                handler.postDelayed(loopRunnable, 2100L);
            } catch (NullPointerException e) {
                // animatorSet is null when the loop runs before any intro set was built; the loop
                // then stops and the fragment removes itself.
                handler.removeCallbacks(loopRunnable);
                dismissDialog();
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored once here; every later method uses mContext instead of calling getActivity again.
        mContext = getActivity();
    }

    /**
     * On the first call this inflates the layout. If rootView survives from an earlier view, it
     * returns that same view and restarts the icon loop, which onDestroyView had stopped and
     * hidden.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView != null) {
            // The set can still be null if the view returns before the fifth star's bounce ever
            // started the loop.
            if (animatorSet == null) {
                animatorSet = createIntroAnimator();
            }
            mainIcon.setVisibility(View.VISIBLE);
            secondaryIcon.setVisibility(View.VISIBLE);
            animatorSet.cancel();
            animatorSet.start();
            handler.removeCallbacks(loopRunnable);
            handler.postDelayed(loopRunnable, 2100L);
            return rootView;
        }
        return inflater.inflate(R.layout.fragment_rating, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.cancel();
        }
        handler.removeCallbacks(loopRunnable);
        mainIcon.setVisibility(View.INVISIBLE);
        secondaryIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * Wires the click handling, loads any remote text, schedules the star entrance and logs the
     * show event.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // rootView must be set before loadRateText, which looks up the title and description
        // through it.
        rootView = view;
        secondaryIcon = view.findViewById(R.id.paw_2);
        // Only the main icon gets the click listener, and a tap on it counts as a five-star
        // rating.
        mainIcon = view.findViewById(R.id.paw_1);
        mainIcon.setOnClickListener(clickListener);
        view.findViewById(R.id.btn_rating_close).setOnClickListener(clickListener);

        starViews = new ImageView[5];
        starViews[0] = view.findViewById(R.id.rate_star_1);
        starViews[1] = view.findViewById(R.id.rate_star_2);
        starViews[2] = view.findViewById(R.id.rate_star_3);
        starViews[3] = view.findViewById(R.id.rate_star_4);
        starViews[4] = view.findViewById(R.id.rate_star_5);

        loadRateText();

        // Stars slide in one after another, 50 ms apart
        long startDelay = 200L;
        for (int i = 0; i < starViews.length; i++) {
            starViews[i].setOnClickListener(clickListener);
            handler.postDelayed(new StarAnimationTask(this, starViews[i]), startDelay);
            startDelay += 50L;
        }

        // The country is always sent; "source" is added only when the fragment argument is present
        // and non-empty.
        Map<String, String> params = new HashMap<>();
        params.put("country", NetworkUtils.getCountryCode(mContext));
        Bundle arguments = getArguments();
        if (arguments != null) {
            String source = arguments.getString("source");
            if (!TextUtils.isEmpty(source)) {
                params.put("source", source);
            }
        }
        StatAgent.logEventWithParams(mContext, "rate_show_main", params);
    }

    // Overrides the title and description with remotely configured text, if any
    private void loadRateText() {
        // When no config is found, or a key is missing or empty, the layout's own text stays in
        // place.
        JSONObject rateConfig = ConfigManager.getRemoteJson("rate_text_config");
        if (rateConfig != null) {
            String title = rateConfig.optString("rate_title");
            String desc = rateConfig.optString("description");
            if (!TextUtils.isEmpty(title)) {
                TextView tvTitle = rootView.findViewById(R.id.rate_title);
                tvTitle.setText(title);
            }

            if (!TextUtils.isEmpty(desc)) {
                TextView tvDesc = rootView.findViewById(R.id.rate_des);
                tvDesc.setText(desc);
            }
        }
    }

    /**
     * Inside a FragmentActivity, this removes whatever fragment is tagged "rating" and does
     * nothing if there is none. Otherwise it removes this fragment through getFragmentManager.
     * commitAllowingStateLoss lets the removal run after state is saved, and
     * executePendingTransactions applies it at once.
     */
    private void dismissDialog() {
        if (mContext instanceof FragmentActivity) {
            Fragment prev = ((FragmentActivity) mContext).getSupportFragmentManager().findFragmentByTag("rating");
            if (prev != null) {
                FragmentTransaction ft = ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction();
                ft.remove(prev);
                ft.commitAllowingStateLoss();
                ((FragmentActivity) mContext).getSupportFragmentManager().executePendingTransactions();
            }

        } else if (getFragmentManager() != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(this);
            ft.commitAllowingStateLoss();
            getFragmentManager().executePendingTransactions();
        }
    }

    /**
     * Returns one set of 14 animators, 7 per icon, started together. Scale grows from 0 to 1 in
     * 200 ms, and the offset eases to rest in 800 ms. From 800 to 2000 ms, alpha flickers between
     * 1 and 0.8 and scale wobbles around 1. The main icon's wobble starts at 1.1 and the
     * secondary's at 0.9, so the two pulse out of step.
     */
    private AnimatorSet createIntroAnimator() {
        // Example: a density of 2 gives a 48 px start offset on both axes.
        final float offsetX = 24 * mContext.getResources().getDisplayMetrics().density;
        boolean isRtl = mContext.getResources().getBoolean(R.bool.res_rtl);
        final ObjectAnimator mainScaleX = ObjectAnimator.ofFloat(mainIcon, View.SCALE_X, 0f, 0.2f, 0.4f, 0.6f, 0.8f, 1.0f);
        final ObjectAnimator mainScaleY = ObjectAnimator.ofFloat(mainIcon, View.SCALE_Y, 0f, 0.2f, 0.4f, 0.6f, 0.8f, 1.0f);
        mainScaleX.setDuration(200L);
        mainScaleY.setDuration(200L);
        final ObjectAnimator mainAlpha = ObjectAnimator.ofFloat(mainIcon, View.ALPHA, 1.0f, 0.8f, 1.0f, 0.8f, 1.0f, 0.8f);
        mainAlpha.setDuration(1200L);
        mainAlpha.setStartDelay(800L);
        final ObjectAnimator mainTranslationX;
        // When the RTL resource flag is set, the X offset is negated so the icons arrive from the
        // left; Y always starts below the rest position.
        if (isRtl) {
            mainTranslationX = ObjectAnimator.ofFloat(mainIcon, View.TRANSLATION_X, -offsetX, -0.8f * offsetX, -0.6f * offsetX, -0.4f * offsetX, -0.2f * offsetX, 0.0f);
        } else {
            mainTranslationX = ObjectAnimator.ofFloat(mainIcon, View.TRANSLATION_X, offsetX, 0.8f * offsetX, 0.6f * offsetX, 0.4f * offsetX, 0.2f * offsetX, 0.0f);
        }
        final ObjectAnimator mainTranslationY = ObjectAnimator.ofFloat(mainIcon, View.TRANSLATION_Y, offsetX, 0.8f * offsetX, 0.6f * offsetX, 0.4f * offsetX, 0.2f * offsetX, 0.0f);
        mainTranslationX.setDuration(800L);
        mainTranslationY.setDuration(800L);

        final ObjectAnimator mainPawScaleX = ObjectAnimator.ofFloat(mainIcon, View.SCALE_X, 1.1f, 1.0f, 0.9f, 1.0f, 1.1f, 1.0f);
        final ObjectAnimator mainPawScaleY = ObjectAnimator.ofFloat(mainIcon, View.SCALE_Y, 1.1f, 1.0f, 0.9f, 1.0f, 1.1f, 1.0f);
        mainPawScaleX.setStartDelay(800L);
        mainPawScaleX.setDuration(1200L);
        mainPawScaleY.setStartDelay(800L);
        mainPawScaleY.setDuration(1200L);


        final ObjectAnimator secondScaleX = ObjectAnimator.ofFloat(secondaryIcon, View.SCALE_X, 0f, 0.2f, 0.4f, 0.6f, 0.8f, 1.0f);
        final ObjectAnimator secondScaleY = ObjectAnimator.ofFloat(secondaryIcon, View.SCALE_Y, 0f, 0.2f, 0.4f, 0.6f, 0.8f, 1.0f);
        secondScaleX.setDuration(200L);
        secondScaleY.setDuration(200L);
        final ObjectAnimator secondAlpha = ObjectAnimator.ofFloat(secondaryIcon, View.ALPHA, 1.0f, 0.8f, 1.0f, 0.8f, 1.0f, 0.8f);
        secondAlpha.setDuration(1200L);
        secondAlpha.setStartDelay(800L);
        final ObjectAnimator secondTranslationX;
        if (isRtl) {
            secondTranslationX = ObjectAnimator.ofFloat(secondaryIcon, View.TRANSLATION_X, -offsetX, -0.8f * offsetX, -0.6f * offsetX, -0.4f * offsetX, -0.2f * offsetX, 0.0f);
        } else {
            secondTranslationX = ObjectAnimator.ofFloat(secondaryIcon, View.TRANSLATION_X, offsetX, 0.8f * offsetX, 0.6f * offsetX, 0.4f * offsetX, 0.2f * offsetX, 0.0f);
        }
        final ObjectAnimator secondTranslationY = ObjectAnimator.ofFloat(secondaryIcon, View.TRANSLATION_Y, offsetX, 0.8f * offsetX, 0.6f * offsetX, 0.4f * offsetX, 0.2f * offsetX, 0.0f);
        secondTranslationX.setDuration(800L);
        secondTranslationY.setDuration(800L);

        final ObjectAnimator secondPawScaleX = ObjectAnimator.ofFloat(secondaryIcon, View.SCALE_X, 0.9f, 1.0f, 1.1f, 1.0f, 0.9f, 1.0f);
        final ObjectAnimator secondPawScaleY = ObjectAnimator.ofFloat(secondaryIcon, View.SCALE_Y, 0.9f, 1.0f, 1.1f, 1.0f, 0.9f, 1.0f);
        secondPawScaleX.setStartDelay(800L);
        secondPawScaleX.setDuration(1200L);
        secondPawScaleY.setStartDelay(800L);
        secondPawScaleY.setDuration(1200L);

        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(mainScaleX, mainScaleY, mainAlpha, mainTranslationX, mainTranslationY, mainPawScaleX, mainPawScaleY,
                secondScaleX, secondScaleY, secondAlpha, secondTranslationX, secondTranslationY, secondPawScaleX, secondPawScaleY);
        return animatorSet;
    }

    // Once the last star has bounced, resets the stars and starts the looping icon animation
    void addLoopListener(Animator animator) {
        // Trace for star 5: the slide starts at 400 ms and ends at 900, the bounce runs from 1200
        // to 1700, the stars turn gray at 2200, and the icons start their loop at 2700 ms.
        if (isLastStar) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            starViews[0].setImageResource(R.drawable.icon_rate_star_gray_disable);
                            starViews[1].setImageResource(R.drawable.icon_rate_star_gray_disable);
                            starViews[2].setImageResource(R.drawable.icon_rate_star_gray_disable);
                            starViews[3].setImageResource(R.drawable.icon_rate_star_gray_disable);
                            starViews[4].setImageResource(R.drawable.icon_rate_star_gray_disable);
                            // This second 500 ms delay is posted on mainIcon rather than on the
                            // handler, so loopRunnable callbacks removed from the handler do not
                            // cancel it.
                            mainIcon.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (animatorSet == null) {
                                        animatorSet = createIntroAnimator();
                                    }
                                    mainIcon.setVisibility(View.VISIBLE);
                                    secondaryIcon.setVisibility(View.VISIBLE);
                                    animatorSet.cancel();
                                    animatorSet.start();
                                    handler.removeCallbacks(loopRunnable);
                                    handler.postDelayed(loopRunnable, 2100L);
                                }
                            }, 500L);

                        }
                    }, 500L);
                }
            });
        }
    }

    /**
     * Stops the icons, removes the fragment and opens the store page for this app's own package.
     * If the rating passes isGoodRating it records a store rating, and in every case it turns off
     * the VPN whitelist pref.
     */
    private void applyRating(int rating) {
        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.cancel();
        }
        mainIcon.setVisibility(View.INVISIBLE);
        secondaryIcon.setVisibility(View.INVISIBLE);
        handler.removeCallbacks(loopRunnable);

        dismissDialog();
        AdConfigReader.openStorePage(mContext, mContext.getPackageName());
        if (AppPrefs.isGoodRating(mContext, rating)) {
            AppSettings.markRatedInStore(mContext);
        }
        VpnPrefs.setVpnWhiteListEnabled(mContext, false);
    }

    /**
     * The bounce overshoots: scale goes 0, then 1.3, then 1.0 over animDuration.
     */
    AnimatorSet createBounceAnimator(View view) {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 0, 1.3f, 1.0f).setDuration(animDuration);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 0, 1.3f, 1.0f).setDuration(animDuration);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(scaleX, scaleY);
        return set;
    }

    Animator createSlideInAnimator(View view) {
        // Example: a screen 1080 px wide gives 864 px, so each star starts 864 px to the right and
        // decelerates to 0.
        if (maxTranslation == 0) {
            maxTranslation = mContext.getResources().getDisplayMetrics().widthPixels * 0.8f;
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationX", maxTranslation, 0).setDuration(animDuration);
        animator.setInterpolator(new DecelerateInterpolator());
        return animator;
    }

    /**
     * Logs the tap and stops the icon loop before branching on the rating, so the icons stay
     * hidden whichever branch runs.
     */
    private void onStarSelected(int rating) {
        Map<String, String> params = new HashMap<>();
        params.put("rate_star", String.valueOf(rating));
        params.put("country", NetworkUtils.getCountryCode(mContext));
        Bundle arguments = getArguments();
        if (arguments != null) {
            String source = arguments.getString("source");
            if (!TextUtils.isEmpty(source)) {
                params.put("source", source);
            }
        }
        StatAgent.logEventWithParams(mContext, "rate_click_rate_main", params);
        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.cancel();
        }
        mainIcon.setVisibility(View.INVISIBLE);
        secondaryIcon.setVisibility(View.INVISIBLE);
        handler.removeCallbacks(loopRunnable);

        if (AppPrefs.isGoodRating(mContext, rating)) {
            // Example: rating 4 makes indices 0 to 3 gold and index 4 gray.
            for (int i = 0; i < starViews.length; i++) {
                starViews[i].setImageResource(rating > i ? R.drawable.icon_rate_star_gold_disable : R.drawable.icon_rate_star_gray_disable);
            }
            // The 300 ms delay keeps the filled stars on screen briefly before applyRating removes
            // the fragment.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    applyRating(rating);
                }
            }, 300L);
        } else {
            // A rating that isGoodRating does not accept is recorded as a dismissal, not as a
            // rating, and the user sees a tip toast.
            AppSettings.setRatingDismissed(mContext, true);
            dismissDialog();
            ToastHelper.showToast(mContext, R.string.give_us_5_stars_tip);
        }
    }

    /**
     * Maps the tapped view's id to an action: stars 1 to 5 give ratings 1 to 5, paw_1 counts as 5,
     * and the close button removes the fragment and marks the prompt dismissed.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.rate_star_1) {
                onStarSelected(1);
            } else if (id == R.id.rate_star_2) {
                onStarSelected(2);
            } else if (id == R.id.rate_star_3) {
                onStarSelected(3);
            } else if (id == R.id.rate_star_4) {
                onStarSelected(4);
            } else if (id == R.id.rate_star_5 || id == R.id.paw_1) {
                onStarSelected(5);
            } else if (id == R.id.btn_rating_close) {
                dismissDialog();
                AppSettings.setRatingDismissed(mContext, true);
            }
        }
    };
}
