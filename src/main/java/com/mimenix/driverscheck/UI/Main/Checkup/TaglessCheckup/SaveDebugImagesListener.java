/*
 * On a dialog click, saves the given OpenCV frame and then every card debug bitmap from Scanner,
 * each through the activity's storeImage. The frame is first turned into a Bitmap with ImageUtils.
 * A toast first reports how many debug bitmaps there are, and each storeImage call then shows its
 * own result toast.
 */
package com.mimenix.driverscheck.UI.Main.Checkup.TaglessCheckup;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.mimenix.driverscheck.CV.Scanner;
import com.mimenix.driverscheck.Utility.ImageUtils;

import java.util.ArrayList;

import org.opencv.core.Mat;

class SaveDebugImagesListener implements DialogInterface.OnClickListener {
    final TaglessCheckupMethod.TaglessCheckupActivity activity;
    final Mat mat;

    SaveDebugImagesListener(TaglessCheckupMethod.TaglessCheckupActivity activity, Mat mat) {
        this.activity = activity;
        this.mat = mat;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ArrayList<Bitmap> debugBitmaps = Scanner.getDebugBitmapsCard();
        Toast.makeText(activity.getApplicationContext(), debugBitmaps.size() + " bitmaps", Toast.LENGTH_LONG).show();
        activity.storeImage(ImageUtils.convertMatToBitmap(mat));
        for (Bitmap img : debugBitmaps) {
            activity.storeImage(img);
        }
    }
}
