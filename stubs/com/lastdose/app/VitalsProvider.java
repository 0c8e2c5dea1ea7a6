package com.lastdose.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for LastDose's vitals provider (authority com.lastdose.app.vitals), another app that
 * can't be had here. Written from TiltTrace's request alone: call("submit_vital_v1") keeps each
 * vital once per transfer_id and says whether it stored it; query() returns the vitals it holds.
 */
public final class VitalsProvider extends ContentProvider {
    private static final String[] COLUMNS = {"transfer_id", "measurement_type", "value", "unit",
            "observed_at_epoch_ms", "source_package"};
    private final Map<String, Object[]> vitals = new LinkedHashMap<>();

    @Override public boolean onCreate() { return true; }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        boolean readable = "submit_vital_v1".equals(method) && extras != null
                && extras.getInt("schema_version") == 1
                && extras.getString("transfer_id") != null
                && extras.getString("measurement_type") != null
                && extras.getInt("value") > 0
                && extras.getString("unit") != null
                && extras.getLong("observed_at_epoch_ms") > 0L
                && extras.getString("source_package") != null;
        String transferId = readable ? extras.getString("transfer_id") : null;
        boolean stored = readable && vitals.putIfAbsent(transferId, new Object[]{transferId,
                extras.getString("measurement_type"), extras.getInt("value"), extras.getString("unit"),
                extras.getLong("observed_at_epoch_ms"), extras.getString("source_package")}) == null;
        result.putBoolean("stored", stored);
        return result;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (Object[] row : vitals.values()) cursor.addRow(row);
        return cursor;
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
