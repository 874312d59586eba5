/*
 * Launch screen that decides how to enter the login flow. It reads the encrypted "Settings"
 * preferences and points the shared endpoint constants at test backends when the matching flags
 * are set. If a login was saved, it runs a quick login on a background thread: decrypt the stored
 * password, check connectivity, authenticate, load the user, apply the root check and publish the
 * app user. The outcome is posted back to the UI thread, which opens LoginActivity with extras
 * that depend on the outcome and then finishes this activity.
 */
package com.mimenix.driverscheck.UI.Login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.scottyab.rootbeer.RootBeer;
import com.normetec.threadposter.BackgroundThreadPoster;
import com.normetec.threadposter.UiThreadPoster;
import com.mimenix.driverscheck.Constants;
import com.mimenix.driverscheck.Entity.User;
import com.mimenix.driverscheck.Networking.Repository;
import com.mimenix.driverscheck.Utility.AesEncryptionManager;
import com.mimenix.driverscheck.Utility.SecureSharedPreferences;
import com.mimenix.driverscheck.Utility.Utils;

import java.net.ConnectException;

public class BootstrapActivity extends AppCompatActivity {

    BackgroundThreadPoster m_backgroundThreadPoster;
    UiThreadPoster m_uiThreadPoster;
    Repository m_repo;
    RootBeer m_rootBeer;
    Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_repo = Repository.getInstance();
        m_rootBeer = new RootBeer(this);
        m_uiThreadPoster = new UiThreadPoster();
        m_backgroundThreadPoster = new BackgroundThreadPoster();
        mActivity = this;

        SharedPreferences settings = SecureSharedPreferences.getInstance(BootstrapActivity.this, "Settings");

        boolean saveLogin = settings.getBoolean("saveLogin", false);

        boolean isBackendTestSystem = settings.getBoolean("isBackendTestSystem", false);

        // This overwrites a static field of Constants, so the test endpoint stays in effect for
        // the whole process and not just this screen.
        if (isBackendTestSystem) {
            Constants.APP_API_ENDPOINT_URL = "https://appapi.test-backend.example/v1.1";
        }

        boolean isTestVideoIdentSystem = settings.getBoolean("isTestVideoIdentSystem", false);

        if (isTestVideoIdentSystem) {
            Constants.VIDEO_IDENTIFICATION_BASE_URL = "https://video-ident.test-backend.example/ident?driverId=";
        }

        if (saveLogin) {
            // Try fast-login
            String username = settings.getString("username", null);
            String password = settings.getString("password", null);
            // The stored password is still encrypted at this point; quickLogin decrypts it off the
            // main thread together with the network calls.
            m_backgroundThreadPoster.post(() -> quickLogin(username, password));
        } else {
            redirectToLogin(null, null);
        }
    }

    /**
     * Runs on the background thread. Each failed step throws, so one try block decides the
     * outcome. password is declared outside the try so the ConnectException handler can still pass
     * on an already decrypted value; if decryption itself failed, it stays null.
     */
    private void quickLogin(String username, String encryptedPassword) {
        String password = null;
        try {
            password = AesEncryptionManager.decrypt(encryptedPassword);
            // Connectivity is checked after decryption, so an offline device still gets the
            // decrypted password prefilled.
            if (!Utils.isConnected(mActivity)) throw new ConnectException();
            // A false result becomes a plain Exception, so the login screen receives only the
            // email.
            if (!m_repo.emailPasswordAuthentication(username, password).getResult())
                throw new Exception("Login failed");
            User user = m_repo.getUserFromApi(username);
            // Both conditions must hold, so a rooted device still passes when the user's flag does
            // not forbid it. SecurityException is a RuntimeException and ends in the generic
            // catch.
            if (m_rootBeer.isRooted() && user.isAndroidRootNotAllowed())
                throw new SecurityException("RootBeer detection tripped");
            user.setEmail(username);
            // A user who still has to change the initial password ends in the generic catch and
            // gets the normal login with only the email prefilled.
            if (user.isInitialPasswordNotChanged())
                throw new Exception("Initial password change on a quick login ... what?");
            User.setAppUser(user);
            // Lambdas need an effectively final variable, and password is reassigned above, hence
            // the copy.
            String finalPassword = password;
            m_uiThreadPoster.post(() -> loadMainUI(finalPassword));
        } catch (ConnectException e) {
            // Backend not reachable: prefill the stored credentials on the login screen
            String finalPassword = password;
            m_uiThreadPoster.post(() -> redirectToLogin(username, finalPassword));
        } catch (Exception e) {
            // Any other failure: prefill only the email on the login screen
            m_uiThreadPoster.post(() -> redirectToLogin(username, null));
        }
    }

    //if quick login was successful
    private void loadMainUI(String preFillPassword) {
        // This also opens LoginActivity, but sets shortRedirect and passes the decrypted password
        // under the passwordRedirect key.
        Intent intentLogin = new Intent(BootstrapActivity.this, LoginActivity.class);
        intentLogin.putExtra("shortRedirect", true);
        intentLogin.putExtra("passwordRedirect", preFillPassword);
        BootstrapActivity.this.startActivity(intentLogin);
        // finish removes this screen from the back stack, so Back from the login screen does not
        // return here.
        finish();
    }

    //if quick login was not attempted or NOT successful
    private void redirectToLogin(String preFillEmail, String preFillPassword) {
        Intent intentLogin = new Intent(BootstrapActivity.this, LoginActivity.class);
        // Either extra may be null: both are null when no login was saved, and the password is
        // null after a failure that was not a connection error.
        intentLogin.putExtra("prefillEmail", preFillEmail);
        intentLogin.putExtra("prefillPassword", preFillPassword);
        BootstrapActivity.this.startActivity(intentLogin);
        finish();
    }
}
