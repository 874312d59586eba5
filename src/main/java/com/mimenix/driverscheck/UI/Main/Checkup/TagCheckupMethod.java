/*
 * Implements the tag checkup as a CheckupMethod. The getters build its drawable, icon and strings,
 * and onCall routes through PermissionActivity with the TAG_CHECKUP type so the camera permission
 * is checked before QRWrapperActivity opens. QRWrapperActivity scans QR and Code 39 codes, looks
 * up each accepted result on a background poster thread, and posts dialogs and activity starts
 * back to the UI thread. A lookup ends in a biometric or PIN screen for a self or foreign checkup,
 * a result handed to DeepLinkCheckupActivity, or a hint dialog. The static m_timerHandler is
 * shared with TagCheckupHintActivity: a 30-second timer opens the hint screen, and closing that
 * screen rearms it.
 */
package com.mimenix.driverscheck.UI.Main.Checkup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.normetec.threadposter.BackgroundThreadPoster;
import com.normetec.threadposter.UiThreadPoster;
import com.mimenix.driverscheck.DeepLinkCheckupActivity;
import com.mimenix.driverscheck.DriversCheck;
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
import com.mimenix.driverscheck.UI.VideoIdent.ErrorCode;
import com.mimenix.driverscheck.Utility.CommonDialogs;
import com.mimenix.driverscheck.Utility.SecureSharedPreferences;
import com.mimenix.driverscheck.Utility.Utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import systems.wg.iconify.IconDrawable;
import systems.wg.iconify.fonts.DriversCheckIcons;
import systems.wg.iconify.fonts.FontAwesomeProLightIcons;

/*
    This class implements the CheckupMethod interface for the tag checkup.
*/
public class TagCheckupMethod implements CheckupMethod {

    /*
        Shared timer for showing the hint activity; created by QRWrapperActivity and reused by TagCheckupHintActivity.
    */
    public static Handler m_timerHandler;

    // ----- Getters ----- //
        @Override
        public Drawable getImgBackground() {
            // Every getter resolves resources through the application context, so none of them
            // needs a Context argument.
            return ContextCompat.getDrawable(DriversCheck.getAppContext(), R.drawable.ic_siegel);
        }

        @Override
        public IconDrawable getIcon() {
            // A new drawable is built on each call, tinted white and sized to 20 dp.
            return new IconDrawable(DriversCheck.getAppContext(), DriversCheckIcons.dc_qrtag)
                    .colorRes(R.color.white)
                    .sizeDp(20);

        }

        @Override
        public String getTitle() {
            return DriversCheck.getAppContext().getString(R.string.tagTitle);
        }

        @Override
        public String getDescription() {
            return DriversCheck.getAppContext().getString(R.string.tagDescription);
        }

        @Override
        public String getHints() {
            return DriversCheck.getAppContext().getString(R.string.tagCheckupHints);
        }

    // ----- Interface Methods ----- //
        @Override
        public boolean hideTutorial() {
            // Always false for tag checkups, so callers that consult hideTutorial keep offering
            // the tutorial.
            return false;
        }

