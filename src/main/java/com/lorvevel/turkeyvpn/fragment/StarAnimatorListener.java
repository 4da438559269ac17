/*
 * Watches one star's slide-in: it makes the star visible when sliding starts and, 300 ms after it
 * ends, posts a StarFillRunnable that bounces the star and turns it gold.
 */
package com.lorvevel.turkeyvpn.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class StarAnimatorListener extends AnimatorListenerAdapter {
        final StarAnimationTask animationTask;

        StarAnimatorListener(StarAnimationTask animationTask) {
            this.animationTask = animationTask;
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            this.animationTask.rateFragment.handler.postDelayed(new StarFillRunnable(this), 300L);
        }

        @Override
        public void onAnimationStart(Animator animator) {
            this.animationTask.starView.setVisibility(View.VISIBLE);
        }
    }
