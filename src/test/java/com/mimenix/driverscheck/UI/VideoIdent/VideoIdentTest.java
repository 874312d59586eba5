/*
 * Tests the video identification flow against a backend whose clock can be fixed. route runs
 * ServiceTime.validateServiceTime from a LoginActivity host and returns the intent for the screen
 * it chooses, and screen reduces that intent to a bare class name for comparison. The other tests
 * build the hint, service-time, tag, web, end and feedback screens directly. They click buttons
 * and check the started intents and the loaded web page. They also check how the app user is
 * reloaded when a screen comes back to the foreground, and whether destroyed screens leave the
 * process lifecycle observer count unchanged. Tests that switch the default locale rely on
 * restoreLocale to set it back to US English.
 */
package com.mimenix.driverscheck.UI.VideoIdent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mimenix.driverscheck.BackendTestBase;
import com.mimenix.driverscheck.Constants;
import com.mimenix.driverscheck.Entity.ServiceInterval;
import com.mimenix.driverscheck.Entity.User;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Login.LoginActivity;
import com.mimenix.driverscheck.UI.Main.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.Locale;

/** J35-J39: video identification screens against the backend stand-in. */
public class VideoIdentTest extends BackendTestBase {

    /**
     * Password shared by both ident accounts used below: the plain one and the one that waits for
     * a tag.
     */
    private static final String PASSWORD = "VideoIdent#2024";

    @After
    public void restoreLocale() {
        // The default locale is static JVM state, so without this reset a German locale set by one
        // test would change the texts that later tests compare.
        Locale.setDefault(Locale.US);
    }

    /** Runs the service-time check from a login screen (where the login joins it) and returns the screen it opens. */
    private Intent route(String time, boolean tagWait) {
        // The backend's clock decides the service-hours outcome, so the time string chooses which
        // screen comes back.
        backend.setFixedTime(time);
        Activity host = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ServiceTime serviceTime = new ServiceTime(host);
        serviceTime.setTagWaitScreen(tagWait);
        // The assertion below shows that ServiceTime finishes its host activity once it has
        // started the next screen.
        serviceTime.validateServiceTime();
        // The check completes asynchronously, so this waits until an intent has been started
        // before reading it.
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        assertTrue(host.isFinishing());
        return shadowOf(host).getNextStartedActivity();
    }

    private static String screen(Intent intent) {
        // Removes everything up to the last dot, so ".UI.VideoIdent.HintActivity" becomes
        // "HintActivity"; a fully qualified name is cut down the same way.
        return intent.getComponent().getShortClassName().replaceAll(".*\\.", "");
    }

    @Test
    public void j35InsideServiceHoursOpensHintScreen() throws Exception {
        login("ident@org1.example", PASSWORD);
        // Wednesday 10:00 Berlin lies in the weekday morning window.
        assertEquals("HintActivity", screen(route("2026-12-16 10:00:00", false)));
    }

    @Test
    public void serviceHoursAndHolidayDecideTheScreen() throws Exception {
        login("ident@org1.example", PASSWORD);
        // Midday on a weekday falls between the morning and afternoon windows, so the service-time
        // screen opens.
        Intent lunch = route("2026-12-16 12:00:00", false);
        assertEquals("ServiceTimeActivity", screen(lunch));
        // The default of true makes a missing holiday extra fail this check, not pass it.
        assertFalse(lunch.getBooleanExtra("isHolidayEY", true));
        assertEquals("HintActivity", screen(route("2026-12-19 12:59:00", false)));     // Saturday 9-13
        assertEquals("ServiceTimeActivity", screen(route("2026-12-20 10:00:00", false))); // Sunday: no slot
        // 24 December to 2 January is the holiday, even inside the hours.
        assertTrue(route("2026-12-24 10:00:00", false).getBooleanExtra("isHolidayEY", false));
        // The last day of the holiday span still carries the extra. The following Monday opens the
        // hint screen as an ordinary weekday does.
        assertTrue(route("2027-01-02 10:00:00", false).getBooleanExtra("isHolidayEY", false));
        assertEquals("HintActivity", screen(route("2027-01-04 10:00:00", false)));
        // Waiting for a tag, inside the hours the ident starts at once.
        assertEquals("WebAdapterActivity", screen(route("2026-12-16 14:00:00", true)));
        // Any error leads to the hint screen.
        backend.stop();
        // This lunch-time check gave the service-time screen above, but with the backend stopped
        // it ends on the hint screen.
        assertEquals("HintActivity", screen(route("2026-12-16 12:00:00", false)));
    }

