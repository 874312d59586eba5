/*
 * Covers the info, logout and debugging rows of the options page. loggedOut probes the server
 * session through Repository, so logout is judged by the backend refusing the driver, not only by
 * the screen. The debugging test walks the debugging entries in turn on one MainActivity, checking
 * static fields on MainActivity and Constants, settings preferences and started intents. It ends
 * with the backend switch, which leaves the app at login. The last test shows that the debugging
 * row is hidden for a second organisation's user until the API endpoint points at staging.
 */
package com.mimenix.driverscheck.UI.Main.MenuUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.mimenix.driverscheck.Constants;
import com.mimenix.driverscheck.Entity.User;
import com.mimenix.driverscheck.Networking.Repository;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Login.LoginActivity;
import com.mimenix.driverscheck.UI.Login.PasswordChangeActivity;
import com.mimenix.driverscheck.UI.Main.MainActivity;
import com.mimenix.driverscheck.UI.Main.MenuUI.Settings.Debugging.SettingsDebuggingFragment;
import com.mimenix.driverscheck.UI.Main.MenuUI.Settings.SettingsRootFragment;
import com.mimenix.driverscheck.UI.Satisfaction.SurveyActivity;
import com.mimenix.driverscheck.UI.VideoIdent.HintActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J22 info and logout, J23 the debugging menu, from the options tab. */
public class SettingsFragmentTest extends SettingsTestBase {
    /**
     * The checker account, whose options page shows the debugging row.
     */
    private static final String CHECKER = "checker@org1.example", CHECKER_PW = "Prüfer#2024ok";
    /**
     * The value Constants.APP_API_ENDPOINT_URL must hold after the backend switch. The last test
     * also sets it by hand to bring back the debugging row.
     */
    private static final String STAGING = "https://appapi.staging-portal.example/v1.1";

