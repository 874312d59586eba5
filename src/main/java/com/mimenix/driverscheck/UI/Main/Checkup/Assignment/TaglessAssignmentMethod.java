/*
 * Leads a user through assigning a driver's license number to a driver without a tag. onCall opens
 * the permission screen. TaglessAssignmentActivity reads camera frames through Scanner and takes
 * the first text that is a valid license number. TaglessAssignmentLicNoCorrectionActivity lets the
 * user edit that number and checks with the backend that no user holds it yet.
 * TaglessFinalizeAssignmentActivity lists the drivers of the user's organisation, then sends the
 * chosen user to biometric or PIN confirmation. Network and scanning work runs on a background
 * poster, and screen changes are posted back to the UI thread; the intent extras "LicenseNo",
 * "tagLicenceContent" and "viewId" carry the number and the chosen user between screens.
 */
package com.mimenix.driverscheck.UI.Main.Checkup.Assignment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.normetec.threadposter.BackgroundThreadPoster;
import com.normetec.threadposter.UiThreadPoster;
import com.mimenix.driverscheck.CV.Scanner;
import com.mimenix.driverscheck.DriversCheck;
import com.mimenix.driverscheck.Entity.ForeignDriver;
import com.mimenix.driverscheck.Entity.User;
import com.mimenix.driverscheck.Networking.BackendErrorCode;
import com.mimenix.driverscheck.Networking.Exception.BackendException;
import com.mimenix.driverscheck.Networking.Exception.NetworkException;
import com.mimenix.driverscheck.Networking.Repository;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Login.LoginActivity;
import com.mimenix.driverscheck.UI.Main.Checkup.Authentication.Biometric;
import com.mimenix.driverscheck.UI.Main.Checkup.Authentication.BiometricActivity;
import com.mimenix.driverscheck.UI.Main.Checkup.Authentication.Operation;
import com.mimenix.driverscheck.UI.Main.Checkup.Authentication.PinEntryActivity;
import com.mimenix.driverscheck.UI.Main.Checkup.CheckupMethod;
import com.mimenix.driverscheck.UI.Main.Checkup.PermissionActivity;
import com.mimenix.driverscheck.Utility.CommonDialogs;
import com.mimenix.driverscheck.Utility.ImageUtils;
import com.mimenix.driverscheck.Utility.LicenseNoValidator;
import com.mimenix.driverscheck.Utility.Utils;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import org.opencv.core.Mat;

import systems.wg.iconify.IconDrawable;
import systems.wg.iconify.fonts.FontAwesomeProLightIcons;

/**
 * The getters build a new drawable or string from the application context on each call, so they
 * need no activity and keep no state.
 */
public class TaglessAssignmentMethod implements CheckupMethod {
    @Override
    public Drawable getImgBackground() {
        return ContextCompat.getDrawable(DriversCheck.getAppContext(), R.drawable.ic_siegellos_zuordnung);
    }

    @Override
    public IconDrawable getIcon() {
        return new IconDrawable(DriversCheck.getAppContext(), FontAwesomeProLightIcons.fa_id_card).colorRes(R.color.white).sizeDp(20);
    }

    @Override
    public String getTitle() {
        return DriversCheck.getAppContext().getString(R.string.taglessAssignmentTitle);
    }

    @Override
    public String getDescription() {
        return DriversCheck.getAppContext().getString(R.string.taglessAssignmentDescription);
    }

    @Override
    public String getHints() {
        // Returns null, so a caller reading the hints must handle a missing value.
        return null;
    }

    @Override
    public boolean hideTutorial() {
        // Returns true, and onTutorialCall below is empty.
        return true;
    }

    @Override
    public void onTutorialCall(Context context) {

    }

