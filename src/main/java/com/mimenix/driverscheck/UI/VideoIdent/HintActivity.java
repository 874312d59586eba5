/*
 * Explains the three steps before video identification and starts WebAdapterActivity when the
 * device is online. It can show a permission notice once when asked to by its extras. In deep-link
 * mode, leaving the app or pressing back reports a disruption to the caller. The one exception is
 * opening the info page, which allowedRedirection tolerates until the next onResume. After a pause
 * it reloads the user data and, if the identification service has finished, hands off to the
 * caller or the main screen.
 */
package com.mimenix.driverscheck.UI.VideoIdent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.mimenix.driverscheck.DeepLinkCheckupActivity;
import com.mimenix.driverscheck.Entity.User;
import com.mimenix.driverscheck.Networking.FetchAllUserData;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.Utility.CommonDialogs;
import com.mimenix.driverscheck.Utility.Device;
import com.mimenix.driverscheck.Utility.Utils;

import systems.wg.iconify.IconDrawable;
import systems.wg.iconify.fonts.FontAwesomeProLightIcons;

public class HintActivity extends VideoIdentActivity implements LifecycleEventObserver {

    /**
     * Taken from the "showInfoPermission" extra. It decides whether the notice dialog appears in
     * onCreate.
     */
    private boolean showPermissionInfo = false;

    private ImageView iconHintStepOne;
    private ImageView iconHintStepTwo;
    private ImageView iconHintStepThree;

    /**
     * True from the info-link tap until the next onResume, so the pause caused by opening the
     * browser is not treated as a disruption.
     */
    private boolean allowedRedirection = false;
    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Device.hasLargeScreen(this)) {
            setContentView(R.layout.activity_videoident_hint_large_screen);
        } else {
            setContentView(R.layout.activity_videoident_hint);
        }

        mActivity = this;

        iconHintStepOne = findViewById(R.id.firstHintIcon);
        iconHintStepTwo = findViewById(R.id.secondHintIcon);
        iconHintStepThree = findViewById(R.id.thirdHintIcon);

        // initGUI needs the three icon views, so it must run after they are looked up.
        initGUI();

        Bundle bundle = getIntent().getExtras();

        if(bundle != null) {
            debugging = bundle.getBoolean("isDebugging");
            showPermissionInfo = bundle.getBoolean("showInfoPermission");
            isDeepLink = bundle.getBoolean("isDeepLink");
        }

        View startVideoIdentBtn = findViewById(R.id.btnStartVideoIdent);
        startVideoIdentBtn.setOnClickListener(view -> {
            // When offline, an error dialog is shown and the user stays on this screen.
            if(!Utils.isConnected(this)){
                CommonDialogs.showMessageError(mActivity, R.string.msgBoxNoConnectionErrorMsg);
            } else {
                Intent intent = new Intent(this, WebAdapterActivity.class);
                intent.putExtra("isDeepLink", isDeepLink);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                // Finishing means back from WebAdapterActivity does not return here.
                finish();
            }
        });

        View moreExplication = findViewById(R.id.moreExplication);
        moreExplication.setOnClickListener(view -> {
            // Set before starting the browser, because that start is what pauses the app.
            allowedRedirection = true;
            Uri uri = Uri.parse("https://www.vendor-app.example/app/videoident/info/");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        });

        if(debugging) {
            findViewById(R.id.subTitle).setOnClickListener(view -> {
                Intent intent = new Intent(this, ServiceTimeActivity.class);
                intent.putExtra("isDebugging",debugging);
                startActivity(intent);
                finish();
            });
        }

        if(showPermissionInfo){
            // The dialog cannot be cancelled, so only the Ok button dismisses it.
            showPermissionInfo = false;
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.videoIdentPermissionInfoTitle))
                    .setMessage(getString(R.string.videoIdentPermissionDialogBoxMessage))
                    .setNeutralButton("Ok", (dialog, which) -> dialog.dismiss())
                    .setCancelable(false)
                    .show();
        }

        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, Lifecycle.Event event) {
        // A pause counts as a disruption only in deep-link mode and outside an info-page
        // excursion.
        if(event == Lifecycle.Event.ON_PAUSE && isDeepLink && !allowedRedirection){
            DeepLinkCheckupActivity.errorDisruption(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
    }

    @Override
    public void onBackPressed(){
        // In deep-link mode, back reports a disruption to the caller; otherwise the screen simply
        // finishes.
        super.onBackPressed();
        if(isDeepLink){
            DeepLinkCheckupActivity.errorDisruption(mActivity);
        } else{
            finish();
        }
    }

    /**
     * Draws the three step icons at 26 dp in black, one per hint row.
     */
    public void initGUI(){
        iconHintStepOne.setImageDrawable(
                new IconDrawable(this, FontAwesomeProLightIcons.fa_user_edit)
                        .colorRes(R.color.black)
                        .sizeDp(26)
        );

        iconHintStepTwo.setImageDrawable(
                new IconDrawable(this, FontAwesomeProLightIcons.fa_webcam)
                        .colorRes(R.color.black)
                        .sizeDp(26)
        );

        iconHintStepThree.setImageDrawable(
                new IconDrawable(this, FontAwesomeProLightIcons.fa_file_check)
                        .colorRes(R.color.black)
                        .sizeDp(26)
        );
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reset on every resume, so only the one excursion right after an info tap is tolerated.
        allowedRedirection = false;

        // isPaused comes from VideoIdentActivity. Clearing it means one reload runs for each pause
        // that set it.
        if(isPaused){
            isPaused = false;

            // FetchAllUserData runs in the background; its result is checked on the UI thread.
            new FetchAllUserData() {
                @Override
                protected void onPostExecute(Boolean result) {
                    // The screen closes only when the fetch succeeded, a user is loaded and the
                    // service is finished. In any other case the user stays on the hint screen.
                    if(result && User.getAppUser() != null && User.getAppUser().isVideoIdentServiceFinished()){
                        if(isDeepLink) {
                            DeepLinkCheckupActivity.successReturnToCalleeApp(mActivity);
                        } else{
                            openAppMainScreen();
                        }
                    }
                }
            }.execute();
        }
    }
}
