/*
 * Holds one camera-frame result as bitmaps plus a hologram flag, and declares static native
 * tracker entry points. Each constructor fills only the fields its kind of result needs and leaves
 * the rest null or false, so callers should read the getters that match the constructor used.
 */
package com.mimenix.driverscheck.CV;

import android.graphics.Bitmap;

public class CameraFrame {
    private Bitmap m_bitmapFront;
    private Bitmap m_bitmapHologramText1;
    private Bitmap m_bitmapHologramText2;
    private Bitmap m_bitmapHologramText3;
    private Bitmap m_bitmapDebug;
    private boolean m_hologramDetected = false;

    public CameraFrame(Bitmap front)
    {
        m_bitmapFront = front;
        // The debug bitmap refers to the same Bitmap object as the front image.
        m_bitmapDebug = front;
    }

    public CameraFrame(Bitmap oneText, Bitmap twoText, Bitmap threeText)
    {
        m_bitmapHologramText1 = oneText;
        m_bitmapHologramText2 = twoText;
        m_bitmapHologramText3 = threeText;
        // The first hologram text image doubles as the debug bitmap.
        m_bitmapDebug = oneText;
    }

    public CameraFrame(boolean hologramDetected, Bitmap debug)
    {
        m_bitmapDebug = debug;
        m_hologramDetected = hologramDetected;
    }

    public CameraFrame(boolean hologramDetected)
    {
        m_hologramDetected = hologramDetected;
    }

    public Bitmap getDebugBitmap() { return m_bitmapDebug; }
    public Bitmap getHologramText1Bitmap() { return m_bitmapHologramText1; }
    public Bitmap getHologramText2Bitmap() { return m_bitmapHologramText2; }
    public Bitmap getHologramText3Bitmap() { return m_bitmapHologramText3; }
    public Bitmap getFrontBitmap() { return m_bitmapFront; }
    public boolean isHologramDetected() { return m_hologramDetected; }

    /**
     * These bodies live in native code reached through JNI, and init builds the CameraFrame it
     * returns on that side.
     */
    public static native CameraFrame init(long threeIdentifier, int threads);
    public static native void setHoloTracking();
    public static native void destructTrackerFeature();
    public static native boolean getTrackingStatus();
}
