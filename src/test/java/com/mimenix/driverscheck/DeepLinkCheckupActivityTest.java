package com.mimenix.driverscheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.mimenix.driverscheck.UI.Main.Checkup.TagCheckupMethod;
import com.mimenix.driverscheck.UI.Main.Checkup.TaglessCheckup.TaglessCheckupMethod;
import com.mimenix.driverscheck.UI.Main.Checkup.UnifiedCheckupDetailsActivity;
import com.mimenix.driverscheck.UI.VideoIdent.FeedbackActivity;
import com.mimenix.driverscheck.UI.VideoIdent.HintActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

/** J41: links from another app into DeepLinkCheckupActivity, and what goes back to that app. */
public class DeepLinkCheckupActivityTest extends BackendTestBase {

    /**
     * Valid token, email and callback scheme for one driver; tests append the method parameter.
     */
    private static final String DRIVER = "token=sso-token-102&email=driver@org1.example&callbackUrlScheme=fleetapp";

    private static Intent link(String query) {
        // The link carries its data only in the query; the scheme selects the activity.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("driverscheck://?" + query));
    }

    /** Opens the link and returns the next screen it starts (the report to the caller, or a checkup screen). */
    private static Intent open(String query) {
        Activity a = Robolectric.buildActivity(DeepLinkCheckupActivity.class, link(query)).setup().get();
        // The activity's network calls run off the main thread, so the test loops until a started
        // screen appears before taking it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    private static String report(String query) {
        Intent back = open(query);
        // Every report to the caller is a VIEW intent whose data is the callback URI.
        assertEquals(Intent.ACTION_VIEW, back.getAction());
        return back.getDataString();
    }

