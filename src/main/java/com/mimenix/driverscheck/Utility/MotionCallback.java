package com.mimenix.driverscheck.Utility;

/**
 * Receives the accelerometer reading: x and y tilt factors and z, which includes gravity (all in
 * m/s^2).
 */
public interface MotionCallback {
    void onMotionDetected(double xFactor, double yFactor, double zFactorIncludingGravity);
}