    @Test
    public void j36ServiceTimeScreenShowsHoursOrHolidayAndMoreInfo() throws Exception {
        login("ident@org1.example", PASSWORD);
        // A day inside the holiday span gives an intent with the holiday extra set, and the screen
        // built from it shows the holiday subtitle.
        Intent holiday = route("2026-12-28 10:00:00", false);
        ActivityController<ServiceTimeActivity> controller = Robolectric.buildActivity(ServiceTimeActivity.class, holiday).setup();
        ServiceTimeActivity screen = controller.get();
        assertEquals(screen.getString(R.string.videoIdentServiceTimeSubTitleHolidayEY),
                ((TextView) screen.findViewById(R.id.subTitle)).getText().toString());
        screen.findViewById(R.id.btnMoreTimeVideoIdent).performClick();
        Intent info = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, info.getAction());
        // The more-info button opens a browser view intent whose link ends in the video ident info
        // path.
        assertTrue(info.getDataString().endsWith("/app/videoident/info/"));
        // Back from the info page in the holiday, the screen stays and does not restart itself.
        controller.pause().stop().restart().start().resume();
        long end = System.currentTimeMillis() + 3000;
        // Stops at the first started activity or after three seconds, whichever comes first; the
        // assertions below then require that nothing was started.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null || System.currentTimeMillis() > end);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }

    private static String[] hoursText(String timeslotJson) {
        // The screen built next formats whatever intervals are held in this static list, so the
        // JSON alone decides the three texts returned.
        ServiceTime.intervalList = new Gson().fromJson(timeslotJson, new TypeToken<List<ServiceInterval>>() {}.getType());
        Activity a = Robolectric.buildActivity(ServiceTimeActivity.class).setup().get();
        // Returns the day range, then the first window, then the second window.
        return new String[]{((TextView) a.findViewById(R.id.serviceTimeDaysInterval)).getText().toString(),
                ((TextView) a.findViewById(R.id.serviceTimeDailyIntervalMorning)).getText().toString(),
                ((TextView) a.findViewById(R.id.serviceTimeDailyIntervalAfternoon)).getText().toString()};
    }

    @Test
    public void hoursTextShowsOneOrTwoWindows() {
        // In these strings the service days 2 to 6 show as Monday to Friday and 1 to 7 as Monday
        // to Sunday; start and end values are whole hours.
        String two = "[{serviceDays:[2,3,4,5,6],locMTimeStart:8,locMTimeEnd:12,locTimeStart:13,locTimeEnd:18}]";
        String[] en = hoursText(two);
        assertEquals("Monday to Friday", en[0]);
        assertEquals("8:00 a.m - 12:00 p.m", en[1]);
        // The English afternoon start gives only the hour, so 13 becomes "1", while the end 18
        // becomes "6:00 p.m".
        assertEquals("1 - 6:00 p.m", en[2]);
        // One window across noon marks both ends.
        assertEquals("9:00 a.m - 1:00 p.m", hoursText("[{serviceDays:[7],locMTimeStart:9,locMTimeEnd:13}]")[1]);
        Locale.setDefault(Locale.GERMANY);
        String[] de = hoursText(two);
        // In German the hours are zero-padded 24-hour times followed by "Uhr", so 8 becomes 08:00.
        assertEquals("08:00 - 12:00 Uhr", de[1]);
        assertEquals("13:00 - 18:00 Uhr", de[2]);
        // Only the plain start and end keys are given, yet the text lands in the first window
        // field.
        String[] all = hoursText("[{serviceDays:[1,2,3,4,5,6,7],locTimeStart:7,locTimeEnd:20}]");
        assertEquals("Montags bis Sonntags", all[0]);
        assertEquals("07:00 - 20:00 Uhr", all[1]);
    }

    @Test
    public void j37TagReceiveShowsOrderDateAndReceivedStartsIdent() throws Exception {
        login("identtag@org1.example", PASSWORD);
        backend.setFixedTime("2026-12-16 15:00:00");
        Locale.setDefault(Locale.GERMANY);
        TagReceiveActivity screen = Robolectric.buildActivity(TagReceiveActivity.class).setup().get();
        // The subtitle carries this tag user's order date in German day.month.year form.
        assertTrue(((TextView) screen.findViewById(R.id.subTitle)).getText().toString().contains("20.05.2024"));
        screen.findViewById(R.id.btnReceiveTag).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals("WebAdapterActivity", screen(shadowOf(screen).getNextStartedActivity()));
    }

