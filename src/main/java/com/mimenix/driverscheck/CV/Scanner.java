/*
 * Bridges Java to a native scanning library: static native methods set up, drive, query and tear
 * down the native side. setFrame passes one image by native address, with an OCR step number and a
 * debug flag, and returns a Scanner object holding that frame's result. A result carries either a
 * list of recognised text or two hologram flags, optionally with a debug bitmap. Text-list results
 * always have both flags false. Messages can reach Java through the single static
 * PresetChangedCallback stored by registerCallback.
 */
package com.mimenix.driverscheck.CV;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;

public class Scanner {

	public static void init(Context ctx)
	{
		// Builds the data path as the app's absolute internal files directory plus "/tessdata/",
		// with a trailing slash, and hands it to the private native overload.
		init( ctx.getFilesDir().getAbsoluteFile() + "/tessdata/" );
	}
	private static native void init(String dataPath);
	public static native void destroy();
	public static native void clean();

	public static native void destructTrackerFeature();
	public static native Bitmap getDebugBitmapNat();
	public static native void setDebugInstanceNbr(int nbr);
	public static native void setDebugInstanceAll();
	public static native String getCurrentPreset();
	public static native void setBlockHologramSigns(boolean value);
	public static native ArrayList<Bitmap> getDebugBitmapsCard();
	public static native ArrayList<Bitmap> getDebugBitmapsSigns();


	public static native int getNbrInstances();
	public static native boolean getTrackingStatus();
	public static native String getDebugInfo();

	private Bitmap m_bitmapDebug;
	private ArrayList<String> m_textList;

	private boolean m_hologramDetected;
	private boolean m_hologramDetectedAndCanGoToNextStep;

	/**
	 * Holds only one callback: registerCallback overwrites any earlier one, and the field stays
	 * null until something is registered.
	 */
	public static PresetChangedCallback presetChangedCallback;

	public boolean isHologramDetected()  {  return m_hologramDetected; }
    public boolean isHologramDetectedAndCanGoToNextStep()  {  return m_hologramDetectedAndCanGoToNextStep; }

    /**
     * Hologram results leave m_textList null, so getTextList returns null for them.
     */
    public Scanner( boolean isHologramDetected, boolean isHologramDetectedAndCanGoToNextStep)
	{
		m_hologramDetected = isHologramDetected;
		m_hologramDetectedAndCanGoToNextStep=isHologramDetectedAndCanGoToNextStep;
	}
	public Scanner( ArrayList<String> textList ) { m_textList = textList; m_hologramDetected=false; m_hologramDetectedAndCanGoToNextStep=false;}
	public Scanner( boolean isHologramDetected,boolean isHologramDetectedAndCanGoToNextStep, Bitmap debugBitmap) {
		m_bitmapDebug = debugBitmap;
		m_hologramDetected = isHologramDetected;
		m_hologramDetectedAndCanGoToNextStep=isHologramDetectedAndCanGoToNextStep;
	}

	public Scanner( ArrayList<String> textList, Bitmap debugBitmap ) {
		m_textList = textList;
		m_bitmapDebug = debugBitmap;
		m_hologramDetected=false;
		m_hologramDetectedAndCanGoToNextStep=false;

	}

	public ArrayList<String> getTextList() { return m_textList; }
	public Bitmap getDebugBitmap() { return m_bitmapDebug; }
	public static void registerCallback(PresetChangedCallback _presetChangedCallback) { presetChangedCallback=_presetChangedCallback;}
	public interface PresetChangedCallback {
		void onMessage(MessageType msgType, String message, Bitmap[] bitmap);
        enum MessageType {
            ERROR("ERROR"),
            WARNING("WARNING"),
            INFO("INFO");


            private final String value;

            MessageType(String value) {
                this.value = value;
            }

            public String getValue() {
                return value;
            }

            /**
             * Looks up the constant by its name through valueOf, so "INFO" gives INFO. Any other
             * string, including lowercase "info", throws IllegalArgumentException.
             */
            public static MessageType getNew(String value) {
                return MessageType.valueOf(value);
            }
        }
	}
	/**
	 * The image travels as a raw native address held in a long, not as a Java object. The Scanner
	 * that comes back is built on the native side.
	 */
	public static native Scanner setFrame( long addr_inputImage, int ocrStep, boolean bIsDebugMode );

}
