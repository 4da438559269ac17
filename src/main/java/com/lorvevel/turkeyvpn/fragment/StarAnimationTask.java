/*
 * Runs when RateFragment's posted delay for one star expires. It builds that star's slide-in
 * through createSlideInAnimator, stores it as the fragment's starAnimator, attaches a
 * StarAnimatorListener and starts it.
 */
package com.lorvevel.turkeyvpn.fragment;

import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

class StarAnimationTask implements Runnable {
    final RateFragment rateFragment;
    final ImageView starView;

    StarAnimationTask(RateFragment rateFragment, ImageView starView) {
        this.rateFragment = rateFragment;
        this.starView = starView;
    }

    @Override
    public void run() {
        rateFragment.starAnimator = this.rateFragment.createSlideInAnimator(starView);
        this.rateFragment.starAnimator.setInterpolator(new DecelerateInterpolator());
        this.rateFragment.starAnimator.addListener(new StarAnimatorListener(this));
        this.rateFragment.starAnimator.start();
    }
}
