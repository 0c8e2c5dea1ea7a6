/*
 * Robolectric tests of the heart-rate path: a broadcast to LiveHeartRateReceiver, the reading held
 * by LiveHeartRateState, that reading served by the app's vitals provider through query and call,
 * and its forwarding to LastDose's provider. restartProcess resets LiveHeartRateState's static
 * fields by reflection so that each test starts with no reading. broadcast sends an explicit
 * intent to the receiver class and drains the main looper, so the state is updated before the next
 * line reads it. MainActivityTest and MainActivityStart reuse both helpers. The LastDose tests
 * register VitalsProvider under its authority and poll it, because the publisher delivers from its
 * own thread.
 */
package com.solmero.tilttrace.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.lastdose.app.VitalsProvider;
import com.solmero.tilttrace.app.HeartRateExtras;
import com.solmero.tilttrace.app.LastDoseHeartRatePublisher;
import com.solmero.tilttrace.core.model.LiveHeartRateState;
import com.solmero.tilttrace.core.receiver.LiveHeartRateReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Jobs 1 to 3: a broadcast to the receiver, read back from the provider and forwarded to LastDose. */
@RunWith(RobolectricTestRunner.class)
public class HeartRateFlowTest {
    private static final Uri VITALS = Uri.parse("content://com.solmero.tilttrace.vitals");
    private static final Uri LASTDOSE = Uri.parse("content://com.lastdose.app.vitals");
    private final Context app = RuntimeEnvironment.getApplication();

    /** LiveHeartRateState's reading lives in static fields: this drops it, as a new process would. */
    public static void restartProcess() throws ReflectiveOperationException {
        // Names and values must match LiveHeartRateState's fields: a renamed field makes
        // getDeclaredField throw NoSuchFieldException, and a value of the wrong type makes set
        // throw. Before any reading, the provider reports bpm -1.
        Object[][] defaults = {{"latestBpm", -1}, {"latestTimestamp", 0L}, {"source", "none"}, {"confidence", 99}};
        for (Object[] entry : defaults) {
            Field field = LiveHeartRateState.class.getDeclaredField((String) entry[0]);
            field.setAccessible(true);
            // The target is null because the fields are static.
            field.set(null, entry[1]);
        }
    }

    /** Sends the extras to the manifest's receiver, as another app would, and lets it run. */
    public static void broadcast(Context context, Intent extras) {
        // setClass makes the intent explicit, so it goes straight to that receiver class; the
        // action strings the tests use are not matched against any filter.
        context.sendBroadcast(extras.setClass(context, LiveHeartRateReceiver.class));
        // Robolectric runs the receiver on the main looper, so idle finishes its work before
        // broadcast returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() throws ReflectiveOperationException {
        restartProcess();
    }

