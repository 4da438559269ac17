package com.github.florent37.viewanimator;

/**
 * Stand-in for ViewAnimator's listener types (the library isn't served): the start callback.
 */
public interface AnimationListener {

    interface Start {
        void onStart();
    }
}
