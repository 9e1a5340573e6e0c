/*
 * Gives the icon press feedback by hand: pressed state and 60% alpha on down, both restored on up
 * or cancel.
 */
package com.velvovia.vpn.listener;

import android.view.MotionEvent;
import android.view.View;

import com.velvovia.vpn.model.AdItem;

/**
 * Presses an app icon while touched, and clicks its item when the touch ends on it.
 */
public class AppTouchListener implements View.OnTouchListener {

    private final AdItem item;
    private final PromoClickListener listener;

    public AppTouchListener(AdItem item, PromoClickListener listener) {
        this.item = item;
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                v.setPressed(true);
                v.setAlpha(0.6f);
                break;
            case MotionEvent.ACTION_UP:
                v.setPressed(false);
                v.setAlpha(1f);
                // Coordinates are relative to the view, so this checks that the finger lifted
                // inside its bounds; for example, x = -5 releases with no click.
                if (event.getX() >= 0 && event.getY() >= 0 && event.getX() <= v.getWidth() && event.getY() <= v.getHeight()) {
                    listener.onItemClick(item);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                v.setPressed(false);
                v.setAlpha(1f);
                break;
            default:
                break;
        }
        // Consuming every event keeps the later up events coming here, so no other click handler
        // on the view fires.
        return true;
    }
}
