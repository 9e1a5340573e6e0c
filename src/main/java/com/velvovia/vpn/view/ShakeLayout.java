/*
 * Posts a runnable that rotates the layout back and forth and then posts itself again.
 * setAutoShakeTime starts the cycle and sets its period, while the enabled flag only skips the
 * animation and leaves the scheduling running.
 */
package com.velvovia.vpn.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The connect button: while enabled it shakes every few seconds to invite a tap.
 */
public class ShakeLayout extends FrameLayout {

    private long intervalMs;
    private boolean shakeEnabled = true;

    private final Runnable shake = new Runnable() {
        @Override
        public void run() {
            if (shakeEnabled) {
                ObjectAnimator.ofFloat(ShakeLayout.this, "rotation", 0, -8, 8, -4, 4, 0).setDuration(500).start();
            }
            // Reposts even while disabled, so re-enabling takes effect at the next tick without a
            // new setAutoShakeTime call.
            postDelayed(this, intervalMs);
        }
    };

    public ShakeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAutoShakeTime(int seconds) {
        intervalMs = seconds * 1000L;
        // Removing first keeps a single pending runnable when the period is set more than once.
        removeCallbacks(shake);
        postDelayed(shake, intervalMs);
    }

    public void setShakeEnabled(boolean enabled) {
        shakeEnabled = enabled;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the self-reposting loop once the view leaves its window.
        removeCallbacks(shake);
        super.onDetachedFromWindow();
    }
}
