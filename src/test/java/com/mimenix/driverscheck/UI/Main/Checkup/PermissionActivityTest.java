/*
 * Tests the camera permission gate. gate builds PermissionActivity with the activityName and
 * isDeepLinked extras. With the camera granted, the gate starts the scanner named by activityName
 * and finishes. deny checks that the camera was requested and hands the gate a denied result. The
 * test then clears earlier starts so that the next started intent comes from the denial. A normal
 * denial shows a dialog whose neutral button opens the app's details settings and finishes the
 * gate. A deep-linked denial starts DeepLinkCheckupActivity, which reports the camera error to the
 * calling app.
 */
package com.mimenix.driverscheck.UI.Main.Checkup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.mimenix.driverscheck.DeepLinkCheckupActivity;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Main.Checkup.Assignment.TaglessAssignmentMethod;
import com.mimenix.driverscheck.Utility.SecureSharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J25: the camera permission gate in front of every scanner. */
public class PermissionActivityTest extends CheckupTestBase {

    private static PermissionActivity gate(String activityName, boolean deepLinked) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionActivity.class)
                .putExtra("activityName", activityName).putExtra("isDeepLinked", deepLinked);
        return Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
    }

    private static void deny(PermissionActivity gate) {
        assertEquals(Manifest.permission.CAMERA, shadowOf(gate).getLastRequestedPermission().requestedPermissions[0]);
        // Clearing here means the next getNextStartedActivity returns what the denial started, not
        // the permission request.
        shadowOf(gate).clearNextStartedActivities();
        gate.onRequestPermissionsResult(4626, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void grantedCameraOpensTheNamedScanner() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PermissionActivity gate = gate(PermissionActivity.ActivityType.TAG_CHECKUP, false);
        // TAG_CHECKUP opens QRWrapperActivity, and TAGLESS_ASSIGNMENT opens the tagless scanner.
        assertEquals(TagCheckupMethod.QRWrapperActivity.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
        assertTrue(gate.isFinishing());

        gate = gate(PermissionActivity.ActivityType.TAGLESS_ASSIGNMENT, false);
        assertEquals(TaglessAssignmentMethod.TaglessAssignmentActivity.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deniedCameraShowsSettingsDialogOrReturnsCameraErrorToTheLinkingApp() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        PermissionActivity gate = gate(PermissionActivity.ActivityType.TAG_CHECKUP, false);
        deny(gate);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(gate.getString(R.string.permissionDialogBoxMessage), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The neutral button opens the application details settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(gate).getNextStartedActivity().getAction());
        assertTrue(gate.isFinishing());

        // A deep link reports the denial to the calling app as the CAMERA error.
        SecureSharedPreferences.getInstance(RuntimeEnvironment.getApplication(), "Settings").edit()
                .putString("scheme_deeplink", "callerapp").commit();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        gate = gate(PermissionActivity.ActivityType.TAGLESS_CHECKUP, true);
        deny(gate);
        Intent back = shadowOf(gate).getNextStartedActivity();
        assertEquals(DeepLinkCheckupActivity.class.getName(), back.getComponent().getClassName());
        // Built from the returned intent, the deep-link screen starts a view of the caller's
        // scheme URL, with errorCode=1 on the error path.
        DeepLinkCheckupActivity link = Robolectric.buildActivity(DeepLinkCheckupActivity.class, back).setup().get();
        assertEquals("callerapp://driverscheck/error?errorCode=1", shadowOf(link).getNextStartedActivity().getDataString());
    }
}
