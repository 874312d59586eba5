/*
 * Asks for feedback after video identification: one button opens a web feedback form, another
 * skips it. Every exit, including the return from the form, either hands success back to the
 * deep-link caller or opens the app's main screen through openAppMainScreen. Back and the whole
 * app pausing also report success in deep-link mode. The process-lifecycle observer lives from
 * onCreate to onDestroy.
 */
package com.mimenix.driverscheck.UI.VideoIdent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.mimenix.driverscheck.DeepLinkCheckupActivity;
import com.mimenix.driverscheck.Constants;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.Utility.Device;

public class FeedbackActivity extends VideoIdentActivity implements LifecycleEventObserver {

    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        if (Device.hasLargeScreen(this)) {
            setContentView(R.layout.activity_videoident_feedback_large_screen);
        } else{
            setContentView(R.layout.activity_videoident_feedback);
        }

        mActivity = this;

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            debugging = bundle.getBoolean("isDebugging");
            isDeepLink = bundle.getBoolean("isDeepLink");
        }

        // Registered in onCreate, as the Activity Result API requires, before the activity is
        // started. The result code is ignored, so any return from the form continues the flow.
        ActivityResultLauncher<Intent> feedbackActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {

                    if(isDeepLink) {
                        DeepLinkCheckupActivity.successReturnToCalleeApp(mActivity);
                    } else{
                        openAppMainScreen();
                    }
                });

        findViewById(R.id.btnFeedback).setOnClickListener(view -> {
            // Same query layout as the survey form: OS release with an "Android" prefix, device
            // model and app version.
            final String url = "https://www.vendor-app.example/app/feedback-videoident/?osversion=" +
                    "Android " + Build.VERSION.RELEASE + "&devicemodel=" + Build.MODEL + "&appversion=" + Constants.APP_VERSION;

            feedbackActivityResultLauncher.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        });

        findViewById(R.id.noFeedback).setOnClickListener(view -> {
            if(isDeepLink) {
                DeepLinkCheckupActivity.successReturnToCalleeApp(mActivity);
            } else{
                openAppMainScreen();
            }
        });

        // In debugging, tapping the subtitle opens HintActivity and closes this screen.
        if(debugging) {
            findViewById(R.id.subTitle).setOnClickListener(view -> {
                Intent intent = new Intent(this, HintActivity.class);
                intent.putExtra("isDebugging",debugging);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            });
        }

        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @Override
    public void onBackPressed(){
        // super finishes the screen. Only in deep-link mode is the caller told of success
        // afterwards.
        super.onBackPressed();
        if(isDeepLink){
            DeepLinkCheckupActivity.successReturnToCalleeApp(mActivity);
        }
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, Lifecycle.Event event) {
        // Same rule as the end screen: in deep-link mode, the app going to the background ends the
        // checkup successfully.
        if(event == Lifecycle.Event.ON_PAUSE && isDeepLink){
            DeepLinkCheckupActivity.successReturnToCalleeApp(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
    }
}
