package com.mimenix.driverscheck.UI.Main.Checkup;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mimenix.driverscheck.DeepLinkCheckupActivity;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Main.Checkup.Assignment.TagAssignmentMethod;
import com.mimenix.driverscheck.UI.Main.Checkup.Assignment.TaglessAssignmentMethod;
import com.mimenix.driverscheck.UI.Main.Checkup.TaglessCheckup.TaglessCheckupMethod;

/*
    This class takes care of checking if the user has provided permission to access the camera of the device.
    Once granted permission, startControl() will redirect to the appropriate activity depending on the activityName.
*/
public class PermissionActivity extends AppCompatActivity {

    /**
     * Static and shared by every instance. Set on each onStart and cleared only in startControl,
     * so it stays true after a denial or a back press.
     */
    public static boolean isAskingPermission;

    private boolean isDeepLinked;

    private static final int PERMISSION_REQUEST_CAMERA = 4626;

    /**
     * Filled from the "activityName" extra; startControl starts a screen only for the four
     * ActivityType values.
     */
    private String activityType = "";

    public interface ActivityType{
        String TAG_CHECKUP = "Tag_checkup";
        String TAGLESS_CHECKUP = "Tagless_checkup";
        String TAG_ASSIGNMENT = "Tag_assignment";
        String TAGLESS_ASSIGNMENT = "Tagless_assignment";
    }

    // ----- Activity Life Cycle Functions ----- //
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_black_screen);

            // With no extras the activity finishes here. Calling finish() inside onCreate skips
            // onStart, so no permission request is made.
            Bundle params = getIntent().getExtras();
            if (params != null) {
                activityType = params.getString("activityName");
                isDeepLinked = params.getBoolean("isDeepLinked", false);
            } else
                finish();
        }

        @Override
        protected void onStart() {
            super.onStart();
            // Checked on every start, so returning to this screen re-runs the check and can go
            // straight on if the permission was granted meanwhile.
            isAskingPermission = true;

            // check if permission granted already
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                // Request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        PERMISSION_REQUEST_CAMERA);
            } else {
                // start straight away
                startControl();
            }
        }

    // ----- Permission Functions ----- //
        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            // 4626 only tags this request; results for other request codes are ignored here.
            if (requestCode == PERMISSION_REQUEST_CAMERA) {

                if (hasPermission(grantResults)) {
                    startControl();
                }else{
                    // After a denial, a false rationale flag means the system will not show the
                    // prompt again, so the Settings screen is the only way left to grant the
                    // camera.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)){
                        // User has denied CAMERA permission by "Don't Ask Again" option
                        // Not cancelable, so the user must pick one of the two buttons and this
                        // blank screen never stays open without a choice.
                        AlertDialog dialog = new AlertDialog.Builder(this)
                                .setTitle(R.string.permissionDialogBoxTitle)
                                .setCancelable(false)
                                .setMessage(R.string.permissionDialogBoxMessage)
                                .setNeutralButton(R.string.permissionDialogBoxUpdateSetting, (dialogInterface, i) -> {   // NeutralButton => Clicking this button takes the user to the App Settings so he can grant the Camera Permission.
                                    // Go to app settings
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.fade_in_fast, R.anim.fade_out_fast);
                                    // Finishing means the permission is checked again on the next
                                    // onCall, not on return from Settings.
                                    finish();
                                })
                                .setNegativeButton(R.string.permissionDialogBoxCancel, (dialogInterface, i) -> {    // NegativeButton => Clicking this button closes this screen
                                    // Finish it
                                    if (isDeepLinked) finishDeepLink();
                                    finish();
                                }).create();

                        dialog.show();

                    }else{
                        // Permission is denied, but "Don't Ask Again" is not checked.
                        if (isDeepLinked) finishDeepLink();
                        // Deep-link flows report back through DeepLinkCheckupActivity before this
                        // screen closes.
                        finish();
                    }
                }
            }
        }

    // ----- BackButton Handler ----- //
        @Override
        public void onBackPressed() {
            // Back counts as leaving the flow: deep-link callers are notified the same way as on a
            // denial.
            super.onBackPressed();
            if (isDeepLinked) finishDeepLink();
            finish();
        }

    // ----- Start Activity Function ----- //
        private void startControl() {
            // Cleared before navigating, since reaching this point means the camera is granted.
            isAskingPermission = false;
            Intent intent = null;

            // Only the two checkup targets receive the deep-link flag; the assignment screens are
            // started without it.
            switch (activityType) {
                case ActivityType.TAG_CHECKUP:
                    intent = new Intent(this, TagCheckupMethod.QRWrapperActivity.class);
                    intent.putExtra("isDeepLinked", isDeepLinked);
                    if (isDeepLinked) intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);// Clearing the stack of activities so QRWrapperActivity will become the root activity.
                    break;

                case ActivityType.TAGLESS_CHECKUP:
                    intent = new Intent(this, TaglessCheckupMethod.TaglessCheckupActivity.class);
                    intent.putExtra("isDeepLinked", isDeepLinked);
                    if (isDeepLinked) intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);// Clearing the stack of activities so TaglessCheckupActivity will become the root activity.
                    break;

                case ActivityType.TAG_ASSIGNMENT:
                    intent = new Intent(this, TagAssignmentMethod.QRWrapperActivity.class);
                    break;

                case ActivityType.TAGLESS_ASSIGNMENT:
                    intent = new Intent(this, TaglessAssignmentMethod.TaglessAssignmentActivity.class);
                    break;
            }

            // This screen is finished right after, so it never stays on the back stack behind the
            // target.
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in_fast, R.anim.fade_out_fast);
            finish();
        }


    // ----- Extra Functions ----- //
        private boolean hasPermission(@NonNull int[] grantResults) {
            // Only CAMERA is requested, so only the first result matters. An interrupted request
            // delivers an empty array, which counts as denied.
            return grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        }

        /**
         * Sends the deep-link flow back to DeepLinkCheckupActivity with "permission" set; callers
         * finish this screen afterwards.
         */
        private void finishDeepLink() {

            Intent intent = new Intent(this, DeepLinkCheckupActivity.class);
            intent.putExtra("permission", true);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in_fast, R.anim.fade_out_fast);
        }

}
