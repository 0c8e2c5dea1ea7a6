/*
 * Hands a heart-rate reading to the vitals content provider at LASTDOSE_VITALS through
 * ContentResolver.call, off the calling thread. Calls run one at a time on a shared single-thread
 * executor, and nothing is returned to the caller.
 */
package com.solmero.tilttrace.app;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.solmero.tilttrace.BuildConfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Forwards heart-rate readings to the LastDose vitals provider.
 */
public class LastDoseHeartRatePublisher {
    private static final Uri LASTDOSE_VITALS = Uri.parse("content://com.lastdose.app.vitals");
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public static void publish(Context context, int value, long observedAtEpochMs) {
        // Readings outside 25 to 240 bpm, or without a positive timestamp, are dropped; the range
        // matches the one HeartRateExtras accepts.
        if (value < 25 || value > 240 || observedAtEpochMs <= 0L) return;
        // The task keeps only the application context, not the context that was passed in.
        Context appContext = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            try {
                Bundle request = new Bundle();
                request.putInt("schema_version", 1);
                // The id depends only on time and value, so 72 bpm at 1000 ms always gives
                // "tilttrace-hr-1000-72".
                request.putString("transfer_id", "tilttrace-hr-" + observedAtEpochMs + "-" + value);
                request.putString("measurement_type", "heart_rate");
                request.putInt("value", value);
                request.putString("unit", "bpm");
                request.putLong("observed_at_epoch_ms", observedAtEpochMs);
                request.putString("source_package", BuildConfig.APPLICATION_ID);
                appContext.getContentResolver().call(LASTDOSE_VITALS, "submit_vital_v1", null, request);
            } catch (Exception ignored) {
                // Failures, including a missing provider, are ignored.
            }
        });
    }
}
