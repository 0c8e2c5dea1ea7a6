/*
 * Plain JUnit tests, run without the Robolectric runner, for the stick and trigger mapping, the
 * Madgwick filter, the motion fingerprint, the quality score and the admin PIN rules. Each test
 * uses static methods or objects it builds itself and checks exact numbers, so no test depends on
 * another.
 */
package com.solmero.tilttrace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solmero.tilttrace.app.ControllerInputMapper;
import com.solmero.tilttrace.core.admin.AdminVerificationManager;
import com.solmero.tilttrace.core.algorithm.MadgwickAHRSFilter;
import com.solmero.tilttrace.core.model.QualityScore;
import com.solmero.tilttrace.core.model.RawSample;
import com.solmero.tilttrace.engine.fingerprint.MotionFingerprintEngine;

import org.junit.Test;

/** Jobs 6 to 10: the code with no Android class, as a caller uses it. */
public class CoreRulesTest {
    @Test
    public void stickDeadZoneAndRescale() {
        // With dead zone 0.2, 0.6 maps to (0.6 - 0.2) / (1 - 0.2) = 0.5, and -0.6 keeps its sign.
        assertEquals(0.5f, ControllerInputMapper.normalizeStick(0.6f, 0.2f), 1e-6f);
        assertEquals(-0.5f, ControllerInputMapper.normalizeStick(-0.6f, 0.2f), 1e-6f);
        // A value equal to the dead zone gives exactly 0.
        assertEquals(0f, ControllerInputMapper.normalizeStick(0.2f, 0.2f), 0f);
        // The dead zone is capped at 0.95.
        assertEquals(0.8f, ControllerInputMapper.normalizeStick(0.99f, 3f), 1e-4f);
        // Input beyond 1 is clamped to 1.
        assertEquals(1f, ControllerInputMapper.normalizeStick(1.5f, 0f), 0f);
    }

    @Test
    public void triggerBoundsAndMeaningfulValues() {
        // With 0.2 and 1 as the bounds, 0.4 rescales to (0.4 - 0.2) / (1 - 0.2) = 0.25.
        assertEquals(0.25f, ControllerInputMapper.normalizeTrigger(0.4f, 0.2f, 1f), 1e-6f);
        assertEquals(1f, ControllerInputMapper.normalizeTrigger(2f, 0f, 1f), 0f);
        assertEquals(0f, ControllerInputMapper.normalizeTrigger(-1f, 0f, 1f), 0f);
        // When the two bounds are equal, or reversed as in the next line, the result is 0 rather
        // than a division by zero.
        assertEquals(0f, ControllerInputMapper.normalizeTrigger(0.5f, 1f, 1f), 0f);
        assertEquals(0f, ControllerInputMapper.normalizeTrigger(0.5f, 1f, 0f), 0f);
        // The check is on magnitude: -0.02 passes and 0.019 does not, so the cut lies between
        // them.
        assertTrue(ControllerInputMapper.isMeaningful(-0.02f));
        assertFalse(ControllerInputMapper.isMeaningful(0.019f));
    }

    @Test
    public void gyroscopeTurnAboutZ() {
        MadgwickAHRSFilter filter = new MadgwickAHRSFilter();
        // 90 degrees a second for one second, in 1 ms steps, is a quarter turn about z.
        for (int step = 0; step < 1000; step++) filter.updateGyroscope(0f, 0f, (float) (Math.PI / 2), 0.001f);
        double half = Math.PI / 4;
        // A quarter turn about z gives (w, x, y, z) = (cos 45°, 0, 0, sin 45°), about (0.7071, 0,
        // 0, 0.7071).
        assertArrayEquals(new double[]{Math.cos(half), 0, 0, Math.sin(half)}, filter.quaternion(), 1e-4);
        // One large mixed-axis step of 50 ms must still leave a unit quaternion, checked to 1e-9.
        filter.updateGyroscope(0.3f, -1.2f, 2f, 0.05f);
        double[] q = filter.quaternion();
        assertEquals(1.0, q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3], 1e-9);
    }

    @Test
    public void fingerprintMeanMagnitudeAndEmptyWindow() {
        MotionFingerprintEngine engine = new MotionFingerprintEngine();
        // The magnitudes are 5 for (3, 4, 0) and 2 for (0, 0, 2), so the mean in feature 0 is 3.5.
        double[] features = engine.extract(new RawSample[]{new RawSample(1, 3, 4, 0), new RawSample(2, 0, 0, 2)});
        assertEquals(64, features.length);
        assertEquals(3.5, features[0], 1e-9);
        assertEquals(2.0, features[1], 0);
        // An empty or null window gives 64 zeros rather than an exception.
        assertArrayEquals(new double[64], engine.extract(new RawSample[0]), 0);
        assertArrayEquals(new double[64], engine.extract(null), 0);
    }

    @Test
    public void qualityScoreWeightsClampAndThreshold() {
        // 100, 50 and 40 must give 70, while their plain mean is about 63.3, so the three inputs
        // are not simply averaged.
        assertEquals(70.0, QualityScore.from(100, 50, 40).value(), 1e-9);
        // All-70 inputs pass and lowering the first to 69.9 fails, so 70 itself is accepted.
        assertTrue(QualityScore.from(70, 70, 70).accepted());
        assertFalse(QualityScore.from(69.9, 70, 70).accepted());
        // Scores are clamped to the range 0 to 100.
        assertEquals(100.0, QualityScore.from(300, 300, 300).value(), 0);
        assertEquals(0.0, QualityScore.from(-50, -50, -50).value(), 0);
    }

    @Test
    public void adminPinFormatAndMadePinsRefused() {
        AdminVerificationManager admin = new AdminVerificationManager();
        // Null and a seven-digit string are refused; a hyphenated eight-digit PIN and 64 nines
        // pass, but 65 nines fail.
        assertFalse(admin.isValidFormat(null));
        assertFalse(admin.isValidFormat("1234567"));
        assertTrue(admin.isValidFormat("1234-5678"));
        assertTrue(admin.isValidFormat("9".repeat(64)));
        assertFalse(admin.isValidFormat("9".repeat(65)));
        // Well-formed PINs, spaced ones included, still fail verifyEntitlement, which then reports
        // the standard tier.
        for (String pin : new String[]{"12345678", "4821 9930 1174", "00000000"}) {
            AdminVerificationManager.EntitlementResult result = admin.verifyEntitlement(pin);
            assertFalse(result.success);
            assertEquals("standard", result.tier);
        }
    }
}