        @Override
        public void onTutorialCall(Context context) {
            // Opens the tutorial as a web page through an ACTION_VIEW intent.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-vendor.example/tutorial/siegel-kontrolle"));
            // The context must be an Activity, because the next line casts it to set the fade
            // transition.
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.fade_in_fast, R.anim.fade_out_fast);
        }

        @Override
        public void onCall(Context context, boolean isDeepLinked) {
            // The scanner is reached through PermissionActivity, which checks the camera
            // permission and, for the TAG_CHECKUP type, starts QRWrapperActivity with the same
            // isDeepLinked flag.
            Intent intent = new Intent(context, PermissionActivity.class);
            intent.putExtra("activityName", PermissionActivity.ActivityType.TAG_CHECKUP);
            intent.putExtra("isDeepLinked", isDeepLinked);
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }


    // ***** QR Wrapper Activity ***** //
    public static class QRWrapperActivity extends Activity implements LifecycleEventObserver {
        // Thread Poster
        private UiThreadPoster m_uiThreadPoster;
        /**
         * Runs finishCheckup off the main thread, since it makes repository calls; its results
         * return through m_uiThreadPoster.
         */
        private BackgroundThreadPoster m_backgroundThreadPoster;
        /**
         * Lets code inside the anonymous BarcodeCallback and the posted lambdas reach this
         * activity, since `this` in the callback refers to the callback itself.
         */
        private Activity mActivity;

        // DecoratedBarcodeView
        private DecoratedBarcodeView barcodeView;

        // Shared Preferences
        private SharedPreferences prefs;

        // Booleans
        private boolean isDeepLinked;
        /**
         * True while a result or hint dialog is open, and barcodeResult drops scans while it
         * holds. Only the unknown-tag hints reset it on dismissal; the other dialogs finish the
         * activity or leave scanning blocked.
         */
        private boolean hintShowed = false;

        /**
         * True while a scan's lookup runs; further scans are dropped until it has ended.
         */
        private boolean lookupRunning = false;

        /**
         * Time of the last accepted scan, from SystemClock.elapsedRealtime; scans less than 2000
         * ms after it are dropped.
         */
        private long mLastClickTime = 0;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_tag_scan);
            // Reset before the extras are read, so a missing bundle or key leaves the scanner in
            // normal, non-deep-link mode.
            isDeepLinked = false;
            // Replaces the shared static handler on each creation. It is created on the main
            // thread, and the hint screen posts its rearming timer to this same handler, so the
            // timer outlives either screen.
            m_timerHandler = new Handler();

            Bundle params = getIntent().getExtras();
            if (params != null) {
                isDeepLinked = params.getBoolean("isDeepLinked", false);
            }

            mActivity = this;

            // Thread Poster
            m_uiThreadPoster = new UiThreadPoster();
            m_backgroundThreadPoster = new BackgroundThreadPoster();

            // Start Timer to show Hint Activity after 30 seconds
            m_timerHandler.postDelayed(this::environmentHint, 30000);

            barcodeView = findViewById(R.id.barcode_scanner);

            // Only QR codes and Code 39 barcodes are decoded; other formats in view are ignored.
            Collection<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_39);
            barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));
            // Applies scanner settings carried on the launching intent, if there are any.
            barcodeView.initializeFromIntent(getIntent());
            barcodeView.getStatusView().setTextSize(12);
            barcodeView.setStatusText(getString(R.string.qrScanPrompt));
            // Continuous decoding calls callback for every decoded frame, so the callback itself
            // must filter repeats.
            barcodeView.decodeContinuous(callback);

            // Shared Preferences
            prefs = SecureSharedPreferences.getInstance(getApplicationContext(), "Settings");

            // Observes the whole app process, so ON_PAUSE here means the app left the foreground,
            // not just this screen; onDestroy removes the observer.
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        }

        @Override
        public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_PAUSE) {
                // In deep-link mode, leaving the app reports a disruption to
                // DeepLinkCheckupActivity; in normal mode the event is ignored.
                if(isDeepLinked) DeepLinkCheckupActivity.errorDisruption(this);
            }
        }

        /**
         * Called by the 30-second timer; it passes isDeepLinked so the hint screen reports
         * disruptions in the same way.
         */
        void environmentHint() {

            Intent intent = new Intent(this, TagCheckupHintActivity.class);
            intent.putExtra("isDeepLinked", isDeepLinked);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }

        /**
         * Receives results from both the continuous decoding set in onCreate and the single scan
         * started by triggerScan.
         */
        private final BarcodeCallback callback = new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                // Null text is ignored entirely and neither touches the throttle nor cancels the
                // timer.
                if (result.getText() != null) {

                    // Scans are blocked while a result dialog is open or a lookup runs.
                    if (hintShowed || lookupRunning) return;

                    // Prevent spamming   1000 millisecond == 1 second
                    if ((SystemClock.elapsedRealtime() - mLastClickTime) < 2000  ) return;
                    // Only accepted scans update this. After an accepted scan at 10000 ms, a
                    // repeat at 11500 ms (1500 ms later) is dropped, and one at 12000 ms or later
                    // passes.
                    mLastClickTime = SystemClock.elapsedRealtime();

                    // Remove the timeout of 30 seconds to show the hint activity
                    m_timerHandler.removeCallbacksAndMessages(null);


                    // Set before the work is posted, so frames decoded while the lookup runs are
                    // dropped by the check above.
                    lookupRunning = true;
                    m_backgroundThreadPoster.post(() -> {
                        try {
                            // Exceptions from the routing part of finishCheckup land in the catch
                            // below; failures while resolving the tag or the signed-in user are
                            // handled inside it and never reach here.
                            finishCheckup(result.getText());
                        } catch (Exception e) {
                            e.printStackTrace();

                            // Connectivity is checked first, so an offline device shows the
                            // no-connection message whatever the exception type.
                            if (!Utils.isConnected(mActivity) || e instanceof NetworkException) {
                                m_uiThreadPoster.post(() -> CommonDialogs.showMessageError(mActivity, R.string.msgBoxNoConnectionErrorMsg));

                            } else if (e instanceof BackendException) {
                                BackendException backendException = (BackendException) e;
                                int errorCode = backendException.getErrorCode();

                                // Only authentication and authorization codes show a dialog here.
                                // Other backend codes and other exceptions are just logged, and
                                // the scanner becomes ready again once lookupRunning clears.
                                if(errorCode == BackendErrorCode.authentication.getValue() || errorCode == BackendErrorCode.authorization.getValue())
                                    m_uiThreadPoster.post(() -> CommonDialogs.showMessageSessionError(mActivity));
                            }
                        }
                        // Cleared after what the lookup posted, so its dialogs block scans first.
                        m_uiThreadPoster.post(() -> lookupRunning = false);
                    });
                }
            }

            // Candidate points are not used; the body stays empty because BarcodeCallback requires
            // the method.
            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {

            }
        };

        /**
         * Runs on the background poster's thread. It first resolves the tag and the signed-in
         * user; those failures are handled here and end the call. It then routes by who was
         * scanned; exceptions from that part propagate to the callback.
         */
        private void finishCheckup(String content) throws Exception {
            Repository repository = Repository.getInstance();
            User user;
            User selfUser;
            try {
                // The signed-in username is read from "username" normally and from
                // "username_deeplink" in deep-link mode.
                String key = "username";
                if (isDeepLinked) key += "_deeplink";

                // Resolves the scanned content to a user. A null result without an exception is
                // handled at the end as an unknown tag.
                user = User.byTagContent(content);
                // Fetches the signed-in user's current data from the API; if no username is
                // stored, null is passed on as the name.
                selfUser = repository.getUserFromApi(prefs.getString(key, null));
                // Stored as the app user before any of the routing below.
                User.setAppUser(selfUser);
            } catch (Exception e) {
                e.printStackTrace();

                // Every reaction is posted to the UI thread, because this catch still runs on the
                // background thread.
                m_uiThreadPoster.post(() -> {

                    // In deep-link mode each failure returns an error code to the calling app. No
                    // connection gives INTERNET, authentication or authorization gives
                    // IDENTIFICATION, an unknown or unassigned tag gives TAG_NOT_ASSIGNED, and
                    // anything else gives INTERNAL_ERROR.
                    if (isDeepLinked) {

                        if (!Utils.isConnected(this) || e instanceof NetworkException) {
                            DeepLinkCheckupActivity.errorReturnToCalleeApp(ErrorCode.INTERNET.getValue(), mActivity);
                            return;
                        } else if (e instanceof BackendException) {
                            BackendException backendException = (BackendException) e;
                            int errorCode = backendException.getErrorCode();

                            if (errorCode == BackendErrorCode.authentication.getValue() || errorCode == BackendErrorCode.authorization.getValue())
                                DeepLinkCheckupActivity.errorReturnToCalleeApp(ErrorCode.IDENTIFICATION.getValue(), mActivity);
                            else if (errorCode == BackendErrorCode.not_assigned_tag.getValue() || errorCode == BackendErrorCode.unknown_tag.getValue())
                                DeepLinkCheckupActivity.errorReturnToCalleeApp(ErrorCode.TAG_NOT_ASSIGNED.getValue(), mActivity);
                            else
                                DeepLinkCheckupActivity.errorReturnToCalleeApp(ErrorCode.INTERNAL_ERROR.getValue(), mActivity);

                        } else
                            DeepLinkCheckupActivity.errorReturnToCalleeApp(ErrorCode.INTERNAL_ERROR.getValue(), mActivity);

                        return;

                    }else {
                        // The no-connection dialog finishes the scanner when dismissed, so
                        // hintShowed is not reset.
                        if (!Utils.isConnected(this) || e instanceof NetworkException) {
                            hintShowed = true;
                            CommonDialogs.showMessageError(mActivity, R.string.msgBoxNoConnectionErrorMsg, (dialog, which) -> {
                                finish();
                            });

                        } else if (e instanceof BackendException) {
                            // In normal mode, backend codes other than the four named here show no
                            // dialog, and hintShowed stays false.
                            BackendException backendException = (BackendException) e;
                            int errorCode = backendException.getErrorCode();

                            // hintShowed stays true after the session dialog, so scanning remains
                            // blocked.
                            if (errorCode == BackendErrorCode.authentication.getValue() || errorCode == BackendErrorCode.authorization.getValue()) {
                                hintShowed = true;
                                CommonDialogs.showMessageSessionError(mActivity);

                            } else if (errorCode == BackendErrorCode.unknown_tag.getValue() || errorCode == BackendErrorCode.not_assigned_tag.getValue()) {
                                hintShowed = true;
                                // Dismissing this hint clears hintShowed, which lets barcodeResult
                                // accept scans again.
                                CommonDialogs.showMessageHint(mActivity, R.string.msgBoxUnknownTag, (dialog, which) -> {
                                    // Resume camera scanning

                                    hintShowed = false;
                                });
                            }

                        }
                    }
                });

                // Returning here stops the lookup failure from also reaching the callback's catch,
                // so only the handling above applies.
                return;
            }

            // A non-null user means the tag resolved; routing now compares user IDs with the
            // signed-in user.
            if (user != null) {

                // In deep-link mode only a self checkup is allowed. Scanning someone else returns
                // USER_NOT_CHECKED_DRIVER to the caller and closes the scanner.
                if(isDeepLinked && user.getUserId() != selfUser.getUserId()) {
                    m_uiThreadPoster.post(() -> {
                            DeepLinkCheckupActivity.errorReturnToCalleeApp(ErrorCode.USER_NOT_CHECKED_DRIVER.getValue(), mActivity);
                            finish();
                    });
                }else if (user.getUserId() == selfUser.getUserId()) { // Self Control
                    // A self checkup proceeds only if the signed-in user is a driver, a checkup is
                    // required and self check is allowed. Each failing condition shows the same
                    // no-control-needed hint, which in deep-link mode also returns NO_CHECKUP.
                    if (selfUser.isDriver()) {
                        if (selfUser.isCheckupRequired()) {
                            if (selfUser.isSelfCheckAllowed()) {
                                if (isDeepLinked) {
                                    // Deep-link self checkups skip biometric and PIN entry and go
                                    // straight to DeepLinkCheckupActivity; this call runs on the
                                    // background thread, not posted.
                                    DeepLinkCheckupActivity.finalizeTag(mActivity);
                                } else {
                                    // Biometric authentication is used when available, otherwise
                                    // the PIN screen. The operation and the checked user are set
                                    // as static state on the target activity before it starts, so
                                    // both setters must run first.
                                    if (Biometric.canUseBiometric(this)) {
                                        BiometricActivity.setOperation(Operation.SELF_CHECKUP);
                                        BiometricActivity.setChecked(user);

                                        m_uiThreadPoster.post(() -> {
                                            startActivity(new Intent(this, BiometricActivity.class));
                                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                            finish();
                                        });
                                    } else {
                                        PinEntryActivity.setOperation(Operation.SELF_CHECKUP);
                                        PinEntryActivity.setChecked(user);

                                        m_uiThreadPoster.post(() -> {
                                            startActivity(new Intent(this, PinEntryActivity.class));
                                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                            finish();
                                        });
                                    }
                                }
                                // self control not allowed
                            } else {
                                // Set on the background thread before the dialog is posted, which
                                // blocks further scans; the dialog's button finishes the activity.
                                hintShowed = true;
                                m_uiThreadPoster.post(() -> CommonDialogs.showMessageHint(mActivity, R.string.msgBoxNoControlNeededSelfMsg, (dialog, which) -> {
                                    if(isDeepLinked) DeepLinkCheckupActivity.errorReturnToCalleeApp(ErrorCode.NO_CHECKUP.getValue(), mActivity);
                                    finish();
                                }));
                            }
                            // No skin check required
                        } else {
                            // Reached when the driver needs no checkup; it shows the same hint as
                            // a disallowed self check.
                            hintShowed = true;
                            m_uiThreadPoster.post(() -> CommonDialogs.showMessageHint(mActivity, R.string.msgBoxNoControlNeededSelfMsg, (dialog, which) -> {
                                if(isDeepLinked) DeepLinkCheckupActivity.errorReturnToCalleeApp(ErrorCode.NO_CHECKUP.getValue(), mActivity);
                                finish();
                            }));
                        }
                        // User is no driver
                    } else {
                        // Non-drivers get the same no-control-needed hint.
                        hintShowed = true;
                        m_uiThreadPoster.post(() -> CommonDialogs.showMessageHint(mActivity, R.string.msgBoxNoControlNeededSelfMsg, (dialog, which) -> {
                            if(isDeepLinked) DeepLinkCheckupActivity.errorReturnToCalleeApp(ErrorCode.NO_CHECKUP.getValue(), mActivity);
                            finish();
                        }));
                    }
                    // Foreign skin check
                } else {
                    // A foreign checkup needs the signed-in user to be a checker and the scanned
                    // user to be a driver who needs a checkup.
                    if (selfUser.isChecker()) {
                        if (user.isDriver()) {
                            // Unlike the self path, the requirement is fetched from the repository
                            // by the scanned user's ID on this thread; an exception here
                            // propagates to the callback's catch.
                            if (Repository.getInstance().getCheckupRequired(user.getUserId())) {
                                if (Biometric.canUseBiometric(this)) {
                                    BiometricActivity.setOperation(Operation.FOREIGN_CHECKUP);
                                    BiometricActivity.setChecked(user);

                                    m_uiThreadPoster.post(() -> {
                                        startActivity(new Intent(this, BiometricActivity.class));
                                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                        finish();
                                    });
                                } else {
                                    PinEntryActivity.setOperation(Operation.FOREIGN_CHECKUP);
                                    PinEntryActivity.setChecked(user);

                                    m_uiThreadPoster.post(() -> {
                                        startActivity(new Intent(this, PinEntryActivity.class));
                                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                        finish();
                                    });
                                }
                                // No skin check required
                            } else {
                                m_uiThreadPoster.post(() -> {
                                    // Here hintShowed is set inside the posted runnable on the UI
                                    // thread, unlike the self-check hints, which set it before
                                    // posting.
                                    hintShowed = true;
                                    CommonDialogs.showMessageHint(mActivity, R.string.msgBoxNoControlNeededForeignMsg, (dialog, which) -> {
                                        finish();
                                    });
                                });
                            }
                            // User is no driver
                        } else {
                            m_uiThreadPoster.post(() -> {
                                hintShowed = true;
                                CommonDialogs.showMessageHint(mActivity, R.string.msgBoxNoControlNeededForeignMsg, (dialog, which) -> {
                                    finish();
                                });
                            });
                        }
                        // No skin checker permission
                    } else {
                        // A signed-in user without the checker role cannot check anyone else; the
                        // hint finishes the scanner when dismissed.
                        m_uiThreadPoster.post(() -> {
                            hintShowed = true;
                            CommonDialogs.showMessageHint(mActivity, R.string.msgBoxNoCheckerPermission, (dialog, which) -> {
                                finish();
                            });
                        });
                    }
                }
            } else {
                // An unknown tag without an exception shows a hint only if no dialog is already
                // marked open.
                if(!hintShowed){
                    m_uiThreadPoster.post(() -> {

                        if(isDeepLinked){
                            // Deep-link callers get USER_NOT_FOUND; this branch does not finish
                            // the activity itself.
                            DeepLinkCheckupActivity.errorReturnToCalleeApp(ErrorCode.USER_NOT_FOUND.getValue(), mActivity);

                        }else {
                            hintShowed = true;
                            CommonDialogs.showMessageHint(mActivity, R.string.msgBoxUnknownTag, (dialog, which) -> {
                                // Resume camera scanning
                                hintShowed = false;

                            });
                        }
                    });
                }
            }
        }

        /**
         * Clears everything pending on the shared handler, including a timer rearmed by the hint
         * screen, and detaches from the process lifecycle so the destroyed activity gets no more
         * events.
         */
        @Override
        protected void onDestroy() {
            super.onDestroy();

            // Removes timer for Activity Transition.
            if (m_timerHandler != null) m_timerHandler.removeCallbacksAndMessages(null);
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
        }

        /**
         * Does not call super: it cancels the timer, reports a disruption in deep-link mode, and
         * then finishes.
         */
        @Override
        public void onBackPressed() {
            // Removes timer for Activity Transition.
            if (m_timerHandler != null) m_timerHandler.removeCallbacksAndMessages(null);

            if(isDeepLinked) DeepLinkCheckupActivity.errorDisruption(mActivity);

            finish();
        }

        @Override
        protected void onResume() {
            super.onResume();
            // Camera preview and decoding restart each time the activity returns to the
            // foreground, for example when the hint screen closes.
            barcodeView.resume();
        }

        @Override
        protected void onPause() {
            super.onPause();
            barcodeView.pause();
            // In deep-link mode any pause ends the scanner, including the one caused by the timer
            // opening the hint screen.
            if(isDeepLinked) finish();
        }

        /**
         * Its View argument is unused; it pauses the camera and, in deep-link mode, also reports a
         * disruption.
         */
        public void pause(View view) {
            if(isDeepLinked) DeepLinkCheckupActivity.errorDisruption(mActivity);
            barcodeView.pause();
        }

        public void resume(View view) {
            barcodeView.resume();
        }

        /**
         * Switches to a single decode with the same callback, so the same filters and lookup apply
         * to the result.
         */
        public void triggerScan(View view) {
            barcodeView.decodeSingle(callback);
        }

    }


    // ***** TAG Checkup Hint Activity ***** //
    public static class TagCheckupHintActivity extends AppCompatActivity implements LifecycleEventObserver {
        /**
         * Read from the launching intent. It is false when this screen was opened by its own
         * timer, which passes no extras.
         */
        private boolean isDeepLinked;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_tag_checkup_hint);
            isDeepLinked = false;

            Bundle params = getIntent().getExtras();
            if (params != null) {
                isDeepLinked = params.getBoolean("isDeepLinked", false);
            }

            // Finish Button
            findViewById(R.id.tagCheckupHintBtn).setOnClickListener(view -> tagCheckupHintBtnOnClick());

            // Set exclamation mark icon.
            ImageView exclamationMark = findViewById(R.id.exclamation_mark);
            // Draws a gray 200 dp exclamation icon from the icon font.
            exclamationMark.setImageDrawable(
                    new IconDrawable(DriversCheck.getAppContext(), FontAwesomeProLightIcons.fa_exclamation_circle)
                            .colorRes(R.color.gray)
                            .sizeDp(200));

            // The same process-wide observer as the scanner's; onDestroy removes it.
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        }

        @Override
        public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_PAUSE) {
                if(isDeepLinked) DeepLinkCheckupActivity.errorDisruption(this);
            }
        }

        // Finish Button Onclick
        public void tagCheckupHintBtnOnClick() {

            // Starts a new Timer to show this hint activity again after 30 seconds.
            m_timerHandler.postDelayed(this::environmentHint, 30000);
            // The timer is posted to the shared handler before finishing, so it outlives this
            // screen; if the scanner is destroyed first, its onDestroy cancels it.
            finish();
        }

        /**
         * Runs from the shared handler after 30 seconds, using this finished activity's context,
         * and starts a new hint screen without the isDeepLinked extra.
         */
        void environmentHint() {

            Intent intent = new Intent(this, TagCheckupHintActivity.class);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }

        @Override
        protected void onPause() {
            super.onPause();
            // In deep-link mode, leaving this screen reports a disruption and closes it; in normal
            // mode the screen stays open.
            if(isDeepLinked){
                DeepLinkCheckupActivity.errorDisruption(this);
                finish();
            }
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
        }


    }

}
