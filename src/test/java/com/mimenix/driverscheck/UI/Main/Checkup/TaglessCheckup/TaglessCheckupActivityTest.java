/*
 * Exercises the tagless checkup scan screen end to end: openScanner walks from
 * TaglessCheckupMethod.onCall through PermissionActivity to the scan activity, and tests then feed
 * rendered card images through CameraFrames. Assertions read the hint text, the step in
 * m_currentStep, the started intents and what the fake backend received. A completed self-checkup
 * posts a measure record with an interruption count and hands over to PinEntryActivity, whose four
 * digits post the checkup. Restarts of the back side, the turnover button and a background cycle
 * are each checked for their effect on that count or on the app's lifecycle observers.
 */
package com.mimenix.driverscheck.UI.Main.Checkup.TaglessCheckup;

import static com.mimenix.driverscheck.CameraFrames.card;
import static com.mimenix.driverscheck.CameraFrames.feed;
import static com.mimenix.driverscheck.CameraFrames.rgba;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.gson.JsonObject;
import com.mimenix.driverscheck.BackendTestBase;
import com.mimenix.driverscheck.CameraFrames;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Main.Checkup.Authentication.PinEntryActivity;
import com.mimenix.driverscheck.UI.Main.Checkup.PermissionActivity;
import com.mimenix.driverscheck.UI.Main.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

public class TaglessCheckupActivityTest extends BackendTestBase {

    /** The success flag a checkup leaves for the main screen is static: leave none to later tests. */
    @After
    public void clearMainScreenFlags() {
        MainActivity.ms_bLastCheckupSuccessful = false;
    }

    /** From the checkup tile through the camera permission to the scan screen. */
    static TaglessCheckupMethod.TaglessCheckupActivity openScanner() throws Exception {
        // Granting the camera permission up front lets PermissionActivity start the scan screen,
        // whose intent is then picked up and built.
        CameraFrames.noCamera();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // onCall needs an activity to start from; a bare Activity is enough, and its next started
        // intent is replayed into PermissionActivity.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new TaglessCheckupMethod().onCall(host, false);
        PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        return Robolectric.buildActivity(TaglessCheckupMethod.TaglessCheckupActivity.class,
                shadowOf(permission).getNextStartedActivity()).setup().get();
    }

    /**
     * Throws if the activity has no hintText view.
     */
    static String hint(Activity a) {
        return ((TextView) a.findViewById(R.id.hintText)).getText().toString();
    }

