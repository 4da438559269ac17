package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for florent37's ViewAnimator (the library isn't served): a chain of steps, one view
 * each, built with the called builder members and played one after another with Android's
 * property animators.
 */
public class ViewAnimator {
    private final List<Step> steps = new ArrayList<>();
    private Step current;

    public static ViewAnimator animate(View view) {
        return new ViewAnimator().thenAnimate(view);
    }

    /**
     * Starts a new step for the view; the members called after it apply to that step.
     */
    public ViewAnimator thenAnimate(View view) {
        current = new Step(view);
        steps.add(current);
        return this;
    }

    public ViewAnimator fadeIn() {
        current.values.add(PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f));
        return this;
    }

    /**
     * Fades in while sliding down from one view height above its place.
     */
    public ViewAnimator slideTopIn() {
        current.slide = -1;
        return fadeIn();
    }

    /**
     * Fades in while sliding up from one view height below its place.
     */
    public ViewAnimator slideBottomIn() {
        current.slide = 1;
        return fadeIn();
    }

    public ViewAnimator swing() {
        current.values.add(PropertyValuesHolder.ofFloat(View.ROTATION, 0f, 10f, -10f, 6f, -6f, 3f, -3f, 0f));
        return this;
    }

    public ViewAnimator translationX(float... x) {
        current.values.add(PropertyValuesHolder.ofFloat(View.TRANSLATION_X, x));
        return this;
    }

    public ViewAnimator translationY(float... y) {
        current.values.add(PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, y));
        return this;
    }

    public ViewAnimator scale(float... scale) {
        current.values.add(PropertyValuesHolder.ofFloat(View.SCALE_X, scale));
        current.values.add(PropertyValuesHolder.ofFloat(View.SCALE_Y, scale));
        return this;
    }

    public ViewAnimator duration(long duration) {
        current.duration = duration;
        return this;
    }

    public ViewAnimator startDelay(long startDelay) {
        current.startDelay = startDelay;
        return this;
    }

    public ViewAnimator onStart(AnimationListener.Start listener) {
        current.onStart = listener;
        return this;
    }

    public void start() {
        List<Animator> animators = new ArrayList<>();
        for (Step step : steps) {
            animators.add(step.build());
        }
        AnimatorSet set = new AnimatorSet();
        set.playSequentially(animators);
        set.start();
    }

    private static class Step {
        final View view;
        final List<PropertyValuesHolder> values = new ArrayList<>();
        /**
         * -1 slides in from above, 1 from below, 0 not at all.
         */
        int slide;
        long duration = 300;
        long startDelay;
        AnimationListener.Start onStart;

        Step(View view) {
            this.view = view;
        }

        Animator build() {
            List<PropertyValuesHolder> all = new ArrayList<>(values);
            if (slide != 0) {
                // The height is read now, when the view has most likely been laid out.
                all.add(PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, slide * view.getHeight(), 0f));
            }
            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, all.toArray(new PropertyValuesHolder[0]));
            animator.setDuration(duration);
            animator.setStartDelay(startDelay);
            if (onStart != null) {
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        onStart.onStart();
                    }
                });
            }
            return animator;
        }
    }
}
