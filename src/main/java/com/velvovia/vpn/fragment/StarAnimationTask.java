package com.velvovia.vpn.fragment;

/**
 * Runs the star's animation on the star's own thread.
 */
class StarAnimationTask implements Runnable {

    final StarRevealTask reveal;

    StarAnimationTask(StarRevealTask reveal) {
        this.reveal = reveal;
    }

    public void run() {
        // post queues the animation on the star's UI thread instead of running it here.
        reveal.star.post(new StarAnimationRunnable(this));
    }
}
