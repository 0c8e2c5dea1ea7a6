/*
 * Exposes the latest heart-rate reading to other apps read-only, through a one-row cursor from
 * query and a Bundle from call. Both paths first hydrate LiveHeartRateState, so a freshly started
 * process reports the persisted reading. Each path then adds freshness as the milliseconds since
 * the reading was observed. Insert, delete and update change nothing.
 */
package com.solmero.tilttrace.core.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import com.solmero.tilttrace.core.model.LiveHeartRateState;

public final class TiltTraceVitalsProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{
                "bpm",
                "timestamp_ms",
                "source",
                "confidence",
                "freshness_ms"
        });

        LiveHeartRateState.hydrate(getContext());
        long timestamp = LiveHeartRateState.getTimestamp();

        // There is always exactly one row; with no reading it carries bpm -1, timestamp 0 and
        // freshness -1.
        cursor.addRow(new Object[]{
                LiveHeartRateState.getBpm(),
                timestamp,
                LiveHeartRateState.getSource(),
                LiveHeartRateState.getConfidence(),
                timestamp > 0L ? System.currentTimeMillis() - timestamp : -1L
        });

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Returns the same item type for every URI, since only a single vital row is served.
        return "vnd.android.cursor.item/vnd.arbh.tilttrace.vital";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Returns null, and values from callers are never stored.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        LiveHeartRateState.hydrate(getContext());

        // Both method names return the same fields, and any other method gets an empty Bundle.
        if ("get_latest_vital".equals(method) || "submit_vital_v1".equals(method)) {
            long timestamp = LiveHeartRateState.getTimestamp();
            result.putInt("schema_version", 1);
            result.putInt("bpm", LiveHeartRateState.getBpm());
            // The bpm is written under both the "bpm" and "value" keys.
            result.putInt("value", LiveHeartRateState.getBpm());
            result.putLong("observed_at_epoch_ms", timestamp);
            result.putString("source", LiveHeartRateState.getSource());
            result.putInt("confidence", LiveHeartRateState.getConfidence());
            // -1 when no reading has been recorded yet, as in query()
            result.putLong("freshness_ms", timestamp > 0L ? System.currentTimeMillis() - timestamp : -1L);
        }

        return result;
    }
}
