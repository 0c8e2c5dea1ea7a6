/*
 * An immutable three-axis sensor reading stamped with a nanosecond timestamp.
 */
package com.solmero.tilttrace.core.model;

public record RawSample(long timestampNanos, float x, float y, float z) {
}
