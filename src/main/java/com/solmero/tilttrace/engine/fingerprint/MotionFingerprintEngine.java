package com.solmero.tilttrace.engine.fingerprint;

import com.solmero.tilttrace.core.model.RawSample;

/**
 * Computes numeric motion features per window: mean magnitude and sample count.
 */
public final class MotionFingerprintEngine {

    public double[] extract(RawSample[] window) {
        // Always 64 slots, so null or empty input returns a zero vector of equal length.
        double[] features = new double[64];
        if (window == null || window.length == 0) return features;

        // Mean magnitude of the samples; all other slots stay zero.
        double sumMag = 0;
        for (RawSample s : window) {
            sumMag += Math.sqrt(s.x() * s.x() + s.y() * s.y() + s.z() * s.z());
        }
        // Example: samples (3,4,0) and (0,0,2) give (5+2)/2 = 3.5.
        features[0] = sumMag / window.length;
        features[1] = window.length;
        return features;
    }
}