    @Override
    public void onCall(Context context, boolean isDeepLinked) {
        // isDeepLinked is not used; the same screen opens either way, marked by the "activityName"
        // extra.
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra("activityName", "Tagless_assignment");
        context.startActivity(intent);
        ((Activity)context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }


    /**
     * Tagless finalize assignment
     */
    public static class TaglessFinalizeAssignmentActivity extends Activity {
        private final static String TAG = "TaglessAssignment";
        private Activity mActivity;
        private BackgroundThreadPoster m_backgroundThreadPoster;
        private UiThreadPoster m_uiThreadPoster;
        private ImageView m_imgCheckupMethodIcon;
        private EditText m_txtSearchBar;
        private ListView m_lstDrivers;
        /**
         * Written on the background thread in fetchDrivers and read only inside the runnable that
         * fetchDrivers posts after assigning it.
         */
        private ForeignDriver[] m_foreignDrivers;
        private ForeignDriver.ListAdapter m_laForeignDriver;
        private String m_strLicenseNo;
        private int m_viewId;
        /**
         * Static, so it outlives this instance: a new instance opened later with a view id can
         * scroll back to the row tapped in an earlier one. -1 means no row has been tapped yet.
         */
        private static int selectedPosition = -1;

        @Override
        protected void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_tagless_assignment);
            Log.d(TAG, "onCreate: ");

            m_backgroundThreadPoster = new BackgroundThreadPoster();
            m_uiThreadPoster = new UiThreadPoster();
            m_txtSearchBar = findViewById(R.id.searchBar);
            m_txtSearchBar.addTextChangedListener(new SearchBarOnChange());
            findViewById(R.id.btnBack).setOnClickListener((view) -> finish());
            m_imgCheckupMethodIcon = findViewById(R.id.checkupMethodIcon);
            m_lstDrivers = findViewById(R.id.driverList);
            // The correction activity sets only this extra, so on the first arrival m_viewId below
            // falls back to -1. The biometric and PIN intents built in finishAssignment carry the
            // chosen user id as "viewId".
            m_strLicenseNo = getIntent().getStringExtra("tagLicenceContent");
            m_viewId = getIntent().getIntExtra("viewId", -1);
            mActivity = this;
        }

        /**
         * Filters the list through the adapter's Filter on each keystroke; typing before the
         * drivers arrive is ignored, and the filter is not reapplied once they load.
         */
        class SearchBarOnChange implements TextWatcher {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The adapter exists only once the drivers have been loaded
                if (m_laForeignDriver == null) return;
                m_laForeignDriver.getFilter().filter(charSequence.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        }

        @Override
        protected void onStart() {
            super.onStart();
            Log.d(TAG, "onStart: ");

            m_imgCheckupMethodIcon.setImageDrawable(new IconDrawable(this, FontAwesomeProLightIcons.fa_id_card).colorRes(R.color.black).sizeDp(20));
            m_txtSearchBar.setCompoundDrawables(new IconDrawable(this, FontAwesomeProLightIcons.fa_search).colorRes(R.color.editTextPlaceholderColor).sizeDp(17), null, null, null);
            m_lstDrivers.setTextFilterEnabled(true);

            // Runs on every onStart, so the list is fetched again each time the screen becomes
            // visible, and the adapter is replaced.
            m_backgroundThreadPoster.post(this::fetchDrivers);
        }

