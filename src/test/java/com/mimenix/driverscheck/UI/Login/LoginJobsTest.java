/*
 * Drives the login screens under Robolectric against the backend that BackendTestBase provides,
 * with one test for each login job (J02 to J08) and more tests for routing rules and error paths.
 * Each test builds activities, types into their views and clicks, then uses settle to advance the
 * main looper until a screen starts or a dialog shows. The started and dialogShown helpers take
 * results off Robolectric's queues, so calling them in order follows the screens one after
 * another. clearStores runs around every test and empties the "Settings" and "auth" stores and the
 * static app user. Tests that seed or read the saved login do so through settings().
 */
package com.mimenix.driverscheck.UI.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.mimenix.driverscheck.BackendTestBase;
import com.mimenix.driverscheck.Entity.User;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Main.MainActivity;
import com.mimenix.driverscheck.UI.VideoIdent.TagReceiveActivity;
import com.mimenix.driverscheck.UI.Views.AppSwitchView;
import com.mimenix.driverscheck.Utility.AesEncryptionManager;
import com.mimenix.driverscheck.Utility.AppAuthUtil;
import com.mimenix.driverscheck.Utility.SecureSharedPreferences;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** J02-J08: the login jobs through the real screens and Repository against the backend stand-in. */
public class LoginJobsTest extends BackendTestBase {
    /**
     * CHECKER gets the password step after the email step. AZURE is sent to AppAuth sign-in
     * instead, as azureSignIn expects.
     */
    private static final String CHECKER = "checker@org1.example", AZURE = "azure@org1.example";

    @Before
    @After
    public void clearStores() {
        // The secure stores outlive a test's application: leave no saved login behind.
        for (String name : new String[]{"Settings", "auth"})
            SecureSharedPreferences.getInstance(RuntimeEnvironment.getApplication(), name).edit().clear().commit();
        // Several tests assert a null app user after a failure, so a user left over from an
        // earlier test must not survive.
        User.setAppUser(null);
    }

