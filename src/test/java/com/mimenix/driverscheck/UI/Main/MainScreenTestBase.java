package com.mimenix.driverscheck.UI.Main;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mimenix.driverscheck.BackendTestBase;
import com.mimenix.driverscheck.Entity.User;
import com.mimenix.driverscheck.Networking.Repository;
import com.mimenix.driverscheck.UI.VideoIdent.EndVideoIdentificationActivity;
import com.mimenix.driverscheck.Utility.SecureSharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The main screen as the login opens it: a user logged in and loaded through the app's Repository. */
public abstract class MainScreenTestBase extends BackendTestBase {

    @Before
    public void freshAppStart() {
        // Kept per process by the app (static flags, one preferences instance per name).
        MainActivity.askAppUpdate = false;
        MainActivity.updateBugsInfoSeen = false;
        EndVideoIdentificationActivity.fetchUpdateStarted = false;
        SecureSharedPreferences.getInstance(RuntimeEnvironment.getApplication(), "Settings").edit().clear().commit();
    }

    @After
    public void clearUser() {
        User.setAppUser(null);
    }

    protected static MainActivity openMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Like waitFor, but also lets the main looper's clock run, for the app's delayed posts. */
    protected static void waitForDelayed(BooleanSupplier condition) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }
}
