package com.mimenix.driverscheck;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mimenix.driverscheck.Entity.User;
import com.mimenix.driverscheck.Networking.Repository;
import com.mimenix.driverscheck.Utility.SecureSharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Starts the backend stand-in on a free port of 127.0.0.1 and points the app at it. The app keeps
 * its stores and endpoints per process, and the tests share one: each test starts with them empty.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestBase {
    protected BackendServer backend;

    @Before
    public void startBackend() throws IOException {
        backend = BackendServer.start(0);
        Constants.APP_API_ENDPOINT_URL = backend.baseUrl();
        Constants.VIDEO_IDENTIFICATION_BASE_URL = Constants.VIDEO_IDENTIFICATION_BASE_PROD_URL;
        for (String store : new String[]{"Settings", "auth", "Authentication_preference", "Satisfaction_preference", "Video_identification_preference"}) {
            SecureSharedPreferences.getInstance(RuntimeEnvironment.getApplication(), store).edit().clear().commit();
        }
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Logs in as the login screen does: the Repository keeps the token and HMAC key, the email is
     * stored as the saved username, and the loaded user becomes the app user.
     */
    protected static User login(String email, String password) throws Exception {
        assertTrue(Repository.getInstance().emailPasswordAuthentication(email, password).getResult());
        SecureSharedPreferences.getInstance(RuntimeEnvironment.getApplication(), "Settings").edit()
                .putString("username", email).commit();
        User user = Repository.getInstance().getUserFromApi(email);
        User.setAppUser(user);
        return user;
    }

    /** Runs the main looper until the condition holds; the app's network calls run on threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