        private void fetchDrivers() {
            Log.d(TAG, "fetchDrivers: ");

            Repository repository = Repository.getInstance();
            try {
                // This network call runs off the UI thread; the adapter is built only after it
                // returns, inside the posted runnable.
                m_foreignDrivers = repository.getDriversInUsersOrg(User.getAppUser().getUserId());
                m_uiThreadPoster.post(() -> {
                    m_laForeignDriver = new ForeignDriver.ListAdapter(this, Arrays.asList(m_foreignDrivers), m_viewId);
                    // The tagless flag and click listener are set before setAdapter, so rows are
                    // bound with them from the start.
                    m_laForeignDriver.setIsTagless(true);
                    m_laForeignDriver.setClickListener(this::onDriverSelected);
                    m_lstDrivers.setAdapter(m_laForeignDriver);

                    // When returning with a view id, scroll back to the previously selected driver.
                    if (m_viewId != -1) {
                        // Posting to the list delays the scroll until after the new adapter's rows
                        // are laid out; it scrolls to selectedPosition with a 50 px offset from
                        // the top over 700 ms.
                        m_lstDrivers.post(() -> {
                            m_lstDrivers.smoothScrollToPositionFromTop(selectedPosition, 50, 700);
                        });
                    }
                });
            } catch (Exception e) {
                // The order matters: connectivity is checked first, so an offline failure goes
                // back to login even if the token is also bad; only with a connection is the token
                // checked, and anything else gets the generic error.
                if (!Utils.isConnected(mActivity)) {
                    // Probably no network connection, restart login
                    m_uiThreadPoster.post(() -> {
                        Intent intent = new Intent(this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    });
                } else if (repository.isTokenInvalid()) {
                    //Invalid token or no token, show session error
                    m_uiThreadPoster.post(() -> {
                       CommonDialogs.showMessageSessionError(mActivity);
                    });
                } else {
                    //Exceptions other than network connection and invalid token/no token
                    m_uiThreadPoster.post(() -> {
                        CommonDialogs.showMessageError(mActivity, R.string.msgBoxUnknownErrorMsg, null);
                    });
                }
            }
        }

        /**
         * Called on the UI thread by the adapter's click listener; the row is highlighted at once
         * and its position stored before the lookup moves to the background.
         */
        public void onDriverSelected(View view) {
            view.setBackground(ContextCompat.getDrawable(getBaseContext(), R.color.headerGray));
            selectedPosition = m_lstDrivers.getPositionForView(view);
            m_backgroundThreadPoster.post(() -> {
                // Relies on the adapter having stored a ForeignDriverListEntry as the row view's
                // tag; another tag type would throw ClassCastException on the background thread.
                ForeignDriver.ListAdapter.ForeignDriverListEntry foreignDriver = (ForeignDriver.ListAdapter.ForeignDriverListEntry) view.getTag();
                finishAssignment(foreignDriver.userId);
            });
        }

        /**
         * Runs on the background thread. It loads the user, attaches the scanned license number,
         * and hands the user and the TAGLESS_ASSIGN operation to the confirmation screen through
         * its static setters; these are set before the intent is started so that screen finds
         * them.
         */
        public void finishAssignment(int userId) {
            Log.d(TAG, "finishAssignment: ");
            try {
                User user = User.byUserId(userId);
                user.setLicenseNo(m_strLicenseNo);
                // Biometric confirmation is preferred whenever the device supports it; otherwise
                // the PIN screen is used with the same data.
                if (Biometric.canUseBiometric(this)) {
                    BiometricActivity.setChecked(user);
                    BiometricActivity.setOperation(Operation.TAGLESS_ASSIGN);
                    Intent intent = new Intent(this, BiometricActivity.class);
                    intent.putExtra("tagLicenceContent", m_strLicenseNo);
                    intent.putExtra("viewId", userId);
                    // Starting the activity is posted to the UI thread because this method runs in
                    // the background; finish() removes this list from the back stack.
                    m_uiThreadPoster.post(() -> {
                        startActivity(intent);
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        finish();
                    });
                }
                else {
                    PinEntryActivity.setChecked(user);
                    PinEntryActivity.setOperation(Operation.TAGLESS_ASSIGN);
                    Intent intent = new Intent(this, PinEntryActivity.class);
                    intent.putExtra("tagLicenceContent", m_strLicenseNo);
                    intent.putExtra("viewId", userId);
                    m_uiThreadPoster.post(() -> {
                        startActivity(intent);
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        finish();
                    });
                }
            } catch (Exception e) {
                // Probably no network connection
                if (!Utils.isConnected(mActivity) || e instanceof NetworkException) {
                    m_uiThreadPoster.post(() -> {
                        CommonDialogs.showMessageError(mActivity, R.string.msgBoxNoConnectionErrorMsg);
                    });
                }
                // Handle backend exceptions
                else if (e instanceof BackendException) {
                    BackendException backendException = (BackendException)e;
                    int errorCode = backendException.getErrorCode();

                    //Invalid token, show session error
                    if (errorCode == BackendErrorCode.authentication.getValue() ||
                            errorCode == BackendErrorCode.authorization.getValue()) {
                        m_uiThreadPoster.post(() -> {
                            CommonDialogs.showMessageSessionError(mActivity);
                        });
                    } else {
                        m_uiThreadPoster.post(() -> CommonDialogs.showMessageError(mActivity, R.string.msgBoxUnknownErrorMsg, null));
                    }
                } else {
                    m_uiThreadPoster.post(() -> CommonDialogs.showMessageError(mActivity, R.string.msgBoxUnknownErrorMsg, null));
                }
            }
        }
    }

