/*
 * The test runs on its own thread. start() reports onReady, then waits until proceed() or
 * cancel(), so no download happens until the caller calls proceed. The listener and both flags are
 * volatile because the calling thread and the worker share them. After release() the listener is
 * null, so later reports are dropped.
 */
package com.velvovia.vpn.diagnose;

import android.content.Context;
import android.os.SystemClock;

import com.velvovia.vpn.util.AppUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Measures the download speed: it reads the file of the config's "speedtest_url" for up to ten
 * seconds, reporting progress twice a second. A failed read is reported and tried again, six
 * times at most.
 */
public class SpeedTester {

    private static final long DURATION = 10000;

    private final String url;
    private volatile SpeedTestListener listener;
    private volatile boolean cancelled;
    private volatile boolean proceeding;

    public SpeedTester(Context context) {
        url = AppUtils.getConfig(context).optString("speedtest_url");
    }

    public void start(SpeedTestListener testListener) {
        listener = testListener;
        cancelled = false;
        proceeding = false;
        new Thread() {
            @Override
            public void run() {
                // Reads the listener into a local once, so a release() on another thread cannot
                // null it between the check and the call.
                SpeedTestListener current = listener;
                if (current == null) {
                    return;
                }
                current.onReady();
                // Polls every 50 ms. A cancel during the wait also skips every attempt, because
                // the retry loop checks the same flag.
                while (!proceeding && !cancelled) {
                    SystemClock.sleep(50);
                }
                for (int attempt = 0; attempt < 6 && !cancelled; attempt++) {
                    try {
                        measure();
                        return;
                    } catch (Exception e) {
                        current = listener;
                        if (current != null && !cancelled) {
                            current.onError(String.valueOf(e.getMessage()));
                        }
                        SystemClock.sleep(500);
                    }
                }
            }
        }.start();
    }

    private void measure() throws Exception {
        long start = SystemClock.elapsedRealtime();
        long bytes = 0;
        long lastReport = start;
        byte[] buffer = new byte[16384];
        // Each pass opens a new connection when the file ends before ten seconds. Bytes and start
        // carry over, so the speed is measured over the whole run.
        while (!cancelled) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            InputStream in = connection.getInputStream();
            try {
                int len;
                while (!cancelled && (len = in.read(buffer)) > 0) {
                    bytes += len;
                    long now = SystemClock.elapsedRealtime();
                    // Clamped to at least 1 ms so the speed never divides by zero; for example,
                    // 2,000,000 bytes after 4000 ms give 500,000 bytes per second.
                    float seconds = Math.max(now - start, 1) / 1000f;
                    SpeedTestListener current = listener;
                    // The finish check comes before the progress check, so the last read reports
                    // onFinished only. A cancel returns with no onFinished at all.
                    if (now - start >= DURATION) {
                        if (current != null) {
                            current.onFinished(bytes / seconds);
                        }
                        return;
                    }
                    if (now - lastReport >= 500 && current != null) {
                        lastReport = now;
                        current.onProgress((now - start) / (float) DURATION, bytes / seconds);
                    }
                }
            } finally {
                // Runs on a timeout or read error too, before the exception reaches the retry loop
                // in start().
                in.close();
                connection.disconnect();
            }
        }
    }

    /** Lets a test that reported onReady go on. */
    public void proceed() {
        proceeding = true;
    }

    public void cancel() {
        // The wait loop, the retry loop and both read loops check this flag, so a running read
        // stops at its next chunk.
        cancelled = true;
    }

    /** Ends the test and stops all reports. */
    public void release() {
        cancel();
        listener = null;
    }
}
