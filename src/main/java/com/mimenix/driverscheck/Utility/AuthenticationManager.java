/*
 * Verifies the user either with a BiometricPrompt or with the system's device-credential screen
 * and reports through AuthenticationCallback. Biometric outcomes all arrive through that callback,
 * whereas the device-credential screen is started as an activity, so its result reaches the
 * hosting activity's onActivityResult under REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS; there only
 * the no-lock-screen case uses the callback.
 */
package com.mimenix.driverscheck.Utility;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.Executor;

public class AuthenticationManager {

    /**
     * The hosting activity matches this code in onActivityResult to recognise the
     * device-credential result.
     */
    public static final int REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS = 1;

    private Context context;
    private AuthenticationCallback authenticationCallback;

    public AuthenticationManager(Context context, AuthenticationCallback callback) {
        this.context = context;
        this.authenticationCallback = callback;
    }

    public interface AuthenticationCallback {
        void onAuthenticationSuccess();
        void onAuthenticationError(String error);
    }

    public void authenticateUsingBiometrics() {
        Executor executor = ContextCompat.getMainExecutor(context);
        // The context must be a FragmentActivity; any other Context makes this cast throw
        // ClassCastException.
        BiometricPrompt biometricPrompt = new BiometricPrompt((FragmentActivity) context,
                executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // Also reached when the user taps the negative button or cancels, with the
                // prompt's own error text passed on.
                authenticationCallback.onAuthenticationError(errString.toString());
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                authenticationCallback.onAuthenticationSuccess();
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                // Called for a single unrecognised attempt while the prompt stays open, so the
                // listener may get this error several times before a final success or error.
                authenticationCallback.onAuthenticationError("Authentication failed");
            }
        });

        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Biometric Authentication")
                .setSubtitle("Log in using your biometric credential")
                .setNegativeButtonText("Use account password")
                .build();

        biometricPrompt.authenticate(promptInfo);
    }

    public void authenticateUsingDeviceCredential() {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null && keyguardManager.isKeyguardSecure()) {
            Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(
                    "Authentication Required", "Please enter your device PIN, pattern, or password to proceed.");
            // If the system gives no intent, or the context is not a FragmentActivity, the method
            // returns without starting anything or calling the callback.
            if (intent != null) {
                if (context instanceof FragmentActivity) {
                    FragmentActivity fragmentActivity = (FragmentActivity) context;
                    fragmentActivity.startActivityForResult(intent, REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS);
                }
            }
        } else {
            authenticationCallback.onAuthenticationError("No lock screen security setup in device.");
        }
    }
}