    /**
     * Tagless assignment
     */
    public static class TaglessAssignmentActivity extends AppCompatActivity {
        private final static String TAG = "TaglessAssignment";

        private BackgroundThreadPoster m_backgroundThreadPoster;
        private UiThreadPoster m_uiThreadPoster;
        private PreviewView m_pvCamera;
        private Vibrator m_svcVibrator;
        /**
         * Set once a valid number is found, so frames already queued for analysis are skipped
         * instead of opening the correction screen again.
         */
        boolean m_bInterrupt = false;

        /**
         * FRONT is the only step, so every frame is scanned with step value 0.
         */
        OCRSteps  current_OCRStep = OCRSteps.FRONT;

        public enum OCRSteps {
            FRONT (0);
            private final int value;
            OCRSteps(int value) {
                this.value = value;
            }
        }

        @Override
        protected void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_checkup_tagless);

            // Kept for the hasVibrator check in tactileFeedback.
            m_svcVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

            m_backgroundThreadPoster = new BackgroundThreadPoster();
            m_uiThreadPoster = new UiThreadPoster();

            m_pvCamera = findViewById(R.id.texture);
            ProgressBar pbScanProgress = findViewById(R.id.progressBar);
            TextView txtScanHint = findViewById(R.id.hintText);
            View checkupFrame = findViewById(R.id.checkupRect);
            TextView txtFinalizeHint = findViewById(R.id.turnoverSign);
            pbScanProgress.setProgress(20);
            txtScanHint.setText(getString(R.string.taglessStep1));
            txtFinalizeHint.setVisibility(View.GONE);
            checkupFrame.setVisibility(View.VISIBLE);

            // Prevents the screen from sleeping during this activity
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Prepares the scanner before the camera is bound in onStart, which comes after
            // onCreate.
            Scanner.init(this);
        }

        @Override
        protected void onStart() {
            super.onStart();
            Log.d(TAG, "onStart: ");

            // Camera setup is repeated on each onStart; bindPreview unbinds earlier use cases
            // first.
            setCameraProviderListener();
        }

        /**
         * Runs on the background poster thread, because the image analyzer is given
         * BackgroundThreadPosterExecutor.
         */
        private void onCameraFrame(Mat mat) {
            Log.d(TAG, "onCameraFrame: ");
            if (m_bInterrupt)
                return;
            // Passes the native address of the frame's matrix; the Mat must stay unreleased until
            // this call returns, which the analyzer ensures by releasing it afterwards. A null
            // result means the frame gave nothing to read.
            Scanner scanner = Scanner.setFrame(mat.getNativeObjAddr(), current_OCRStep.value, false);

            if (scanner != null) {
                // Both branches below end in break, so only the first text in the list is
                // examined. For example, if the first text is invalid and yields no valid
                // candidate, the loop stops and the second text is never checked.
                for (String text: scanner.getTextList()) {
                    String strLicenseNo;
                    // An invalid text is passed to getCandidateForLicenseNo; a valid one is used
                    // as it stands.
                    if(!LicenseNoValidator.isLicenseNumberValid(text)) {
                        strLicenseNo = LicenseNoValidator.getCandidateForLicenseNo(text);
                    }
                    else {
                        strLicenseNo = text;
                    }
                    // The candidate may be null or empty, and is validated again before it is
                    // accepted.
                    if (strLicenseNo != null && !strLicenseNo.isEmpty() && LicenseNoValidator.isLicenseNumberValid(strLicenseNo)) {
                        tactileFeedback();
                        // Set before the start is posted, so the next frame on this thread already
                        // sees the interrupt.
                        m_bInterrupt = true;
                        Intent intent = new Intent(this, TaglessAssignmentLicNoCorrectionActivity.class);
                        intent.putExtra("LicenseNo", strLicenseNo);
                        m_uiThreadPoster.post(() -> {
                            startActivity(intent);
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            finish();
                        });
                        // The first valid number is taken; later texts in the list are not examined.
                        break;
                    }
                    else {
                        break;
                    }
                }
            }
        }
        /**
         * Tactile feedback with the smartphone vibrator
         */
        private void tactileFeedback() {
            // Devices without a vibrator get no feedback. From Android O the VibrationEffect API
            // is used for a 200 ms one-shot at default amplitude; older versions use the plain 200
            // ms vibrate call.
            if (!m_svcVibrator.hasVibrator()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
            }
            else {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(200);
            }
        }

