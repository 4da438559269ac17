package com.lorvevel.turkeyvpn.fragment;

import com.lorvevel.turkeyvpn.R;

/**
 * Bounces one star, sets its gold image and, for the last star, attaches the loop start.
 */
class StarFillRunnable implements Runnable {
        final StarAnimatorListener animatorListener;

        StarFillRunnable(StarAnimatorListener animatorListener) {
            this.animatorListener = animatorListener;
        }

        @Override
        public void run() {
            StarAnimationTask task = this.animatorListener.animationTask;
            task.rateFragment.fillAnimator = task.rateFragment.createBounceAnimator(task.starView);
            task.rateFragment.fillAnimator.start();
            task.starView.setImageResource(R.drawable.icon_rate_star_gold_disable);
            // The listener must be attached before this bounce ends, otherwise the loop never
            // starts. Only the last star's bounce starts it.
            task.rateFragment.isLastStar = task.starView.getId() == R.id.rate_star_5;
            task.rateFragment.addLoopListener(task.rateFragment.fillAnimator);
        }
    }
