/*
 * Exercises the security pages under options: password change, PIN change and the biometric
 * confirmation switch. Each test opens its page with openSecurity, types the fields and presses
 * change through fill, then answers the dialog with confirm, which expects a given message. Server
 * values are read from the test backend with userField and local ones from named preferences, so a
 * test checks both what was sent and what was stored. The check tables run every rejected case
 * against one open page, then verify that the server value is unchanged.
 */
package com.mimenix.driverscheck.UI.Main.MenuUI.Settings.Security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.net.ConnectivityManager;

import androidx.test.core.app.ApplicationProvider;

import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Main.MainActivity;
import com.mimenix.driverscheck.UI.Main.MenuUI.Settings.SettingsRootFragment;
import com.mimenix.driverscheck.UI.Main.MenuUI.SettingsTestBase;
import com.mimenix.driverscheck.UI.Views.AppSwitchView;
import com.mimenix.driverscheck.Utility.AesEncryptionManager;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

/** J18-J20: password, PIN and biometric confirmation under options > security. */
public class SettingsSecurityTest extends SettingsTestBase {
    /**
     * Valid under every check the table tests. Each invalid variant there lacks one trait of it:
     * length (Kurz#Passw0 has 11 characters against its 15), a digit, a lowercase letter, an
     * uppercase letter, or a special sign.
     */
    private static final String NEW_PW = "Neues#Passwort9";

    /**
     * Logs in as the driver, opens Security, then the given entry class. Passing the entry in lets
     * one helper serve the password, PIN and biometric pages.
     */
    private MainActivity openSecurity(Class<?> entry) throws Exception {
        MainActivity main = openOptions(DRIVER, DRIVER_PW);
        tap(main, SettingsRootFragment.Security.class);
        tap(main, entry);
        return main;
    }

    /**
     * Types values[i] into ids[i], so values must hold at least as many items as ids, in the same
     * order. It then presses change once. Every field is retyped on each call, so no case inherits
     * text left by the one before.
     */
    private static void fill(MainActivity main, int[] ids, String... values) {
        for (int i = 0; i < ids.length; i++) type(main, ids[i], values[i]);
        click(main, R.id.changeBtn);
    }

    @Test
    public void passwordChangeIsSetOnServerAndStoredThenBackToSecurity() throws Exception {
        MainActivity main = openSecurity(SettingsSecurityFragment.ChangePassword.class);
        fill(main, new int[]{R.id.oldPwd, R.id.newPwd, R.id.newPwdRpt}, DRIVER_PW, NEW_PW, NEW_PW);
        confirm(main, R.string.msgBoxPasswordChangeSuccessMsg, DialogInterface.BUTTON_POSITIVE);

        assertEquals(NEW_PW, backend.userField(DRIVER, "password"));
        // The stored value must differ from the plain password yet decrypt to it with
        // AesEncryptionManager, so the password is kept encrypted under the key password in
        // Settings.
        String stored = prefs("Settings").getString("password", null);
        assertFalse(NEW_PW.equals(stored));
        assertEquals(NEW_PW, AesEncryptionManager.decrypt(stored));
        assertNotNull(main.findViewById(R.id.optionsListSecurity));
    }

