package com.mimenix.driverscheck.UI.Main.Checkup.Authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.mimenix.driverscheck.Entity.User;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Main.Checkup.CheckupTestBase;
import com.mimenix.driverscheck.UI.Main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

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
        assertEquals(102, backend.checkupsOf(DRIVER).get(before).get("checkerId").getAsInt());
        assertTrue(MainActivity.ms_bLastCheckupSuccessful);
        assertFalse(MainActivity.ms_back_foreign_checkup);
    }
}
