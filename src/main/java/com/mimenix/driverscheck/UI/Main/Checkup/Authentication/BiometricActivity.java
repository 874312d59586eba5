/*
 * Confirms a checkup or an assignment by fingerprint before it is persisted, with PIN entry as the
 * fallback. Callers set the user and the Operation through the static setters before starting this
 * activity. onCreate reads optional extras, builds the header text for the operation and wires the
 * two buttons. The confirm button signs with an Android Keystore EC key that needs user
 * authentication and opens a BiometricPrompt over that signature. On success the operation's
 * persistence call runs on a background thread, then UI-thread code sets static flags in
 * MainActivity or VisualCheckupMethod and finishes. Lockouts, some exceptions and repeated failed
 * matches lead to PinEntryActivity, which is handed the same statics.
 */
package com.mimenix.driverscheck.UI.Main.Checkup.Authentication;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton;

import com.normetec.threadposter.BackgroundThreadPoster;
import com.normetec.threadposter.UiThreadPoster;
import com.mimenix.driverscheck.Entity.User;
import com.mimenix.driverscheck.Networking.BackendErrorCode;
import com.mimenix.driverscheck.Networking.Exception.BackendException;
import com.mimenix.driverscheck.Networking.Exception.NetworkException;
import com.mimenix.driverscheck.Networking.Repository;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Main.Checkup.Assignment.TagAssignmentMethod;
import com.mimenix.driverscheck.UI.Main.Checkup.Assignment.TaglessAssignmentMethod;
import com.mimenix.driverscheck.UI.Main.Checkup.VisualCheckupMethod;
import com.mimenix.driverscheck.UI.Main.MainActivity;
import com.mimenix.driverscheck.Utility.CommonDialogs;
import com.mimenix.driverscheck.Utility.SecureSharedPreferences;
import com.mimenix.driverscheck.Utility.Utils;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.UUID;
import java.util.concurrent.Executor;

import systems.wg.biometric.BiometricPrompt;

public class BiometricActivity extends AppCompatActivity {

    /**
     * A new random alias is drawn each time the class is loaded. A key made earlier in the same
     * process is found again, but after a process restart getKeyPair finds no key under the new
     * alias and generates a fresh pair.
     */
    private static final String KEY_NAME = UUID.randomUUID().toString();
    /**
     * Failed matches counted up to this value trigger the offer to switch to PIN entry, after
     * which failedCount restarts at 0.
     */
    private static final int MAX_FAIL_ATTEMPT = 3;
    /**
     * Static and set before launch, so it keeps its value across instances and is read by
     * onCreate, the callbacks and the PIN handoff.
     */
    private static User m_uChecked;

    private BiometricActivity mActivity;
    private int failedCount=0;
    private UiThreadPoster m_uiThreadPoster;
    private BackgroundThreadPoster m_backgroundThreadPoster;
    /**
     * Chooses both the header text in onCreate and the persistence call after a successful match.
     * A null value makes onCreate finish at once.
     */
    private static Operation m_enOperation;

    private String mTagLicenceContent;
    /**
     * Stays -1 only when the intent carries no extras at all, because getInt returns 0 for a
     * missing key in an existing bundle.
     */
    private int mViewId = -1;
    /**
     * True only from authenticate until a callback clears it. While it is set, back and pause
     * cancel the prompt instead of doing anything else.
     */
    private boolean mBiometricPromptIsOpen;
    private CircularProgressButton btnPin;
    private CircularProgressButton btnConfirm;
    private boolean isViewControl;
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;
    private BiometricPrompt mBiometricPrompt;
    private AlertDialog mAlert;

    public static void setChecked(User checked) { m_uChecked = checked; }