    @Test
    public void j41TagLinkRunsCheckupAndReportsSuccess() throws Exception {
        Intent details = open(DRIVER + "&method=tag");
        assertEquals(UnifiedCheckupDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertTrue(details.getBooleanExtra("isDeepLinked", false));
        assertTrue(UnifiedCheckupDetailsActivity.s_currentCheckupMethod instanceof TagCheckupMethod);
        // Counting checkups first shows the scan added exactly one.
        int before = backend.checkupsOf("driver@org1.example").size();

        // The scanner reads the driver's own tag.
        Intent scanIntent = new Intent(RuntimeEnvironment.getApplication(), TagCheckupMethod.QRWrapperActivity.class)
                .putExtra("isDeepLinked", true);
        // isDeepLinked makes the scanner report to the calling app after a successful checkup.
        Activity scan = Robolectric.buildActivity(TagCheckupMethod.QRWrapperActivity.class, scanIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the scanner drops reads in its first 2 s
        // The scan result is handed to the activity's private callback field by reflection, since
        // there is no camera.
        Field f = TagCheckupMethod.QRWrapperActivity.class.getDeclaredField("callback");
        f.setAccessible(true);
        ((BarcodeCallback) f.get(scan)).barcodeResult(new BarcodeResult(
                new Result("DCTAG-0001", null, null, BarcodeFormat.QR_CODE), null));
        waitFor(() -> shadowOf(scan).peekNextStartedActivity() != null);
        assertEquals("fleetapp://driverscheck/success", shadowOf(scan).getNextStartedActivity().getDataString());
        // The successful report goes together with one new checkup on the backend.
        assertEquals(before + 1, backend.checkupsOf("driver@org1.example").size());
    }

    /** "auto" follows the user's hint flag: TAG (2) starts the tag checkup, LICENCE (3) the tagless one. */
    @Test
    public void autoLinkStartsTheCheckupOfTheHintFlag() {
        // Both users use method=auto; only the hint flag set on the backend decides which checkup
        // opens.
        Intent tag = open("token=sso-token-202&email=autotag@org2.example&callbackUrlScheme=fleetapp&method=auto");
        assertEquals(UnifiedCheckupDetailsActivity.class.getName(), tag.getComponent().getClassName());
        assertTrue(UnifiedCheckupDetailsActivity.s_currentCheckupMethod instanceof TagCheckupMethod);
        Intent tagless = open("token=sso-token-203&email=autolicence@org2.example&callbackUrlScheme=fleetapp&method=auto");
        assertEquals(UnifiedCheckupDetailsActivity.class.getName(), tagless.getComponent().getClassName());
        assertTrue(tagless.getBooleanExtra("isDeepLinked", false));
        assertTrue(UnifiedCheckupDetailsActivity.s_currentCheckupMethod instanceof TaglessCheckupMethod);
    }

    /** A finished identification reports success at once; an open one goes by service hours to the hint screen, whose feedback reports success. */
    @Test
    public void videoIdentLinkSucceedsWhenFinishedElseRoutesByServiceHours() {
        // This user's identification is already finished, so success is reported at once with no
        // screen in between.
        assertEquals("fleetapp://driverscheck/success",
                report("token=sso-token-204&email=identdone@org2.example&callbackUrlScheme=fleetapp&method=videoident"));
        // A fixed backend time makes the service-hours choice give the same route on every run.
        backend.setFixedTime("2026-12-16 10:00:00");
        Intent hint = open("token=sso-token-110&email=identlink@org1.example&callbackUrlScheme=fleetapp&method=videoident");
        assertEquals(HintActivity.class.getName(), hint.getComponent().getClassName());
        assertTrue(hint.getBooleanExtra("isDeepLink", false));
        // FeedbackActivity is built on its own with isDeepLink; skipping feedback with noFeedback
        // still reports success.
        Activity feedback = Robolectric.buildActivity(FeedbackActivity.class, new Intent().putExtra("isDeepLink", true)).setup().get();
        feedback.findViewById(R.id.noFeedback).performClick();
        assertEquals("fleetapp://driverscheck/success", shadowOf(feedback).getNextStartedActivity().getDataString());
    }

    @Test
    public void eachFailureReportsItsErrorCode() {
        String err = "fleetapp://driverscheck/error?errorCode=";
        // A missing token, an empty email, or an empty or unknown method each give code 2.
        assertEquals(err + 2, report("email=driver@org1.example&callbackUrlScheme=fleetapp&method=tag"));
        assertEquals(err + 2, report("token=sso-token-102&email=&callbackUrlScheme=fleetapp&method=tag"));
        assertEquals(err + 2, report(DRIVER + "&method="));
        assertEquals(err + 2, report(DRIVER + "&method=visual"));
        // A wrong token gives 6 and this inactive user gives 5.
        assertEquals(err + 6, report("token=wrong&email=driver@org1.example&callbackUrlScheme=fleetapp&method=tag"));
        assertEquals(err + 5, report("token=sso-token-109&email=inactive@org1.example&callbackUrlScheme=fleetapp&method=tag"));
        // The driver has neither the video ident service nor a hint flag.
        assertEquals(err + 3, report(DRIVER + "&method=videoident"));
        // With no hint flag, auto gives 4.
        assertEquals(err + 4, report(DRIVER + "&method=auto"));

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // No active network plus a stopped backend gives 8.
        shadowOf(cm).setActiveNetworkInfo(null);
        backend.stop();
        try {
            assertEquals(err + 8, report(DRIVER + "&method=tag"));
        } finally {
            // The network state is restored in finally so the rest of the test run sees it online.
            shadowOf(cm).setActiveNetworkInfo(online);
        }
    }

    @Test
    public void badSchemeGivesLinkErrorWithoutCallerScheme() {
        assertEquals("fleetapp://driverscheck/error?errorCode=6",
                report("token=wrong&email=driver@org1.example&callbackUrlScheme=fleetapp&method=tag"));
        // Each of these schemes is rejected: the report has an empty scheme and code 2, even
        // though the token is valid.
        for (String scheme : new String[]{"1app", "my_app", "evil://x", ""}) {
            assertEquals("://driverscheck/error?errorCode=2",
                    report("token=sso-token-102&email=driver@org1.example&method=tag&callbackUrlScheme=" + Uri.encode(scheme)));
        }
        // A scheme of letters with +, . and - is accepted, so the wrong token's code 6 is reported
        // back to it.
        assertEquals("a+b.c-d://driverscheck/error?errorCode=6",
                report("token=wrong&email=driver@org1.example&method=tag&callbackUrlScheme=a%2Bb.c-d"));
    }

    @Test
    public void leavingCheckupInterruptsAndOnlyFirstReportIsSent() {
        Intent details = open(DRIVER + "&method=tagless");
        // The details screen is rebuilt from the intent open returned, as the app would start it.
        Activity screen = Robolectric.buildActivity(UnifiedCheckupDetailsActivity.class, details).setup().get();
        screen.onBackPressed();
        // Leaving the checkup reports 9 to the caller.
        assertEquals("fleetapp://driverscheck/error?errorCode=9", shadowOf(screen).getNextStartedActivity().getDataString());
        screen.onBackPressed();
        DeepLinkCheckupActivity.successReturnToCalleeApp(screen);
        // After that first report, neither a second back press nor a success report starts another
        // screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