    /** J28: own licence front, turn over, signs, swivel to the letters, measure, PIN, checkup. */
    @Test
    public void selfCheckupReadsBothSidesAndPostsCheckupAfterPin() throws Exception {
        login("driver@org1.example", "Fahrerin#2024");
        TaglessCheckupMethod.TaglessCheckupActivity scan = openScanner();
        assertEquals(scan.getString(R.string.taglessStep1), hint(scan));

        // A front with the number and the header word turns the hint to turnover; five simulated
        // seconds later the back-side step hint shows.
        feed(scan, rgba(card("F0250XY4581", "FUHRERSCHEIN")));
        assertEquals(scan.getString(R.string.turnover), hint(scan));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(scan.getString(R.string.taglessStep2), hint(scan));

        feed(scan, rgba(card()));          // the signs are seen
        feed(scan, rgba(card()));          // and may be left: the swivel starts
        assertEquals(TaglessCheckupMethod.TaglessCheckupActivity.Steps.OCR_LICENSE_NUMBER_TRAFFIC_SIGN_AREA, scan.m_currentStep);
        feed(scan, rgba(card()));
        feed(scan, rgba(card()));
        // Real time passes here, not simulated looper time, before the letters are shown; each
        // test here that finishes the swivel waits 900 ms this way.
        Thread.sleep(900);
        feed(scan, rgba(card("XY4581")));  // the letters after the swivel

        // Reading the letters starts PIN entry and finishes the scan screen; the measure record
        // arrives later, so waitFor polls the backend for it.
        Intent next = shadowOf(scan).getNextStartedActivity();
        assertEquals(PinEntryActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(scan.isFinishing());
        waitFor(() -> !backend.posted("measure").isEmpty());
        JsonObject measure = backend.posted("measure").get(0);
        // A run without restarts posts completed as true and zero interruptions.
        assertTrue(measure.get("completed").getAsBoolean());
        assertEquals(0, measure.get("interruptCnt").getAsInt());

        PinEntryActivity pin = Robolectric.buildActivity(PinEntryActivity.class, next).setup().get();
        int[] fields = {R.id.pinFieldThousand, R.id.pinFieldHundred, R.id.pinFieldDozens, R.id.pinFieldOnes};
        // The count before typing lets the wait look for exactly one new checkup; after the fourth
        // digit the checkup is posted and the PIN screen finishes.
        List<JsonObject> before = backend.checkupsOf("driver@org1.example");
        int count = before.size();
        for (int i = 0; i < 4; i++) ((EditText) pin.findViewById(fields[i])).setText(String.valueOf("2345".charAt(i)));
        waitFor(() -> backend.checkupsOf("driver@org1.example").size() == count + 1 && pin.isFinishing());
    }

    /** A checker's own number needs no checkup now; another driver's valid number is checked as foreign. */
    @Test
    public void ownNumberWithoutDueCheckupIsRefusedOtherDriversNumberIsForeign() throws Exception {
        // A checker's own number without a due checkup brings the no-control-needed dialog and
        // leaves the step at reading the number.
        login("checker@org1.example", "Prüfer#2024ok");
        TaglessCheckupMethod.TaglessCheckupActivity scan = openScanner();
        feed(scan, rgba(card("M1450AB1201")));
        assertEquals(scan.getString(R.string.msgBoxNoControlNeededSelfMsg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(TaglessCheckupMethod.TaglessCheckupActivity.Steps.OCR_LICENSE_NUMBER, scan.m_currentStep);

        scan = openScanner();
        // Another driver's valid number marks the checkup as foreign, stores the scanned user,
        // goes straight to PIN entry and posts no measure record.
        feed(scan, rgba(card("F0250XY4581")));
        assertTrue(scan.m_bForeignCheckup);
        assertEquals(102, scan.m_usrChecked.getUserId());
        assertEquals(PinEntryActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
        assertTrue(backend.posted("measure").isEmpty());
    }

    /** Letters read within two frames of the swivel restart the back side; each restart counts. */
    @Test
    public void lettersReadTooSoonRestartTheBackSide() throws Exception {
        login("driver@org1.example", "Fahrerin#2024");
        TaglessCheckupMethod.TaglessCheckupActivity scan = openScanner();
        feed(scan, rgba(card("F0250XY4581")));
        scan.findViewById(R.id.turnoverSign).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // frames is how many card frames of the swivel pass before the letters: one, then two;
        // both are too soon, so each round lands back in the sign step with the too-fast notice.
        for (int frames = 1; frames <= 2; frames++) {
            feed(scan, rgba(card()));
            feed(scan, rgba(card()));
            for (int i = 1; i < frames; i++) feed(scan, rgba(card()));
            feed(scan, rgba(card("XY4581")));      // the first, then the second frame of the swivel
            assertEquals(TaglessCheckupMethod.TaglessCheckupActivity.Steps.DETECT_TRAFFIC_SIGNS, scan.m_currentStep);
            assertEquals(scan.getString(R.string.dialogTooFastNotice), hint(scan));
        }
        // Two sign frames, three swivel frames and a real pause let the letters count: the step is
        // FINALIZE and the posted measure counts both restarts as interruptions.
        feed(scan, rgba(card()));
        feed(scan, rgba(card()));
        for (int i = 0; i < 3; i++) feed(scan, rgba(card()));
        Thread.sleep(900);
        feed(scan, rgba(card("XY4581")));
        assertEquals(TaglessCheckupMethod.TaglessCheckupActivity.Steps.FINALIZE, scan.m_currentStep);
        waitFor(() -> !backend.posted("measure").isEmpty());
        assertEquals(2, backend.posted("measure").get(0).get("interruptCnt").getAsInt());
    }

    /** "Weiter" starts the back side and stops the turnover step's timer: a normal finish counts no interruption. */
    @Test
    public void turnoverButtonLeavesNoInterruption() throws Exception {
        login("driver@org1.example", "Fahrerin#2024");
        TaglessCheckupMethod.TaglessCheckupActivity scan = openScanner();
        feed(scan, rgba(card("F0250XY4581")));
        // Here the button, not the sign, starts the back side.
        scan.findViewById(R.id.turnoverBtn).performClick();
        feed(scan, rgba(card()));
        feed(scan, rgba(card()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));   // in the letters step when the 5 s are over
        // Four more swivel frames and the real 900 ms wait let the letters be read late enough to
        // finish.
        for (int i = 0; i < 4; i++) feed(scan, rgba(card()));
        Thread.sleep(900);
        feed(scan, rgba(card("XY4581")));
        waitFor(() -> !backend.posted("measure").isEmpty());
        assertEquals(0, backend.posted("measure").get(0).get("interruptCnt").getAsInt());
    }

    /** Back from the background the scan goes on; the destroyed screen leaves the app's lifecycle. */
    @Test
    public void scanGoesOnAfterStopAndScreenLeavesAppLifecycle() throws Exception {
        login("driver@org1.example", "Fahrerin#2024");
        // The process lifecycle's observer count before the screen exists must be the same after
        // it is destroyed, so the screen must remove any observer it added.
        LifecycleRegistry app = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        int before = app.getObserverCount();
        CameraFrames.noCamera();
        ActivityController<TaglessCheckupMethod.TaglessCheckupActivity> c =
                Robolectric.buildActivity(TaglessCheckupMethod.TaglessCheckupActivity.class).setup();
        // A full background cycle before the first frame; the front must still be read afterwards
        // and turn the hint to turnover.
        c.pause().stop().restart().start().resume();
        feed(c.get(), rgba(card("F0250XY4581")));
        assertEquals(c.get().getString(R.string.turnover), hint(c.get()));
        c.pause().stop().destroy();
        assertEquals(before, app.getObserverCount());
    }
}
