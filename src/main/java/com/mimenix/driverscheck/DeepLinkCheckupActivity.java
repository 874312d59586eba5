/*
 * Handles a deep link from another app. It reads token, email, callback scheme and method from the
 * link URI, authenticates the user on a worker thread, then starts a tag, tagless or video-ident
 * flow or sends the caller straight back. Results go back as a VIEW intent on
 * <scheme>://driverscheck/success or /error?errorCode=N. The scheme is kept in the "Settings"
 * preferences, so the static finalize and return methods can be called later from other
 * activities. A static hasReturned flag, reset in onCreate, lets only the first return of each
 * launch go out.
 */
package com.mimenix.driverscheck;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.mimenix.driverscheck.Entity.User;
import com.mimenix.driverscheck.Networking.BackendErrorCode;
import com.mimenix.driverscheck.Networking.Exception.BackendException;
import com.mimenix.driverscheck.Networking.Exception.NetworkException;
import com.mimenix.driverscheck.Networking.Repository;
import com.mimenix.driverscheck.UI.Main.Checkup.TagCheckupMethod;
import com.mimenix.driverscheck.UI.Main.Checkup.TaglessCheckup.TaglessCheckupMethod;
import com.mimenix.driverscheck.UI.Main.Checkup.UnifiedCheckupDetailsActivity;
import com.mimenix.driverscheck.UI.VideoIdent.CheckupHintFlag;
import com.mimenix.driverscheck.UI.VideoIdent.ErrorCode;
import com.mimenix.driverscheck.UI.VideoIdent.ServiceTime;
import com.mimenix.driverscheck.UI.VideoIdent.TagReceiveActivity;
import com.mimenix.driverscheck.Utility.CommonDialogs;
import com.mimenix.driverscheck.Utility.SecureSharedPreferences;
import com.mimenix.driverscheck.Utility.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class DeepLinkCheckupActivity extends Activity {

    private static final String TAG = "DeepLinkCheckupActivity";
    /**
     * One repository shared by the worker thread in onCreateLogic and by the static finalize
     * methods.
     */
    private static final Repository repo = Repository.getInstance();
    /**
     * Set to this in onCreate and handed to the static return helpers from the worker thread's
     * lambdas.
     */
    private Activity mActivity = null;
    /**
     * Holds the lower-cased method parameter. One of the three flags below becomes true for
     * "tagless", "tag" or "videoident"; all stay false for "auto" or any other value.
     */
    private String method = null;
    private boolean startTaglessControl = false;
    private boolean startVideoIdent = false;
    private boolean startTagControl = false;
    /**
     * Static, so it is shared with the static return methods called from other activities; once
     * true, later success or error returns do nothing until the next onCreate clears it.
     */
    private static boolean hasReturned;

    /**
     * Copies the eng.traineddata asset into files/tessdata only when that file is missing,
     * creating the folder first. Any failure is logged and swallowed, so the activity carries on
     * without the file.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart: ");
        // This is the same path DriversCheck.prepareTesseractModel writes at app start, so the
        // copy below runs only when that earlier copy left no file.
        File file = new File(this.getFilesDir().getAbsolutePath() + "/tessdata",  "eng.traineddata");
        if (!file.exists()) {
            Log.d(TAG, "onStart: 1");
            try {
                final int bufferSize = 8024;
                File dirTesseract = new File(this.getFilesDir().getAbsolutePath() + "/tessdata");
                Log.d(TAG, "onStart: 2");
                if (!dirTesseract.exists()) {
                    Log.d(TAG, "onStart: 3");
                    if (!dirTesseract.mkdirs()) {
                        throw new Exception("error creating folder for training files");
                    }
                }
                // try-with-resources closes both streams even when a read or write throws; the
                // outer catch then only logs the error.
                try (InputStream in = getAssets().open("tessdata" + File.separator + "eng.traineddata");
                     FileOutputStream out = new FileOutputStream(this.getFilesDir().getAbsoluteFile() + "/tessdata" + File.separator + "eng.traineddata")) {
                    byte[] buffer = new byte[bufferSize];
                    int lengthRead;
                    // read returns -1 at end of stream; the > 0 test also stops on a zero-byte
                    // read.
                    while ((lengthRead = in.read(buffer)) > 0) {
                        out.write(buffer, 0, lengthRead);
                    }
                }
                Log.d(TAG, "onStart: 4");
            } catch (Exception e) {
                Log.d(TAG, "onStart: " + e.toString());
                e.printStackTrace();
            }
        }
        Log.d(TAG, "onStart: 5");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: ");
        if (mActivity == null) {
            mActivity = this;
            super.onCreate(savedInstanceState);
            // These flags only move the shared endpoints toward the test systems, never back. They
            // run before onCreateLogic, so every network call made from this launch uses the
            // chosen system.
            SharedPreferences sharedPreferences = SecureSharedPreferences.getInstance(this, "Settings");
            if(sharedPreferences.getBoolean("isBackendTestSystem", false)){
                Constants.APP_API_ENDPOINT_URL = Constants.APP_API_ENDPOINT_TEST_URL;
            }
            if(sharedPreferences.getBoolean("isTestVideoIdentSystem", false)) {
                Constants.VIDEO_IDENTIFICATION_BASE_URL = Constants.VIDEO_IDENTIFICATION_BASE_TEST_URL;
            }
            // Reset on each launch so that this launch's success or error return can be sent.
            hasReturned = false;
            setContentView(R.layout.activity_deep_link);
            onCreateLogic();
        }
    }

    /**
     * Parses the link on the UI thread, then runs authentication and the user lookup on a new
     * thread. Each outcome ends in a started checkup activity or a return to the caller, and any
     * UI work is posted back with runOnUiThread.
     */
    public void onCreateLogic() {
        Log.d(TAG, "onCreateLogic: ");
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null && extras.getBoolean("permission", false)) { //if user declines granting permissions
            Log.d(TAG, "onCreateLogic: 2");
            // No link parsing happens on this branch, so the return uses whatever scheme is still
            // stored from an earlier link.
            errorReturnToCalleeApp(ErrorCode.CAMERA.getValue(), mActivity);
        } else {
            Log.d(TAG, "onCreateLogic: 3");
            Uri data = intent.getData(); //get the intent data
            Log.d(TAG, "onCreateLogic: data:"+ data);
            // With no URI there is no new scheme to store; errorReturnToCalleeApp then reads the
            // scheme saved by an earlier link, or uses "" when none passes isValidScheme.
            if (data == null) {
                Log.d(TAG, "onCreateLogic: 4");
                errorReturnToCalleeApp(ErrorCode.LINK.getValue(), mActivity);
                return;
            }
            final String token = data.getQueryParameter("token"); //extract parameters
            final String email = data.getQueryParameter("email");
            final String requestedScheme = data.getQueryParameter("callbackUrlScheme");
            // An invalid or missing scheme becomes null and later fails the input check with LINK.
            // For example "myapp" passes, while "1app" and "my app" fail.
            final String callbackUrlScheme = isValidScheme(requestedScheme) ? requestedScheme : null;
            //save callbackUrlScheme for using it on successReturnToCalleeApp or errorReturnToCalleeApp
            SharedPreferences sharedPreferences = SecureSharedPreferences.getInstance(getApplicationContext(), "Settings");
            // Written before the other parameters are checked, so both return helpers use the
            // scheme from this link instead of an earlier one.
            sharedPreferences.edit().putString("scheme_deeplink", callbackUrlScheme).apply();
            final String method = data.getQueryParameter("method");
            if (method != null) {
                Log.d(TAG, "onCreateLogic: 5");
                // Lower-casing lets "Tag" or "TAG" pick the tag flow. The local method keeps its
                // original case and is only tested for null and empty below.
                this.method = method.toLowerCase();
                startTaglessControl = this.method.equals("tagless");
                startTagControl = this.method.equals("tag");
                startVideoIdent = this.method.equals("videoident");
            }
            // Everything inside runs off the UI thread; starting activities and returning to the
            // caller go through runOnUiThread.
            new Thread(() -> {  //new thread
                Log.d(TAG, "onCreateLogic: 6");
                try {
                    // All four parameters must be present and non-empty, and the scheme must have
                    // passed isValidScheme. Any gap sends LINK.
                    if (token != null && email != null && callbackUrlScheme != null && method != null &&
                            !method.equals("") && !callbackUrlScheme.equals("") && !email.equals("") && !token.equals("")) {
                        Log.d(TAG, "onCreateLogic: 7");
                        // A false result gives IDENTIFICATION; an exception thrown here or in
                        // getUserFromApi goes to the catch below.
                        if (repo.tokenAuthentication(email, token)) { //authenticate user
                            Log.d(TAG, "onCreateLogic: 8");
                            User user = repo.getUserFromApi(email); //get user information
                            if (user != null) {
                                // Stored app-wide before any branch runs, so the video-ident and
                                // checkup paths both see this user.
                                User.setAppUser(user);
                                //Video ident
                                if (startVideoIdent) {
                                    // On the UI thread, a finished video-ident service returns
                                    // success at once. An active video ident whose hint flag is
                                    // NOIDENT continues into tag receipt or the service-time
                                    // check. Anything else returns NO_PERMISSION.
                                    runOnUiThread(() -> {
                                        if (user.isVideoIdentServiceFinished()) {
                                            successReturnToCalleeApp(mActivity);
                                        } else if (user.isVideoIdentActive() && user.getSelectCheckupHintFlag() == CheckupHintFlag.NOIDENT.getValue()) {
                                            if (user.isTagOrdered()) {
                                                Intent tagReceiveIntent = new Intent(mActivity, TagReceiveActivity.class);
                                                tagReceiveIntent.putExtra("isDeepLink", true);
                                                startActivity(tagReceiveIntent);
                                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                                finish();
                                            } else {
                                                ServiceTime serviceTime = new ServiceTime(mActivity);
                                                serviceTime.setDeepLink(true);
                                                // ServiceTime takes over with the deep-link flag
                                                // set; this activity is not finished on this branch.
                                                serviceTime.validateServiceTime();
                                            }
                                        } else {
                                            errorReturnToCalleeApp(ErrorCode.NO_PERMISSION.getValue(), mActivity);
                                        }
                                    });
                                    // Ends the worker so the video-ident path skips saveEmail and
                                    // the checkup branches below.
                                    return;
                                }
                                // Saved only on the checkup paths; finalizeTag and finalizeTagless
                                // read the id back later.
                                saveEmail(email, user.getUserId());
                                if (startTaglessControl) {
                                    startTagless();
                                } else if (startTagControl) {
                                    startTag();
                                } else if (this.method.equals("auto")) {
                                    int activeHintFlag = user.getSelectCheckupHintFlag();
                                    if (activeHintFlag == CheckupHintFlag.TAG.getValue()) {
                                        startTag();
                                    } else if(activeHintFlag == CheckupHintFlag.LICENCE.getValue() || activeHintFlag == CheckupHintFlag.UNVALIDLICENCE.getValue()){
                                        startTagless();
                                    } else {
                                        runOnUiThread(() -> errorReturnToCalleeApp(ErrorCode.NO_CHECKUP_METHOD_AVAILABLE.getValue(), mActivity));
                                    }
                                } else {
                                    // Any method other than tag, tagless, videoident or auto ends
                                    // here with LINK.
                                    runOnUiThread(() -> errorReturnToCalleeApp(ErrorCode.LINK.getValue(), mActivity));
                                }
                            } else { //user info is null
                                runOnUiThread(() -> errorReturnToCalleeApp(ErrorCode.USER_NOT_FOUND.getValue(), mActivity));
                            }
                        } else { //authentication failed
                            runOnUiThread(() -> errorReturnToCalleeApp(ErrorCode.IDENTIFICATION.getValue(), mActivity));
                        }
                    } else { //if input received from link is invalid
                        runOnUiThread(() -> errorReturnToCalleeApp(ErrorCode.LINK.getValue(), mActivity));
                    }
                } catch (Exception e) { //there was an error in the try statement
                    e.printStackTrace();
                    // A failure counts as an internet problem when the device is offline or the
                    // exception is a NetworkException. Only otherwise is a backend error code
                    // mapped to a caller code.
                    if (Utils.isConnected(mActivity) && !(e instanceof NetworkException)) { //if there is an internet connection but still an error
                        if (e instanceof BackendException) {
                            int err = ((BackendException) e).getErrorCode();
                            //authentication or authorization failed
                            if (err == BackendErrorCode.authentication.getValue() || err == BackendErrorCode.authorization.getValue()) {
                                runOnUiThread(() -> errorReturnToCalleeApp(ErrorCode.IDENTIFICATION.getValue(), mActivity));
                            }
                            // unknown_email or inactive becomes USER_NOT_FOUND.
                            if (err == BackendErrorCode.unknown_email.getValue() || err == BackendErrorCode.inactive.getValue()) { //user info is null
                                runOnUiThread(() -> errorReturnToCalleeApp(ErrorCode.USER_NOT_FOUND.getValue(), mActivity));
                            } else { //other internal error
                                runOnUiThread(() -> errorReturnToCalleeApp(ErrorCode.INTERNAL_ERROR.getValue(), mActivity));
                            }
                        } else { //other internal error
                            runOnUiThread(() -> errorReturnToCalleeApp(ErrorCode.INTERNAL_ERROR.getValue(), mActivity));
                        }
                    } else { //if there was a network error
                        runOnUiThread(() -> errorReturnToCalleeApp(ErrorCode.INTERNET.getValue(), mActivity));
                    }
                }
            }).start();
        }
    }

    /**
     * Accepts a leading ASCII letter followed by letters, digits, "+", "." or "-". null and ""
     * fail, so "my.app+x" passes and "9app" fails.
     */
    private static boolean isValidScheme(String scheme) {
        return scheme != null && scheme.matches("[A-Za-z][A-Za-z0-9+.\\-]*");
    }

    /**
     * Both values go into one editor and are applied together.
     */
    private void saveEmail(String email, int userId) {
        SharedPreferences.Editor sharedPreferencesEditor = SecureSharedPreferences.getInstance(getApplicationContext(), "Settings").edit();
        sharedPreferencesEditor.putString("username_deeplink", email);
        sharedPreferencesEditor.putInt("userId_deeplink", userId);
        sharedPreferencesEditor.apply();
    }

    /**
     * The checkup method reaches the details activity through its static field, set just before
     * the start, not through the intent. finish() then takes this activity away once the details
     * screen is started.
     */
    private void startTag() {
        Log.d(TAG, "startTag: ");
        runOnUiThread(() -> {
            Intent intent = new Intent(this, UnifiedCheckupDetailsActivity.class);
            UnifiedCheckupDetailsActivity.s_currentCheckupMethod = new TagCheckupMethod();
            intent.putExtra("isDeepLinked", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();

        });
    }

    /**
     * Works like startTag but installs a TaglessCheckupMethod.
     */
    private void startTagless() {
        Log.d(TAG, "startTagless: ");
        runOnUiThread(() -> { //Intent to start tagless check
            Intent intent = new Intent(this, UnifiedCheckupDetailsActivity.class);
            UnifiedCheckupDetailsActivity.s_currentCheckupMethod = new TaglessCheckupMethod();
            intent.putExtra("isDeepLinked", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        });
    }

    /**
     * Runs the network call on the calling thread and posts the outcome to the UI thread. userId
     * is 0 if no link saved a user.
     */
    public static void finalizeTag(Activity activity) {
        // A false response is thrown as an exception, so it and any real failure both return
        // INTERNET to the caller.
        Log.d(TAG, "finalizeTag: ");
        SharedPreferences sharedPreferences = SecureSharedPreferences.getInstance(activity, "Settings");
        int userId = sharedPreferences.getInt("userId_deeplink", 0);
        try {
            boolean response = repo.postLicenseCheckup(userId, userId);
            if (!response) { //if there was a problem with the control
                throw new Exception("network error");
            }
            activity.runOnUiThread(() -> successReturnToCalleeApp(activity));
        } catch (Exception e) { //there was an error in the try statement
            e.printStackTrace();
            activity.runOnUiThread(() -> errorReturnToCalleeApp(ErrorCode.INTERNET.getValue(), activity));
        }
    }

    /**
     * Same steps and outcomes as finalizeTag: the same postLicenseCheckup call, with success or
     * INTERNET posted to the UI thread.
     */
    public static void finalizeTagless(Activity activity) {
        Log.d(TAG, "finalizeTagless: ");
        SharedPreferences sharedPreferences = SecureSharedPreferences.getInstance(activity, "Settings");
        int userId = sharedPreferences.getInt("userId_deeplink", 0);
        try {
            boolean response = repo.postLicenseCheckup(userId, userId);
            if (!response) { //if there was a problem with the control
                throw new Exception("network error");
            }
            activity.runOnUiThread(() -> successReturnToCalleeApp(activity));
        } catch (Exception e) { //there was an error in the try statement
            e.printStackTrace();
            activity.runOnUiThread(() -> errorReturnToCalleeApp(ErrorCode.INTERNET.getValue(), activity));
        }
    }

    public static void errorReturnToCalleeApp(int errorCode, final Activity activity) {
        Log.d(TAG, "errorReturnToCalleeApp: ");
        // Only the first return since onCreate goes out; later calls from any activity do nothing.
        if(hasReturned){
            return;
        }
        hasReturned = true;
        SharedPreferences sharedPreferences = SecureSharedPreferences.getInstance(activity.getApplicationContext(), "Settings");
        String uri = sharedPreferences.getString("scheme_deeplink", "");
        if (!isValidScheme(uri)) {
            uri = "";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String host = "://driverscheck/error?errorCode=";
        intent.setData(Uri.parse(uri + host + errorCode));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // When no activity resolves the URI, the HOME category is added before starting. If
            // startActivity still throws ActivityNotFoundException, an error dialog appears and
            // its button ends the process with System.exit(0).
            if(intent.resolveActivity(activity.getPackageManager()) == null){
                intent.addCategory(Intent.CATEGORY_HOME);
            }
            activity.startActivity(intent);
            activity.finishAndRemoveTask();
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            CommonDialogs.showMessageError(activity, R.string.msgBoxErrorLinkDeepLink, (dialog, which) -> System.exit(0));
        }
    }

    /**
     * Lets other screens return INTERRUPT through the same single-return path.
     */
    public static void errorDisruption(final Activity activity) {
        errorReturnToCalleeApp(ErrorCode.INTERRUPT.getValue(), activity);
    }

    /**
     * Mirrors errorReturnToCalleeApp with the fixed path /success. When no activity is found, the
     * dialog button only finishes and removes the task instead of exiting the process.
     */
    public static void successReturnToCalleeApp(final Activity activity) {
        Log.d(TAG, "successReturnToCalleeApp: ");
        if(hasReturned){
            return;
        }
        hasReturned = true;
        SharedPreferences sharedPreferences = SecureSharedPreferences.getInstance(activity, "Settings");
        String uri = sharedPreferences.getString("scheme_deeplink", "");
        if (!isValidScheme(uri)) {
            uri = "";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String host = "://driverscheck/success";
        intent.setData(Uri.parse(uri + host));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            if(intent.resolveActivity(activity.getPackageManager()) == null){
                intent.addCategory(Intent.CATEGORY_HOME);
            }
            activity.startActivity(intent);
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            activity.finishAndRemoveTask();
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            CommonDialogs.showMessageError(activity, R.string.msgBoxErrorLinkDeepLink, (dialog, which) -> activity.finishAndRemoveTask());
        }
    }
}
