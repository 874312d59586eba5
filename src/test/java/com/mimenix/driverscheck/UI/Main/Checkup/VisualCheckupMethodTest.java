/*
 * Covers picking a driver from the organisation list in VisualCheckupMethodActivity: the list
 * loads asynchronously, the search bar filters rows, and a tap either starts PIN entry or shows a
 * hint when no checkup is due. The controller field keeps the list activity's lifecycle so a test
 * can stop it during PIN entry and resume it to see the result dialog. The rows are read through a
 * Robolectric shadow that lays out the adapter's items. Further tests cover an invalid session
 * token and a backend that cannot be reached with no network.
 */
package com.mimenix.driverscheck.UI.Main.Checkup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mimenix.driverscheck.Constants;
import com.mimenix.driverscheck.Networking.Repository;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Login.LoginActivity;
import com.mimenix.driverscheck.UI.Main.Checkup.Authentication.PinEntryActivity;
import com.mimenix.driverscheck.UI.Main.Checkup.VisualCheckupMethod.VisualCheckupMethodActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** J30: the visual checkup of a driver picked from the organisation's list. */
public class VisualCheckupMethodTest extends CheckupTestBase {

    /**
     * Kept so a test can stop the list screen and later restart the same instance.
     */
    private ActivityController<VisualCheckupMethodActivity> controller;

    private VisualCheckupMethodActivity openList() {
        controller = Robolectric.buildActivity(VisualCheckupMethodActivity.class).setup();
        VisualCheckupMethodActivity list = controller.get();
        // The list arrives asynchronously; tests wait until an adapter is set before reading rows.
        waitFor(() -> ((ListView) list.findViewById(R.id.driverList)).getAdapter() != null);
        return list;
    }

    private static ListView rows(VisualCheckupMethodActivity list) {
        ListView view = list.findViewById(R.id.driverList);
        // populateItems lays out the adapter's rows as children under Robolectric; without it
        // getChildAt would find no row views.
        shadowOf(view).populateItems();
        return view;
    }

    private static void search(VisualCheckupMethodActivity list, String text) {
        ((EditText) list.findViewById(R.id.searchBar)).setText(text);
        // Idling lets the text-change handling finish before rows are counted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String row(ListView rows, int i, int id) {
        return ((TextView) rows.getChildAt(i).findViewById(id)).getText().toString();
    }

    /** Picks the only row left; taps within a second of the last one are ignored, so the clock moves on first. */
    private static void pickOnly(VisualCheckupMethodActivity list) {
        ListView rows = rows(list);
        assertEquals(1, rows.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        rows.getChildAt(0).performClick();
    }

    @Test
    public void checkerConfirmsDriverWithPinAndSeesSuccess() throws Exception {
        loginChecker();
        VisualCheckupMethodActivity list = openList();
        search(list, "doris");
        assertEquals("Doris Fahrer", row(rows(list), 0, R.id.userName));
        assertEquals(DRIVER, row(rows(list), 0, R.id.userTrait));
        pickOnly(list);
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent pinIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(PinEntryActivity.class.getName(), pinIntent.getComponent().getClassName());
        // The list is stopped while PIN entry runs, as if covered by it; restarting it afterwards
        // brings the success dialog.
        controller.pause().stop();

        int before = backend.checkupsOf(DRIVER).size();
        PinEntryActivity pin = Robolectric.buildActivity(PinEntryActivity.class, pinIntent).setup().get();
        typePin(pin, "1234");
        waitFor(pin::isFinishing);
        // Exactly one new checkup for the driver, with checkerId 101.
        assertEquals(before + 1, backend.checkupsOf(DRIVER).size());
        assertEquals(101, backend.checkupsOf(DRIVER).get(before).get("checkerId").getAsInt());

        controller.restart().resume();
        assertEquals(list.getString(R.string.msgBoxControlForeignSuccessMsg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void searchMatchesEveryWordOfTheNameOrTheWholeEmail() throws Exception {
        loginChecker();
        VisualCheckupMethodActivity list = openList();
        int all = rows(list).getAdapter().getCount();
        // Nine rows unfiltered; two words that both match the name leave one row, a word matching
        // no name leaves none, part of an email finds its user, and an empty search restores all
        // rows.
        assertEquals(9, all);
        search(list, "fahrer doris");
        assertEquals(1, rows(list).getAdapter().getCount());
        search(list, "doris kontrolle");
        assertEquals(0, rows(list).getAdapter().getCount());
        search(list, "reset@org1");
        assertEquals("Rita Reset", row(rows(list), 0, R.id.userName));
        search(list, "");
        assertEquals(all, rows(list).getAdapter().getCount());
    }

    @Test
    public void driverWithoutDueCheckupGetsHintAndSelectionIsCleared() throws Exception {
        loginChecker();
        VisualCheckupMethodActivity list = openList();
        search(list, "rita");
        pickOnly(list);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.msgBoxNoControlNeededForeignMsg), shadowOf(hint).getMessage().toString());
        // The static selected id holds the picked user until the hint is confirmed, then goes back
        // to -1, and no activity is started.
        assertEquals(104, VisualCheckupMethodActivity.m_viewSelectedId);
        hint.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, VisualCheckupMethodActivity.m_viewSelectedId);
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void expiredSessionShowsSessionDialog() throws Exception {
        loginChecker();
        // After logout, waitFor retries a checkup request until it throws and the repository flags
        // the token as invalid, so the screen starts in that state.
        Repository.getInstance().logout();
        waitFor(() -> {
            try {
                Repository.getInstance().getCheckupRequired(102);
                return false;
            } catch (Exception e) {
                return Repository.getInstance().isTokenInvalid();
            }
        });
        VisualCheckupMethodActivity list = Robolectric.buildActivity(VisualCheckupMethodActivity.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(list.getString(R.string.msgBoxSessionTimeout), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void offlineGoesToLogin() throws Exception {
        loginChecker();
        // Requests go to a local port with no server and the connectivity manager reports no
        // active network, so the list load fails; the screen then finishes and starts
        // LoginActivity.
        Constants.APP_API_ENDPOINT_URL = "http://127.0.0.1:1/v1.1";
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        VisualCheckupMethodActivity list = Robolectric.buildActivity(VisualCheckupMethodActivity.class).setup().get();
        waitFor(list::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
