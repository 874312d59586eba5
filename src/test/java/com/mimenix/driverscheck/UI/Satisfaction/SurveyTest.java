/*
 * Covers the satisfaction survey that MainActivity starts after a successful checkup.
 * backFromCheckup builds MainActivity with the success flag set and picks the survey intent out of
 * the activities it started. answer presses a survey button and builds the screen that button
 * leads to. Each test then checks the link that screen starts and the satisfactionSurveySeen flag
 * in secure shared preferences. The flag is reset before every test, so a test that sets it can
 * also show that the survey is not started again.
 */
package com.mimenix.driverscheck.UI.Satisfaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.mimenix.driverscheck.BackendTestBase;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Main.MainActivity;
import com.mimenix.driverscheck.Utility.SecureSharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J40: the satisfaction survey after a successful checkup. */
public class SurveyTest extends BackendTestBase {

    /**
     * Handle on the Satisfaction_preference store, from which the tests read
     * satisfactionSurveySeen after the screens have run.
     */
    private SharedPreferences prefs;

    @Before
    public void driverAfterCheckup() throws Exception {
        login("driver@org1.example", "Fahrerin#2024");
        prefs = SecureSharedPreferences.getInstance(RuntimeEnvironment.getApplication(), "Satisfaction_preference");
        // A false flag is needed for backFromCheckup to find a survey intent: the last test shows
        // that once the flag is true, no survey is started and backFromCheckup returns null.
        prefs.edit().putBoolean("satisfactionSurveySeen", false).commit();
    }

    /** The main screen as a successful checkup returns to it; returns the screen it starts on top. */
    private static Intent backFromCheckup() {
        // The static success flag is set before the activity is built, so it is already in place
        // during setup.
        MainActivity.ms_bLastCheckupSuccessful = true;
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next;
        // Drains the started-activity queue in order, skips every intent whose component is not
        // SurveyActivity, and returns the first survey intent; null means the survey was never
        // started.
        while ((next = shadowOf(main).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(SurveyActivity.class.getName())) {
                return next;
            }
        }
        return null;
    }

    /**
     * Builds the survey from its intent, clicks the given button, asserts that the next started
     * screen is of the expected class, and builds that screen from the very intent that started
     * it.
     */
    private static <T extends Activity> T answer(Intent survey, int button, Class<T> screen) {
        Activity s = Robolectric.buildActivity(SurveyActivity.class, survey).setup().get();
        s.findViewById(button).performClick();
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    @Test
    public void j40SatisfiedOpensStorePageWhenNoInAppReview() {
        SatisfactionActivity satisfied = answer(backFromCheckup(), R.id.m_btnSatisfied, SatisfactionActivity.class);
        // The condition is already true, so this call waits on no state before the satisfied
        // button is clicked.
        waitFor(() -> true);
        satisfied.findViewById(R.id.m_btnSatisfied).performClick();
        waitFor(() -> shadowOf(satisfied).peekNextStartedActivity() != null);
        // With no in-app review, the expected result is the store-app scheme link for the app's
        // package id, and the click also marks the survey as seen.
        assertEquals("market://details?id=com.mimenix.driverscheck", shadowOf(satisfied).getNextStartedActivity().getDataString());
        assertTrue(prefs.getBoolean("satisfactionSurveySeen", false));
    }

    @Test
    public void unsatisfiedOpensSupportPageAndSurveyIsNotShownAgain() {
        DissatisfactionActivity unsatisfied = answer(backFromCheckup(), R.id.m_btnUnsatisfied, DissatisfactionActivity.class);
        // The unsatisfied answer on its own does not mark the survey as seen; only the
        // support-page button on the next screen does that.
        assertFalse(prefs.getBoolean("satisfactionSurveySeen", false));
        unsatisfied.findViewById(R.id.m_btnSatisfied).performClick();
        assertTrue(shadowOf(unsatisfied).getNextStartedActivity().getDataString().contains("/app/nutzerzufriedenheit/?osversion="));
        assertTrue(prefs.getBoolean("satisfactionSurveySeen", false));
        // With the flag now set, a second return from a successful checkup starts no survey.
        assertEquals(null, backFromCheckup());
    }

    @Test
    public void storePageOpensInBrowserWithoutStoreApp() {
        SatisfactionActivity satisfied = answer(backFromCheckup(), R.id.m_btnSatisfied, SatisfactionActivity.class);
        waitFor(() -> true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.mimenix.driverscheck"));
        // Registers a browser for only the https store link, then turns on activity checking, so a
        // start succeeds only for an intent that resolves. The store-app scheme link has no
        // handler, so the https link is expected instead.
        shadowOf(satisfied.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        satisfied.findViewById(R.id.m_btnSatisfied).performClick();
        waitFor(() -> shadowOf(satisfied).peekNextStartedActivity() != null);
        assertEquals(web.getDataString(), shadowOf(satisfied).getNextStartedActivity().getDataString());
    }
}