    public static void setOperation(Operation operation) { m_enOperation = operation; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After the process was recreated the statics are empty, so there is nothing to confirm.
        if (m_enOperation == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_biometric_entry);
        Bundle passedBundle = getIntent().getExtras();
        if (passedBundle != null){
            // Missing keys read as false, null and 0 respectively.
            isViewControl = passedBundle.getBoolean("viewControl");
            mTagLicenceContent = passedBundle.getString("tagLicenceContent");
            mViewId = passedBundle.getInt("viewId");
        }

        TextView txtTitle = findViewById(R.id.authentication_header_text);
        TextView txtSubTitle = findViewById(R.id.authentication_sub_header_text);
        ImageView icon = findViewById(R.id.authentication_icon);
        btnConfirm = findViewById(R.id.btnBioConfirm);
        btnPin = findViewById(R.id.btnPinConfirm);
        btnPin.saveInitialState();
        btnConfirm.saveInitialState();
        findViewById(R.id.backBtn).setOnClickListener(v -> onBackPressed());

        icon.setBackgroundResource(R.drawable.ic_fingerprint_light);

        String method_fingerprint = getString(R.string.authenticationMethodFingerprint);

        // Every case except SELF_CHECKUP dereferences m_uChecked.
        switch (m_enOperation){
            case SELF_CHECKUP:
                txtTitle.setText(getString(R.string.operationFinish,getString(R.string.checkupNavTitle)));
                txtSubTitle.setText(getString(R.string.authenticationSelfCheckupCommitment,method_fingerprint,User.getAppUser().getFirstName()+" "+User.getAppUser().getName()));
                break;
            case FOREIGN_CHECKUP:
                txtTitle.setText(getString(R.string.operationFinish,getString(R.string.checkupNavTitle)));
                txtSubTitle.setText(getString(R.string.authenticationForeignCheckupCommitment,method_fingerprint,User.getAppUser().getFirstName()+" "+User.getAppUser().getName(),m_uChecked.getFirstName()+ " "+m_uChecked.getName()));
                break;
            case TAGLESS_ASSIGN:
                String trait = getString(R.string.checkupTraitDriversLicenseNumber, m_uChecked.getLicenseNo());
                txtTitle.setText(getString(R.string.operationFinish,getString(R.string.assignmentNavTitle)));
                txtSubTitle.setText(getString(R.string.authenticationAssignmentCommitment,method_fingerprint,User.getAppUser().getFirstName()+" "+User.getAppUser().getName(),trait,m_uChecked.getFirstName() + " " + m_uChecked.getName()));
                break;
            case TAG_ASSIGN:
                trait = getString(R.string.checkupTraitTagNumber);
                txtTitle.setText(getString(R.string.operationFinish,getString(R.string.assignmentNavTitle)));
                txtSubTitle.setText(getString(R.string.authenticationAssignmentCommitment,method_fingerprint,User.getAppUser().getFirstName()+" "+User.getAppUser().getName(),trait,m_uChecked.getFirstName() + " " + m_uChecked.getName()));
                break;
        }

        m_uiThreadPoster = new UiThreadPoster();
        // This is the preference file Biometric.canUseBiometric reads; the success path clears its
        // cancel counter through this editor.
        pref = SecureSharedPreferences.getInstance(BiometricActivity.this,"Authentication_preference");
        editor = pref.edit();
        mActivity = this;
        m_backgroundThreadPoster = new BackgroundThreadPoster();

        btnPin.setOnClickListener(v -> startAuthPin());
        btnConfirm.setOnClickListener(v -> startBiometric());
    }

