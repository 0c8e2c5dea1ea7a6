/*
 * A 45/30/25 weighted blend of coherence, SNR and saturation penalty, clamped to 0–100, is
 * accepted at 70 or above.
 */
package com.solmero.tilttrace.core.model;

public record QualityScore(double value, boolean accepted) {
    public static QualityScore from(double coherence, double snr, double saturationPenalty) {
        double base = Math.max(0.0, Math.min(100.0, coherence * 0.45 + snr * 0.30 + saturationPenalty * 0.25));
        return new QualityScore(base, base >= 70.0);
    }
}
