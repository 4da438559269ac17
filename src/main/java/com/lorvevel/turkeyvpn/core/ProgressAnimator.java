/*
 * Moves a ProgressBar toward a target value. It either starts the given ObjectAnimator or, on
 * low-end devices, steps the bar with a CountDownTimer. The timer lives in one static field shared
 * by all callers, so starting a new timed animation cancels the previous one, and cancelAnimation
 * stops both paths. When the timer finishes, it calls the animator's end listeners itself, so
 * callers can rely on the same listeners either way.
 */
package com.lorvevel.turkeyvpn.core;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.CountDownTimer;
import android.widget.ProgressBar;

import com.lorvevel.turkeyvpn.util.AppUtils;

import java.util.List;

public class ProgressAnimator {

    private static CountDownTimer progressTimer;

    /**
     * A null animator always gives false. Otherwise any pending timer gives true, even one driving
     * a different bar.
     */
    public static boolean isAnimating(ObjectAnimator animator) {
        if (animator == null) {
            return false;
        } else if (animator.isRunning()) {
            return true;
        } else if (progressTimer != null) {
            return true;
        }

        return false;
    }

    public static void animateProgress(final Context context, final ObjectAnimator animator, final int targetProgress) {
        boolean isLowEnd = AppUtils.isLowEndDevice(context);
        if (isLowEnd) {
            // The timer path assumes the animator's target is a ProgressBar and reuses the
            // animator's duration.
            final ProgressBar progressBar = (ProgressBar) animator.getTarget();
            final long duration = animator.getDuration();
            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer = null;
            }
            if (progressBar == null) {
                return;
            }
            final int startProgress = progressBar.getProgress();
            final int delta = targetProgress - startProgress;
            progressTimer = new CountDownTimer(duration, 20) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Example: with duration 1000, start 20 and target 80, a tick with 250 ms
                    // remaining gives percent 0.75, so progress is 20 + 45 = 65.
                    float percent = (float) (duration - millisUntilFinished) / duration;
                    progressBar.setProgress(startProgress + (int) (delta * percent));
                }

                @Override
                public void onFinish() {
                    // The bar is at its target and the timer is gone before the listeners run, so
                    // a listener may start the next step from here.
                    progressBar.setProgress(targetProgress);
                    progressTimer = null;
                    List<Animator.AnimatorListener> listeners = animator.getListeners();
                    if (listeners != null && !listeners.isEmpty()) {
                        for (Animator.AnimatorListener listener : listeners) {
                            listener.onAnimationEnd(animator);
                        }
                    }
                }
            };
            progressTimer.start();
        } else {
            animator.start();
        }
    }

    public static void cancelAnimation(ObjectAnimator animator) {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }

        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }
}
