/*
 * Forwards each accelerometer reading to a MotionCallback while the listener is registered. The
 * constructor looks up the sensor service and the default accelerometer once. start registers for
 * updates and stop removes them, so calls must be paired by the caller. Each sensor event passes
 * its first three values straight to the callback with no filtering.
 */
package com.mimenix.driverscheck.Utility;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reports the accelerometer (gravity included) to callback between start and stop. Without a
 * Context or an accelerometer, start and stop do nothing.
 */
public class MotionDetection implements SensorEventListener {
    protected MotionCallback callback;

    private final SensorManager sensorManager;
    private final Sensor sensor;

    public MotionDetection(final Context context, final MotionCallback callback) {
        this.callback = callback;
        // A null context leaves both the manager and the sensor null, which turns start and stop
        // into no-ops instead of failing.
        sensorManager = context == null ? null : (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public void start() {
        // A non-null sensor implies a non-null manager, because sensor is only looked up through
        // the manager.
        if (sensor != null) {
            // SENSOR_DELAY_UI asks for a rate suited to UI updates rather than the fastest rate.
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        if (sensorManager != null) {
            // Unregisters this listener from every sensor it was registered for, so calling stop
            // twice or before start is harmless.
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(final SensorEvent event) {
        // callback is protected and not final, so it can be null or replaced after construction.
        if (callback != null) {
            callback.onMotionDetected(event.values[0], event.values[1], event.values[2]);
        }
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
    }
}