    @Test
    public void passwordChecksEachGiveTheirMessage() throws Exception {
        MainActivity main = openSecurity(SettingsSecurityFragment.ChangePassword.class);
        int[] ids = {R.id.oldPwd, R.id.newPwd, R.id.newPwdRpt};
        // Each row holds the expected message, then old, new and repeat. The first row has an
        // empty new password and a mismatching repeat, and it must get the empty message, so
        // emptiness is reported before the repeat check.
        Object[][] cases = {
                {R.string.msgBoxPasswordErrorEmptyMsg, DRIVER_PW, "", NEW_PW},
                {R.string.msgBoxPasswordErrorUsedMsg, DRIVER_PW, DRIVER_PW, DRIVER_PW},
                {R.string.msgBoxPasswordErrorInvalidMsg, DRIVER_PW, "Kurz#Passw0", "Kurz#Passw0"},
                {R.string.msgBoxPasswordErrorInvalidMsg, DRIVER_PW, "Ohne#Ziffer-xx", "Ohne#Ziffer-xx"},
                {R.string.msgBoxPasswordErrorInvalidMsg, DRIVER_PW, "nurklein#2024x", "nurklein#2024x"},
                {R.string.msgBoxPasswordErrorInvalidMsg, DRIVER_PW, "NURGROSS#2024X", "NURGROSS#2024X"},
                {R.string.msgBoxPasswordErrorInvalidMsg, DRIVER_PW, "OhneSonder2024", "OhneSonder2024"},
                {R.string.msgBoxPasswordErrorRepeatMsg, DRIVER_PW, NEW_PW, NEW_PW + "x"},
                {R.string.msgBoxPasswordErrorOldMsg, "Falsch#2024xx", NEW_PW, NEW_PW},
        };
        for (Object[] c : cases) {
            fill(main, ids, (String) c[1], (String) c[2], (String) c[3]);
            confirm(main, (Integer) c[0], DialogInterface.BUTTON_POSITIVE);
        }
        // None of the nine rejected cases may reach the server: the driver still has the original
        // password.
        assertEquals(DRIVER_PW, backend.userField(DRIVER, "password"));

        // With no active network, the same valid input must stop at the internet error instead of
        // being sent.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        fill(main, ids, DRIVER_PW, NEW_PW, NEW_PW);
        confirm(main, R.string.msgBoxErrorInternetMsg, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void pinChangeIsSetOnServer() throws Exception {
        MainActivity main = openSecurity(SettingsSecurityFragment.ChangePIN.class);
        // 2345 is the driver's current PIN, as the table test's final check confirms, and 8642
        // entered twice is an accepted new PIN.
        fill(main, new int[]{R.id.oldPin, R.id.newPin, R.id.newPinRpt}, "2345", "8642", "8642");
        confirm(main, R.string.msgBoxPINChangeSuccessMsg, DialogInterface.BUTTON_POSITIVE);

        assertEquals("8642", backend.userField(DRIVER, "pin"));
        assertNotNull(main.findViewById(R.id.optionsListSecurity));
    }

    @Test
    public void pinChecksEachGiveTheirMessage() throws Exception {
        MainActivity main = openSecurity(SettingsSecurityFragment.ChangePIN.class);
        int[] ids = {R.id.oldPin, R.id.newPin, R.id.newPinRpt};
        // Rows are message, old, new and repeat. The first row leaves only the repeat empty and
        // still gets the empty message. 864 has three digits and hits the length check. 9999 is a
        // wrong old PIN paired with an otherwise valid new one.
        Object[][] cases = {
                {R.string.msgBoxPINErrorEmptyMsg, "2345", "8642", ""},
                {R.string.msgBoxPINErrorLengthMsg, "2345", "864", "864"},
                {R.string.msgBoxPINErrorUsedMsg, "2345", "2345", "2345"},
                {R.string.msgBoxPINErrorRepeatMsg, "2345", "8642", "8643"},
                {R.string.msgBoxPINErrorOldMsg, "9999", "8642", "8642"},
        };
        for (Object[] c : cases) {
            fill(main, ids, (String) c[1], (String) c[2], (String) c[3]);
            confirm(main, (Integer) c[0], DialogInterface.BUTTON_POSITIVE);
        }
        assertEquals("2345", backend.userField(DRIVER, "pin"));
    }

    @Test
    public void biometricSwitchStoresConfirmation() throws Exception {
        // The biometric manager is set to report that it can authenticate and the fingerprint
        // feature is added before the page opens. Without these, as the next test shows, the
        // switch is inactive.
        Context app = ApplicationProvider.getApplicationContext();
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        // Confirmation is preset on, so the switch must open both active and checked.
        prefs("Authentication_preference").edit().putBoolean("use_authentication_confirm", true).commit();
        MainActivity main = openSecurity(SettingsSecurityFragment.ChangeBiometricSetting.class);
        AppSwitchView sw = main.findViewById(R.id.btnBioConfirm);
        assertTrue(sw.isActive() && sw.isChecked());

        // Tapping the row must turn the switch off and clear the stored flag. The read defaults to
        // true, so a missing key would also fail the check. Clicking the switch then stores true
        // again.
        click(main, R.id.item_confirm_control);
        assertFalse(sw.isChecked() || prefs("Authentication_preference").getBoolean("use_authentication_confirm", true));
        sw.performClick();
        assertTrue(prefs("Authentication_preference").getBoolean("use_authentication_confirm", false));
    }

    @Test
    public void biometricSwitchIsGreyedOutWithoutBiometrics() throws Exception {
        prefs("Authentication_preference").edit().putBoolean("use_authentication_confirm", true).commit();
        MainActivity main = openSecurity(SettingsSecurityFragment.ChangeBiometricSetting.class);
        AppSwitchView sw = main.findViewById(R.id.btnBioConfirm);
        // Without biometric support the switch is inactive and unchecked, even though the stored
        // flag is true.
        assertFalse(sw.isActive() || sw.isChecked());

        // Neither the row nor the switch may change anything: the switch stays off and the stored
        // flag keeps its true value.
        click(main, R.id.item_confirm_control);
        sw.performClick();
        assertFalse(sw.isChecked());
        assertTrue(prefs("Authentication_preference").getBoolean("use_authentication_confirm", false));
    }
}
