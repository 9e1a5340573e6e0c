package com.velvovia.vpn.util;

import android.content.Context;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Field;

/**
 * The hint that stays over the system's VPN consent dialog (below API 21).
 */
public class ApproveToast extends Toast {

    public ApproveToast(Context context) {
        super(context);
    }

    /** Anything over two seconds is the long duration. */
    public void setDuration(long durationMs) {
        // Toast only has its two fixed lengths, so the milliseconds pick one: 2000 stays short and
        // 2001 becomes long.
        setDuration(durationMs > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }

    /** Sets the window animations of the toast, which Toast has no method for. */
    public void setAnimations(int animations) {
        try {
            // This reaches the toast's private handler by field name. If a field is not found, the
            // exception is printed and the toast keeps its default animations.
            Field tn = Toast.class.getDeclaredField("mTN");
            tn.setAccessible(true);
            Object handler = tn.get(this);
            Field params = handler.getClass().getDeclaredField("mParams");
            params.setAccessible(true);
            ((WindowManager.LayoutParams) params.get(handler)).windowAnimations = animations;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
