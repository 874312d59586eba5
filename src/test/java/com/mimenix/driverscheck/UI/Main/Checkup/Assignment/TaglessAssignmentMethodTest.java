/*
 * Drives the tagless assignment flow from start to end with Robolectric. The assignment method
 * starts the camera permission gate, which opens the scanner. A fed frame gives a licence number,
 * which the correction screen checks. The driver list then opens the PIN screen, and a correct PIN
 * makes the backend store the number on the chosen user. Each screen is built from the intent the
 * previous one started, so the steps only work in this order. The second test shows that a frame
 * holding the number twice starts one correction screen, and that an expired session ends the flow
 * at the connection error.
 */
package com.mimenix.driverscheck.UI.Main.Checkup.Assignment;

import static com.mimenix.driverscheck.CameraFrames.card;
import static com.mimenix.driverscheck.CameraFrames.feed;
import static com.mimenix.driverscheck.CameraFrames.yuv;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.mimenix.driverscheck.BackendTestBase;
import com.mimenix.driverscheck.CameraFrames;
import com.mimenix.driverscheck.Entity.ForeignDriver;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Main.Checkup.Authentication.PinEntryActivity;
import com.mimenix.driverscheck.UI.Main.Checkup.PermissionActivity;
import com.mimenix.driverscheck.UI.Main.Checkup.TagScan;
import com.mimenix.driverscheck.UI.Main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class TaglessAssignmentMethodTest extends BackendTestBase {

    /** J32: read a free number, correct it (invalid shakes), pick the driver, PIN, PUT licenseNo. */
    @Test
    public void readNumberIsAssignedToChosenDriverAfterPin() throws Exception {
        login("checker@org1.example", "Prüfer#2024ok");
        CameraFrames.noCamera();
        // With the camera already granted, the permission gate passes straight on to the scanner
        // instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The method starts the permission gate from the host activity, and the gate's intent
        // names the scanner to open next.
        new TaglessAssignmentMethod().onCall(host, false);
        PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        Activity scan = Robolectric.buildActivity(TaglessAssignmentMethod.TaglessAssignmentActivity.class,
                shadowOf(permission).getNextStartedActivity()).setup().get();

        // The frame carries the number and a heading. The scanner starts the correction screen
        // with the read number in the LicenseNo extra.
        feed(scan, yuv(card("K7264MN3A62", "FUHRERSCHEIN")));
        Intent next = shadowOf(scan).getNextStartedActivity();
        assertEquals("K7264MN3A62", next.getStringExtra("LicenseNo"));

        Activity correction = Robolectric.buildActivity(TaglessAssignmentMethod.TaglessAssignmentLicNoCorrectionActivity.class, next).setup().get();
        EditText number = correction.findViewById(R.id.licenseNumber);
        assertEquals("K7264MN3A62", number.getText().toString());
        // With one digit changed the number is refused: the field gets the shake animation and no
        // activity is started.
        number.setText("K7264MN3A72");
        correction.findViewById(R.id.checkupBtn).performClick();
        assertNotNull(number.getAnimation());
        assertNull(shadowOf(correction).getNextStartedActivity());
        number.setText("K7264MN3A62");
        correction.findViewById(R.id.checkupBtn).performClick();
        // The restored number goes to a backend check before the driver list is started, so the
        // test waits for that start.
        waitFor(() -> shadowOf(correction).peekNextStartedActivity() != null);

        Activity drivers = Robolectric.buildActivity(TaglessAssignmentMethod.TaglessFinalizeAssignmentActivity.class,
                shadowOf(correction).getNextStartedActivity()).setup().get();
        ListView list = drivers.findViewById(R.id.driverList);
        waitFor(() -> list.getAdapter() != null);
        // The loop has no upper bound and stops at the first row whose tag entry has user id 103,
        // so that driver must be in the list.
        View row = null;
        for (int i = 0; row == null; i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (((ForeignDriver.ListAdapter.ForeignDriverListEntry) v.getTag()).userId == 103) row = v;
        }
        row.performClick();
        waitFor(() -> shadowOf(drivers).peekNextStartedActivity() != null);

        Intent pinIntent = shadowOf(drivers).getNextStartedActivity();
        assertEquals(PinEntryActivity.class.getName(), pinIntent.getComponent().getClassName());
        PinEntryActivity pin = Robolectric.buildActivity(PinEntryActivity.class, pinIntent).setup().get();
        int[] fields = {R.id.pinFieldThousand, R.id.pinFieldHundred, R.id.pinFieldDozens, R.id.pinFieldOnes};
        // Each field takes one digit of 1234. Filling the last one submits the PIN, and the screen
        // finishes once the assignment is done.
        for (int i = 0; i < 4; i++) ((EditText) pin.findViewById(fields[i])).setText(String.valueOf("1234".charAt(i)));
        waitFor(pin::isFinishing);
        assertEquals("K7264MN3A62", backend.userField("new@org1.example", "licenseNo"));

        // The PIN screen leaves a success flag behind, and the new main screen reports it in an
        // AlertDialog with the tagless assignment message. The wait searches every dialog shown so
        // far for it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String success = main.getString(R.string.msgBoxTaglessAssignmentMsg);
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && success.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
    }

    /** Two valid numbers in a frame open one correction screen; a failed check there opens no driver list. */
    @Test
    public void oneCorrectionScreenAndNoDriversAfterFailedCheck() throws Exception {
        login("checker@org1.example", "Prüfer#2024ok");
        CameraFrames.noCamera();
        Activity scan = Robolectric.buildActivity(TaglessAssignmentMethod.TaglessAssignmentActivity.class).setup().get();
        // Both text lines hold the same valid number, so the frame yields two reads.
        feed(scan, yuv(card("K7264MN3A62", "K7264MN3A62")));
        Intent next = shadowOf(scan).getNextStartedActivity();
        assertNotNull(next);
        // A second started activity would mean the duplicate read opened another correction
        // screen.
        assertNull(shadowOf(scan).getNextStartedActivity());

        Activity correction = Robolectric.buildActivity(TaglessAssignmentMethod.TaglessAssignmentLicNoCorrectionActivity.class, next).setup().get();
        // With the sessions expired, the backend check behind the button fails and only the
        // no-connection dialog appears.
        backend.expireSessions();
        correction.findViewById(R.id.checkupBtn).performClick();
        waitFor(() -> TagScan.dialog(correction, R.string.msgBoxNoConnectionErrorMsg) != null);
        assertNull(shadowOf(correction).getNextStartedActivity());
    }
}
