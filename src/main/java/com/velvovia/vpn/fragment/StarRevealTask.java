package com.velvovia.vpn.fragment;

import android.widget.ImageView;

/**
 * Reveals one star of the rating prompt, posted at its turn.
 */
class StarRevealTask implements Runnable {

    final RatingFragment fragment;
    final ImageView star;

    StarRevealTask(RatingFragment fragment, ImageView star) {
        this.fragment = fragment;
        this.star = star;
    }

    public void run() {
        // Runs the task directly, not on a new thread; the animation itself is still posted to the
        // star.
        new StarAnimationTask(this).run();
    }
}
