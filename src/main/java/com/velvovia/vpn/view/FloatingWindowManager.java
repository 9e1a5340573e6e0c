/*
 * Holds one process-wide instance that adds a text hint to the window manager as a top-aligned
 * overlay and removes it again. hintView doubles as the shown flag: show returns early while it is
 * set, and hide clears it, so repeated calls in either order are harmless.
 */
package com.velvovia.vpn.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.infvpn.pro.free.R;

/**
 * The hint that floats over the store while the free-VIP app is installed.
 */
public class FloatingWindowManager {

    /**
     * Keeps the Context from the first getInstance call; contexts passed in later calls are
     * ignored.
     */
    private static FloatingWindowManager instance;
    private final Context context;
    private TextView hintView;

    private FloatingWindowManager(Context context) {
        this.context = context;
    }

    public static synchronized FloatingWindowManager getInstance(Context context) {
        if (instance == null) {
            instance = new FloatingWindowManager(context);
        }
        return instance;
    }

    public void show() {
        // Without this check a second show would add another view on top of the first.
        if (hintView != null) {
            return;
        }
        hintView = new TextView(context);
        hintView.setText(R.string.vip_get_2days_free_install);
        hintView.setBackgroundColor(0xEE1565C0);
        hintView.setTextColor(Color.WHITE);
        hintView.setPadding(24, 24, 24, 24);
        // TYPE_PHONE places the view above other apps, and FLAG_NOT_FOCUSABLE leaves key input to
        // the app underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(hintView, params);
    }

    public void hide() {
        if (hintView != null) {
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).removeView(hintView);
            // Clearing the reference lets a later show build and add a fresh view.
            hintView = null;
        }
    }
}
