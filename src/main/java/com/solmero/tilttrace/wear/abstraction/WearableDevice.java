/*
 * Immutable record describing a wearable by id, name, device family and connection state; record
 * equality compares all four components, so a state change yields an unequal value.
 */
package com.solmero.tilttrace.wear.abstraction;

public record WearableDevice(
        String id,
        String name,
        WearableType type,
        ConnectionState state) {

    public enum WearableType {
        GENERIC_BLE,
        WEAR_OS,
        XIAOMI,
        GARMIN,
        FITBIT
    }

    public enum ConnectionState {
        DISCONNECTED,
        SCANNING,
        CONNECTING,
        CONNECTED,
        ERROR
    }
}
