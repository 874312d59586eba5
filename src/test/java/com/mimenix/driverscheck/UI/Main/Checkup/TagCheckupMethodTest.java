package com.mimenix.driverscheck.UI.Main.Checkup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.gson.JsonObject;
import com.mimenix.driverscheck.BackendTestBase;
import com.mimenix.driverscheck.Entity.User;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Main.Checkup.Authentication.PinEntryActivity;
import com.mimenix.driverscheck.UI.Main.MainActivity;
import com.mimenix.driverscheck.Utility.SecureSharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/** J26 tag checkup and J27 its hint screen, against the backend stand-in. */
public class TagCheckupMethodTest extends BackendTestBase {
    private static final String DRIVER = "driver@org1.example";

    @Before
    public void surveySeen() {
        SecureSharedPreferences.getInstance(RuntimeEnvironment.getApplication(), "Satisfaction_preference")
                .edit().putBoolean("satisfactionSurveySeen", true).commit();
    }

    private static TagCheckupMethod.QRWrapperActivity scanner() {
        return Robolectric.buildActivity(TagCheckupMethod.QRWrapperActivity.class).setup().get();
    }

    /** Waits for the screen that the activity starts next and opens it. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private void confirmWithPin(Activity scanner, String pin) {
        PinEntryActivity entry = next(scanner, PinEntryActivity.class);
        TagScan.enterPin(entry, pin);
        waitFor(entry::isFinishing);
    }

    private static void ok(AlertDialog dialog) {
        assertNotNull("hint not shown", dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** J26: the driver scans her own tag, confirms with her PIN, the checkup is posted and the main screen says so. */
    @Test
    public void selfCheckupOfOwnTag() throws Exception {
        login(DRIVER, "Fahrerin#2024");
        int before = backend.checkupsOf(DRIVER).size();
        TagCheckupMethod.QRWrapperActivity scanner = scanner();
        TagScan.scan(scanner, "DCTAG-0001");
        confirmWithPin(scanner, "2345");

        List<JsonObject> checkups = backend.checkupsOf(DRIVER);
        assertEquals(before + 1, checkups.size());
        assertEquals(102, checkups.get(checkups.size() - 1).get("checkerId").getAsInt());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(TagScan.dialog(main, R.string.msgBoxControlSelfSuccessMsg));
    }

    /** J27: 30 s without a scan open the hint screen; its button returns to scanning, which goes on. */
    @Test
    public void hintAfterThirtySecondsWithoutScan() throws Exception {
        login(DRIVER, "Fahrerin#2024");
        TagCheckupMethod.QRWrapperActivity scanner = scanner();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertNull(shadowOf(scanner).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TagCheckupMethod.TagCheckupHintActivity hint = next(scanner, TagCheckupMethod.TagCheckupHintActivity.class);

        hint.findViewById(R.id.tagCheckupHintBtn).performClick();
        assertTrue(hint.isFinishing());
        TagScan.scan(scanner, "DCTAG-0001");
        next(scanner, PinEntryActivity.class);
        // The scan has stopped the hint timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertNull(shadowOf(hint).peekNextStartedActivity());
        assertNull(shadowOf(scanner).peekNextStartedActivity());
    }

    /** A checker's scan of a driver's tag is a foreign checkup: posted under the checker, announced as foreign. */
    @Test
    public void checkerScanningDriversTagChecksThatDriver() throws Exception {
        User checker = login("checker@org1.example", "Prüfer#2024ok");
        TagCheckupMethod.QRWrapperActivity scanner = scanner();
        TagScan.scan(scanner, "DCTAG-0001");
        PinEntryActivity entry = next(scanner, PinEntryActivity.class);
        assertTrue(((TextView) entry.findViewById(R.id.commitment)).getText().toString().contains("Doris Fahrer"));
        TagScan.enterPin(entry, "1234");
        waitFor(entry::isFinishing);

        List<JsonObject> checkups = backend.checkupsOf(DRIVER);
        assertEquals(checker.getUserId(), checkups.get(checkups.size() - 1).get("checkerId").getAsInt());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(TagScan.dialog(main, R.string.msgBoxControlForeignSuccessMsg));
    }

    /** Each refused scan shows its hint; after the unknown-tag hint scanning goes on, the others close the screen. */
    @Test
    public void refusedScansShowTheirHint() throws Exception {
        // Not a checker: a free tag is unknown, a driver's tag is not his to check.
        login("fleet@org1.example", "Flotte#2024ab");
        TagCheckupMethod.QRWrapperActivity scanner = scanner();
        TagScan.scan(scanner, "DCTAG-0003");
        waitFor(() -> TagScan.dialog(scanner, R.string.msgBoxUnknownTag) != null);
        ok(TagScan.dialog(scanner, R.string.msgBoxUnknownTag));
        TagScan.scan(scanner, "DCTAG-0001");
        waitFor(() -> TagScan.dialog(scanner, R.string.msgBoxNoCheckerPermission) != null);
        ok(TagScan.dialog(scanner, R.string.msgBoxNoCheckerPermission));
        assertTrue(scanner.isFinishing());

        // Once checked, the driver's own checkup is no longer requested ...
        login(DRIVER, "Fahrerin#2024").postLicenseCheckup();
        TagCheckupMethod.QRWrapperActivity self = scanner();
        TagScan.scan(self, "DCTAG-0001");
        waitFor(() -> TagScan.dialog(self, R.string.msgBoxNoControlNeededSelfMsg) != null);

        // ... nor a checker's of her.
        login("checker@org1.example", "Prüfer#2024ok");
        TagCheckupMethod.QRWrapperActivity foreign = scanner();
        TagScan.scan(foreign, "DCTAG-0001");
        waitFor(() -> TagScan.dialog(foreign, R.string.msgBoxNoControlNeededForeignMsg) != null);
        assertNull(shadowOf(foreign).peekNextStartedActivity());
    }

    /** A read while the lookup of the first still waits for the backend is dropped: one PIN screen. */
    @Test
    public void readDuringLookupIsDropped() throws Exception {
        login(DRIVER, "Fahrerin#2024");
        TagCheckupMethod.QRWrapperActivity scanner = scanner();
        synchronized (backend) {    // the stand-in answers once this is left
            TagScan.scan(scanner, "DCTAG-0001");
            TagScan.scan(scanner, "DCTAG-0001");
        }
        next(scanner, PinEntryActivity.class);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(scanner).peekNextStartedActivity());
    }

    /** The scanner and its hint screen leave the app's lifecycle when destroyed. */
    @Test
    public void destroyedScreensLeaveTheAppLifecycle() {
        LifecycleRegistry app = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        int before = app.getObserverCount();
        Robolectric.buildActivity(TagCheckupMethod.QRWrapperActivity.class).setup().destroy();
        Robolectric.buildActivity(TagCheckupMethod.TagCheckupHintActivity.class).setup().destroy();
        assertEquals(before, app.getObserverCount());
    }
}
