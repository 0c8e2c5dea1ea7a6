/*
 * Extracts a heart rate in beats per minute from an Intent or Bundle. Known keys are tried in KEYS
 * order, then every extra in keySet order. The first value that converts to an int from 25 to 240
 * wins, and null means none qualified.
 */
package com.solmero.tilttrace.app;

import android.content.Intent;
import android.os.Bundle;

/**
 * Reads a plausible heart-rate value from intent extras, preferring well-known keys.
 */
public final class HeartRateExtras {
    private static final String[] KEYS = {"value", "bpm", "extra_bpm", "heartRate", "heart_rate", "rate", "hr"};

    private HeartRateExtras() {}

    public static Integer readBpm(Intent intent) {
        return intent == null ? null : readBpm(intent.getExtras());
    }

    public static Integer readBpm(Bundle extras) {
        if (extras == null) return null;
        for (String key : KEYS) {
            Integer bpm = asInt(extras.get(key));
            if (bpm != null && inRange(bpm)) return bpm;
        }
        for (String key : extras.keySet()) {
            Integer bpm = asInt(extras.get(key));
            if (bpm != null && inRange(bpm)) return bpm;
        }
        return null;
    }

    private static Integer asInt(Object value) {
        // Non-integer numbers are truncated, so 72.9 becomes 72.
        if (value instanceof Number) return ((Number) value).intValue();
        if (value instanceof String) {
            // Every non-digit is stripped, so "72 bpm" parses as 72; digit runs too long for an
            // int fail parsing and give null.
            String text = ((String) value).replaceAll("[^0-9]", "");
            if (text.isEmpty()) return null;
            try { return Integer.parseInt(text); } catch (NumberFormatException ignored) { return null; }
        }
        return null;
    }

    private static boolean inRange(int bpm) {
        return bpm >= 25 && bpm <= 240;
    }
}
