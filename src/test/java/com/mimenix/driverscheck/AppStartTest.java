/*
 * Starts the app under Robolectric with no backend. It checks that application start-up has placed
 * the English OCR data in the files directory. It then checks that BootstrapActivity's first
 * started screen is LoginActivity showing only the email field. A second check compares
 * TessOCR.getTrainedData's file with the copy under tessdata.
 */
package com.mimenix.driverscheck;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.mimenix.driverscheck.CV.TessOCR;
import com.mimenix.driverscheck.UI.Login.BootstrapActivity;
import com.mimenix.driverscheck.UI.Login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** J01: the app starts through DriversCheck and BootstrapActivity and reaches the email step. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startWithoutSavedLoginOpensEmailStep() {
        // DriversCheck.onCreate has copied the OCR data and loaded the native library.
        assertEquals(true, new File(RuntimeEnvironment.getApplication().getFilesDir(), "tessdata/eng.traineddata").exists());

        // setup() runs the activity through its start-up lifecycle, so any screen it starts is
        // already queued on the shadow.
        BootstrapActivity bootstrap = Robolectric.buildActivity(BootstrapActivity.class).setup().get();
        Intent next = shadowOf(bootstrap).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // The intent BootstrapActivity started is reused so LoginActivity gets the same extras.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals(login.getString(R.string.loginSHEnterEmail), ((TextView) login.findViewById(R.id.loginSubHeader)).getText().toString());
        // The email step is shown by the username field being visible and the password field gone.
        assertEquals(View.VISIBLE, login.findViewById(R.id.username).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.password).getVisibility());
    }

    @Test
    public void trainedDataCopyLandsWholeInTheFilesDir() {
        File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        File data = TessOCR.getTrainedData(RuntimeEnvironment.getApplication(), "eng");
        // The returned file sits directly in the files directory, not inside tessdata.
        assertEquals(filesDir, data.getParentFile());
        // Equal lengths show the whole data file was copied, not a partial one.
        assertEquals(new File(filesDir, "tessdata/eng.traineddata").length(), data.length());
    }
}
