/*
 * Wraps one shared Tesseract engine that reads upper-case letters and digits from bitmaps.
 * getInstance builds it once from the app's files directory, which must already hold a tessdata
 * folder. getTrainedData copies trained data from the assets into internal storage. getOCRResult
 * runs recognition, and getMeanConfidence then reports on that latest image.
 */
package com.mimenix.driverscheck.CV;

import android.content.Context;
import android.graphics.Bitmap;

import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class TessOCR {
    private static TessOCR instance = null;
    private final TessBaseAPI mTess;

    private TessOCR(Context context, String lang) {
        mTess = new TessBaseAPI();
        String datapath = context.getFilesDir().getAbsolutePath();
        // init either returns true or throws, so the engine is always initialized once
        // construction succeeds.
        if (init(datapath)) {
            mTess.init(datapath, lang, TessBaseAPI.OEM_CUBE_ONLY);
        }
        // Tesseract will only emit characters from 0-9 and A-Z.
        mTess.setVariable(TessBaseAPI.VAR_CHAR_WHITELIST, "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        mTess.setPageSegMode(TessBaseAPI.PageSegMode.PSM_SINGLE_BLOCK);
    }

    public static TessOCR getInstance(Context context) {
        if (instance == null)
            instance = new TessOCR(context, "eng");
        return instance;
    }

    public  boolean init(String datapath) {
        if (datapath == null) {
            throw new IllegalArgumentException("Data path must not be null!");
        }
        // Appending the separator lets paths with or without a trailing slash both resolve to the
        // tessdata subfolder.
        if (!datapath.endsWith(File.separator)) {
            datapath += File.separator;
        }
        File datafile = new File(datapath + "tessdata");
        if (!datafile.exists() || !datafile.isDirectory())
            throw new IllegalArgumentException("Data path must contain subfolder tessdata!");

        return true;
    }

    public String getOCRResult(Bitmap bitmap) {
        mTess.setImage(bitmap);
        // The text comes from the image set just above, so calls on the shared engine must not
        // interleave.
        return mTess.getUTF8Text();
    }

    public int getMeanConfidence()
    {
        return mTess.meanConfidence();
    }

    public void onDestroy() {
        if (mTess != null) mTess.clear();
    }

    public static File getTrainedData(Context context, String trainedData)
    {
        // The asset is copied to a file named "data", replacing any earlier copy. On any error the
        // stack trace is printed and the file is still returned, possibly missing or partial.
        File file = new File(context.getFilesDir(), "data");
        InputStream is = null;
        OutputStream os = null;
        try {
            try {
                is = context.getAssets().open("tessdata/" + trainedData +".traineddata");
                os = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    os.write(buffer, 0, read);
                }
                os.flush();
            } finally {
                if(is != null) {
                    is.close();
                }
                if(os != null) {
                    os.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }


}
