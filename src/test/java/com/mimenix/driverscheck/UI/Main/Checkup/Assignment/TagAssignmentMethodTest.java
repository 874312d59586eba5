/*
 * Tests tag assignment (J31) under Robolectric against the backend from BackendTestBase, logged in
 * as the checker before each test. A tag content is scanned into the QR wrapper screen through
 * TagScan. A free tag opens TagAssignmentActivity's driver list, a picked driver leads to
 * PinEntryActivity, and the PIN confirms the assignment in the backend. The next helper waits
 * until a screen has been started and checks its class. The search helper types into the list's
 * search box and waits for the adapter to report the filtered data.
 */
package com.mimenix.driverscheck.UI.Main.Checkup.Assignment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mimenix.driverscheck.BackendTestBase;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Main.Checkup.Authentication.PinEntryActivity;
import com.mimenix.driverscheck.UI.Main.Checkup.TagScan;
import com.mimenix.driverscheck.UI.Main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** J31 tag assignment, against the backend stand-in. */
public class TagAssignmentMethodTest extends BackendTestBase {

    @Before
    public void loginChecker() throws Exception {
        // Logs in through BackendTestBase before each test, so the screens' backend calls run for
        // a logged-in checker.
        login("checker@org1.example", "Prüfer#2024ok");
    }

    private static TagAssignmentMethod.QRWrapperActivity scanner() {
        return Robolectric.buildActivity(TagAssignmentMethod.QRWrapperActivity.class).setup().get();
    }

    private static Intent next(Activity from, Class<?> type) {
        // Peeks while waiting so the intent stays queued, then removes it, so the next call on the
        // same activity sees the following start.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Types into the search box and returns the names the list then shows. */
    private static List<String> search(Activity list, String query) {
        ListView drivers = list.findViewById(R.id.driverList);
        // The adapter is set only after the driver list has loaded.
        waitFor(() -> drivers.getAdapter() != null);
        // The filter runs on its own thread and then notifies the list.
        AtomicBoolean filtered = new AtomicBoolean();
        DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                filtered.set(true);
            }
        };
        // Registered before typing, so the filter's notify is not missed. A fresh flag and
        // observer for each search keep an earlier search from counting.
        drivers.getAdapter().registerDataSetObserver(observer);
        ((EditText) list.findViewById(R.id.searchBar)).setText(query);
        waitFor(filtered::get);
        // Unregistered so observers from earlier searches do not pile up on the adapter.
        drivers.getAdapter().unregisterDataSetObserver(observer);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < drivers.getAdapter().getCount(); i++)
            names.add(((TextView) drivers.getAdapter().getView(i, null, drivers).findViewById(R.id.userName)).getText().toString());
        return names;
    }

    /** J31: a free tag opens the organisation's drivers; the one picked and confirmed by PIN gets the tag. */
    @Test
    public void freeTagIsAssignedToPickedDriver() throws Exception {
        TagAssignmentMethod.QRWrapperActivity scanner = scanner();
        TagScan.scan(scanner, "DCTAG-0003");
        TagAssignmentMethod.TagAssignmentActivity list = Robolectric.buildActivity(
                TagAssignmentMethod.TagAssignmentActivity.class, next(scanner, TagAssignmentMethod.TagAssignmentActivity.class)).setup().get();
        // Filtering by a name fragment leaves exactly one driver, the one that does not yet have a
        // tag.
        assertEquals(List.of("Nina Neu"), search(list, "neu"));
        ListView drivers = list.findViewById(R.id.driverList);
        // Gives the list a size so it creates row views; without it, getChildAt(0) has no row to
        // click.
        drivers.layout(0, 0, 480, 800);
        drivers.getChildAt(0).performClick();

        PinEntryActivity pin = Robolectric.buildActivity(PinEntryActivity.class, next(list, PinEntryActivity.class)).setup().get();
        TagScan.enterPin(pin, "1234");
        // The PIN screen finishes once the backend has accepted the assignment.
        waitFor(pin::isFinishing);
        assertEquals("DCTAG-0003", backend.userField("new@org1.example", "tagContent"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(TagScan.dialog(main, R.string.msgBoxTagAssignmentMsg));
        // MainActivity then shows the assignment message, with the assignment tab selected.
        assertEquals(R.id.navigation_assignment, ((BottomNavigationView) main.findViewById(R.id.nav_view)).getSelectedItemId());
    }

    /** A tag that already has its driver shows the error, and its button leads back to the main screen. */
    @Test
    public void assignedTagShowsError() throws Exception {
        TagAssignmentMethod.QRWrapperActivity scanner = scanner();
        // This tag already belongs to a driver.
        TagScan.scan(scanner, "DCTAG-0001");
        waitFor(() -> TagScan.dialog(scanner, R.string.msgBoxTagAssignedErrorMsg) != null);
        AlertDialog error = TagScan.dialog(scanner, R.string.msgBoxTagAssignedErrorMsg);
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(scanner, MainActivity.class);
        // Following the error leads back to MainActivity, and the new user's tag stays empty.
        assertEquals("", backend.userField("new@org1.example", "tagContent"));
    }

    /** The search box: every word in the name in any order, or the whole text in the e-mail; clearing it brings all back. */
    @Test
    public void driverListFilter() {
        // The list is opened directly with the tag extra, without a scan.
        Intent intent = new Intent().putExtra("tagLicenceContent", "DCTAG-0003");
        TagAssignmentMethod.TagAssignmentActivity list = Robolectric.buildActivity(
                TagAssignmentMethod.TagAssignmentActivity.class, intent).setup().get();
        List<String> all = search(list, "");
        assertEquals(9, all.size());
        // Both words must match parts of the name, in any order and any case.
        assertEquals(List.of("Rita Reset"), search(list, "RESET res"));
        assertEquals(List.of("Ina Tagwart"), search(list, "tagwart ina"));
        // Text that matches no name is searched in the e-mail.
        assertEquals(List.of("Ivo Ident"), search(list, "ident@org1"));
        // Clearing the box brings back the full list in the same order as at the start.
        assertEquals(all, search(list, ""));
    }
}
