/*
 * Animates a pixel offset from zero up to growPx and back over one second, and turns each value
 * into a matching scale on both axes.
 */
package com.velvovia.vpn.util;

import android.animation.ValueAnimator;
import android.view.View;

/**
 * Makes a view pulse: it grows by the given pixels and shrinks back, once or until cancelled.
 */
public class PulseAnimator {

    public static ValueAnimator start(final View view, int growPx, boolean repeat) {
        // Width is read once at start; a view not yet laid out has width 0, and the floor of 1
        // keeps the division defined.
        final float base = Math.max(view.getWidth(), 1);
        ValueAnimator animator = ValueAnimator.ofFloat(0, growPx, 0);
        animator.setDuration(1000);
        animator.setRepeatCount(repeat ? ValueAnimator.INFINITE : 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Converts the pixel offset into a scale: width 200 and offset 20 give 1.1, so the
                // view grows by 20 px.
                float scale = 1 + (Float) animation.getAnimatedValue() / base;
                view.setScaleX(scale);
                view.setScaleY(scale);
            }
        });
        animator.start();
        return animator;
    }
}
