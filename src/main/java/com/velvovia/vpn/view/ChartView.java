/*
 * Keeps two rolling lists of speed samples, each appended by its setter, capped at sixty and
 * redrawn after every change. onDraw scales both lines against one shared maximum so they stay
 * comparable, then draws download in the color chosen by setSpeedColor and upload over it in a
 * fixed blue.
 */
package com.velvovia.vpn.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The last minute of download and upload speeds (KiB/s) as two lines; green while the VPN is on.
 */
public class ChartView extends View {

    /**
     * Serves both as the sample cap and as the number of x slots: sixty points span the full width
     * in 59 steps.
     */
    private static final int POINTS = 60;
    private final List<Long> download = new ArrayList<>();
    private final List<Long> upload = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int downloadColor = Color.GRAY;

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(3);
    }

    public void setDownloadSpeed(long speed) {
        add(download, speed);
    }

    public void setUploadSpeed(long speed) {
        add(upload, speed);
    }

    public void setSpeedColor(boolean vpnOn) {
        downloadColor = vpnOn ? Color.rgb(67, 160, 71) : Color.GRAY;
        invalidate();
    }

    private void add(List<Long> line, long speed) {
        line.add(speed);
        // Dropping the oldest sample once over the cap makes the line scroll left by one slot per
        // new sample.
        if (line.size() > POINTS) {
            line.remove(0);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Starting at 1 keeps the divisor nonzero when every sample is zero, which draws flat
        // lines along the bottom.
        long max = 1;
        for (long value : download) {
            max = Math.max(max, value);
        }
        for (long value : upload) {
            max = Math.max(max, value);
        }
        drawLine(canvas, download, max, downloadColor);
        drawLine(canvas, upload, max, Color.rgb(30, 136, 229));
    }

    private void drawLine(Canvas canvas, List<Long> line, long max, int color) {
        paint.setColor(color);
        // X positions are fixed per index, so with fewer than sixty samples the line covers only
        // the left part of the view.
        float step = getWidth() / (float) (POINTS - 1);
        for (int i = 1; i < line.size(); i++) {
            // Y is inverted because canvas y grows downward: with max 200, a sample of 50 lands at
            // three quarters of the height.
            canvas.drawLine((i - 1) * step, getHeight() * (1 - line.get(i - 1) / (float) max),
                    i * step, getHeight() * (1 - line.get(i) / (float) max), paint);
        }
    }
}
