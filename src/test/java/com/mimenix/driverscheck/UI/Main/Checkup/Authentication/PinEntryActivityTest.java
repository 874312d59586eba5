/*
 * Tests the PIN screen, which checks the typed PIN with the backend and then performs the
 * operation it was opened for. open sets the operation and checked user as statics on
 * PinEntryActivity before building it, and typePin fills the four digit fields. Each test then
 * reads checkups or user fields from the backend and the static flags on MainActivity. The cases
 * are a correct PIN, a wrong PIN followed by the forgotten-PIN resend, both kinds of assignment,
 * and a missing operation.
 */
package com.mimenix.driverscheck.UI.Main.Checkup.Authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.mimenix.driverscheck.Entity.User;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Main.Checkup.CheckupTestBase;
import com.mimenix.driverscheck.UI.Main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** J33: the PIN screen checks the PIN with the backend and then performs the operation. */
public class PinEntryActivityTest extends CheckupTestBase {

    static PinEntryActivity open(Operation operation, User checked) {
        PinEntryActivity.setOperation(operation);
        PinEntryActivity.setChecked(checked);
        return Robolectric.buildActivity(PinEntryActivity.class).setup().get();
    }

    @Test
    public void selfCheckupWithRightPin() throws Exception {
        login(DRIVER, "Fahrerin#2024");
        int before = backend.checkupsOf(DRIVER).size();
        PinEntryActivity pin = open(Operation.SELF_CHECKUP, null);
        typePin(pin, "2345");
        waitFor(pin::isFinishing);
        assertEquals(before + 1, backend.checkupsOf(DRIVER).size());
        // A self checkup is recorded with the driver's own id 102 as checker.
        assertEquals(102, backend.checkupsOf(DRIVER).get(before).get("checkerId").getAsInt());
        assertTrue(MainActivity.ms_bLastCheckupSuccessful);
        assertFalse(MainActivity.ms_back_foreign_checkup);
    }

    @Test
    public void wrongPinShakesAndClearsAndForgotPinSendsANewOne() throws Exception {
        login(DRIVER, "Fahrerin#2024");
        int before = backend.checkupsOf(DRIVER).size();
        PinEntryActivity pin = open(Operation.SELF_CHECKUP, null);
        // 9999 is rejected. The fields are cleared only after the backend answers, so the test
        // waits on the first one.
        typePin(pin, "9999");
        EditText first = pin.findViewById(R.id.pinFieldThousand);
        waitFor(() -> first.getText().length() == 0);
        assertNotNull(pin.findViewById(R.id.pinFieldOnes).getAnimation()); // the shake
        for (int id : new int[]{R.id.pinFieldThousand, R.id.pinFieldHundred, R.id.pinFieldDozens, R.id.pinFieldOnes})
            assertEquals("", ((EditText) pin.findViewById(id)).getText().toString());
        assertFalse(pin.isFinishing());
        assertEquals(before, backend.checkupsOf(DRIVER).size());

        // Forgot PIN asks for confirmation, and the positive button makes the backend send a new
        // PIN. The test reads that PIN from the backend and typing it completes the checkup.
        pin.findViewById(R.id.forgotPin).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> pin.getString(R.string.msgBoxPINSentMsg).equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        typePin(pin, backend.userField(DRIVER, "pin"));
        waitFor(pin::isFinishing);
        assertEquals(before + 1, backend.checkupsOf(DRIVER).size());
    }

    @Test
    public void assignmentsPutTagOrLicenceNumberAndSetAssignmentFlags() throws Exception {
        loginChecker();
        User nina = User.byUserId(103);
        // TAG_ASSIGN stores the tag content set on the user object as the tagContent of user 103.
        nina.setTagContent("DCTAG-0003");
        PinEntryActivity pin = open(Operation.TAG_ASSIGN, nina);
        typePin(pin, "1234");
        waitFor(pin::isFinishing);
        assertEquals("DCTAG-0003", backend.userField("new@org1.example", "tagContent"));
        assertTrue(MainActivity.ms_back_AssignmentActivity && MainActivity.ms_back_AssignmentActivitySuccess);
        // A tag assignment sets only the two assignment flags and leaves the tagless and checkup
        // flags false.
        assertFalse(MainActivity.ms_back_AssignmentTaglessActivitySuccess || MainActivity.ms_bLastCheckupSuccessful);

        // The same user object now carries a licence number. TAGLESS_ASSIGN stores it as licenseNo
        // and posts no checkup for that user.
        nina.setLicenseNo("B072RRE2I55");
        pin = open(Operation.TAGLESS_ASSIGN, nina);
        typePin(pin, "1234");
        waitFor(pin::isFinishing);
        assertEquals("B072RRE2I55", backend.userField("new@org1.example", "licenseNo"));
        assertTrue(MainActivity.ms_back_AssignmentTaglessActivitySuccess);
        assertTrue(backend.checkupsOf("new@org1.example").isEmpty());
    }

    @Test
    public void noOperationShowsAnErrorAndCloses() {
        // With no operation the screen shows the unknown-error dialog, and its OK button finishes
        // the screen.
        PinEntryActivity pin = open(null, null); // as after the process was recreated
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(pin.getString(R.string.msgBoxUnknownErrorMsg), shadowOf(error).getMessage().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pin.isFinishing());
    }
}
