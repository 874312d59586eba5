package com.mimenix.driverscheck.Utility;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * Developer dialog showing the motion detection log, updated live while it is open. With
 * startDetection the dialog runs the detection itself while it is shown (a standalone sensor
 * test); otherwise it only watches the running scan.
 */
public class DevDebugFragment extends DialogFragment {
    private final BackSideScanMotionDetection motionDetection;
    private final boolean startDetection;
    private TextView logView;

    /**
     * Used by the framework when it recreates the dialog; without a detection it closes at once.
     */
    public DevDebugFragment() {
        this(null, false);
    }

    public DevDebugFragment(final BackSideScanMotionDetection motionDetection, final boolean startDetection) {
        this.motionDetection = motionDetection;
        this.startDetection = startDetection;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        logView = new TextView(requireContext());
        logView.setPadding(padding, padding, padding, padding);
        logView.setTextIsSelectable(true);
        ScrollView scrollView = new ScrollView(requireContext());
        scrollView.addView(logView);
        return scrollView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (motionDetection == null) {
            dismiss();
            return;
        }
        logView.setText(motionDetection.getLog());
        motionDetection.setDebugCallback(message -> logView.post(() -> logView.setText(message)));
        if (startDetection) {
            motionDetection.start();
        }
    }

    @Override
    public void onStop() {
        if (motionDetection != null) {
            motionDetection.setDebugCallback(null);
            if (startDetection) {
                motionDetection.stop();
            }
        }
        super.onStop();
    }
}
