/*
 * Checks, from tilt readings supplied by MotionDetection, that the card was tilted to the other
 * side between detecting its signs and detecting its numbers. The motion callback keeps currentX
 * and currentY current; checkStep stores them as a baseline at DID_DETECT_SIGNS and compares
 * against that baseline at DID_DETECT_NUMBERS, either passing, returning false to keep tilting, or
 * throwing MotionException. While the static enabled flag is false, both checks return true and
 * start and stop do nothing.
 */
package com.mimenix.driverscheck.Utility;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

public class BackSideScanMotionDetection extends MotionDetection {
    public enum Phase {
        DID_DETECT_SIGNS(1),
        DID_FINISH_DETECTING_SIGNS(2),
        DID_DETECT_NUMBERS(3);

        private final int value;

        Phase(final int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public interface DebugCallback {
        void onDebug(String message);
    }

    private static double TOLERANCE_LAST_STEP_MIRRORED = 0.7;
    private static double MINIMUM_DELTA_FIRST_AND_LAST_STEP_SUCCESS = 2.0;
    private static double MINIMUM_DELTA_FIRST_AND_LAST_STEP_FRAUD_PREVENTION = 1.0;
    private static double MINIMUM_DELTA_FROM_ZERO = 1.50;
    private static double MAXIMUM_DELTA_CROSS_AXIS = 2.0;

    private static int MAX_LOG_ENTRIES = 100;

    private Boolean didDetectSigns = false;
    private Boolean didFinishDetectingSigns = false;

    private String log = "";
    private boolean isStarted = false;
    private double currentX = 0;
    private double currentY = 0;
    private double currentZ = 0;

    private double minX = 0;
    private double maxX = 0;
    private double minY = 0;
    private double maxY = 0;
    private double xAtSignsDetected = 0;
    private double yAtSignsDetected = 0;

    private MotionCallback externalCallback;
    private DebugCallback debugCallback;

    private static boolean enabled = false;
    public boolean keepDebugLog = false;

    public BackSideScanMotionDetection(final Context context) {
        super(context, null);
        // This callback updates only x and y, so log entries show z as 0 unless setCallback
        // replaces it.
        callback = (xFactor, yFactor, zFactorIncludingGravity) -> {
            currentX = xFactor;
            currentY = yFactor;
        };
    }

    public BackSideScanMotionDetection(final Context context, final MotionCallback motionCallback) {
        super(context, null);
        setCallback(motionCallback);
    }

    public Boolean checkStep(final Phase phase) throws MotionException {
        if (!enabled) {
            return true;
        }
        // Only the first DID_DETECT_SIGNS after a reset captures the baseline; later calls in the
        // same pass return true without moving it.
        if (phase == Phase.DID_DETECT_SIGNS) {
            if (!didDetectSigns) {
                didDetectSigns = true;
                xAtSignsDetected = currentX;
                yAtSignsDetected = currentY;
                logDebug(phase, true);
            }

            return true;
        }
        if (phase == Phase.DID_FINISH_DETECTING_SIGNS) {
            logDebug(phase, true);
            this.didFinishDetectingSigns = true;
            return true;
        }
        // DID_DETECT_NUMBERS reaches here; a MotionException is logged and then rethrown, so the
        // caller still sees it.
        try {

            Boolean result = isCorrectAngleForFinalStep();
            logDebug(phase, result);
            return result;
        } catch (MotionException error) {
            logDebug(phase, "error: " + error);
            throw error;
        }
    }

    public Boolean isCorrectAngleForFinalStep() throws MotionException {
        if (!enabled) {
            return true;
        }

        double deltaX = Math.abs(currentX - xAtSignsDetected);
        double deltaY = Math.abs(currentY - yAtSignsDetected);

        boolean xSignsAreEqual = Math.signum(currentX) == Math.signum(xAtSignsDetected);
        boolean ySignsAreEqual = Math.signum(currentY) == Math.signum(yAtSignsDetected);

        // The axis that moved further from the baseline decides the test; on a tie the y axis is
        // used.
        boolean xAxisIsDominant = deltaX > deltaY;

        // The dominant reading must have changed sign since the baseline and moved at least 1.0,
        // and the other axis may move at most 2.0. Example: baseline x=1.2, y=0.3 and current
        // x=-1.0, y=0.5 give deltaX 2.2 and deltaY 0.2, so x dominates, its sign flipped and this
        // passes; current x=0.2 keeps the sign and throws. A reading of exactly 0 has signum 0 and
        // counts as a change.
        if (xAxisIsDominant) {
            if (!((!xSignsAreEqual) && (deltaX >= MINIMUM_DELTA_FIRST_AND_LAST_STEP_FRAUD_PREVENTION) && (deltaY <= MAXIMUM_DELTA_CROSS_AXIS))) {
                throw new MotionException("x axis", null);
            }
        } else {
            if (!((!ySignsAreEqual) && (deltaY >= MINIMUM_DELTA_FIRST_AND_LAST_STEP_FRAUD_PREVENTION) && (deltaX <= MAXIMUM_DELTA_CROSS_AXIS))) {
                throw new MotionException("y axis", null);
            }
        }

        // The dominant delta must also exceed 2.0: the 2.2 above returns true, while a delta
        // between 1.0 and 2.0 returns false so the user can keep tilting.
        if (xAxisIsDominant) {
            if (!(deltaX > MINIMUM_DELTA_FIRST_AND_LAST_STEP_SUCCESS)) {
                return false;
            }
        } else {
            if (!(deltaY > MINIMUM_DELTA_FIRST_AND_LAST_STEP_SUCCESS)) {
                return false;
            }
        }

        return true;
    }

    public void reset() {
        reset(false);
    }

    public void reset(final boolean clearLog) {
        currentX = 0;
        currentY = 0;
        this.didFinishDetectingSigns = this.didDetectSigns = false;
        minX = 0;
        maxX = 0;
        minY = 0;
        maxY = 0;
        xAtSignsDetected = 0;
        yAtSignsDetected = 0;
        // Without clearLog the log is kept and a "reset (---)" line is appended when logging is
        // active.
        if (clearLog) {
            log = "";
        } else {
            logDebug("reset", "---");
        }
    }

    @Override
    public void start() {
        if (!enabled) {
            return;
        }
        // Repeated start calls are ignored until stop clears isStarted; the first one resets the
        // baseline so values from an earlier scan cannot carry over.
        if (isStarted) {
            return;
        }
        reset();
        super.start();
        isStarted = true;
    }

    @Override
    public void stop() {
        if (!enabled) {
            return;
        }
        isStarted = false;
        super.stop();
    }

    public void setCallback(final MotionCallback motionCallback) {
        this.externalCallback = motionCallback;
        // Each reading goes to the external callback before it is stored, so a check made from
        // inside that callback still sees the previous reading.
        callback = (xFactor, yFactor, zFactorIncludingGravity) -> {

            if (externalCallback != null) {
                externalCallback.onMotionDetected(xFactor, yFactor, zFactorIncludingGravity);
            }
            currentX = xFactor;
            currentY = yFactor;

            currentZ = zFactorIncludingGravity;
        };
    }

    public void setDebugCallback(final DebugCallback debugCallback) {
        this.debugCallback = debugCallback;
    }

    public String getLog() {
        return log;
    }

    private void logDebug(final Phase phase, final Boolean valueBoolean) {
        logDebug(phase, valueBoolean ? "t" : "f");
    }

    private void logDebug(final Phase phase, final String value) {
        logDebug(String.valueOf(phase.getValue()), value);
    }

    private void logDebug(final String message, final String value) {
        // Nothing is built unless a debug callback is set or keepDebugLog is on.
        if (debugCallback == null && !keepDebugLog) {
            return;
        }
        String appendLog = String.format(
                Locale.US,
                "%s (%s): x:%.2f y:%.2f z:%.2f",
                message,
                value,
                currentX,
                currentY,
                currentZ
        );
        StringBuilder sb = new StringBuilder(log);
        if (sb.length() > 0) {
            sb.append("\n");
        }
        sb.append(appendLog);

        // Counts lines in the old log: with 100 already present the first is dropped and the new
        // one appended, so at most 100 remain; an empty log splits into one blank item and stays
        // under the cap.
        String[] items = log.split("\n");
        if (items.length >= MAX_LOG_ENTRIES) {
            // Drop the oldest entry and keep the new one
            sb = new StringBuilder();

            for (int i = 1; i < items.length; i++) {
                sb.append(items[i]);
                if (i < items.length - 1) {
                    sb.append("\n");
                }
            }
            sb.append("\n").append(appendLog);

        }

        log = sb.toString();

        if (debugCallback != null) {

            Log.d("MotionFragment onDebug", log);

            // The listener receives the whole accumulated log each time, not just the new line.
            debugCallback.onDebug(log);
        }
    }

    private class MotionException extends RuntimeException {
        public MotionException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
