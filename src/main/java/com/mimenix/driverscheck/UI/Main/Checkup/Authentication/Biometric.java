/*
 * Decides whether fingerprint confirmation may be offered. The wrapper library must report strong
 * biometric support and a successful finger check. The stored confirm flag must also allow it, and
 * the stored cancel count must stay below MAX_CANCEL.
 */
package com.mimenix.driverscheck.UI.Main.Checkup.Authentication;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.biometric.BiometricManager.Authenticators;

import com.mimenix.driverscheck.Utility.SecureSharedPreferences;

import systems.wg.biometric.BiometricManager;

public class Biometric {
    public static boolean isFingerprintUsable = false;
    /**
     * A cancel count at or above this value blocks biometric use, so with 3, counts 0 to 2 still
     * allow it.
     */
    public static int MAX_CANCEL = 3;

    public static boolean canAuthenticateBio(Context context){
        BiometricManager biometricManager = BiometricManager.from(context);
        int responseStrong = biometricManager.canAuthenticate(Authenticators.BIOMETRIC_STRONG);
        int responseFinger = BiometricManager.canEnrollFinger(context);

        // Both checks must succeed; any other result from either one disables biometric use.
        return responseStrong == androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS
                && responseFinger == androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS;
    }

    public static boolean canUseBiometric(Context context)
    {
        SharedPreferences pref = SecureSharedPreferences.getInstance(context,"Authentication_preference");
        // A missing cancel count reads as 0 and a missing confirm flag as true, so without stored
        // values only the device checks decide.
        int cancelAuthentication = pref.getInt("cancel_authentication", 0);
        boolean use_authentication = pref.getBoolean("use_authentication_confirm",true);
        return canAuthenticateBio(context) && use_authentication && cancelAuthentication < MAX_CANCEL;
    }
}
