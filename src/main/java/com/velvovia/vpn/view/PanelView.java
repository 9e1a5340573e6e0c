/*
 * Draws a 270-degree light gray track starting at the lower left and overlays a second arc whose
 * sweep follows the stored speed. Each setter stores its value and invalidates, so every draw
 * reflects the latest speed and testing flag.
 */
package com.velvovia.vpn.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The speed gauge: an arc filled up to the speed (KiB/s), full at 1 MiB/s.
 */
public class PanelView extends View {

    /**
     * Speed at which the arc is full; anything higher is clamped.
     */
    private static final float FULL = 1024f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float speed;
    private boolean testing;

    public PanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(16);
    }

    public void setIsTesting(boolean isTesting) {
        testing = isTesting;
        invalidate();
    }

    public void setSpeed(float kibPerSecond) {
        speed = kibPerSecond;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting by the stroke width keeps the 16 px stroke inside the view edges.
        bounds.set(16, 16, getWidth() - 16, getHeight() - 16);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(bounds, 135, 270, false, paint);
        paint.setColor(testing ? Color.rgb(67, 160, 71) : Color.GRAY);
        // The sweep is 270 times the fraction of FULL: 512 KiB/s gives 135 degrees, and 1024 or
        // more gives the full 270.
        canvas.drawArc(bounds, 135, 270 * Math.min(speed / FULL, 1f), false, paint);
    }
}
