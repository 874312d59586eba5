package com.mimenix.driverscheck.UI.Main.Checkup;


import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import com.mimenix.driverscheck.BackendTestBase;
import com.mimenix.driverscheck.Entity.User;
import com.mimenix.driverscheck.Networking.Repository;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Main.MainActivity;
import com.mimenix.driverscheck.Utility.SecureSharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Logs a seed user in through the app's Repository and clears the statics the confirmation screens leave behind. */
public abstract class CheckupTestBase extends BackendTestBase {
    protected static final String CHECKER = "checker@org1.example";
    protected static final String DRIVER = "driver@org1.example";

    @Before
    @After
    public void resetState() {
        Context ctx = RuntimeEnvironment.getApplication();
        // SecureSharedPreferences keeps its instances in a static map, which outlives a test's application.
        for (String name : new String[]{"Settings", "Authentication_preference", "Satisfaction_preference"})
            SecureSharedPreferences.getInstance(ctx, name).edit().clear().commit();
        MainActivity.ms_bLastCheckupSuccessful = MainActivity.ms_back_foreign_checkup = false;
        MainActivity.ms_back_AssignmentActivity = MainActivity.ms_back_AssignmentActivitySuccess = false;
        MainActivity.ms_back_AssignmentTaglessActivitySuccess = false;
        VisualCheckupMethod.VisualCheckupMethodActivity.ms_back_VisualCheckupMethod = false;
        com.mimenix.driverscheck.UI.Main.Checkup.Authentication.PinEntryActivity.m_parent = null;
    }

    /** Types the four PIN digits; the last one sends the PIN to /checkPin. */
    protected static void typePin(Activity pin, String digits) {
        int[] ids = {R.id.pinFieldThousand, R.id.pinFieldHundred, R.id.pinFieldDozens, R.id.pinFieldOnes};
        for (int i = 0; i < 4; i++)
            ((EditText) pin.findViewById(ids[i])).setText(digits.substring(i, i + 1));
    }

    protected User loginChecker() throws Exception {
        return login(CHECKER, "Prüfer#2024ok");
    }
}