    @Test
    public void j38HintStartsVendorIdentPageUntilIdentIsOver() throws Exception {
        login("ident@org1.example", PASSWORD);
        HintActivity hint = Robolectric.buildActivity(HintActivity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saves the active network and then clears it, so the first click finds no connection,
        // shows an alert and starts nothing; restoring the network lets the second click start the
        // web screen.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        hint.findViewById(R.id.btnStartVideoIdent).performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(hint).getNextStartedActivity());

        shadowOf(cm).setActiveNetworkInfo(online);
        hint.findViewById(R.id.btnStartVideoIdent).performClick();
        Intent next = shadowOf(hint).getNextStartedActivity();
        assertEquals("WebAdapterActivity", screen(next));

        WebAdapterActivity web = Robolectric.buildActivity(WebAdapterActivity.class, next).setup().get();
        // The first child of the content frame is taken as the ident WebView.
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView shadowWeb = shadowOf(view);
        // The first page is the ident base URL followed by a token from this user's data.
        assertEquals(Constants.VIDEO_IDENTIFICATION_BASE_URL + "c29tZS1pZGVudC0xMDY", shadowWeb.getLastLoadedUrl());
        // Pages of the ident host stay; leaving it ends the ident.
        assertFalse(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(view, Constants.VIDEO_IDENTIFICATION_BASE_URL + "x&step=2"));
        assertNull(shadowOf(web).getNextStartedActivity());
        // Returning true means the activity takes over the link, which starts the end screen and
        // finishes the web screen.
        assertTrue(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(view, "https://www.vendor.example/done"));
        assertEquals("EndVideoIdentificationActivity", screen(shadowOf(web).getNextStartedActivity()));
        assertTrue(web.isFinishing());
    }

    @Test
    public void j39EndScreenLeadsToFeedbackThenMainScreen() throws Exception {
        login("identtag@org1.example", PASSWORD);
        EndVideoIdentificationActivity end = Robolectric.buildActivity(EndVideoIdentificationActivity.class).setup().get();
        // The name shown is the tag user's name, and the subtitle uses the tag variant of the end
        // text.
        assertEquals("Ina Tagwart", ((TextView) end.findViewById(R.id.driverName)).getText().toString());
        assertTrue(((TextView) end.findViewById(R.id.subTitle)).getText().toString()
                .contains(end.getString(R.string.videoIdentEndTitleSubTextTag)));
        end.findViewById(R.id.btnCloseVideoIdent).performClick();
        Intent next = shadowOf(end).getNextStartedActivity();
        assertEquals("FeedbackActivity", screen(next));

        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, next).setup().get();
        feedback.findViewById(R.id.btnFeedback).performClick();
        // The feedback button opens a web page with the OS version in its query; the no-feedback
        // button leads to MainActivity.
        assertTrue(shadowOf(feedback).getNextStartedActivity().getDataString().contains("/app/feedback-videoident/?osversion="));
        feedback.findViewById(R.id.noFeedback).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(feedback).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void returningToScreenReloadsUserEachTime() throws Exception {
        User first = login("ident@org1.example", PASSWORD);
        ActivityController<HintActivity> hint = Robolectric.buildActivity(HintActivity.class).setup();
        // Going through pause, stop and restart brings the screen back to the foreground, and each
        // such return replaces the app user object.
        hint.pause().stop().restart().start().resume();
        // Compared by identity, so a reload that returns equal data still counts as a new user.
        waitFor(() -> User.getAppUser() != first);
        User second = User.getAppUser();
        assertEquals("ident@org1.example", second.getEmail());
        hint.pause().stop().restart().start().resume();
        // A second return must reload again, not only the first one.
        waitFor(() -> User.getAppUser() != second);
    }

    @Test
    public void returningOnSlowNetworkKeepsScreenResponsive() throws Exception {
        login("identtag@org1.example", PASSWORD);
        backend.setFixedTime("2026-12-16 12:00:00");
        for (Class<? extends Activity> c : List.of(HintActivity.class, ServiceTimeActivity.class, TagReceiveActivity.class)) {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(c).setup();
            User before = User.getAppUser();
            // Holding the backend's monitor keeps any reload from finishing, so the resume has to
            // return without waiting for it. assertSame proves the app user was not replaced in
            // the meantime.
            synchronized (backend) { // the stand-in answers no call while this is held
                screen.pause().stop().restart().start().resume();
                assertSame(before, User.getAppUser());
            }
            // Once the monitor is released, the pending reload replaces the user before the next
            // screen is tried.
            waitFor(() -> User.getAppUser() != before);
        }
    }

    @Test
    public void finishedScreensLeaveTheProcessLifecycle() throws Exception {
        login("identtag@org1.example", PASSWORD);
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // The count is taken after login. Each screen is then built and destroyed, so an equal
        // count at the end shows that no screen leaves an observer on the process lifecycle.
        int observers = process.getObserverCount();
        for (Class<? extends Activity> c : List.of(HintActivity.class, ServiceTimeActivity.class,
                TagReceiveActivity.class, EndVideoIdentificationActivity.class, FeedbackActivity.class)) {
            Robolectric.buildActivity(c).setup().destroy();
        }
        assertEquals(observers, process.getObserverCount());
    }
}