    /** Runs the main looper, with its clock, until the condition holds (the screens post delayed steps). */
    private static void settle(BooleanSupplier condition) {
        // The limit is 15 s of wall time, while the looper clock moves 100 ms per round. A step
        // posted 2 s ahead therefore runs after about 20 rounds.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // Fails with "timed out" rather than looping forever when the screen never reaches the
            // condition.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idleFor runs only main-looper tasks that fall due within the next 100 ms of looper
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // The short real sleep gives work on other threads, such as network calls, time to
                // finish and post back to the main looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Rethrown unchecked, so tests without a throws clause can call settle.
                throw new RuntimeException(e);
            }
        }
    }

    private static Intent started(Activity activity, Class<?> target) {
        ShadowActivity shadow = shadowOf(activity);
        // Peeks first so the intent stays queued while waiting. getNextStartedActivity then
        // removes it, so the next started call on the same activity sees the start after this one.
        settle(() -> shadow.peekNextStartedActivity() != null);
        Intent next = shadow.getNextStartedActivity();
        // Fails if the first screen started is not the expected class, even if the expected one
        // would follow.
        assertEquals(target.getName(), next.getComponent().getClassName());
        return next;
    }

    private static AlertDialog dialogShown() {
        // Requires isShowing as well, because the latest dialog can be one dismissed earlier in
        // the same test, as in loginErrorsMapToTheirDialogs.
        settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static SharedPreferences settings() {
        // The same store clearStores empties. It holds saveLogin, username and the password as
        // encrypted by AesEncryptionManager.
        return SecureSharedPreferences.getInstance(RuntimeEnvironment.getApplication(), "Settings");
    }

    private String password(String email) {
        // Read from the backend on every call, so after a change (j06) or a reset (j08) it returns
        // the new value.
        return backend.userField(email, "password");
    }

    /** The email step of a fresh login screen, up to the password step. */
    private static LoginActivity enterEmail(LoginActivity login, String email) {
        ((TextView) login.findViewById(R.id.username)).setText(email);
        // The same loginBtn submits both steps. The step that runs depends on whether the password
        // field is showing.
        login.findViewById(R.id.loginBtn).performClick();
        // A rejected email never shows the password field, so this wait would time out. j03 checks
        // the bad case without this helper for that reason.
        settle(() -> login.findViewById(R.id.password).getVisibility() == View.VISIBLE);
        return login;
    }

    private static void enterPassword(LoginActivity login, String password) {
        ((TextView) login.findViewById(R.id.password)).setText(password);
        // No wait here: each caller waits for what it expects next, a started screen or a dialog.
        login.findViewById(R.id.loginBtn).performClick();
    }

    private LoginActivity login(String email) {
        // setup() takes the fresh screen through create, start and resume before the email is
        // typed.
        LoginActivity login = enterEmail(Robolectric.buildActivity(LoginActivity.class).setup().get(), email);
        enterPassword(login, password(email));
        return login;
    }

    // region One test per job

    @Test
    public void j02QuickLoginFromSavedCredentialsOpensMainScreen() {
        // Seeds the saved login in the same format j04 checks the screen writes: flag, email and
        // encrypted password.
        settings().edit().putBoolean("saveLogin", true).putString("username", CHECKER)
                .putString("password", AesEncryptionManager.encrypt(password(CHECKER))).apply();

        // The bootstrap screen does the quick login itself. It sets the app user before it
        // redirects.
        BootstrapActivity bootstrap = Robolectric.buildActivity(BootstrapActivity.class).setup().get();
        Intent redirect = started(bootstrap, LoginActivity.class);
        assertTrue(redirect.getBooleanExtra("shortRedirect", false));
        assertEquals(CHECKER, User.getAppUser().getEmail());

        // The login screen opened with the redirect intent (shortRedirect true) goes on to
        // MainActivity with no input.
        started(Robolectric.buildActivity(LoginActivity.class, redirect).setup().get(), MainActivity.class);
    }

    @Test
    public void j03EmailStepShakesOnBadEmailAndMovesOnForGoodOne() {
        // Works without enterEmail, because a rejected email never reaches the password step.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView email = login.findViewById(R.id.username);
        email.setText("no-email@");
        login.findViewById(R.id.loginBtn).performClick();
        // A rejected email is marked by an animation on the field.
        assertNotNull(email.getAnimation());
        // Two seconds of looper time let delayed steps run; the password field must still be GONE
        // afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, login.findViewById(R.id.password).getVisibility());

        enterEmail(login, CHECKER);
        // The subheader switches to the password prompt, and nothing is started by the email step
        // alone.
        assertEquals(login.getString(R.string.loginSHEnterPassword), ((TextView) login.findViewById(R.id.loginSubHeader)).getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void j04EmailPasswordLoginSavesLoginAndOpensMainScreen() {
        // The login helper uses a fresh screen and the backend's current password.
        started(login(CHECKER), MainActivity.class);
        // 101 is the id the backend gives CHECKER.
        assertEquals(101, User.getAppUser().getUserId());
        assertTrue(settings().getBoolean("saveLogin", false));
        assertEquals(CHECKER, settings().getString("username", null));
        String stored = settings().getString("password", null);
        // The stored value must not contain the plain password, yet it decrypts back to it.
        assertFalse(stored.contains(password(CHECKER)));
        assertEquals(password(CHECKER), AesEncryptionManager.decrypt(stored));
    }

    /** The email step of the azure user, up to the sign-in request that AppAuth hands to a browser. */
    private static ShadowActivity.IntentForResult azureSignIn(LoginActivity login) {
        // A browser for AppAuth to hand the authorization request to.
        PackageInfo browser = new PackageInfo();
        // The signature bytes only give the package a signature. The package and its activity let
        // AppAuth find a handler for browsable http and https VIEW intents.
        browser.packageName = "org.example.browser";
        browser.signatures = new Signature[]{new Signature("0102")};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(browser);
        ComponentName browserActivity = new ComponentName(browser.packageName, browser.packageName + ".Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browserActivity);
        // Without this intent filter, no installed activity would accept the authorization
        // request.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browserActivity, filter);

        ((TextView) login.findViewById(R.id.username)).setText(AZURE);
        login.findViewById(R.id.loginBtn).performClick();
        ShadowActivity shadow = shadowOf(login);
        // The sign-in request is started for a result, so the wait uses the for-result queue.
        settle(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(49374, request.requestCode);
        // Also removes the same start from the plain started-activity queue. A later
        // started(login, MainActivity.class) then sees only starts that come after the sign-in
        // request.
        shadow.getNextStartedActivity();
        return request;
    }

    /** What the identity provider sends back for the last sign-in request: this code. */
    private static Intent codeIssued(String code) {
        // Takes the last request AppAuthUtil holds and copies its state, so the response matches
        // the request it answers.
        AuthorizationRequest authRequest = AppAuthUtil.getAuthRequest();
        // toIntent gives the result data the login screen receives back through receiveResult.
        return new AuthorizationResponse.Builder(authRequest).setState(authRequest.state)
                .setAuthorizationCode(code).build().toIntent();
    }

    @Test
    public void j05AzureLoginThroughAppAuthResult() {
        // The result is delivered to the same login screen that started the sign-in. The code that
        // login screen receives is the backend's oidcCode for AZURE.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The code that the identity provider issues for this user.
        shadowOf(login).receiveResult(azureSignIn(login).intent, Activity.RESULT_OK, codeIssued(backend.userField(AZURE, "oidcCode")));
        started(login, MainActivity.class);
        // 105 is the id the backend gives AZURE.
        assertEquals(105, User.getAppUser().getUserId());
    }

    @Test
    public void j06InitialPasswordChangeWithCriteriaIcons() {
        // This user must change the password first. Login opens PasswordChangeActivity, with the
        // typed password as oldPassword, instead of MainActivity.
        String email = "new@org1.example";
        String oldPassword = password(email);
        Intent change = started(login(email), PasswordChangeActivity.class);
        assertEquals(oldPassword, change.getStringExtra("oldPassword"));

        // Left with back, then a new start (a new process knows no provider): the quick login
        // refuses, and the login screen's submit of the saved login opens the change screen again.
        AppAuthUtil.setAuthProvider(null);
        // The login from the first step was saved, so the bootstrap finds it and redirects to the
        // login screen.
        Intent retry = started(Robolectric.buildActivity(BootstrapActivity.class).setup().get(), LoginActivity.class);
        change = started(Robolectric.buildActivity(LoginActivity.class, retry).setup().get(), PasswordChangeActivity.class);
        assertEquals(oldPassword, change.getStringExtra("oldPassword"));

        PasswordChangeActivity screen = Robolectric.buildActivity(PasswordChangeActivity.class, change).setup().get();
        TextView newPwd = screen.findViewById(R.id.newPwd);
        TextView repeat = screen.findViewById(R.id.newPwdRpt);
        // The five criteria icons in screen order. Each expected string gives '1' where an icon
        // shows the checked drawable.
        int[] icons = {R.id.iconFirstCriteria, R.id.iconSecondCriteria, R.id.iconThirdCriteria, R.id.iconFourthCriteria, R.id.iconFifthCriteria};
        // Icons are compared by ConstantState, because each getDrawable call can return a separate
        // instance of the same resource.
        Object checked = AppCompatResources.getDrawable(screen, R.drawable.ic_checked).getConstantState();
        String[] typed = {"abcdefghijkl", "abc1", "aB", "a!", "Neues#Passwort1"};
        // Example: "Neues#Passwort1" gives "11110". The first four icons are checked, and the
        // fifth stays unchecked until the repeat field matches, as the check after the loop shows.
        String[] expected = {"10000", "01000", "00100", "00010", "11110"};
        for (int t = 0; t < typed.length; t++) {
            newPwd.setText(typed[t]);
            StringBuilder got = new StringBuilder();
            for (int id : icons)
                got.append(((ImageView) screen.findViewById(id)).getDrawable().getConstantState() == checked ? '1' : '0');
            assertEquals(typed[t], expected[t], got.toString());
            // The submit button stays GONE for every entry while the repeat field does not match.
            assertEquals(View.GONE, screen.findViewById(R.id.newCredBtnEnable).getVisibility());
        }
        repeat.setText("Neues#Passwort1");
        assertEquals(checked, ((ImageView) screen.findViewById(R.id.iconFifthCriteria)).getDrawable().getConstantState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.newCredBtnEnable).getVisibility());

        screen.findViewById(R.id.newCredBtnEnable).performClick();
        // Clicking the success dialog's positive button is what opens MainActivity.
        AlertDialog success = dialogShown();
        assertEquals(screen.getString(R.string.msgBoxPasswordChangeSuccessMsg), message(success));
        success.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        started(screen, MainActivity.class);
        // The backend and the saved login both hold the new password afterwards.
        assertEquals("Neues#Passwort1", password(email));
        assertEquals("Neues#Passwort1", AesEncryptionManager.decrypt(settings().getString("password", null)));
    }

    @Test
    public void j07CredentialsResetRequiredOpensPasswordChange() {
        // This user is flagged in the backend as needing a credentials reset.
        String email = "reset@org1.example";
        Intent change = started(login(email), PasswordChangeActivity.class);
        assertEquals(password(email), change.getStringExtra("oldPassword"));
        // The change screen is only opened, and nothing is typed, so the password stays as it was,
        // which the check at the end confirms.
        Robolectric.buildActivity(PasswordChangeActivity.class, change).setup();

        // The quick login asks the same for the saved user.
        BootstrapActivity bootstrap = Robolectric.buildActivity(BootstrapActivity.class).setup().get();
        // Uses the login saved by the login above, since the save switch was left on.
        Intent redirect = started(bootstrap, LoginActivity.class);
        change = started(Robolectric.buildActivity(LoginActivity.class, redirect).setup().get(), PasswordChangeActivity.class);
        assertEquals(password(email), change.getStringExtra("oldPassword"));
    }

    @Test
    public void j08ForgotPasswordSendsCredentialsAndForgotEmailOpensFromBoth() {
        String email = "driver@org1.example";
        String before = password(email);
        // The email extra is the address this screen is opened for.
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class,
                new Intent().putExtra("email", email)).setup().get();
        forgot.findViewById(R.id.text_forgot_email).performClick();
        // The forgot-email link starts its screen at once, so getNextStartedActivity is read
        // without a wait.
        assertEquals(ForgotEmailActivity.class.getName(), shadowOf(forgot).getNextStartedActivity().getComponent().getClassName());

        // An address that the backend refuses gets the unknown-error text.
        TextView address = forgot.findViewById(R.id.username);
        // The backend refuses this address, and the screen shows the unknown-error text.
        address.setText("azure@org1.example");
        forgot.findViewById(R.id.newCredBtn).performClick();
        AlertDialog refused = dialogShown();
        assertEquals(forgot.getString(R.string.msgBoxUnknownErrorMsg), message(refused));
        // Dismissed so the next dialogShown does not find it still open.
        refused.dismiss();
        address.setText(email);

        forgot.findViewById(R.id.newCredBtn).performClick();
        // A valid address leads to CredentialsSentActivity, and the forgot screen finishes.
        started(forgot, CredentialsSentActivity.class);
        assertTrue(forgot.isFinishing());
        assertFalse(before.equals(password(email)));
        // The backend issued a new password and set the same reset flag j07's user has.
        assertEquals("true", backend.userField(email, "resetCredentialsRequired"));

        CredentialsSentActivity sent = Robolectric.buildActivity(CredentialsSentActivity.class).setup().get();
        // The link on the sent screen also leads to ForgotEmailActivity, and that screen's back
        // button finishes it.
        sent.findViewById(R.id.TextForgetEmail).performClick();
        ForgotEmailActivity info = Robolectric.buildActivity(ForgotEmailActivity.class,
                started(sent, ForgotEmailActivity.class)).setup().get();
        info.findViewById(R.id.btnBack).performClick();
        assertTrue(info.isFinishing());
    }

    // endregion

    // region Rules, branches and error paths

    @Test
    public void videoIdentUsersAreRoutedToVideoIdentAfterLogin() {
        // This user goes straight to TagReceiveActivity.
        started(login("identtag@org1.example"), TagReceiveActivity.class);

        LoginActivity ident = login("ident@org1.example");
        ShadowActivity shadow = shadowOf(ident);
        settle(() -> shadow.peekNextStartedActivity() != null);
        // For this user only the package of the started screen is checked, not its class.
        assertTrue(shadow.getNextStartedActivity().getComponent().getClassName().startsWith("com.mimenix.driverscheck.UI.VideoIdent."));
    }

    @Test
    public void wrongPasswordShowsLoginErrorAndThirdFailureOpensForgotPassword() {
        // All three attempts use the same screen.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        for (int attempt = 1; attempt <= 2; attempt++) {
            enterPassword(enterEmail(login, CHECKER), "Falsch#2024xx");
            AlertDialog error = dialogShown();
            assertEquals(login.getString(R.string.msgBoxLoginErrorMsg), message(error));
            // The negative button of the error dialog returns to the email step, so each retry
            // must enter the email again.
            error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            assertEquals(View.VISIBLE, login.findViewById(R.id.username).getVisibility());
        }
        // The third wrong password skips the dialog. It opens ForgotPasswordActivity with the
        // email carried over, and no app user is set.
        enterPassword(enterEmail(login, CHECKER), "Falsch#2024xx");
        Intent forgot = started(login, ForgotPasswordActivity.class);
        assertEquals(CHECKER, forgot.getStringExtra("email"));
        assertNull(User.getAppUser());
    }

    @Test
    public void loginErrorsMapToTheirDialogs() {
        // A fleet manager has neither checker nor driver role.
        LoginActivity fleet = login("fleet@org1.example");
        AlertDialog noPermission = dialogShown();
        assertEquals(fleet.getString(R.string.noPermissionDialogInfoTxt), message(noPermission));
        assertEquals(fleet.getString(R.string.noPermissionDialogTitle), shadowOf(noPermission).getTitle().toString());
        assertNull(User.getAppUser());
        noPermission.dismiss();

        LoginActivity offline = enterEmail(Robolectric.buildActivity(LoginActivity.class).setup().get(), CHECKER);
        // The network goes away after the email step, so only the password submit sees no
        // connection.
        shadowOf((ConnectivityManager) offline.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        enterPassword(offline, password(CHECKER));
        assertEquals(offline.getString(R.string.msgBoxNoConnectionErrorMsg), message(dialogShown()));
        // Without a connection, the password submit starts no screen.
        assertNull(shadowOf(offline).getNextStartedActivity());
    }

    @Test
    public void quickLoginFailuresPrefillTheLoginScreen() {
        // The saved password is outdated, so the quick login fails against the backend.
        settings().edit().putBoolean("saveLogin", true).putString("username", CHECKER)
                .putString("password", AesEncryptionManager.encrypt("Veraltet#2023")).apply();
        Intent wrong = started(Robolectric.buildActivity(BootstrapActivity.class).setup().get(), LoginActivity.class);
        // After a refused login, only the email is carried to the login screen, with no
        // shortRedirect.
        assertEquals(CHECKER, wrong.getStringExtra("prefillEmail"));
        assertNull(wrong.getStringExtra("prefillPassword"));
        assertFalse(wrong.getBooleanExtra("shortRedirect", false));

        // This shadow belongs to the application, so the offline state also holds for the corrupt
        // case below. That case therefore checks a failed decrypt, not a refused login.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Intent offline = started(Robolectric.buildActivity(BootstrapActivity.class).setup().get(), LoginActivity.class);
        assertEquals(CHECKER, offline.getStringExtra("prefillEmail"));
        // When offline, the password cannot be checked, so both fields are prefilled from the
        // decrypted saved login.
        assertEquals("Veraltet#2023", offline.getStringExtra("prefillPassword"));
        assertNull(User.getAppUser());

        // A stored password that no longer decrypts is not prefilled.
        settings().edit().putString("password", "kaputt").apply();
        Intent corrupt = started(Robolectric.buildActivity(BootstrapActivity.class).setup().get(), LoginActivity.class);
        assertNull(corrupt.getStringExtra("prefillPassword"));
    }

    @Test
    public void loginWithSaveSwitchOffStoresNoPassword() {
        // With the save switch off, a successful login still opens MainActivity.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((AppSwitchView) login.findViewById(R.id.saveLoginSwitch)).setChecked(false);
        enterPassword(enterEmail(login, CHECKER), password(CHECKER));
        started(login, MainActivity.class);
        assertFalse(settings().getBoolean("saveLogin", true));
        // No password is stored; the default "" comes back.
        assertEquals("", settings().getString("password", ""));
    }

    @Test
    public void cancelledOrRefusedAzureSignInLeavesTheLoginUsable() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A user-cancelled sign-in must undo what the screen set while waiting: the mask is gone
        // and the window takes touches again.
        shadowOf(login).receiveResult(azureSignIn(login).intent, Activity.RESULT_CANCELED,
                AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW.toIntent());
        assertEquals(View.GONE, login.findViewById(R.id.mask).getVisibility());
        assertEquals(0, login.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // A code that the backend refuses ends as a failed login.
        shadowOf(login).receiveResult(azureSignIn(login).intent, Activity.RESULT_OK, codeIssued("abgelaufen"));
        assertEquals(login.getString(R.string.msgBoxUnknownErrorMsg), message(dialogShown()));
        assertEquals(View.GONE, login.findViewById(R.id.mask).getVisibility());
        assertEquals(0, login.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // After a refused code the login button is enabled again, so the user can retry.
        assertTrue(login.findViewById(R.id.loginBtn).isEnabled());
    }

    @Test
    public void doneKeySendsThePasswordChangeOnce() {
        // A user with an initial password reaches the change screen.
        PasswordChangeActivity screen = Robolectric.buildActivity(PasswordChangeActivity.class,
                started(login("new@org1.example"), PasswordChangeActivity.class)).setup().get();
        ((TextView) screen.findViewById(R.id.newPwd)).setText("Neues#Passwort1");
        TextView repeat = screen.findViewById(R.id.newPwdRpt);
        repeat.setText("Neues#Passwort1");
        // Done is sent twice. The button is disabled after the first, and the test still expects
        // the success dialog.
        repeat.onEditorAction(EditorInfo.IME_ACTION_DONE);
        repeat.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(screen.findViewById(R.id.newCredBtnEnable).isEnabled());
        assertEquals(screen.getString(R.string.msgBoxPasswordChangeSuccessMsg), message(dialogShown()));
    }

    // endregion
}
