/*
 * Tracks orientation as a unit quaternion (w, x, y, z) that starts at identity and moves only from
 * gyroscope rates. Each update adds the first-order quaternion derivative times dt, then
 * renormalizes the result to unit length.
 */
package com.solmero.tilttrace.core.algorithm;

public final class MadgwickAHRSFilter {
    private double qw = 1.0;
    private double qx;
    private double qy;
    private double qz;

    public synchronized void updateGyroscope(float x, float y, float z, float dt) {
        double half = 0.5 * dt;
        double nw = qw - (qx * x + qy * y + qz * z) * half;
        double nx = qx + (qw * x + qy * z - qz * y) * half;
        double ny = qy + (qw * y - qx * z + qz * x) * half;
        double nz = qz + (qw * z + qx * y - qy * x) * half;
        double norm = Math.sqrt(nw * nw + nx * nx + ny * ny + nz * nz);
        qw = nw / norm;
        qx = nx / norm;
        qy = ny / norm;
        qz = nz / norm;
    }

    /**
     * Copies all four parts under the same lock as updates.
     */
    public synchronized double[] quaternion() {
        return new double[]{qw, qx, qy, qz};
    }
}
