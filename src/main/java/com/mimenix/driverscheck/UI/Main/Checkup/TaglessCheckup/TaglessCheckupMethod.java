/*
 * Offers a tagless driving-licence checkup as one CheckupMethod and runs it in a camera activity.
 * The method object supplies the menu text, icon and background, opens a tutorial page, and starts
 * PermissionActivity with the deep-link flag. The activity binds the back camera and passes each
 * RGBA frame to the native Scanner on a background thread. It then moves through Steps: reading
 * the licence number on the front, a turnover pause, detecting the signs on the back, and finding
 * the last six licence characters in them, with BackSideScanMotionDetection confirming each
 * back-side phase. A self check ends with a measure upload and biometric or PIN confirmation,
 * while a checker's foreign check jumps straight from the front to FINALIZE. Delayed hints on
 * m_timerHandler raise dialogs, and deep-linked runs report results and errors through
 * DeepLinkCheckupActivity.
 */
package com.mimenix.driverscheck.UI.Main.Checkup.TaglessCheckup;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.CameraController;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;
import com.normetec.threadposter.BackgroundThreadPoster;
import com.normetec.threadposter.UiThreadPoster;
import com.mimenix.driverscheck.CV.Scanner;
import com.mimenix.driverscheck.Constants;
import com.mimenix.driverscheck.DeepLinkCheckupActivity;
import com.mimenix.driverscheck.DriversCheck;
import com.mimenix.driverscheck.Entity.Measure;
import com.mimenix.driverscheck.Entity.User;
import com.mimenix.driverscheck.Networking.BackendErrorCode;
import com.mimenix.driverscheck.Networking.Exception.BackendException;
import com.mimenix.driverscheck.Networking.Exception.NetworkException;
import com.mimenix.driverscheck.Networking.Repository;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Main.Checkup.Authentication.Biometric;
import com.mimenix.driverscheck.UI.Main.Checkup.Authentication.BiometricActivity;
import com.mimenix.driverscheck.UI.Main.Checkup.Authentication.Operation;
import com.mimenix.driverscheck.UI.Main.Checkup.Authentication.PinEntryActivity;
import com.mimenix.driverscheck.UI.Main.Checkup.CheckupMethod;
import com.mimenix.driverscheck.UI.Main.Checkup.PermissionActivity;
import com.mimenix.driverscheck.UI.VideoIdent.ErrorCode;
import com.mimenix.driverscheck.Utility.BackSideScanMotionDetection;
import com.mimenix.driverscheck.Utility.CloudLogger;
import com.mimenix.driverscheck.Utility.CommonDialogs;
import com.mimenix.driverscheck.Utility.DevDebugFragment;
import com.mimenix.driverscheck.Utility.ImageUtils;
import com.mimenix.driverscheck.Utility.LicenseNoValidator;
import com.mimenix.driverscheck.Utility.SecureSharedPreferences;
import com.mimenix.driverscheck.Utility.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.opencv.core.Mat;

import systems.wg.iconify.IconDrawable;
import systems.wg.iconify.fonts.FontAwesomeProLightIcons;
import systems.wg.iconify.widget.IconTextView;

/**
 * Every getter builds its value from the application context on each call, so none of them needs
 * an activity.
 */
public class TaglessCheckupMethod implements CheckupMethod {

    @Override
    public Drawable getImgBackground(){
        return ContextCompat.getDrawable(DriversCheck.getAppContext(), R.drawable.ic_siegellos);
    }

    @Override
    public IconDrawable getIcon(){
        return new IconDrawable(DriversCheck.getAppContext(),
                FontAwesomeProLightIcons.fa_id_card)
                .colorRes(R.color.white)
                .sizeDp(20);
    }

    @Override
    public String getTitle(){
        return DriversCheck.getAppContext().getString(R.string.taglessTitle);
    }

    @Override
    public String getDescription(){
        return DriversCheck.getAppContext().getString(R.string.taglessDescription);
    }

    @Override
    public String getHints(){
        return DriversCheck.getAppContext().getString(R.string.taglessCheckupHints);
    }