        private void setCameraProviderListener() {
            // The provider arrives asynchronously; the listener runs on the main executor, so
            // bindPreview runs on the main thread. If getting the provider fails, the trace is
            // printed and no camera is bound.
            ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
            cameraProviderFuture.addListener(() -> {
                try {
                    ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                    bindPreview(cameraProvider);
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }
            }, ContextCompat.getMainExecutor(this));
        }

        private void bindPreview(@NonNull ProcessCameraProvider cameraProvider) {
            // PERFORMANCE mode lets the preview use a SurfaceView for lower overhead.
            m_pvCamera.setImplementationMode(PreviewView.ImplementationMode.PERFORMANCE);
            Preview preview = new Preview.Builder().setTargetAspectRatio(AspectRatio.RATIO_16_9).build();
            // Analysis aims at 1920x1080 frames. KEEP_ONLY_LATEST drops frames that arrive while
            // the previous one is still being analysed, so slow scans skip frames instead of
            // queuing them.
            ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                    .setTargetResolution(new Size(1920, 1080))
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
            imageAnalysis.setAnalyzer(new BackgroundThreadPosterExecutor(), (ImageProxy image) -> {
                Mat mat = ImageUtils.imageToMat(image);
                onCameraFrame(mat);
                // The frame's native matrix is freed at once, not left for the garbage collector.
                mat.release();
                // Closing the ImageProxy returns it to CameraX; until it is closed no further
                // frame is delivered to the analyzer.
                image.close();
            });
            CameraSelector cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build();

            preview.setSurfaceProvider(m_pvCamera.getSurfaceProvider());
            // Binding to the activity lifecycle makes CameraX start and stop the camera with it.
            // This runs on every onStart, so the use cases of the previous start are unbound first.
            cameraProvider.unbindAll();
            cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis, preview);
        }

        //Helper class to make sure that images are analyzed in the backgroundThreadPoster
        private class BackgroundThreadPosterExecutor implements Executor {

            @Override
            public void execute(Runnable r) {
                m_backgroundThreadPoster.post(r);
            }
        }
    }

    public static class TaglessAssignmentLicNoCorrectionActivity extends Activity {
        private final static String TAG = "TaglessAssignment";
        private Activity mActivity;
        private Animation m_animShake;
        private BackgroundThreadPoster m_backgroundThreadPoster;
        private UiThreadPoster m_uiThreadPoster;
        private ImageView m_imgCheckupMethodIcon;
        private EditText m_etLicenseNumber;
        private String m_strLicenseNo;

        @Override
        protected void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Log.d(TAG, "onCreate: ");

            setContentView(R.layout.activity_tagless_assignment_correction);

            mActivity = this;
            m_backgroundThreadPoster = new BackgroundThreadPoster();
            m_uiThreadPoster = new UiThreadPoster();
            m_etLicenseNumber = findViewById(R.id.licenseNumber);

            findViewById(R.id.btnBack).setOnClickListener((view) -> {
                finish();
            });
            findViewById(R.id.checkupBtn).setOnClickListener((view) -> {
                onConfirmButtonPressed();
            });
            m_imgCheckupMethodIcon = findViewById(R.id.checkupMethodIcon);
            // The number found by the scanner screen, shown for the user to correct.
            m_strLicenseNo = getIntent().getStringExtra("LicenseNo");

            m_animShake = AnimationUtils.loadAnimation(this, R.anim.shake);
        }

        @Override
        protected void onStart() {
            super.onStart();

            m_imgCheckupMethodIcon.setImageDrawable(new IconDrawable(this, FontAwesomeProLightIcons.fa_id_card).colorRes(R.color.black).sizeDp(16));
            // Runs on every onStart. onConfirmButtonPressed stores the edited text in
            // m_strLicenseNo, so a confirmed edit is shown again on return instead of the scanned
            // value.
            m_etLicenseNumber.setText(m_strLicenseNo);
        }

        /**
         * An invalid number only shakes the field and goes no further. A valid one is checked with
         * the backend on the background thread.
         */
        public void onConfirmButtonPressed(){
            m_strLicenseNo = m_etLicenseNumber.getText().toString();
            if (!LicenseNoValidator.isLicenseNumberValid(m_strLicenseNo))
                m_etLicenseNumber.startAnimation(m_animShake);
            else
                m_backgroundThreadPoster.post(()-> checkIfLicenseNumberExists(m_strLicenseNo));
        }

        /**
         * There are three outcomes. A returned user means the number is taken. A BackendException
         * with the unknown_licence_number code means it is free. Any other exception shows a
         * connection or session dialog where it applies and then stops without a result.
         */
        private void checkIfLicenseNumberExists(String strLicenseNo) {
            Log.d(TAG, "checkIfLicenseNumberExists: ");

            User user;
            try {
                user = User.byLicenseNumber(strLicenseNo);
            }
            catch (Exception e) {
                e.printStackTrace();
                // Probably no network connection
                if (!Utils.isConnected(mActivity) || e instanceof NetworkException) {
                    m_uiThreadPoster.post(() -> {
                        CommonDialogs.showMessageError(mActivity, R.string.msgBoxNoConnectionErrorMsg);
                    });
                }

                // Handle backend exceptions
                else if (e instanceof BackendException) {
                    BackendException backendException = (BackendException)e;
                    int errorCode = backendException.getErrorCode();

                    //Invalid token, show session error
                    if (errorCode == BackendErrorCode.authentication.getValue() ||
                            errorCode == BackendErrorCode.authorization.getValue()) {
                        m_uiThreadPoster.post(() -> {
                            CommonDialogs.showMessageSessionError(mActivity);
                        });
                    }
                }
                // Only an unknown number means that nobody holds it. Any other failure leaves the
                // check without a result, so the flow stops here.
                if (!(e instanceof BackendException) || ((BackendException) e).getErrorCode() != BackendErrorCode.unknown_licence_number.getValue())
                    return;
                user = null;
            }

            // A null user, whether returned by the lookup or set for an unknown number, counts as
            // unassigned.
            boolean bLicenseNoIsAssigned = user != null;
            m_uiThreadPoster.post(() -> {onResultCheckIfLicenseNumberExists(bLicenseNoIsAssigned);});
        }

        /**
         * A taken number shows an error and the user stays here to edit it. A free one opens the
         * driver list with the number as "tagLicenceContent" and no "viewId", so that list starts
         * without scrolling back.
         */
        private void onResultCheckIfLicenseNumberExists(boolean bLicenseNoIsAssigned) {
            Log.d(TAG, "onResultCheckIfLicenseNumberExists: ");

            if (bLicenseNoIsAssigned) {
                m_uiThreadPoster.post(() -> CommonDialogs.showMessageError(mActivity, R.string.msgBoxTaglessAssignedErrorMsg));
            }
            else {
                Intent intent = new Intent(this, TaglessFinalizeAssignmentActivity.class);
                intent.putExtra("tagLicenceContent", m_strLicenseNo);
                m_uiThreadPoster.post(() -> {
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    finish();
                });
            }
        }
    }
}
