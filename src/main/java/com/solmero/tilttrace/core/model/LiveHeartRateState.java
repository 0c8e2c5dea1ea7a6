/*
 * Holds the latest heart-rate reading in process-wide static fields and mirrors each accepted
 * update into private SharedPreferences. After a process restart, hydrate reloads the saved
 * reading so readers still see the last value. All access is synchronized on the class.
 */
package com.solmero.tilttrace.core.model;

import android.content.Context;
import android.content.SharedPreferences;

public final class LiveHeartRateState {
    private static final String PREFS = "live_hr_state";
    private static final String KEY_BPM = "bpm";
    private static final String KEY_AT = "at";
    private static final String KEY_SOURCE = "source";
    private static final String KEY_CONFIDENCE = "confidence";

    /**
     * A timestamp of 0 means no reading yet, and bpm is then -1.
     */
    private static int latestBpm = -1;
    private static long latestTimestamp = 0L;
    private static String source = "none";
    private static int confidence = 99;

    private LiveHeartRateState() {}

    public static synchronized void update(Context context, int bpm, String sourceName, int score) {
        // Readings outside 25–240 bpm are dropped silently, and the previous reading stays in
        // place.
        if (bpm < 25 || bpm > 240) {
            return;
        }
        latestBpm = bpm;
        latestTimestamp = System.currentTimeMillis();
        // A null or blank source name falls back to a fixed default device name.
        source = sourceName == null || sourceName.trim().isEmpty() ? "Xiaomi Smart Band 9" : sourceName;
        confidence = score;
        // Without a context the reading lives only in memory.
        if (context == null) {
            return;
        }
        // apply writes asynchronously, and any failure is swallowed, so the in-memory reading
        // still stands.
        try {
            prefs(context).edit()
                    .putInt(KEY_BPM, latestBpm)
                    .putLong(KEY_AT, latestTimestamp)
                    .putString(KEY_SOURCE, source)
                    .putInt(KEY_CONFIDENCE, confidence)
                    .apply();
        } catch (Exception ignored) {}
    }

    public static synchronized void hydrate(Context context) {
        // Loads only when memory holds no reading, so older stored data never overwrites a live
        // update.
        if (latestTimestamp > 0L || context == null) {
            return;
        }
        try {
            SharedPreferences preferences = prefs(context);
            long storedAt = preferences.getLong(KEY_AT, 0L);
            if (storedAt <= 0L) {
                return;
            }
            latestBpm = preferences.getInt(KEY_BPM, -1);
            latestTimestamp = storedAt;
            source = preferences.getString(KEY_SOURCE, "none");
            confidence = preferences.getInt(KEY_CONFIDENCE, 99);
        } catch (Exception ignored) {}
    }

    public static synchronized int getBpm() {
        return latestBpm;
    }

    public static synchronized long getTimestamp() {
        return latestTimestamp;
    }

    public static synchronized String getSource() {
        return source;
    }

    public static synchronized int getConfidence() {
        return confidence;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