    /**
     * Asks the API for the driver. While the session is valid the call returns; once logout has
     * ended the session it throws, and any exception counts as logged out.
     */
    private static boolean loggedOut() {
        try {
            Repository.getInstance().getUserFromApi(DRIVER);
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    @Test
    public void infoOpensLegalNoticeAndLogoutReturnsToLogin() throws Exception {
        MainActivity main = openOptions(DRIVER, DRIVER_PW);
        tap(main, SettingsRootFragment.Info.class);
        // The info row starts a view intent for the legal notice page, and only the end of its
        // path is compared.
        Intent legal = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, legal.getAction());
        assertTrue(legal.getDataString().endsWith("/app/impressum_datenschutz/"));

        // "Nein" keeps both sessions.
        tap(main, SettingsRootFragment.Logout.class);
        // Answering no must leave hasLoggedOut unset and the server session alive, and must start
        // no activity.
        confirm(main, R.string.logoutMsg, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs("auth").getBoolean("hasLoggedOut", false));
        assertFalse(loggedOut());
        assertNull(shadowOf(main).getNextStartedActivity());

        tap(main, SettingsRootFragment.Logout.class);
        confirm(main, R.string.logoutMsg, DialogInterface.BUTTON_POSITIVE);
        // The logout finishes only after the tap, so the test waits until the server refuses the
        // driver before checking local state.
        waitFor(SettingsFragmentTest::loggedOut);
        assertTrue(prefs("auth").getBoolean("hasLoggedOut", false));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(prefs("Settings").getString("username", null));
        assertNull(prefs("Settings").getString("password", null));
        assertNull(User.getAppUser());
        assertTrue(main.isFinishing());
    }

    @Test
    public void debuggingEntriesWork() throws Exception {
        MainActivity main = openOptions(CHECKER, CHECKER_PW);
        tap(main, SettingsRootFragment.Debugging.class);
        // The flag is reset first, so the assertion after tapping ControlSkip proves that the tap
        // set it, whatever an earlier test left behind.
        MainActivity.ms_debugMode = false;
        tap(main, SettingsDebuggingFragment.ControlSkip.class);
        assertTrue(MainActivity.ms_debugMode);
        tap(main, SettingsDebuggingFragment.Feedback.class);
        Intent survey = shadowOf(main).getNextStartedActivity();
        assertEquals(SurveyActivity.class.getName(), survey.getComponent().getClassName());
        tap(main, SettingsDebuggingFragment.VideoIdentScreens.class);
        assertEquals(HintActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Preset to false so that the TakePhoto tap must be what turns it on.
        prefs("Settings").edit().putBoolean("algo_take_photo", false).commit();
        tap(main, SettingsDebuggingFragment.TakePhoto.class);
        assertTrue(prefs("Settings").getBoolean("algo_take_photo", false));
        // The current URL is kept so the test can show that the entry toggles. The first tap
        // points the URL at the test host and stores the flag, and the second tap restores the
        // kept value.
        String identUrl = Constants.VIDEO_IDENTIFICATION_BASE_URL;
        tap(main, SettingsDebuggingFragment.VideoIdentTestSystem.class);
        assertTrue(Constants.VIDEO_IDENTIFICATION_BASE_URL.startsWith("https://video-ident-test."));
        assertTrue(prefs("Settings").getBoolean("isTestVideoIdentSystem", false));
        tap(main, SettingsDebuggingFragment.VideoIdentTestSystem.class);
        assertEquals(identUrl, Constants.VIDEO_IDENTIFICATION_BASE_URL);
        // The hint dialog is found as a fragment tagged CheckupHintDialog, and showing it must
        // turn the activity to landscape.
        tap(main, SettingsDebuggingFragment.HintControlScreens.class);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("CheckupHintDialog"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());

        // Initial password change: the stored password goes out as the old one.
        tap(main, SettingsDebuggingFragment.InitialPasswordChange.class);
        Intent change = shadowOf(main).getNextStartedActivity();
        assertEquals(PasswordChangeActivity.class.getName(), change.getComponent().getClassName());
        // The started intent is fed to a real PasswordChangeActivity, and only the two new fields
        // are filled. The server then holding the new password shows that the old one was supplied
        // without being typed.
        PasswordChangeActivity pc = Robolectric.buildActivity(PasswordChangeActivity.class, change).setup().get();
        ((TextView) pc.findViewById(R.id.newPwd)).setText("Neues#Passwort9");
        ((TextView) pc.findViewById(R.id.newPwdRpt)).setText("Neues#Passwort9");
        pc.findViewById(R.id.newCredBtnEnable).performClick();
        confirm(main, R.string.msgBoxPasswordChangeSuccessMsg, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Neues#Passwort9", backend.userField(CHECKER, "password"));
        // The move on to MainActivity after success is not immediate, so the test waits for it
        // before reading the intent.
        waitFor(() -> shadowOf(pc).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(pc).getNextStartedActivity().getComponent().getClassName());

        // The backend switch logs in again at the test system, which the stand-in is not: back to login.
        tap(main, SettingsDebuggingFragment.BackendTestSystem.class);
        // The switch rewrites the endpoint constant and stores its flag at once. The test then
        // waits for a dialog with a non-empty message, and confirming that dialog must lead to
        // login.
        assertEquals(STAGING, Constants.APP_API_ENDPOINT_URL);
        assertTrue(prefs("Settings").getBoolean("isBackendTestSystem", false));
        waitFor(() -> dialog() != null && dialog().isShowing() && !shadowOf(dialog()).getMessage().toString().isEmpty());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void debuggingMenuOnlyForOrgOneOrTestBackend() throws Exception {
        // A user of the second organisation sees logout but no debugging row.
        MainActivity main = openOptions("driver@org2.example", "Zweite#2024ab");
        assertNotNull(find(main.getWindow().getDecorView(), SettingsRootFragment.Logout.class));
        assertNull(find(main.getWindow().getDecorView(), SettingsRootFragment.Debugging.class));

        // The endpoint is pointed at staging and MainActivity is rebuilt with the currentFragment
        // extra, which brings the debugging row back. The final check confirms the user is still
        // not in org 1, so the endpoint alone made the difference.
        Constants.APP_API_ENDPOINT_URL = STAGING;
        main = Robolectric.buildActivity(MainActivity.class, new Intent(ApplicationProvider.getApplicationContext(), MainActivity.class).putExtra("currentFragment", 5)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(main.getWindow().getDecorView(), SettingsRootFragment.Debugging.class));
        assertFalse(User.getAppUser().getOrgId() == 1);
    }
}
