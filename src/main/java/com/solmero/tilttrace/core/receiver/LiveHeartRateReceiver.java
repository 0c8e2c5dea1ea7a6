/*
 * Accepts heart-rate broadcasts and parses the bpm with HeartRateExtras. It stores the reading in
 * LiveHeartRateState with a source name and confidence 99, then hands it to
 * LastDoseHeartRatePublisher.
 */
package com.solmero.tilttrace.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.solmero.tilttrace.app.HeartRateExtras;
import com.solmero.tilttrace.app.LastDoseHeartRatePublisher;
import com.solmero.tilttrace.core.model.LiveHeartRateState;

public final class LiveHeartRateReceiver extends BroadcastReceiver {
    private static final String TAG = "LiveHeartRateReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        // Logs only the extra keys and their value types, not the values themselves.
        Log.i(TAG, "Received broadcast: " + intent.getAction() + " extras: " + bundleShape(intent.getExtras()));

        Integer bpm = HeartRateExtras.readBpm(intent);

        // A broadcast with no readable bpm is logged and otherwise ignored.
        if (bpm == null) {
            Log.w(TAG, "BPM was null in broadcast: " + intent.getAction());
            return;
        }

        Log.i(TAG, "Parsed BPM: " + bpm + " from " + intent.getAction());

        String sourceName = intent.getStringExtra("source");
        // The source name comes from "source", else from "device", else a generic label when
        // missing or empty.
        if (sourceName == null) {
            sourceName = intent.getStringExtra("device");
        }
        if (sourceName == null || sourceName.isEmpty()) {
            sourceName = "External Broadcast";
        }

        LiveHeartRateState.update(context, bpm, sourceName, 99);
        // Runs after update, so the timestamp read here is this reading's time whenever update
        // accepted it.
        LastDoseHeartRatePublisher.publish(context, bpm, LiveHeartRateState.getTimestamp());
    }

    /**
     * Builds a string such as {bpm:Integer,source:String,} with a trailing comma after each entry.
     */
    private static String bundleShape(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("{");
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            sb.append(key)
                    .append(':')
                    .append(value == null ? "null" : value.getClass().getSimpleName())
                    .append(',');
        }
        sb.append('}');
        return sb.toString();
    }
}
