/*
 * Plays the scale-in animation for the task's star, switches the star to ic_start_1, and lets the
 * fragment attach its reset listener to that same animator.
 */
package com.velvovia.vpn.fragment;

import android.animation.AnimatorSet;

import com.infvpn.pro.free.R;

class StarAnimationRunnable implements Runnable {

    final StarAnimationTask task;

    StarAnimationRunnable(StarAnimationTask task) {
        this.task = task;
    }

    public void run() {
        AnimatorSet animatorSet = task.reveal.fragment.createScaleAnimator(task.reveal.star);
        animatorSet.start();
        task.reveal.star.setImageResource(R.drawable.ic_start_1);
        task.reveal.fragment.addStarResetListener(animatorSet);
    }
}
