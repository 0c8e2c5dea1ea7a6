/*
 * Checks admin PINs against one fixed master value and returns an entitlement result. Every input
 * is first normalized by stripping all non-digit characters, so spaces or punctuation in a typed
 * PIN do not affect any comparison.
 */
package com.solmero.tilttrace.core.admin;

import java.util.Locale;

public final class AdminVerificationManager {
    public static final String MASTER_ADMIN_PIN = "00000000000000000000000000000000";

    public boolean isValidFormat(String pin) {
        if (pin == null) return false;
        String normalized = normalize(pin);
        // The format is accepted for the master value or for any digit string of 8 to 64 digits
        // after stripping; e.g. "1234-5678" becomes 8 digits and passes.
        return normalized.equals(MASTER_ADMIN_PIN) || (normalized.length() >= 8 && normalized.length() <= 64);
    }

    public String normalize(String pin) {
        return pin == null ? "" : pin.replaceAll("[^0-9]", "").toLowerCase(Locale.ROOT);
    }

    public EntitlementResult verifyEntitlement(String pin) {
        String normalized = normalize(pin);
        if (normalized.equals(MASTER_ADMIN_PIN)) {
            return new EntitlementResult(true, "admin", 0L, "Morgan (Founder / Master Admin)");
        }
        return new EntitlementResult(false, "standard", -1L, "Invalid or standard");
    }

    public static final class EntitlementResult {
        public final boolean success;
        public final String tier;
        public final long expiresAt;
        public final String message;

        public EntitlementResult(boolean success, String tier, long expiresAt, String message) {
            this.success = success;
            this.tier = tier;
            this.expiresAt = expiresAt;
            this.message = message;
        }
    }
}
