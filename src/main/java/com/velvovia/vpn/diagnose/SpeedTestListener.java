package com.velvovia.vpn.diagnose;

/**
 * Reports of a SpeedTester; speeds are in bytes per second.
 */
public interface SpeedTestListener {

    /** The test is set up and waits for SpeedTester.proceed(). */
    void onReady();

    /** progress runs from 0 to 1. */
    void onProgress(float progress, float speed);

    /**
     * May come once for each failed attempt, up to six times, and onFinished may then never come.
     */
    void onError(String reason);

    void onFinished(float speed);
}
