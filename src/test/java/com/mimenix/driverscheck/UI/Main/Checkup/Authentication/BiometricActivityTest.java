/*
 * Tests the fingerprint confirmation screen through Robolectric's shadowed BiometricManager and
 * BiometricPrompt. Before each test the device gets a strong biometric sensor and the fingerprint
 * feature; without that feature canUseBiometric is false. promptFor sets the operation and the
 * checked user as statics on BiometricActivity, builds it and presses confirm so that a prompt
 * session is open. Each test then answers that session with a match, an error or failed matches.
 * It checks whether the checkup reached the backend, or whether the flow fell back to the PIN
 * screen. The last test shows which stored values switch biometric use off.
 */
package com.mimenix.driverscheck.UI.Main.Checkup.Authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;

import com.mimenix.driverscheck.Entity.User;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Main.Checkup.CheckupTestBase;
import com.mimenix.driverscheck.UI.Main.MainActivity;
import com.mimenix.driverscheck.Utility.SecureSharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.security.Provider;
import java.security.Security;

/** J34: the fingerprint confirmation, answered through Robolectric's platform biometric prompt. */
public class BiometricActivityTest extends CheckupTestBase {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void fingerprintDevice() {
        // Shadow.extract returns the shadow behind the real system service, so the answers the
        // screen gets from BiometricManager can be set here.
        ShadowBiometricManager sensor = Shadow.extract(app.getSystemService(BiometricManager.class));
        sensor.setCanAuthenticate(true);
        sensor.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
    }

    /**
     * The statics are read when the screen is created, so they must be set before building it.
     * Idling the main looper runs the work the confirm click posted, which opens the prompt
     * session.
     */
    private static BiometricActivity promptFor(Operation operation, User checked) {
        BiometricActivity.setOperation(operation);
        BiometricActivity.setChecked(checked);
        BiometricActivity bio = Robolectric.buildActivity(BiometricActivity.class).setup().get();
        bio.findViewById(R.id.btnBioConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return bio;
    }

    @Test
    public void foreignCheckupConfirmedByFingerprint() throws Exception {
        loginChecker();
        assertTrue(Biometric.canUseBiometric(app));
        int before = backend.checkupsOf(DRIVER).size();
        // A foreign checkup of user 102, confirmed by the logged-in checker.
        BiometricActivity bio = promptFor(Operation.FOREIGN_CHECKUP, User.byUserId(102));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitFor(bio::isFinishing);
        assertEquals(before + 1, backend.checkupsOf(DRIVER).size());
        // The new checkup is recorded under the checker's id 101, not under the checked driver's
        // id.
        assertEquals(101, backend.checkupsOf(DRIVER).get(before).get("checkerId").getAsInt());
        assertTrue(MainActivity.ms_back_foreign_checkup && MainActivity.ms_bLastCheckupSuccessful);
    }

    @Test
    public void lockoutOrThreeFailedMatchesFallBackToPin() throws Exception {
        login(DRIVER, "Fahrerin#2024");
        BiometricActivity bio = promptFor(Operation.SELF_CHECKUP, null);
        // The lockout error skips any question: the screen finishes and starts PIN entry directly.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "lockout");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bio.isFinishing());
        assertEquals(PinEntryActivity.class.getName(), shadowOf(bio).getNextStartedActivity().getComponent().getClassName());

        bio = promptFor(Operation.SELF_CHECKUP, null);
        // Three single failed matches do not close the screen. Instead they show the dialog that
        // offers the PIN, and its positive button starts PIN entry.
        for (int i = 0; i < 3; i++) {
            ShadowBiometricPrompt.failCurrentSessionOnce();
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(bio.getString(R.string.authenticationDialogMessage), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent pinIntent = shadowOf(bio).getNextStartedActivity();
        assertEquals(PinEntryActivity.class.getName(), pinIntent.getComponent().getClassName());

        // The PIN performs the same operation, closes the fingerprint screen and counts the fallback.
        int before = backend.checkupsOf(DRIVER).size();
        PinEntryActivity pin = Robolectric.buildActivity(PinEntryActivity.class, pinIntent).setup().get();
        typePin(pin, "2345");
        waitFor(pin::isFinishing);
        // Finishing the PIN screen also closes the fingerprint screen that started it.
        assertTrue(bio.isFinishing());
        assertEquals(before + 1, backend.checkupsOf(DRIVER).size());
        // The fallback counter is now 1. The last test shows that a count of 3 turns fingerprint
        // use off.
        assertEquals(1, SecureSharedPreferences.getInstance(app, "Authentication_preference").getInt("cancel_authentication", 0));
    }

    @Test
    public void failedCheckupAfterAMatchLetsTheUserRetryOrLeave() throws Exception {
        loginChecker();
        BiometricActivity bio = promptFor(Operation.FOREIGN_CHECKUP, User.byUserId(102));
        // Expired sessions make the checkup fail after a successful match. The screen then enables
        // both buttons again, so the user can retry with either one, and back still closes it.
        backend.expireSessions();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitFor(() -> bio.findViewById(R.id.btnBioConfirm).isEnabled() && bio.findViewById(R.id.btnPinConfirm).isEnabled());
        bio.onBackPressed();
        assertTrue(bio.isFinishing());
    }

    @Test
    public void keyStoreFailureFallsBackToPinAndNoOperationClosesTheScreen() throws Exception {
        login(DRIVER, "Fahrerin#2024");
        BiometricActivity.setOperation(Operation.SELF_CHECKUP);
        BiometricActivity bio = Robolectric.buildActivity(BiometricActivity.class).setup().get();
        Provider keyStore = Security.getProvider("AndroidKeyStore");
        Security.removeProvider("AndroidKeyStore"); // a key store that gives no key
        try {
            // With the key store provider gone no key can be made, so the click falls back to PIN
            // entry. The finally block puts the provider back so later tests still have it.
            bio.findViewById(R.id.btnBioConfirm).performClick();
        } finally {
            Security.addProvider(keyStore);
        }
        assertEquals(PinEntryActivity.class.getName(), shadowOf(bio).getNextStartedActivity().getComponent().getClassName());
        assertTrue(bio.findViewById(R.id.btnBioConfirm).isEnabled());

        // After the process was recreated the operation is unset.
        BiometricActivity.setOperation(null);
        // Without an operation the screen finishes during setup.
        assertTrue(Robolectric.buildActivity(BiometricActivity.class).setup().get().isFinishing());
    }

    @Test
    public void canUseBiometricNeedsSensorSettingAndFewerThanThreeFallbacks() {
        // One editor is reused, and each commit writes the values set so far. Tracing the checks:
        // 0 and 2 fallbacks allow fingerprints, 3 does not. With 0 but use_authentication_confirm
        // false the answer is false. With the setting true again but the fingerprint feature
        // removed, it is false as well.
        SecureSharedPreferences.Editor prefs = SecureSharedPreferences.getInstance(app, "Authentication_preference").edit();
        assertTrue(Biometric.canUseBiometric(app));
        prefs.putInt("cancel_authentication", 2).commit();
        assertTrue(Biometric.canUseBiometric(app));
        prefs.putInt("cancel_authentication", 3).commit();
        assertFalse(Biometric.canUseBiometric(app));
        prefs.putInt("cancel_authentication", 0).putBoolean("use_authentication_confirm", false).commit();
        assertFalse(Biometric.canUseBiometric(app));
        prefs.putBoolean("use_authentication_confirm", true).commit();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, false);
        assertFalse(Biometric.canUseBiometric(app));
    }
}