    @Test
    public void broadcastReadingIsServedByQueryAndCall() throws Exception {
        // The bpm comes as the text 72 bpm under heart_rate and the source under device, so the
        // receiver reads key names other than bpm and numbers inside text.
        broadcast(app, new Intent("hr").putExtra("heart_rate", "72 bpm").putExtra("device", "Band"));
        long at = LiveHeartRateState.getTimestamp();
        assertTrue(at > 0L);
        try (Cursor row = app.getContentResolver().query(VITALS, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(72, row.getInt(row.getColumnIndexOrThrow("bpm")));
            assertEquals(at, row.getLong(row.getColumnIndexOrThrow("timestamp_ms")));
            assertEquals("Band", row.getString(row.getColumnIndexOrThrow("source")));
            // No confidence extra was sent, yet the row reports 99, the value restartProcess
            // writes as the default.
            assertEquals(99, row.getInt(row.getColumnIndexOrThrow("confidence")));
            assertTrue(row.getLong(row.getColumnIndexOrThrow("freshness_ms")) >= 0L);
        }
        // get_latest_vital returns the same reading in a Bundle, with the timestamp under
        // observed_at_epoch_ms.
        Bundle vital = app.getContentResolver().call(VITALS, "get_latest_vital", null, null);
        assertEquals(72, vital.getInt("bpm"));
        assertEquals(at, vital.getLong("observed_at_epoch_ms"));
        assertEquals("Band", vital.getString("source"));
        assertTrue(vital.getLong("freshness_ms") >= 0L);
    }

    @Test
    public void providerBeforeAnyReadingAndAfterRestart() throws Exception {
        // Before any reading, both bpm and freshness_ms come back as -1.
        Bundle none = app.getContentResolver().call(VITALS, "get_latest_vital", null, null);
        assertEquals(-1, none.getInt("bpm"));
        assertEquals(-1L, none.getLong("freshness_ms"));
        broadcast(app, new Intent("hr").putExtra("bpm", 88L));
        long at = LiveHeartRateState.getTimestamp();
        // After the static fields are dropped, the query still returns 88 with the same timestamp,
        // so the provider does not rely on those fields alone.
        restartProcess();
        try (Cursor row = app.getContentResolver().query(VITALS, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(88, row.getInt(row.getColumnIndexOrThrow("bpm")));
            assertEquals(at, row.getLong(row.getColumnIndexOrThrow("timestamp_ms")));
            // With no source extra, the source is External Broadcast.
            assertEquals("External Broadcast", row.getString(row.getColumnIndexOrThrow("source")));
        }
    }

    @Test
    public void implausibleOrOutOfRangeBroadcastChangesNothing() {
        // 60 is accepted, and every broadcast after it must be dropped: text with no number, 24,
        // 241 under the value key, and no extras at all.
        broadcast(app, new Intent("hr").putExtra("bpm", 60));
        long at = LiveHeartRateState.getTimestamp();
        broadcast(app, new Intent("hr").putExtra("bpm", "no reading"));
        broadcast(app, new Intent("hr").putExtra("bpm", 24));
        broadcast(app, new Intent("hr").putExtra("value", 241).putExtra("source", "Other"));
        broadcast(app, new Intent("hr"));
        assertEquals(60, LiveHeartRateState.getBpm());
        assertEquals(at, LiveHeartRateState.getTimestamp());
        // The source Other from the rejected 241 broadcast is not applied either.
        assertEquals("External Broadcast", LiveHeartRateState.getSource());
    }

    @Test
    public void extrasKeyOrderAndForms() {
        // readBpm prefers heartRate, then hr; without them it returns the 90 under zzz and passes
        // over rate 300 and value n/a.
        Bundle extras = new Bundle();
        extras.putString("zzz", "90");
        extras.putInt("rate", 300);
        extras.putString("value", "n/a");
        extras.putLong("hr", 64L);
        extras.putDouble("heartRate", 71.9);
        // The double 71.9 gives 71, so a fraction is dropped, not rounded.
        assertEquals(Integer.valueOf(71), HeartRateExtras.readBpm(extras));
        extras.remove("heartRate");
        assertEquals(Integer.valueOf(64), HeartRateExtras.readBpm(extras));
        extras.remove("hr");
        assertEquals(Integer.valueOf(90), HeartRateExtras.readBpm(extras));
        Bundle text = new Bundle();
        text.putString("bpm", "7.2");
        // The text 7.2 gives 72, unlike the double above, so the dot is dropped in strings; below,
        // an eleven-digit number gives null rather than an overflowed int.
        assertEquals(Integer.valueOf(72), HeartRateExtras.readBpm(text));
        text.putString("bpm", "99999999999 bpm");
        assertNull(HeartRateExtras.readBpm(text));
        // The cast selects the Intent overload, which returns null for a null intent.
        assertNull(HeartRateExtras.readBpm((Intent) null));
    }

    @Test
    public void acceptedReadingIsForwardedToLastDose() throws Exception {
        // Registers VitalsProvider under LastDose's authority, so the publisher's call reaches it
        // and awaitVitals can query it.
        Robolectric.setupContentProvider(VitalsProvider.class, "com.lastdose.app.vitals");
        broadcast(app, new Intent("hr").putExtra("bpm", 72));
        try (Cursor row = awaitVitals(1)) {
            assertTrue(row.moveToFirst());
            // The forwarded vital carries the value, the unit bpm, the state's own timestamp and
            // this app's package name.
            assertEquals(72, row.getInt(row.getColumnIndexOrThrow("value")));
            assertEquals("bpm", row.getString(row.getColumnIndexOrThrow("unit")));
            assertEquals(LiveHeartRateState.getTimestamp(), row.getLong(row.getColumnIndexOrThrow("observed_at_epoch_ms")));
            assertEquals("com.solmero.tilttrace", row.getString(row.getColumnIndexOrThrow("source_package")));
        }
    }

    @Test
    public void outOfRangeOrUntimedReadingIsNotForwarded() throws Exception {
        Robolectric.setupContentProvider(VitalsProvider.class, "com.lastdose.app.vitals");
        // 24 and 241 are out of range, and a timestamp of 0 means untimed, so none of these three
        // may be forwarded.
        LastDoseHeartRatePublisher.publish(app, 24, 1_000L);
        LastDoseHeartRatePublisher.publish(app, 241, 1_000L);
        LastDoseHeartRatePublisher.publish(app, 72, 0L);
        // The publisher sends in order, so once this one is there the others would be too.
        LastDoseHeartRatePublisher.publish(app, 80, 1_000L);
        try (Cursor row = awaitVitals(1)) {
            // Exactly one row: only the 80 arrived.
            assertEquals(1, row.getCount());
            assertTrue(row.moveToFirst());
            assertEquals(80, row.getInt(row.getColumnIndexOrThrow("value")));
        }
    }

    /** Waits, for five seconds at most, for the publisher's thread to deliver that many vitals. */
    private Cursor awaitVitals(int count) throws InterruptedException {
        // Up to 250 tries of 20 ms, the five-second limit. Each short cursor is closed here, but
        // the last one is returned even when still short, so the caller's assertions report the
        // failure and the caller closes it.
        for (int tries = 0; ; tries++) {
            Cursor rows = app.getContentResolver().query(LASTDOSE, null, null, null, null);
            if (rows.getCount() >= count || tries == 250) return rows;
            rows.close();
            Thread.sleep(20);
        }
    }
}