    /**
     * Passes the same user, operation and this activity to PinEntryActivity through its statics
     * before starting it. This activity is not finished here, so it stays below the PIN screen.
     */
    public void startAuthPin(){
        PinEntryActivity.setChecked(m_uChecked);
        PinEntryActivity.setOperation(m_enOperation);
        PinEntryActivity.m_parent = mActivity;

        Intent intent = new Intent(BiometricActivity.this, PinEntryActivity.class);
        intent.putExtra("viewControl", isViewControl);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void startBiometric(){
        // Both buttons stay disabled until a callback reports an error, a failed match or a failed
        // operation, so a second prompt cannot be opened meanwhile.
        btnPin.setEnabled(false);
        btnConfirm.setEnabled(false);
        Signature signature = null;
        try {
            signature = initSignature();
        } catch (Exception e) {
            // Key store and key generation failures (no fingerprint enrolled, key invalidated by a
            // new enrolment) fall back to PIN entry.
            e.printStackTrace();
            btnPin.setEnabled(true);
            btnConfirm.setEnabled(true);
            startAuthPin();
            return;
        }
        // The prompt opens only when the signature is non-null.
        showBiometricPrompt(signature);
    }

    /**
     * A fresh callback is built for every prompt. It reads the shared fields and statics of this
     * instance rather than keeping its own state.
     */
    private BiometricPrompt.AuthenticationCallback getAuthenticationCallback() {
        // Callback for biometric authentication result
        return new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // Temporary and permanent lockout fall back to PIN entry
                if(errorCode == androidx.biometric.BiometricPrompt.ERROR_LOCKOUT_PERMANENT
                        || errorCode == androidx.biometric.BiometricPrompt.ERROR_LOCKOUT) {
                    m_uiThreadPoster.post(() -> {
                        CommonDialogs.showMessageError(mActivity, R.string.authenticationMessageErrorLocked);

                        PinEntryActivity.setOperation(m_enOperation);
                        PinEntryActivity.setChecked(m_uChecked);
                        PinEntryActivity.m_parent = mActivity;

                        Intent intent = new Intent(getApplicationContext(), PinEntryActivity.class);
                        intent.putExtra("viewControl", isViewControl);
                        startActivity(intent);
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    });
                    // The activity finishes right after posting the PIN handoff, so after a
                    // lockout the user cannot come back to this screen from the PIN screen.
                    finish();
                }
                // Reached for every error code, including a press of the prompt's cancel button,
                // so both buttons become usable again.
                mBiometricPromptIsOpen = false;
                btnPin.setEnabled(true);
                btnConfirm.setEnabled(true);
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // The persistence calls may hit the network, so they run off the main thread.
                // Every view and dialog change is posted back through m_uiThreadPoster.
                m_backgroundThreadPoster.post(() -> {
                    boolean res = false;
                    try {
                        switch (m_enOperation) {
                            case SELF_CHECKUP:
                                res = User.getAppUser().postLicenseCheckup();
                                // The app user is refreshed after a self checkup even when the
                                // post returned false.
                                User.getAppUser().refresh();
                                break;
                            case FOREIGN_CHECKUP:
                                res = User.getAppUser().postLicenseCheckup(m_uChecked.getUserId());
                                break;
                            case TAGLESS_ASSIGN:
                                res = m_uChecked.persistLocalLicenseNoChange();
                                break;
                            case TAG_ASSIGN:
                                res = m_uChecked.persistLocalTagChange();
                                break;
                        }
                    } catch (Exception e) {
                        // After an exception res stays false, so the buttons are re-enabled below
                        // and the later checks run as well.
                        e.printStackTrace();
                        // Connectivity is tested first, so any exception while offline shows the
                        // no-connection message, whatever its type.
                        if (!Utils.isConnected(mActivity) || e instanceof NetworkException) {
                            m_uiThreadPoster.post(() -> CommonDialogs.showMessageError(mActivity, R.string.msgBoxNoConnectionErrorMsg));

                        } else if (e instanceof BackendException) {
                            int backendErrorCode = ((BackendException) e).getErrorCode();

                            // Only authentication and authorization codes get a session dialog
                            // here; other backend codes show nothing in this block.
                            if (backendErrorCode == BackendErrorCode.authentication.getValue() ||
                                    backendErrorCode == BackendErrorCode.authorization.getValue()) {

                                m_uiThreadPoster.post(() -> CommonDialogs.showMessageSessionError(mActivity));
                            }
                        }
                    }

                    if (!res) {
                        // The user may try again, switch to PIN entry or leave.
                        m_uiThreadPoster.post(() -> {
                            mBiometricPromptIsOpen = false;
                            btnPin.setEnabled(true);
                            btnConfirm.setEnabled(true);
                        });
                    }
                    if (res) {
                        m_uiThreadPoster.post(() -> {
                            // A successful confirmation resets the cancel counter to 0, so
                            // Biometric.canUseBiometric allows fingerprint again. The write is
                            // skipped when the counter is already 0.
                            int cancelAuthentication = pref.getInt("cancel_authentication", 0);
                            if (cancelAuthentication > 0) {
                                editor.putInt("cancel_authentication", 0);
                                editor.commit();
                            }
                            // Assignments raise the assignment flags in MainActivity, and a
                            // tagless assignment also raises the tagless flag.
                            if (m_enOperation == Operation.TAGLESS_ASSIGN || m_enOperation == Operation.TAG_ASSIGN) {
                                MainActivity.ms_back_AssignmentActivity = true;
                                MainActivity.ms_back_AssignmentActivitySuccess = true;
                                if (m_enOperation == Operation.TAGLESS_ASSIGN) {
                                    MainActivity.ms_back_AssignmentTaglessActivitySuccess = true;
                                }
                            } else {
                                // Checkups started from the visual control reset its selection to
                                // -1 and flag it. Other checkups flag MainActivity as successful,
                                // and a foreign checkup also raises its own flag.
                                if (isViewControl) {
                                    VisualCheckupMethod.VisualCheckupMethodActivity.m_viewSelectedId = -1;
                                    VisualCheckupMethod.VisualCheckupMethodActivity.selectedPosition = -1;
                                    VisualCheckupMethod.VisualCheckupMethodActivity.ms_back_VisualCheckupMethod = true;
                                } else {
                                    if (m_enOperation == Operation.FOREIGN_CHECKUP)
                                        MainActivity.ms_back_foreign_checkup = true;

                                    MainActivity.ms_bLastCheckupSuccessful = true;
                                }
                            }
                            finish();
                        });
                    } else if (!Utils.isConnected(mActivity)) {
                        m_uiThreadPoster.post(() -> CommonDialogs.showMessageError(mActivity, R.string.msgBoxNoConnectionErrorMsg));

                    } else if (Repository.getInstance().isTokenInvalid()) {
                        m_uiThreadPoster.post(() -> CommonDialogs.showMessageSessionError(mActivity));
                    } else {
                        m_uiThreadPoster.post(() ->
                                CommonDialogs.showMessageError(mActivity, R.string.msgBoxUnknownErrorMsg));
                    }
                });
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                // cleanLayout runs after every failure above API 28, and on the MAX_FAIL_ATTEMPT
                // failure on any version.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    mBiometricPrompt.cleanLayout();
                }
                failedCount++;
                // Example: failures one and two show the failed-match message. The third resets
                // failedCount to 0 and asks whether to switch to PIN, so a fourth failure counts
                // as one again.
                if (failedCount == MAX_FAIL_ATTEMPT) {
                    failedCount = 0;
                    mBiometricPrompt.cleanLayout();
                    mAlert = CommonDialogs.showMessageActions(mActivity, BiometricActivity.this.getResources().getString(R.string.authenticationDialogMessage),
                            BiometricActivity.this.getResources().getString(R.string.authenticationMessageTitle),
                            getString(android.R.string.yes),
                            getString(android.R.string.no), (dialog, which) -> {
                                PinEntryActivity.setOperation(m_enOperation);
                                PinEntryActivity.setChecked(m_uChecked);
                                PinEntryActivity.m_parent = mActivity;

                                Intent intent = new Intent(getApplicationContext(), PinEntryActivity.class);
                                intent.putExtra("viewControl", isViewControl);
                                startActivity(intent);
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            }, null);
                } else {
                    CommonDialogs.showMessageError(mActivity, R.string.authenticationMessageFailed);
                }
                // The buttons are re-enabled after every failed match, so another prompt can be
                // opened.
                mBiometricPromptIsOpen = false;
                btnPin.setEnabled(true);
                btnConfirm.setEnabled(true);
            }
        };
    }

    /**
     * Back first closes an open dialog, then cancels an open prompt without leaving. With no
     * prompt open it either goes back normally or, when both assignment extras arrived, reopens
     * the assignment screen with the same data and finishes.
     */
    @Override
    public void onBackPressed() {
        if(mAlert != null && mAlert.isShowing()) {
            mAlert.dismiss();
        }
        if(mBiometricPromptIsOpen) {
            mBiometricPrompt.cancelAuthentication();
        }else{
            if(mViewId == -1 || mTagLicenceContent == null) {
                super.onBackPressed();
            }
            else {
                Intent intent;
                // TAG_ASSIGN returns to the tag assignment screen; any other operation goes to the
                // tagless finalize screen.
                if (m_enOperation == Operation.TAG_ASSIGN)
                    intent = new Intent(BiometricActivity.this, TagAssignmentMethod.TagAssignmentActivity.class);
                else
                    intent = new Intent(BiometricActivity.this, TaglessAssignmentMethod.TaglessFinalizeAssignmentActivity.class);

                intent.putExtra("tagLicenceContent", mTagLicenceContent);
                intent.putExtra("viewId", mViewId);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }
        }
    }

    /**
     * Leaving the foreground closes any dialog and cancels an open prompt, so neither stays behind
     * when the activity is hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(mAlert != null && mAlert.isShowing()) {
            mAlert.dismiss();
        }
        if(mBiometricPromptIsOpen) {
            mBiometricPrompt.cancelAuthentication();
        }

    }

    /**
     * Delivers prompt callbacks on the main looper, so the callback code may touch views directly.
     * Only the persistence work is moved to the background poster.
     */
    private static class MainThreadExecutor implements Executor {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    }

    /**
     * Returns the key pair under KEY_NAME when the Android Keystore already holds it, otherwise
     * generates one. load(null) must run before the store can be queried.
     */
    private KeyPair getKeyPair() throws Exception {
        final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        if (keyStore.containsAlias(KEY_NAME)) {
            final PublicKey publicKey = keyStore.getCertificate(KEY_NAME).getPublicKey();
            final PrivateKey privateKey = (PrivateKey) keyStore.getKey(KEY_NAME, null);
            return new KeyPair(publicKey, privateKey);
        } else {
            return generateKeyPair();
        }
    }

    private KeyPair generateKeyPair() throws Exception {
        // The key is a P-256 EC key for signing only. Because it requires user authentication, the
        // private key can sign only after the user authenticates, which is why its signature
        // travels to the prompt as a CryptoObject.
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512)
                .setUserAuthenticationRequired(true);

        // Invalidation at new Fingerprint
        builder.setInvalidatedByBiometricEnrollment(true);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
        generator.initialize(builder.build());

        return generator.generateKeyPair();
    }

    /**
     * The keystore checks the key during initSign, so key problems surface as exceptions here and
     * reach the catch in startBiometric.
     */
    private Signature initSignature() throws Exception {
        final KeyPair keyPair = getKeyPair();

        if (keyPair != null) {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(keyPair.getPrivate());
            return signature;
        }
        return null;
    }

    /**
     * Each call creates a new executor, all posting to the same main-thread handler.
     */
    private Executor getMainThreadExecutor() {
        return new BiometricActivity.MainThreadExecutor();
    }

    private void showBiometricPrompt(Signature signature) {
        BiometricPrompt.AuthenticationCallback authenticationCallback = getAuthenticationCallback();
        // A new prompt is built for each attempt, and mBiometricPrompt holds the latest one for
        // cancelAuthentication and cleanLayout.
        mBiometricPrompt = new BiometricPrompt(BiometricActivity.this, getMainThreadExecutor(), authenticationCallback);

        // Configuration for biometric prompt
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setDescription(getString(R.string.authenticationDialogDescription))
                .setTitle(getString(R.string.authenticationDialogTitle))
                .setSubtitle(getString(R.string.authenticationDialogSubTitle))
                .setConfirmationRequired(true)
                .setNegativeButtonText(getString(R.string.authenticationDialogCancelBtn))
                .build();

        // mBiometricPromptIsOpen is set only when authenticate is actually called.
        if (signature != null) {
            mBiometricPromptIsOpen = true;
            mBiometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(signature));
        }
    }
}
