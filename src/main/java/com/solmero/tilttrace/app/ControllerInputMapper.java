package com.solmero.tilttrace.app;

/**
 * Normalizes raw controller axis values.
 */
public final class ControllerInputMapper {
    private ControllerInputMapper() {}

    /** Applies axial dead zone and rescales onto [-1, 1]. */
    public static float normalizeStick(float raw, float deadZone) {
        // The dead zone is capped at 0.95 so the divisor 1 - dz never falls below 0.05.
        float dz = Math.max(0f, Math.min(0.95f, deadZone));
        float magnitude = Math.abs(raw);
        if (magnitude <= dz) return 0f;
        // For example, raw 0.6 with dz 0.2 gives (0.6 - 0.2) / 0.8 = 0.5.
        float rescaled = (magnitude - dz) / (1f - dz);
        return Math.copySign(Math.max(-1f, Math.min(1f, rescaled)), raw);
    }

    /** Maps an analog trigger onto [0, 1] using the given rest/full bounds. */
    public static float normalizeTrigger(float raw, float rest, float full) {
        // Inverted or equal bounds would divide by zero or flip the sign, so they yield 0.
        if (full <= rest) return 0f;
        float value = (raw - rest) / (full - rest);
        return Math.max(0f, Math.min(1f, value));
    }

    public static boolean isMeaningful(float value) {
        return Math.abs(value) >= 0.02f;
    }
}
