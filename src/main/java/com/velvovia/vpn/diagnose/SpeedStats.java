package com.velvovia.vpn.diagnose;

import java.util.List;

public class SpeedStats {

    /** The mean of the samples, 0 for none. */
    public static float average(List<Float> samples) {
        float sum = 0;
        for (Float sample : samples) {
            sum += sample;
        }
        // The empty check keeps 0/0 from giving NaN.
        return samples.isEmpty() ? 0 : sum / samples.size();
    }
}
