/*
 * Sets up process-wide state once when the application starts. It refreshes the copy of the
 * eng.traineddata asset under the files directory, loads the CameraVision native library,
 * registers two icon modules with Iconify and keeps the application context in a static field for
 * getAppContext.
 */
package com.mimenix.driverscheck;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import systems.wg.iconify.Iconify;
import systems.wg.iconify.fonts.DriversCheckModule;
import systems.wg.iconify.fonts.FontAwesomeProLightModule;

public class DriversCheck extends Application {
    private static Context m_context;

    @Override
    public void onCreate() {
        super.onCreate();

        //Load trained data
        prepareTesseractModel(this, "eng");

        //Load the native camera vision library
        System.loadLibrary("CameraVision");

        //Register the font-awesome pro light icons
        Iconify.with(new FontAwesomeProLightModule());

        //Register the custom icon module
        Iconify.with(new DriversCheckModule());

        //Keep the application context for static access
        m_context = getApplicationContext();

    }

    /**
     * Returns null until onCreate has set the field at its end.
     */
    public static Context getAppContext(){
        return m_context;
    }

    //Function to copy the trained Data
    public static void prepareTesseractModel(Application application, String lang) {

        // Unlike DeepLinkCheckupActivity.onStart, this deletes any existing copy and writes a
        // fresh one from the assets on every launch. lang picks both the asset and the target, so
        // "eng" maps to tessdata/eng.traineddata.
        File tessDataFile = new File(application.getFilesDir().getAbsoluteFile() + "/tessdata/" + lang + ".traineddata");

        // A failed delete, folder creation or copy is caught and printed, which can leave the file
        // missing or only partly written.
        try {
            if (tessDataFile.exists()) {
                if (!tessDataFile.delete()) {
                    throw new Exception("error deleting old training files");
                }
            }
            File tessFolderFile = tessDataFile.getParentFile();
            if (tessFolderFile != null) {
                if (!tessFolderFile.exists()) {
                    if (!tessFolderFile.mkdirs()) {
                        throw new Exception("error creating folder for training files");
                    }
                }
            }
            final int bufferSize = 8024;
            try (InputStream in = application.getAssets().open("tessdata/" + lang + ".traineddata");
                 FileOutputStream out = new FileOutputStream(tessDataFile.getAbsolutePath())) {
                byte[] buffer = new byte[bufferSize];
                int lengthRead;
                // read returns -1 at end of stream; the > 0 test also stops on a zero-byte read.
                while ((lengthRead = in.read(buffer)) > 0) {
                    out.write(buffer, 0, lengthRead);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
