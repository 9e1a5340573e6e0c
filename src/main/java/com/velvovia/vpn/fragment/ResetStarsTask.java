package com.velvovia.vpn.fragment;

import android.animation.Animator;

/**
 * When the last star's animation ends, blanks the stars again half a second later.
 */
class ResetStarsTask extends RatingFragment.RatingAnimatorListener {

    final RatingFragment fragment;

    ResetStarsTask(RatingFragment fragment) {
        // RatingAnimatorListener is an inner class of RatingFragment, so its constructor needs the
        // outer instance given this way.
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        fragment.handler.postDelayed(new ResetStarsRunnable(this), 500);
    }
}