    @Override
    public void onTutorialCall(Context context){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example/tutorial/siegellose-kontrolle"));
        // The cast requires the passed context to be an Activity; any other Context makes this
        // line throw ClassCastException after the viewer was already started.
        context.startActivity(intent);
        ((Activity)context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public boolean hideTutorial(){
        return false;
    }


    @Override
    public void onCall(Context context, boolean isDeeplink){
        // The checkup activity is not started here: PermissionActivity gets the name
        // "Tagless_checkup" and the deep-link flag, and TaglessCheckupActivity later reads the
        // same "isDeepLinked" key from its own intent extras.
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra("activityName", "Tagless_checkup");
        intent.putExtra("isDeepLinked", isDeeplink);
        context.startActivity(intent);
        ((Activity)context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Runs the scan as a state machine over Steps. Camera frames arrive on a background thread in
     * onCameraFrame, and every view change is posted to the UI thread. While m_bProcessingStopped is
     * true, frames are dropped. Dialogs, onStop and onDestroy set it; onDismiss clears it, and
     * onStart gives it back the value it had before onStop.
     */
    public static class TaglessCheckupActivity extends AppCompatActivity implements DialogInterface.OnDismissListener, LifecycleEventObserver {

        /**
         * Result of the latest Scanner.setFrame call; null means no card was found in that frame.
         * It is written and read on the analysis thread only.
         */
        private Scanner scanner;
        private TextView m_txtHint, m_txtDialogHeader, m_txtDialogText;
        private View m_vwDarkLayer, m_vwProgressBarOverlay, m_vwCheckupRect;
        private IconTextView m_txtTurnoverSign;
        private ProgressBar m_barProgress;
        private PreviewView m_pvCamera;
        private Toast mToast;
        /**
         * The UI poster carries step changes, dialogs and hint text from the analysis thread to
         * the main thread. The background poster runs camera frames, through
         * BackgroundThreadPosterExecutor, and the deep-link finalize call.
         */
        private UiThreadPoster m_uiThreadPoster;
        private BackgroundThreadPoster m_backgroundThreadPoster;
        private Vibrator m_svcVibrator;
        /**
         * Null until the provider future first resolves; onResume binds the camera anew only once
         * this is set, and onPause unbinds and shuts it down.
         */
        private ProcessCameraProvider cameraProvider;
        /**
         * Camera from the last bindToLifecycle call; the tap-to-focus handler sends its focus and
         * metering actions to it.
         */
        private Camera camera;
        private Button m_turnoverBtn;
        private Activity mActivity;
        /**
         * Minimum swivel time for the back letters step. The check divides elapsed milliseconds by
         * this with long division, so the quotient is 1 or more, and passes, only from 800 ms on.
         */
        private static final long SWIVEL_TIME_MIN_MILLIS = 800;
        private static final String TAG = "TaglessCheckup";
        /**
         * Written by setCurrentStep on the UI thread and read by onCameraFrame on the analysis
         * thread; it is null until the first setCurrentStep, which onStart makes.
         */
        Steps m_currentStep;
        /**
         * Static, so it is shared by all instances; setCurrentStep resets it to 0 on entering the
         * back letters step, and each frame in that step adds one.
         */
        private static int countFramesSwivel;
        /**
         * m_bForeignCheckup marks a checker's check of another driver. m_bCardDetectionLatch is
         * set by the first card seen on the front or in the sign step and arms that side's hint
         * timer; TURNOVER clears it so the back side arms its own.
         */
        boolean m_bForeignCheckup, m_bProcessingStopped, m_bCardDetectionLatch;
        /**
         * m_bProcessingStopped as it was when the activity stopped; onStart takes it back.
         */
        private boolean m_bProcessingStoppedAtStop;
        private ImageView tapEffect;
        /**
         * m_iTooFastCounter counts frames with lost tracking in the letter steps, and every fourth
         * one raises a dialog. m_iUnknownLicenseMinimumDetectedCounter counts licence numbers not
         * found, and overlayCounterBack counts back-side dialogs shared by the too-fast and
         * environment hints.
         */
        int m_iTooFastCounter, m_iUnknownLicenseMinimumDetectedCounter, overlayCounterBack;
        /**
         * Created in onCreate, so its delayed hints run on the main thread.
         * removeCallbacksAndMessages(null) on it cancels every pending hint at once.
         */
        private Handler m_timerHandler;
        /**
         * Driver found by licence number in a foreign check; FINALIZE hands it to the
         * authentication screen.
         */
        User m_usrChecked;
        /**
         * Set only when a self check is allowed. It turns on front and back timing, interrupt
         * counting and the measure upload.
         */
        private boolean selfControl;
        /**
         * Lengths in whole seconds, truncated; they stay 0 until TURNOVER and FINALIZE compute
         * them.
         */
        private int ms_iCheckupLengthFrontSec = 0;
        private int ms_iCheckupLengthBackSec = 0;
        /**
         * Counts returns to the sign step after the back letters step was reached, in self checks
         * only.
         */
        private int nbrCheckupInterrupt = 0;
        /**
         * Millisecond wall-clock times. The back start is set once per activity, while the front
         * start and the swivel start are set again on each entry.
         */
        long m_liUnixTimeSwivelStart = 0,m_liUnixTimeCheckupStartFront = 0, m_liUnixTimeCheckupStartBack = 0;
        private String devLicenseNumber = "";
        /**
         * Created in onCreate. Started in DETECT_TRAFFIC_SIGNS, reset by startAgainWithBackSide,
         * and stopped in FINALIZE and onDismiss.
         */
        private BackSideScanMotionDetection motionDetection;
        /**
         * measureSent keeps the measure from being uploaded twice. isDeepLinked comes from the
         * intent, and controlCompleted becomes true only on reaching FINALIZE in a self check.
         */
        private boolean measureSent, isDeepLinked, controlCompleted;
        /**
         * Card result of the previous processed frame, so the no-card event is logged only when
         * the result changes.
         */
        private boolean wasCardDetected = false;
        private ImageView debugWindow;
        private BitmapDrawable emptyBitmapDrawable;
        /**
         * Static file-name counter, shared across instances and never reset here.
         */
        static int nbrRecursiveImg;
        /**
         * isDebugAlgo goes to Scanner.setFrame and stays true once the debug setting has been
         * seen. The second flag makes the support hint timer start only once per activity.
         * hasEnterNextStep marks that the back letters step was reached.
         */
        private boolean isDebugAlgo, supTutHintTriggeredOnceByCameraFrame, hasEnterNextStep;
        /**
         * Set by the turnover sign or button; the 5 s turnover timer advances only while it is
         * false.
         */
        boolean m_bTurnoverSkipped;
        /**
         * Last licence-number candidate from the front OCR; it is copied to CheckupHintDialog
         * before the unknown-licence dialog opens.
         */
        String ocrLicenceNo = null;
        /**
         * Starts at FRONT, matching the first step that onStart sets.
         */
        OCRSteps current_OCRStep= OCRSteps.FRONT;


        /**
         * Its value is what Scanner.setFrame receives: 0 on the front, 1 for the sign steps and 2
         * for the letters step. TURNOVER keeps FRONT and PREPARE keeps BACK_SIGNS, since those
         * cases of setCurrentStep do not change it.
         */
        public enum OCRSteps {
            FRONT(0),
            BACK_SIGNS(1),
            BACK_LETTERS(2);

            private final int value;

            OCRSteps(int value) {
                this.value = value;
            }
        }





        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Log.d(TAG, "onCreate: ");
            setContentView(R.layout.activity_checkup_tagless);

            // Without extras the checkup counts as not deep-linked.
            Bundle extras = getIntent().getExtras();
            if (extras != null)
                this.isDeepLinked = extras.getBoolean("isDeepLinked", false);
            else
                this.isDeepLinked = false;

            m_svcVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

            m_timerHandler = new Handler();

            mActivity = this;


            m_backgroundThreadPoster = new BackgroundThreadPoster();
            m_uiThreadPoster = new UiThreadPoster();

            m_pvCamera = findViewById(R.id.texture);
            m_barProgress = findViewById(R.id.progressBar);
            m_txtHint = findViewById(R.id.hintText);
            m_vwDarkLayer = findViewById(R.id.darkLayer);
            m_vwCheckupRect = findViewById(R.id.checkupRect);
            m_vwProgressBarOverlay = findViewById(R.id.progressBarOrangeOverlay);
            m_txtTurnoverSign = findViewById(R.id.turnoverSign);

            m_txtDialogHeader = findViewById(R.id.dialogHeader);
            m_txtDialogText = findViewById(R.id.dialogText);
            m_turnoverBtn = findViewById(R.id.turnoverBtn);
            tapEffect = findViewById(R.id.clickView);

            // The button skips the turnover wait and starts the back side at once. Like tapping the
            // sign, it sets the flag that stops the timed advance of the turnover step.
            m_turnoverBtn.setOnClickListener(view -> {
                m_bTurnoverSkipped = true;
                setCurrentStep(Steps.DETECT_TRAFFIC_SIGNS);
            });

            motionDetection = new BackSideScanMotionDetection(getApplicationContext());

            // getController can return null when no controller was set on the view, hence the
            // check; focus taps are also handled by the listener below.
            CameraController cameraController = m_pvCamera.getController();

            if (cameraController != null) {
                cameraController.setTapToFocusEnabled(true);
            }

            // Manual tap-to-focus. Only a single-finger release within the long-press timeout
            // counts, and the tap marker must fit fully inside the checkup rectangle. Example:
            // with a marker 100 px wide and the rectangle from x=200 to x=1000, x must lie
            // strictly between 250 and 950.
            m_pvCamera.setOnTouchListener((v, motionEvent) -> {
                boolean isSingleTouch = motionEvent.getPointerCount() == 1;
                boolean isActionUp = motionEvent.getAction() == MotionEvent.ACTION_UP;
                boolean isNotSwipe = (motionEvent.getEventTime() - motionEvent.getDownTime()) < ViewConfiguration.getLongPressTimeout();

                boolean isTouchInsideArea =
                        (
                        motionEvent.getX() + tapEffect.getWidth() / 2 < (m_vwCheckupRect.getX() + m_vwCheckupRect.getWidth()) &&
                        motionEvent.getX() - tapEffect.getWidth() / 2 > m_vwCheckupRect.getX() &&
                        motionEvent.getY() + tapEffect.getHeight() / 2 < (m_vwCheckupRect.getY() + m_vwCheckupRect.getHeight()) &&
                        motionEvent.getY() - tapEffect.getHeight() / 2 > m_vwCheckupRect.getY()
                        );

                if (isSingleTouch && isActionUp && isNotSwipe && isTouchInsideArea) {
                        MeteringPoint meteringPoint = m_pvCamera.getMeteringPointFactory().createPoint(motionEvent.getX(), motionEvent.getY());
                        // With auto-cancel disabled, focus stays on this point until another focus
                        // action replaces it.
                        FocusMeteringAction action = new FocusMeteringAction.Builder(meteringPoint, FocusMeteringAction.FLAG_AF).disableAutoCancel().build();
                        camera.getCameraControl().startFocusAndMetering(action);

                        tapEffect.setX(motionEvent.getX() - tapEffect.getWidth() / 2);
                        tapEffect.setY(motionEvent.getY() - tapEffect.getHeight() / 2);
                        tapEffect.setVisibility(View.VISIBLE);

                        tapEffect.postDelayed(() -> tapEffect.setVisibility(View.GONE), 200);
                }
                // Returning true consumes every touch on the preview, including taps outside the
                // rectangle.
                return true;
            });

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // First camera binding. It is asynchronous, so frames start only after the provider
            // future resolves on the main executor.
            this.setCameraProviderListener(new CustomLifecycleOwner());

            // The native scanner must be set up before the first frame reaches setFrame; onDestroy
            // calls Scanner.destroy.
            Scanner.init(this);

            // Observes the whole app process, so onStateChanged sees the app leaving the
            // foreground and not only this activity; onDestroy removes the observer.
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);


            CloudLogger.reset();


            CloudLogger.sendEvent("TaglessCheckup", msg -> {
                msg.put("d", Constants.DEVICE_NAME);
                msg.put("vOS", Constants.OS_VERSION);
                msg.put("p", Constants.DEVICE_PLATFORM);
                try {
                    // Screen size comes from the system resources and is sent as "widthxheight",
                    // e.g. "1080x2340". A failure here drops just this field from the event.
                    DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
                    int dw = displayMetrics.widthPixels;
                    int dh = displayMetrics.heightPixels;
                    msg.put("s", dw + "x" + dh);
                } catch (Exception exception) {

                }
            });

        }



        private void showDevDebugFragment(View view) {
            // Opens the debug fragment on the same motion detection instance the scan uses.
            DevDebugFragment fragment = new DevDebugFragment(motionDetection,false);
            fragment.show(getSupportFragmentManager(), "DevDebugFragment");
        }


        @Override
        public void onStateChanged(@NonNull LifecycleOwner source, Lifecycle.Event event) {

            Log.d(TAG, "onStateChanged: ");
            // ON_PAUSE from the process lifecycle means the app went to the background; a
            // deep-linked checkup then reports a disruption to DeepLinkCheckupActivity.
            if (event == Lifecycle.Event.ON_PAUSE) {

                if (this.isDeepLinked)
                    DeepLinkCheckupActivity.errorDisruption(this);
            }
        }

        final void storeImage(Bitmap image) {

            Log.d(TAG, "storeImage: ");
            // Writes the bitmap as a lossless PNG, where the quality argument has no effect, into
            // the private imageDir, then toasts the outcome. The message starts as the access
            // error and is replaced on success, so an IOException keeps it, and a null file gives
            // the storage message.
            File pictureFile = getOutputMediaFile();

            String toastMessage;

            if (pictureFile == null) {
                toastMessage = "Könnte ein Fehler mit der Speicherberechtigung sein!";
            } else {
                toastMessage = "Error accessing file:";
                try {
                    FileOutputStream fos = new FileOutputStream(pictureFile);
                    image.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.close();
                    toastMessage = "Erfolgreich gespeichert!";
                } catch (FileNotFoundException e) {
                    toastMessage = "File not found:";
                } catch (IOException e) {
                }
            }

            // Kept in mToast so onPause and onBackPressed can cancel it.
            mToast = Toast.makeText(this, toastMessage, Toast.LENGTH_LONG);
            mToast.show();
        }


        private File getOutputMediaFile() {
            Log.d(TAG, "getOutputMediaFile: ");
            // Create a media file name
            ContextWrapper cw = new ContextWrapper(getApplicationContext());
            // getDir creates the directory when it is absent, so the mkdirs branch returns null
            // only if the directory still cannot be made.
            File mediaStorageDir = cw.getDir("imageDir", Context.MODE_PRIVATE);
            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) {
                    return null;
                }

            }
            // Incremented before naming, so the first file gets 1. Two images saved within the
            // same second still get different names, e.g. "MI_" + timestamp + "3.png" and then
            // "MI_" + timestamp + "4.png".
            nbrRecursiveImg++;
            String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmmss", Locale.getDefault()).format(new Date());
            String mImageName = "MI_" + timeStamp + nbrRecursiveImg + ".png";
            return new File(mediaStorageDir.getPath() + File.separator + mImageName);
        }

        private ArrayList<String> Int2Arrays(int nbr) {
            // Builds the instance spinner entries. Example: nbr 3 gives "All", "1", "2", "3", and
            // nbr 0 gives only "All".
            ArrayList<String> arr = new ArrayList<>();
            arr.add("All");
            for (int i = 0; i < nbr; i++) {
                arr.add(String.valueOf(i + 1));
            }
            return arr;
        }

        @Override
        protected void onStart() {
            super.onStart();
            Log.d(TAG, "onStart: ");


                // Every start, including a return from the background, restarts at the front side
                // and resets the front start time.
                setCurrentStep(Steps.OCR_LICENSE_NUMBER);
                // Frames are processed again unless a dialog stopped them before onStop.
                m_bProcessingStopped = m_bProcessingStoppedAtStop;

        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            // Releases the native scanner; frames are stopped and pending hints cancelled right
            // after.
            Scanner.destroy();
            m_bProcessingStopped = true;
            m_timerHandler.removeCallbacksAndMessages(null);
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
        }

        public void finish(View view) {
            // Cleans the scanner and cancels pending hints before closing, so no hint dialog fires
            // on a finishing activity.
            Scanner.clean();
            Log.d(TAG, "finish: ");
            m_timerHandler.removeCallbacksAndMessages(null);
            finish();
        }

        // UPDATE UI HINTS

        /**
         * Sets dialog depending on type.
         *
         * @param dialog Dialog type
         */
        void setDialog(Dialogs dialog) {
            Log.d(TAG, "setDialog: ");
            String dialogName = Dialogs.getNiceName(dialog);

            CloudLogger.sendEvent("d: " + dialogName);

            // Frames are dropped while the dialog is open; onDismiss clears the flag again.
            m_bProcessingStopped = true;

            // A dialog during either letter step throws away the swivel, so after dismissal the
            // back side starts again at the sign step.
            if(m_currentStep == Steps.OCR_LICENSE_NUMBER_TRAFFIC_SIGN_AREA || m_currentStep == Steps.OCR_LICENSE_NUMBER_TRAFFIC_SIGN_AREA_PREPARE)
            {
                setCurrentStep(Steps.DETECT_TRAFFIC_SIGNS);
            }


            CheckupHintDialog checkupHintDialog = new CheckupHintDialog(this, dialog, false);

            // When the activity is finishing the dialog is not shown, and processing stays
            // stopped.
            if (!isFinishing()) {
                checkupHintDialog.show(getSupportFragmentManager(), "CheckupHintDialog");
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Resumes frame processing. Motion detection restarts at once in DETECT_TRAFFIC_SIGNS,
            // where the back side goes on, and otherwise when that step is entered again.
            m_bProcessingStopped = false;
            motionDetection.stop();
            if (m_currentStep == Steps.DETECT_TRAFFIC_SIGNS) motionDetection.start();

        }


        // HELPERS

        void distanceHint() {
            // Runs 15 s after the first front-side card. It acts only while the front step is
            // still current, the latch is set and processing runs. It shows the distance hint with
            // a full progress overlay, then queues the environment dialog 15 s later, 30 s after
            // the card was first seen.
            if (m_bCardDetectionLatch && !m_bProcessingStopped && m_currentStep == Steps.OCR_LICENSE_NUMBER) {
                m_txtHint.setText(R.string.distanceHint);

                m_barProgress.setProgress(100);

                m_timerHandler.postDelayed(this::environmentHintFront, 15 * 1000);

                m_vwProgressBarOverlay.setVisibility(View.VISIBLE);
            }
        }

        void environmentHintFront() {
            // Rechecks the same guards as distanceHint, so a step change or an open dialog in the
            // meantime cancels the dialog.
            if (m_bCardDetectionLatch && !m_bProcessingStopped && m_currentStep == Steps.OCR_LICENSE_NUMBER) {
                setDialog(Dialogs.DIALOG_ENVIRONMENTAL_CONDITIONS);
            }
        }


        void environmentHintBack() {
            // Shares overlayCounterBack with the too-fast dialog and repeats every 35 s. Because
            // setDialog stops processing, a repeat shows only if the last dialog was dismissed,
            // and an open dialog ends the chain. Example: counter 0 shows a dialog and becomes 1,
            // and 35 s later, if dismissed, shows one more and becomes 2.
            if (!m_bProcessingStopped&&overlayCounterBack< 2) {
                setDialog(Dialogs.DIALOG_ENVIRONMENTAL_CONDITIONS);
                overlayCounterBack++;
                m_timerHandler.postDelayed(this::environmentHintBack, 35 * 1000);
            }
        }


        void supportTutorialHint() {
            // Repeats every 35 s with no cap, but like the environment hint the chain ends when a
            // repeat finds a dialog still open.
            if (!m_bProcessingStopped) {
                setDialog(Dialogs.DIALOG_SUPPORT);
                m_timerHandler.postDelayed(this::supportTutorialHint, 35 * 1000);
            }
        }

        /**
         * Changes views, so it must run on the UI thread; frame code reaches it only through
         * m_uiThreadPoster. Each case sets m_currentStep, the progress bar, the hint and which
         * overlays show, and some cases start or stop motion detection and record timings.
         */
        void setCurrentStep(Steps step) {
            Log.d(TAG, "setCurrentStep: ");
            if (step == Steps.OCR_LICENSE_NUMBER_TRAFFIC_SIGN_AREA_PREPARE) {
                try {
                    // The preset is added only for the prepare step; if Scanner.getCurrentPreset
                    // throws, the event is sent without it.
                    CloudLogger.sendSetCurrentStepEvent(Steps.getNiceName(step), "preset:" + Scanner.getCurrentPreset());
                } catch (Exception e) {
                    CloudLogger.sendSetCurrentStepEvent(Steps.getNiceName(step));
                }
            } else {
                CloudLogger.sendSetCurrentStepEvent(Steps.getNiceName(step));
            }


            switch (step) {
                case OCR_LICENSE_NUMBER:

                    m_currentStep = Steps.OCR_LICENSE_NUMBER;
                    current_OCRStep =OCRSteps.FRONT;
                    m_barProgress.setProgress(20);
                    m_txtHint.setText(getString(R.string.taglessStep1));

                    m_txtDialogHeader.setText("");
                    m_txtDialogText.setText("");

                    m_vwCheckupRect.setVisibility(View.VISIBLE);
                    m_vwDarkLayer.setVisibility(View.INVISIBLE);

                    m_vwProgressBarOverlay.setVisibility(View.INVISIBLE);
                    m_txtTurnoverSign.setVisibility(View.INVISIBLE);

                    m_txtDialogHeader.setVisibility(View.INVISIBLE);
                    m_txtDialogText.setVisibility(View.INVISIBLE);
                    // Reset on each entry, so after a restart from onStart the front length counts
                    // from that start only.
                    m_liUnixTimeCheckupStartFront = System.currentTimeMillis();


                    break;
                case DETECT_TRAFFIC_SIGNS:
                    // Motion detection starts before the step is set, and it starts again on every
                    // return to this step.
                    motionDetection.start();

                    showTakePhotos();

                    m_currentStep = Steps.DETECT_TRAFFIC_SIGNS;
                    // The scanner gets 1 from here on; PREPARE keeps this value.
                    current_OCRStep =OCRSteps.BACK_SIGNS;

                    m_barProgress.setProgress(40);
                    m_txtHint.setText(getString(R.string.taglessStep2));

                    m_txtDialogHeader.setText("");
                    m_txtDialogText.setText("");


                    m_vwCheckupRect.setVisibility(View.VISIBLE);
                    m_vwDarkLayer.setVisibility(View.INVISIBLE);

                    m_vwProgressBarOverlay.setVisibility(View.INVISIBLE);
                    m_turnoverBtn.setVisibility(View.INVISIBLE);
                    m_txtTurnoverSign.setVisibility(View.INVISIBLE);

                    m_txtDialogHeader.setVisibility(View.INVISIBLE);
                    m_txtDialogText.setVisibility(View.INVISIBLE);
                    if(selfControl) {
                        // Set only on the first entry, so the back length also covers every
                        // restart. Example: first entry at t, two restarts, and FINALIZE at t plus
                        // 95,400 ms gives a back length of 95.
                        if(m_liUnixTimeCheckupStartBack==0)
                        {
                            m_liUnixTimeCheckupStartBack = System.currentTimeMillis();
                        }
                        // Counts a return here after the letters step. Example: the letters step
                        // is entered, tracking is lost and the restart lands here, which makes the
                        // count 1.
                        if (hasEnterNextStep) {
                            nbrCheckupInterrupt++;
                            hasEnterNextStep = false;
                        }
                    }

                    break;
                case OCR_LICENSE_NUMBER_TRAFFIC_SIGN_AREA_PREPARE:
                    m_currentStep = Steps.OCR_LICENSE_NUMBER_TRAFFIC_SIGN_AREA_PREPARE;

                    m_barProgress.setProgress(60);
                    m_txtHint.setText(getString(R.string.taglessStep3));

                    m_txtDialogHeader.setText("");
                    m_txtDialogText.setText("");

                    m_vwCheckupRect.setVisibility(View.VISIBLE);
                    m_vwDarkLayer.setVisibility(View.INVISIBLE);

                    m_vwProgressBarOverlay.setVisibility(View.INVISIBLE);
                    m_txtTurnoverSign.setVisibility(View.INVISIBLE);

                    m_txtDialogHeader.setVisibility(View.INVISIBLE);
                    m_txtDialogText.setVisibility(View.INVISIBLE);

                    break;
                case OCR_LICENSE_NUMBER_TRAFFIC_SIGN_AREA:
                    // Starts the frame count for this step's minimum of three frames.
                    countFramesSwivel=0;
                    // The debug photo controls are shown only during the sign steps.
                    hideTakePhotos();
                    m_currentStep = Steps.OCR_LICENSE_NUMBER_TRAFFIC_SIGN_AREA;
                    current_OCRStep =OCRSteps.BACK_LETTERS;

                    m_barProgress.setProgress(60);
                    m_txtHint.setText(getString(R.string.taglessStep3));

                    m_txtDialogHeader.setText("");
                    m_txtDialogText.setText("");


                    m_vwCheckupRect.setVisibility(View.VISIBLE);
                    m_vwDarkLayer.setVisibility(View.INVISIBLE);

                    m_vwProgressBarOverlay.setVisibility(View.INVISIBLE);
                    m_txtTurnoverSign.setVisibility(View.INVISIBLE);

                    m_txtDialogHeader.setVisibility(View.INVISIBLE);
                    m_txtDialogText.setVisibility(View.INVISIBLE);

                    // Lets the next self-check entry into DETECT_TRAFFIC_SIGNS count an interrupt.
                    hasEnterNextStep = true;
                    break;
                case TURNOVER:
                    m_currentStep = Steps.TURNOVER;

                    m_txtHint.setText(getString(R.string.turnover));

                    m_txtDialogHeader.setText("");
                    m_txtDialogText.setText("");

                    m_vwDarkLayer.setVisibility(View.VISIBLE);
                    m_txtTurnoverSign.setVisibility(View.VISIBLE);
                    m_vwProgressBarOverlay.setVisibility(View.VISIBLE);
                    m_vwCheckupRect.setVisibility(View.INVISIBLE);

                    m_txtDialogHeader.setVisibility(View.INVISIBLE);

                    m_turnoverBtn.setVisibility(View.VISIBLE);

                    m_txtDialogText.setVisibility(View.INVISIBLE);
                    if(selfControl)
                    {
                        // Truncated to whole seconds, e.g. 12,700 ms after the front start gives
                        // 12.
                        ms_iCheckupLengthFrontSec = (int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - m_liUnixTimeCheckupStartFront);
                    }
                    // Cleared so the first card on the back side arms the back environment timer.
                    m_bCardDetectionLatch = false;

                    // Cleared on each turnover entry, or a skip from an earlier turnover would
                    // block this timer's advance.
                    m_bTurnoverSkipped = false;

                    // Tapping the sign skips the wait like the button does. The step change is
                    // posted instead of being called directly.
                    m_txtTurnoverSign.setOnClickListener((view) -> {
                        m_bTurnoverSkipped = true;
                        m_uiThreadPoster.post(()-> {

                            setCurrentStep(Steps.DETECT_TRAFFIC_SIGNS);
                        });
                    });


                    // Advances to the back side after 5 s unless the sign or button was tapped. This
                    // runs on a new Handler, so removeCallbacksAndMessages on m_timerHandler does
                    // not cancel it.
                    new Handler().postDelayed(()-> {
                        if (!m_bTurnoverSkipped) {
                            m_uiThreadPoster.post(()-> {

                                setCurrentStep(Steps.DETECT_TRAFFIC_SIGNS);
                            });
                        }
                    }, 5000);
                    break;
                case FINALIZE:
                    // Stopped before leaving, so no further motion phase is checked.
                    motionDetection.stop();

                    m_currentStep = Steps.FINALIZE;

                    m_barProgress.setProgress(100);
                    m_txtHint.setText("");

                    m_txtDialogHeader.setText("");
                    m_txtDialogText.setText("");

                    m_vwDarkLayer.setVisibility(View.INVISIBLE);
                    m_vwProgressBarOverlay.setVisibility(View.INVISIBLE);
                    m_vwCheckupRect.setVisibility(View.INVISIBLE);
                    m_txtTurnoverSign.setVisibility(View.INVISIBLE);

                    m_txtDialogHeader.setVisibility(View.INVISIBLE);
                    m_txtDialogText.setVisibility(View.INVISIBLE);
                    // Only self checks are timed and measured; foreign checks arrive here with
                    // selfControl false.
                    if(selfControl)
                    {
                        // Sending the measure here sets measureSent, so onPause does not send it
                        // again.
                        controlCompleted = true; //Because if we arrived here, control is completed
                        // Measured from the first back-side entry, which the DETECT_TRAFFIC_SIGNS
                        // case records once.
                        ms_iCheckupLengthBackSec = (int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - m_liUnixTimeCheckupStartBack);
                        sendMeasure();


                    }
                    if (isDeepLinked)
                    {
                        // Deep-linked runs finalize on a background thread, and the activity
                        // finishes below without waiting for it.
                        m_backgroundThreadPoster.post(() ->{
                            DeepLinkCheckupActivity.finalizeTagless(mActivity);
                        });
                    }
                    else
                    {
                        // Self checkups pass null as the checked user. Foreign checkups pass the
                        // user found by licence number.
                        // Authentication uses biometrics when available and falls back to PIN
                        // entry. In both cases going back is not allowed.
                        if(Biometric.canUseBiometric(this))
                        {
                            // The static operation and checked user must be set before the
                            // activity starts.
                            BiometricActivity.setOperation(m_bForeignCheckup ? Operation.FOREIGN_CHECKUP : Operation.SELF_CHECKUP);
                            BiometricActivity.setChecked(m_bForeignCheckup?m_usrChecked:null);
                            Intent intent = new Intent(this, BiometricActivity.class);
                            intent.putExtra("isBackAllowed", false);
                            startActivity(intent);
                        }
                        else
                        {
                            PinEntryActivity.setOperation(m_bForeignCheckup ? Operation.FOREIGN_CHECKUP : Operation.SELF_CHECKUP);
                            PinEntryActivity.setChecked(m_bForeignCheckup?m_usrChecked:null);
                            Intent intent = new Intent(this, PinEntryActivity.class);
                            intent.putExtra("isBackAllowed", false);
                            startActivity(intent);
                        }
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }




                    // Every path through FINALIZE closes the scan activity.
                    this.finish();
                    break;
            }
        }
        private void hideTakePhotos()
        {
            Log.d(TAG, "hideTakePhotos: ");
            View containerTakePhotos =  findViewById(R.id.containerTakePhotos);
            // Only hides the container if it is currently visible.
            if(containerTakePhotos.getVisibility()==View.VISIBLE)
            {
                containerTakePhotos.setVisibility(View.GONE);
            }
        }
        private void showTakePhotos() {
            Log.d(TAG, "showTakePhotos: ");
            SecureSharedPreferences pref = SecureSharedPreferences.getInstance(this,"Settings");

            // The debug controls appear only when the "algo_take_photo" setting is on; otherwise
            // isDebugAlgo stays false and setFrame gets no debug request.
            if(pref.getBoolean("algo_take_photo",false)){
                isDebugAlgo=true;
                findViewById(R.id.containerTakePhotos).setVisibility(View.VISIBLE);
                Spinner listInstances = findViewById(R.id.instances);
                // Entries come from the instance count at the time the sign step is entered, e.g.
                // "All", "1" and "2" for two instances.
                ArrayAdapter<String> spinnerInstancesAdapter = new ArrayAdapter<>(this, R.layout.soinner_item_camera, Int2Arrays(Scanner.getNbrInstances()));
                listInstances.setAdapter(spinnerInstancesAdapter);
                listInstances.setSelection(0);

                listInstances.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Position i maps to instance i - 1, so the entry "1" at position 1
                        // selects instance 0.
                        if (listInstances.getSelectedItem().toString().equals("All")) {
                            Scanner.setDebugInstanceAll();
                        } else {
                            Scanner.setDebugInstanceNbr(i - 1);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                findViewById(R.id.btnCamera).setOnClickListener(view -> {
                    // With "All" every sign debug bitmap is saved as its own file; otherwise only
                    // the bitmap from Scanner.getDebugBitmapNat is saved, and null gives a toast.
                    if (listInstances.getSelectedItem().toString().equals("All")) {
                        ArrayList<Bitmap> images = Scanner.getDebugBitmapsSigns();
                        for (Bitmap bitmap : images) {
                            storeImage(bitmap);
                        }
                    } else {
                        Bitmap singleInstance = Scanner.getDebugBitmapNat();
                        if (singleInstance != null) {
                            storeImage(singleInstance);
                        } else {
                            mToast = Toast.makeText(this, "Bitmap null", Toast.LENGTH_LONG);
                            mToast.show();
                        }
                    }
                });

                CheckBox blockStep = findViewById(R.id.blockStep);
                blockStep.setOnCheckedChangeListener((buttonView, isChecked) -> {

                    // The checkbox state goes straight to the scanner whenever it changes.
                    Scanner.setBlockHologramSigns(isChecked);
                });

            }
        }

        @Override
        public void onBackPressed() {
            Log.d(TAG, "onBackPressed: ");
            CloudLogger.sendEvent("TaglessCheckup BackPressed");

            // Cancels the toast and every pending hint before closing; a deep-linked run first
            // reports a disruption.
            if (mToast != null) mToast.cancel();
            m_timerHandler.removeCallbacksAndMessages(null);
            if(isDeepLinked)
            {
                DeepLinkCheckupActivity.errorDisruption(mActivity);
            }
            this.finish();
        }


        @Override
        protected void onPause() {
            Log.d(TAG, "onPause: ");
            // Logs the front and back lengths and the completion flag on every pause.
            CloudLogger.sendEvent("TaglessCheckup Pause", msg -> {
                msg.put("f", this.ms_iCheckupLengthFrontSec);
                msg.put("b", this.ms_iCheckupLengthBackSec);
                msg.put("c", this.controlCompleted);
            });
            super.onPause();
            if (mToast != null) mToast.cancel();
            // The camera provider is released whenever the activity pauses; onResume binds anew.
            if (cameraProvider != null) {
                cameraProvider.unbindAll();
                cameraProvider.shutdownAsync();
            }
            // A self check left before FINALIZE still uploads its measure, with controlCompleted
            // false; measureSent keeps a later pause from sending it again.
            if(selfControl&&!measureSent)sendMeasure();


        }

        @Override
        protected void onResume(){
            Log.d(TAG, "onResume: ");
            CloudLogger.sendEvent("TaglessCheckup Resume");
            super.onResume();
            // After a pause the camera is bound again through a new provider; the first binding
            // comes from onCreate.
            if (cameraProvider != null) this.setCameraProviderListener(new CustomLifecycleOwner());
        }

        /**
         * measureSent is set before the upload, so a failed upload is not retried. The fields are
         * read when the background task runs, not when it is posted.
         */
        private void sendMeasure(){
            Log.d(TAG, "sendMeasure: ");
            measureSent = true;
            BackgroundThreadPoster poster = new BackgroundThreadPoster();
            poster.post(() -> {
                try{
                    Measure m = new Measure(this.ms_iCheckupLengthFrontSec,this.ms_iCheckupLengthBackSec, this.nbrCheckupInterrupt, this.controlCompleted);
                    Repository repo = Repository.getInstance();
                    repo.sendMeasure(m);
                } catch(Exception e){
                    e.printStackTrace();
                }
            });

        }


        private void onCameraFrame(Mat frame) {

            // Frames that arrive while processing is stopped are dropped, even after the analyzer
            // has already checked the flag.
            if (m_bProcessingStopped) return;

            // Passes the native Mat address, the OCR step value and the debug flag; a null result
            // means no card was found.
            scanner = Scanner.setFrame(frame.getNativeObjAddr(), this.current_OCRStep.value,this.isDebugAlgo);

            // Once back-side dialogs reach two, the support hint is scheduled 35 s later, only
            // once per activity.
            if(overlayCounterBack >= 2&&!supTutHintTriggeredOnceByCameraFrame)
            {
                supTutHintTriggeredOnceByCameraFrame = true;
                m_timerHandler.postDelayed(this::supportTutorialHint, 35 * 1000);
            }

            boolean isCardDetected = scanner != null;

            // Logs only on change. Example: card, card, none gives one "No Card" event with the
            // scanner's debug info, and a card after that reports detection again.
            if (isCardDetected != wasCardDetected) {
                wasCardDetected = isCardDetected;

                if (!isCardDetected) {
                    try {
                        String debugLogInfo = Scanner.getDebugInfo();
                        CloudLogger.sendEvent("No Card", msg -> {
                            msg.put("debug", debugLogInfo);
                        });
                    } catch (Exception ex){

                    }
                }
                CloudLogger.setWasCardDetected(isCardDetected);
            }


            if (!isCardDetected) {
                // Lost tracking counts only in the two letter steps. The back side restarts at
                // once with error vibration, and the dialog counter is updated on the UI thread.
                if ((m_currentStep == Steps.OCR_LICENSE_NUMBER_TRAFFIC_SIGN_AREA_PREPARE ||
                        m_currentStep == Steps.OCR_LICENSE_NUMBER_TRAFFIC_SIGN_AREA) && !Scanner.getTrackingStatus()) {
                    CloudLogger.setTrackingLost();
                    startAgainWithBackSide();
                    tactileFeedback(true);
                    m_uiThreadPoster.post(() -> {
                        // Every fourth loss resets the counter and cancels pending hints. Example:
                        // the first two of these times raise overlayCounterBack from 0 to 1 and
                        // then 2 with the too-fast dialog, and from the third on the support
                        // dialog shows.
                        if (++m_iTooFastCounter >= 4) {
                            m_iTooFastCounter = 0;
                            if(overlayCounterBack < 2) {
                                m_timerHandler.removeCallbacksAndMessages(null);
                                overlayCounterBack++;
                                setDialog(Dialogs.DIALOG_SWIVEL_TOO_FAST);
                                m_timerHandler.postDelayed(this::environmentHintBack, 35 * 1000);
                            }
                            else
                            {
                                overlayCounterBack++;
                                m_timerHandler.removeCallbacksAndMessages(null);
                                m_timerHandler.postDelayed(this::supportTutorialHint, 35 * 1000);
                                setDialog(Dialogs.DIALOG_SUPPORT);
                            }
                        }
                    });

                }

                return;
            }
            // The first card seen on each side arms that side's hint timer: 15 s on the front, 35
            // s in the sign step.
            if (!m_bCardDetectionLatch && m_currentStep == Steps.OCR_LICENSE_NUMBER) {
                m_bCardDetectionLatch = true;
                m_timerHandler.postDelayed(this::distanceHint, 15 * 1000);
            } else if (!m_bCardDetectionLatch && m_currentStep == Steps.DETECT_TRAFFIC_SIGNS) {
                m_bCardDetectionLatch = true;
                m_timerHandler.postDelayed(this::environmentHintBack, 35 * 1000);
            }
            switch (m_currentStep) {
                case OCR_LICENSE_NUMBER:
                    // Only the first text is examined: a missing candidate breaks out at once, and
                    // every other path ends in the break below, since the texts are sorted by
                    // size.
                    for (String ocrResult : scanner.getTextList()) {
                        String ric =LicenseNoValidator.getCandidateForLicenseNo(ocrResult);

                        if(ric==null||ric.isEmpty())
                        {
                            break;// Words are sorted by size
                        }else
                        {
                            this.ocrLicenceNo = ric;
                        }


                        // The app user is fetched from the API for every frame with a candidate,
                        // using the deep-link username key when deep-linked.
                        User appUser = null;
                        Repository repo = Repository.getInstance();
                        try {
                            appUser = repo.getUserFromApi(
                             SecureSharedPreferences.getInstance(mActivity,"Settings").getString(isDeepLinked ? "username_deeplink" : "username", null));
                            User.setAppUser(appUser);
                        } catch (Exception e) {
                            e.printStackTrace();

                                // An error stops processing for good; the user sees an error, or
                                // the deep-link caller gets an error code, with no retry.
                                m_bProcessingStopped = true;

                                runOnUiThread(() -> {
                                    if (isDeepLinked) {
                                        if (!Utils.isConnected(mActivity) || e instanceof NetworkException) {
                                            CloudLogger.sendEvent("Error: n(c) link");
                                            DeepLinkCheckupActivity.errorReturnToCalleeApp(ErrorCode.INTERNET.getValue(),mActivity);
                                        }
                                        else {
                                            if (e instanceof BackendException) {
                                                BackendException ex = (BackendException)e;
                                                int errorCode = ex.getErrorCode();
                                                CloudLogger.sendEvent("Error: n(b:" + errorCode + ") link");
                                                if (errorCode == BackendErrorCode.authentication.getValue() || errorCode == BackendErrorCode.authorization.getValue()) {
                                                    DeepLinkCheckupActivity.errorReturnToCalleeApp(ErrorCode.IDENTIFICATION.getValue(),mActivity);
                                                }
                                            } else {
                                                DeepLinkCheckupActivity.errorReturnToCalleeApp(ErrorCode.INTERNAL_ERROR.getValue(),mActivity);
                                            }
                                        }
                                    }
                                    else {
                                        if (!Utils.isConnected(mActivity) || e instanceof NetworkException) {
                                            CloudLogger.sendEvent("Error: n(c)");
                                            CommonDialogs.showMessageError(mActivity, R.string.msgBoxNoConnectionErrorMsg, (di, i) -> this.finish());
                                        }
                                        else {
                                            if (e instanceof BackendException) {
                                                BackendException ex = (BackendException)e;
                                                int errorCode = ex.getErrorCode();
                                                CloudLogger.sendEvent("Error: n(b:" + errorCode + ")");
                                                if (errorCode == BackendErrorCode.authentication.getValue() || errorCode == BackendErrorCode.authorization.getValue()) {
                                                    CommonDialogs.showMessageSessionError(mActivity);
                                                }
                                            } else {
                                                CloudLogger.sendEvent("Error: n(u)");
                                                CommonDialogs.showMessageError(mActivity, getString(R.string.msgBoxUnknownErrorMsg), (di, i) -> this.finish());
                                            }
                                        }
                                    }
                                });
                        }
                        // With appUser null after an error, the frame ends here without further
                        // checks.
                        if (appUser != null) {

                            // A match with the app user's own licence number is a self check;
                            // anything else is a foreign check.
                            if (LicenseNoValidator.getEqualityForLicenseNos(appUser.getLicenseNo(), ric)) {
                                // Self check
                                if (!appUser.isDriver()) {
                                    // Non-drivers need no check: processing stops, and the hint
                                    // closes the activity when confirmed.
                                    m_bProcessingStopped = true;
                                    CloudLogger.sendEvent("Finish: (d:no)");

                                    m_uiThreadPoster.post(() -> CommonDialogs.showMessageHint(this, R.string.msgBoxNoControlNeededSelfMsg, (di, i) -> {
                                        if (isDeepLinked) {
                                            DeepLinkCheckupActivity.errorReturnToCalleeApp(ErrorCode.USER_NOT_CHECKED_DRIVER.getValue(),mActivity);
                                        }
                                        this.finish();
                                    }));
                                } else if (!appUser.isCheckupRequired() && !appUser.isCheckupAlwaysAllowed()) {
                                    m_bProcessingStopped = true;

                                    tactileFeedback(true);

                                    CloudLogger.sendEvent("Finish: (c:no)");

                                    m_uiThreadPoster.post(() -> CommonDialogs.showMessageHint(this, R.string.msgBoxNoControlNeededSelfMsg, (di, i) -> {
                                        if (isDeepLinked) {
                                            DeepLinkCheckupActivity.errorReturnToCalleeApp(ErrorCode.NO_CHECKUP.getValue(),mActivity);
                                        }
                                        this.finish();
                                    }));
                                } else if (appUser.isSelfCheckAllowed()) {
                                    // Only an allowed self check continues to the back side, with
                                    // timing turned on.
                                    selfControl = true;
                                    tactileFeedback(false);
                                    m_uiThreadPoster.post(() -> {
                                            setCurrentStep(Steps.TURNOVER);
                                    });

                                } else {
                                    m_bProcessingStopped = true;

                                    tactileFeedback(true);

                                    CloudLogger.sendEvent("Finish: (a:no)");

                                    m_uiThreadPoster.post(() -> {
                                        if (isDeepLinked) {
                                            DeepLinkCheckupActivity.errorReturnToCalleeApp(ErrorCode.NO_PERMISSION.getValue(),mActivity);
                                        } else {
                                            CommonDialogs.showMessageHint(this, R.string.msgBoxNoControlAllowedSelfMsg, (di, i) -> this.finish());
                                        }
                                    });
                                }
                            } else {
                                // Foreign check
                                if (LicenseNoValidator.isLicenseNumberValid(ric)) {
                                    // Only numbers in valid licence format are looked up; others
                                    // leave the frame with no action.
                                    User userLicenceFound = null;

                                    try {
                                        userLicenceFound = User.byLicenseNumber(ric);
                                    } catch (Exception e) {
                                        e.printStackTrace();

                                        // Connection errors and auth errors stop processing; other
                                        // errors are only logged, and the frame goes on as if no
                                        // user was found.
                                        if (!Utils.isConnected(mActivity) || e instanceof NetworkException) {
                                            CloudLogger.sendEvent("Error: n(c)");
                                            Log.d("debug", "onCameraFrame: "+e.getMessage());
                                            m_bProcessingStopped = true;
                                            m_uiThreadPoster.post(() -> CommonDialogs.showMessageError(this, R.string.msgBoxNoConnectionErrorMsg, (di, i) -> this.finish()));
                                        } else {
                                            if (e instanceof BackendException) {
                                                BackendException ex = (BackendException)e;
                                                int errorCode = ex.getErrorCode();
                                                CloudLogger.sendEvent("Error: n(b:" + errorCode + ")");
                                                if (errorCode == BackendErrorCode.authentication.getValue() || errorCode == BackendErrorCode.authorization.getValue()) {
                                                    m_bProcessingStopped = true;
                                                    m_uiThreadPoster.post(() -> CommonDialogs.showMessageSessionError(this));
                                                }
                                            } else {
                                                CloudLogger.sendEvent("Error: n()");
                                            }

                                        }
                                    }
                                    if (userLicenceFound != null) {
                                        CloudLogger.sendEvent("Foreign checkup");
                                        // A deep-linked run cannot check another driver. It
                                        // reports an error and returns from the whole method,
                                        // which also skips the hologram check.
                                        if (this.isDeepLinked) {
                                            m_bProcessingStopped = true;
                                            CloudLogger.sendEvent("Finish: (d:no)");
                                            m_uiThreadPoster.post(() -> {
                                                    DeepLinkCheckupActivity.errorReturnToCalleeApp(ErrorCode.USER_NOT_CHECKED_DRIVER.getValue(),mActivity);
                                            });
                                            return;
                                        }

                                        // Only checkers may check another driver; anyone else gets
                                        // the unknown-licence dialog.
                                        if (appUser.isChecker()) {

                                            if (!userLicenceFound.isDriver()) {
                                                m_bProcessingStopped = true;
                                                CloudLogger.sendEvent("Finish: (d:no)");

                                                m_uiThreadPoster.post(() -> CommonDialogs.showMessageHint(this, R.string.msgBoxNoControlNeededForeignMsg, (di, i) -> this.finish()));
                                            } else {
                                                try {
                                                    // A required check jumps straight to FINALIZE,
                                                    // skipping the turnover and the back side.
                                                    if (Repository.getInstance().getCheckupRequired(userLicenceFound.getUserId())) {
                                                        tactileFeedback(false);
                                                        m_bForeignCheckup = true;
                                                        m_usrChecked = userLicenceFound;
                                                        m_uiThreadPoster.post(() -> {

                                                            setCurrentStep(Steps.FINALIZE);
                                                        });
                                                    } else {
                                                        m_bProcessingStopped = true;
                                                        CloudLogger.sendEvent("Finish: (c:no)");

                                                        m_uiThreadPoster.post(() -> CommonDialogs.showMessageHint(this, R.string.msgBoxNoControlNeededForeignMsg, (di, i) -> this.finish()));
                                                    }
                                                } catch (Exception e) {
                                                    // The error handling is posted because it reads
                                                    // connection and token state and shows dialogs on
                                                    // the UI thread.
                                                    m_uiThreadPoster.post(() -> {
                                                        if (!Utils.isConnected(mActivity) || e instanceof NetworkException) {
                                                            m_bProcessingStopped = true;
                                                            CloudLogger.sendEvent("Error: n(c)");
                                                            CommonDialogs.showMessageError(this, R.string.msgBoxNoConnectionErrorMsg, (di, i) -> this.finish());
                                                        } else {
                                                            if (repo.isTokenInvalid()) {
                                                                m_bProcessingStopped = true;
                                                                CloudLogger.sendEvent("Error: t");
                                                                m_uiThreadPoster.post(() -> CommonDialogs.showMessageSessionError(this));
                                                            } else {
                                                                CloudLogger.sendEvent("Error: n()");
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        } else {
                                            m_uiThreadPoster.post(() -> {
                                                CheckupHintDialog.ocrLicenceNo = this.ocrLicenceNo;
                                                setDialog(Dialogs.LICENCE_NO_UNKNOWN);
                                            });
                                        }
                                    } else {

                                        // The dialog opens only after six misses. The count goes 0
                                        // through 5 without a dialog, reaching 6, so the seventh
                                        // miss shows it. The counter is never reset, so every
                                        // later miss, after a dismissal, shows it again.
                                        if(this.m_iUnknownLicenseMinimumDetectedCounter>5)
                                        {
                                            m_uiThreadPoster.post(() -> {
                                                CheckupHintDialog.ocrLicenceNo = this.ocrLicenceNo;
                                                setDialog(Dialogs.LICENCE_NO_UNKNOWN);

                                            });

                                        }
                                        else
                                        {
                                            this.m_iUnknownLicenseMinimumDetectedCounter++;
                                        }


                                    }
                                }
                            }
                        }
                        // Exit loop
                        break;
                    }
                    // If traffic signs detected goto second step
                    if (scanner.isHologramDetected()) {

                                // Also watched on the front, but the posted check needs
                                // DETECT_TRAFFIC_SIGNS at run time, so it acts only if the step
                                // has changed to it in the meantime.
                                m_uiThreadPoster.post(() -> {
                                    if ((m_currentStep == Steps.DETECT_TRAFFIC_SIGNS) && motionDetection.checkStep(BackSideScanMotionDetection.Phase.DID_DETECT_SIGNS)) {

                                        tactileFeedback(false);
                                        setCurrentStep(Steps.OCR_LICENSE_NUMBER_TRAFFIC_SIGN_AREA_PREPARE);
                                    }
                                });
                    }

                    break;
                case DETECT_TRAFFIC_SIGNS:
                    // If traffic signs detected goto second step
                    if (scanner.isHologramDetected()) {

                                // Rechecked on the UI thread because the step may change between
                                // post and run; motion detection must also confirm the sign phase
                                // before the step advances.
                                m_uiThreadPoster.post(() -> {
                                    if ((m_currentStep == Steps.DETECT_TRAFFIC_SIGNS) && motionDetection.checkStep(BackSideScanMotionDetection.Phase.DID_DETECT_SIGNS)) {

                                        tactileFeedback(false);
                                        setCurrentStep(Steps.OCR_LICENSE_NUMBER_TRAFFIC_SIGN_AREA_PREPARE);
                                    }
                                });
                    }
                    break;
                case OCR_LICENSE_NUMBER_TRAFFIC_SIGN_AREA_PREPARE:
                    // Frames are ignored until the scanner reports that the hologram allows the
                    // next step.
                    if (!scanner.isHologramDetectedAndCanGoToNextStep()) {
                        break;
                    }

                    m_uiThreadPoster.post(() -> {
                        // The swivel timer starts here, when the prepare step ends, and the 800 ms
                        // minimum in the letters step counts from it.
                        m_liUnixTimeSwivelStart = System.currentTimeMillis();
                        // If motion detection has not confirmed the end of the sign phase while
                        // still preparing, the back side starts again.
                        if (!motionDetection.checkStep(BackSideScanMotionDetection.Phase.DID_FINISH_DETECTING_SIGNS)
                                && (m_currentStep == Steps.OCR_LICENSE_NUMBER_TRAFFIC_SIGN_AREA_PREPARE)) {
                            startAgainWithBackSide();

                        } else {
                            setCurrentStep(Steps.OCR_LICENSE_NUMBER_TRAFFIC_SIGN_AREA);
                        }
                    });
                    break;
                case OCR_LICENSE_NUMBER_TRAFFIC_SIGN_AREA:
                    countFramesSwivel++;
                    boolean licenseNoInTrafSigns = false;
                    // The last six characters of the app user's licence number are searched for in
                    // each OCR text; the first match ends the search.
                    String licenceLastDigits = getLicenceLastDigits();
                    for (String ocrResult : scanner.getTextList()) {
                        if (LicenseNoValidator.validateTrafStringLicNo(licenceLastDigits, ocrResult)) {
                            licenseNoInTrafSigns = true;
                            break;
                        }
                    }
                    long countMillis = System.currentTimeMillis();
                    if (licenseNoInTrafSigns) {
                        // Needs at least the third frame and 800 ms. Example: a match 500 ms after
                        // the swivel start gives 500 / 800 = 0 and counts as too fast, while one
                        // at 900 ms on frame 3 gives 1 and passes.
                        if (countFramesSwivel > 2 && (countMillis - m_liUnixTimeSwivelStart) / SWIVEL_TIME_MIN_MILLIS >= 0.1) {
                            boolean foundNumbers;
                            try{
                                // A failing motion check restarts the back side instead of ending
                                // the scan.
                                foundNumbers = motionDetection.checkStep(BackSideScanMotionDetection.Phase.DID_DETECT_NUMBERS);
                            }
                            catch(Exception e){

                                startAgainWithBackSide();
                                break;
                            }
                            // Without the numbers phase the step stays, and a later frame tries
                            // again.
                            if(!foundNumbers){
                                break;
                            }
                            {
                                tactileFeedback(false);
                                // The tracker is freed on the analysis thread before FINALIZE is
                                // posted.
                                Scanner.destructTrackerFeature();

                                m_uiThreadPoster.post(() -> {

                                    setCurrentStep(Steps.FINALIZE);
                                });
                            }

                        } else {
                            // A match that came too fast gives error feedback, restarts the back
                            // side and shows the too-fast notice on it.
                            tactileFeedback(true);
                            startAgainWithBackSide();
                            m_uiThreadPoster.post(() -> {
                                m_txtHint.setText(R.string.dialogTooFastNotice);
                                m_barProgress.setProgress(100);
                                m_vwProgressBarOverlay.setVisibility(View.VISIBLE);
                            });
                        }
                    }

                    break;
                case FINALIZE:

                    break;
            }
        }

        private void goToTurnover()
        {
            setCurrentStep(Steps.TURNOVER);
        }

        private void startAgainWithBackSide() {
            Log.d(TAG, "startAgainWithBackSide: ");
            // The tracker is destroyed at once on the calling thread; the motion reset and step
            // change follow on the UI thread.
            Scanner.destructTrackerFeature();
            m_uiThreadPoster.post(() -> {
                motionDetection.reset();
                setCurrentStep(Steps.DETECT_TRAFFIC_SIGNS);
            });

        }


        private static String getLicenceLastDigits() {
            Log.d(TAG, "getLicenceLastDigits: ");
            // Requires an app user with a licence number of at least six characters, or substring
            // throws. Example: a length of 11 gives substring(5, 11).
            String fullRic = User.getAppUser().getLicenseNo();
            int size = fullRic.length();

            return fullRic.substring(size - 6, size);
        }

        private void tactileFeedback(boolean isError) {
            Log.d(TAG, "tactileFeedback: ");
            // Error feedback vibrates for 200 ms and success for 50 ms; from API 26 on this is a
            // one-shot VibrationEffect at default amplitude.
            if (m_svcVibrator.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ((Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(isError ? 200 : 50, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {

                    ((Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(isError ? 200 : 50);
                }
            }
        }


        private void setCameraProviderListener(CustomLifecycleOwner l) {

            Log.d(TAG, "setCameraProviderListener: ");
            ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);

            // The listener runs on the main executor. A failed future is only logged, and then no
            // camera is bound.
            cameraProviderFuture.addListener(() -> {
                try {
                    cameraProvider = cameraProviderFuture.get();

                    this.bindPreview(l);
                } catch (ExecutionException | InterruptedException e) {

                    e.printStackTrace();

                }
            }, ContextCompat.getMainExecutor(this));
        }

        private void bindPreview(CustomLifecycleOwner l) {
            Log.d(TAG, "bindPreview: ");

            // Unbinding first keeps a rebind after onResume from failing on use cases that are
            // still bound.
            cameraProvider.unbindAll();
            m_pvCamera.setImplementationMode(PreviewView.ImplementationMode.PERFORMANCE);
            Preview preview = new Preview.Builder()
                    .setTargetAspectRatio(AspectRatio.RATIO_16_9)
                    .build();
            // RGBA output feeds ImageUtils.imageToMat directly. Keep-only-latest drops frames that
            // arrive while one is still being processed.
            ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                    .setTargetResolution(new Size(1920, 1080))
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build();

            // Frames are analysed on the background poster, off the main thread.
            imageAnalysis.setAnalyzer(new BackgroundThreadPosterExecutor(), (ImageProxy image) -> {
                try {
                    if (!m_bProcessingStopped) {
                        Mat mat = ImageUtils.imageToMat(image);
                        onCameraFrame(mat);
                        // The Mat holds native memory, so it is released as soon as the frame is
                        // done.
                        mat.release();
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }

                // Closing every image, processed or not, lets the analyzer deliver the next frame.
                image.close();
            });

            CameraSelector cameraSelector = new CameraSelector.Builder()
                    .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                    .build();

            preview.setSurfaceProvider(m_pvCamera.getSurfaceProvider());

            // Bound to the given custom lifecycle owner, not to the activity; onPause unbinds it.
            camera = cameraProvider.bindToLifecycle(l, cameraSelector, imageAnalysis, preview);
            l.startAndResume();


        }

        @Override
        protected void onStop() {
            CloudLogger.sendEvent("TaglessCheckup Stop");
            super.onStop();

            // Saves the flag so onStart gives a dialog's stop back, then stops frames while the
            // activity is hidden.
            m_bProcessingStoppedAtStop = m_bProcessingStopped;
            m_bProcessingStopped = true;
        }




        /**
         * Declared in the order of a self check. A foreign check jumps from OCR_LICENSE_NUMBER to
         * FINALIZE, and lost tracking, too-fast matches and dialogs in the letter steps go back to
         * DETECT_TRAFFIC_SIGNS.
         */
        enum Steps {
            OCR_LICENSE_NUMBER,
            TURNOVER,
            DETECT_TRAFFIC_SIGNS,
            OCR_LICENSE_NUMBER_TRAFFIC_SIGN_AREA_PREPARE,
            OCR_LICENSE_NUMBER_TRAFFIC_SIGN_AREA,
            FINALIZE;

            public static String getNiceName(Steps step) {
                Log.d(TAG, "getNiceName: ");

                // Short codes for step events. All six steps are covered, so "unknown" is never
                // returned for a non-null step, and a null step throws in the switch.
                switch (step) {
                    case OCR_LICENSE_NUMBER:
                        return "f_license";
                    case TURNOVER:
                        return "turn";
                    case FINALIZE:
                        return "end";
                    case DETECT_TRAFFIC_SIGNS:
                        return "b_signs";
                    case OCR_LICENSE_NUMBER_TRAFFIC_SIGN_AREA_PREPARE:
                        return "b_license_pre";
                    case OCR_LICENSE_NUMBER_TRAFFIC_SIGN_AREA:
                        return "b_license";
                }
                return "unknown";
            }
        }

        private class BackgroundThreadPosterExecutor implements Executor {
            @Override
            public void execute(Runnable command) {
                // Adapts the background poster to the Executor interface that
                // ImageAnalysis.setAnalyzer needs.
                m_backgroundThreadPoster.post(command);
            }
        }


    }


}
