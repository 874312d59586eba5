// Stand-in for the biometric library's BiometricManager: hands on to androidx.biometric.
package systems.wg.biometric;

import android.content.Context;
import android.content.pm.PackageManager;

public class BiometricManager {

    private final androidx.biometric.BiometricManager m_manager;

    private BiometricManager(Context context) {
        m_manager = androidx.biometric.BiometricManager.from(context);
    }

    public static BiometricManager from(Context context) {
        return new BiometricManager(context);
    }

    /**
     * Same authenticator flags and result codes as androidx (15 = BIOMETRIC_STRONG, 0 = success).
     */
    public int canAuthenticate(int authenticators) {
        return m_manager.canAuthenticate(authenticators);
    }

    /**
     * 0 (success) when the device has a fingerprint sensor, so a finger can be enrolled and used.
     */
    public static int canEnrollFinger(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)
                ? androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS
                : androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
    }
}
