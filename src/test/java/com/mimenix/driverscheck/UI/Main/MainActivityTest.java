/*
 * Checks MainActivity's bottom navigation and start-up flow: which tabs and checkup fragment a
 * user's rights give, how a tab tap switches fragment, recolours icons and moves the underline,
 * the chain of start-up dialogs, and the expiry-date prompt with ExpirationDialogActivity. Tests
 * log in through the base class, change fields of User.getAppUser() directly and reopen the main
 * screen to see the effect. Dialogs are reached through ShadowAlertDialog, started activities
 * through the activity shadow, and what the app sent through the fake backend's records.
 */
package com.mimenix.driverscheck.UI.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mimenix.driverscheck.Entity.User;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Main.MenuUI.AssignmentFragment;
import com.mimenix.driverscheck.UI.Main.MenuUI.CheckupFragment;
import com.mimenix.driverscheck.UI.Main.MenuUI.HistoryFragment;
import com.mimenix.driverscheck.UI.Main.MenuUI.NoCheckupsFragment;
import com.mimenix.driverscheck.UI.Main.MenuUI.NoSelfCheckupFragment;
import com.mimenix.driverscheck.UI.Main.MenuUI.Modals.ExpirationDialogActivity;
import com.mimenix.driverscheck.UI.Main.MenuUI.SettingsFragment;
import com.mimenix.driverscheck.UI.Main.MenuUI.UserFragment;
import com.mimenix.driverscheck.Utility.SecureSharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;

import java.util.Locale;

/**
 * A fixed width, height and density keep on-screen positions, and so the underline's margin, the
 * same on every run.
 */
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class MainActivityTest extends MainScreenTestBase {

    private static Fragment shown(MainActivity main) {
        // The fragment currently held by the navigation host container.
        return main.getSupportFragmentManager().findFragmentById(R.id.host_fragment);
    }

    /** The icon the navigation item shows (Material's own icon view, as MainActivity looks it up). */
    private static Drawable shownIcon(MainActivity main, int item) {
        return ((ImageView) main.findViewById(item).findViewById(R.id.navigation_bar_item_icon_view)).getDrawable();
    }

    /** The colour the icon paints with (the icon stand-in draws a filled circle). */
    private static int colourOf(Drawable icon) {
        // A small bitmap canvas is enough: the shadow canvas records drawing calls, and the paint
        // of the first recorded circle gives the icon's colour.
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        icon.draw(canvas);
        return ((ShadowCanvas) Shadow.extract(canvas)).getDrawnCircle(0).paint.getColor();
    }

    /** J10: five tabs for a checker; each tap shows its fragment, colours its icon and moves the line under it. */
    @Test
    public void bottomTabsSwitchFragments() throws Exception {
        login("checker@org1.example", "Prüfer#2024ok");
        MainActivity main = openMain();
        Menu menu = ((BottomNavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // A checker sees five tabs and starts on the checkup tiles.
        assertEquals(5, menu.size());
        assertTrue(shown(main) instanceof CheckupFragment);

        // Each tab but checkup in turn: its fragment class, the underline's left margin at the
        // tab's x plus 50, the tab icon in dcorgange and the checkup icon back in gray.
        int[] tabs = {R.id.navigation_assignment, R.id.navigation_user, R.id.navigation_history, R.id.navigation_options};
        Class<?>[] fragments = {AssignmentFragment.class, UserFragment.class, HistoryFragment.class, SettingsFragment.class};
        RelativeLayout.LayoutParams line = (RelativeLayout.LayoutParams) main.findViewById(R.id.lineView).getLayoutParams();
        for (int i = 0; i < tabs.length; i++) {
            int id = tabs[i];
            main.findViewById(id).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(fragments[i], shown(main).getClass());
            int[] at = new int[2];
            main.findViewById(id).getLocationOnScreen(at);
            // Example: a tab at screen x 200 needs the line's leftMargin to be 250.
            assertEquals(at[0] + 50, line.leftMargin);
            assertEquals(ContextCompat.getColor(main, R.color.dcorgange), colourOf(shownIcon(main, id)));
            assertEquals(ContextCompat.getColor(main, R.color.gray), colourOf(shownIcon(main, R.id.navigation_checkup)));
        }
    }

    /** Which checkup tab: a checker always the tiles; others without self-check a notice, without licence number and tag another. */
    @Test
    public void checkupTabFragmentByRights() throws Exception {
        login("checker@org1.example", "Prüfer#2024ok"); // no licence number or tag of its own
        assertTrue(shown(openMain()) instanceof CheckupFragment);
        login("fleet@org1.example", "Flotte#2024ab"); // self-check allowed, nothing to check with
        assertTrue(shown(openMain()) instanceof NoCheckupsFragment);
        // The right is withdrawn on the in-memory user and the screen reopened, so the same login
        // now shows the no-self-check notice.
        User.getAppUser().setSelfCheckPer(false);
        assertTrue(shown(openMain()) instanceof NoSelfCheckupFragment);
        login("driver@org1.example", "Fahrerin#2024");
        assertTrue(shown(openMain()) instanceof CheckupFragment);
    }

    /** Layout choice: without the assignment right (not a checker, or a checker without it) the tab is left out. */
    @Test
    public void noAssignmentTabWithoutTheRight() throws Exception {
        login("driver@org1.example", "Fahrerin#2024");
        MainActivity main = openMain();
        Menu menu = ((BottomNavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertEquals(4, menu.size());
        assertNull(menu.findItem(R.id.navigation_assignment));
        assertNull(main.findViewById(R.id.navigation_assignment));

        // login returns the user, so the assignment right can be withdrawn before the screen
        // opens.
        login("checker@org1.example", "Prüfer#2024ok").setAssignmentByChecker(false);
        assertEquals(4, ((BottomNavigationView) openMain().findViewById(R.id.nav_view)).getMenu().size());
    }

    /** J11: no store update (Play reports none here), then the info box from /services/appHint, then the beta invitation of a test org. */
    @Test
    public void startUpDialogsEndInBetaInvitation() throws Exception {
        login("driver@org2.example", "Zweite#2024ab");
        MainActivity main = openMain();
        // The info box arrives from the backend asynchronously; its message is the text the test
        // server serves.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Dies ist ein Hinweis des Testservers.", shadowOf(info).getMessage().toString());
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The invitation becomes the latest dialog only after the info box is confirmed.
        waitForDelayed(() -> ShadowAlertDialog.getLatestAlertDialog() != info);
        AlertDialog invitation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.msgBoxInvitationText), shadowOf(invitation).getMessage().toString());
        invitation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Intents started for result come out in order; entries with a negative request code are
        // skipped until the account chooser is reached.
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        while (chooser.requestCode < 0) chooser = shadowOf(main).getNextStartedActivityForResult(); // the expiry prompt first
        assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null).getAction(), chooser.intent.getAction());
        // Handing back an account as the chooser's result must post it to the tester endpoint,
        // show the thanks dialog and store isTestAsked in the secure settings.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("authAccount", "otto@gmail.example"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != invitation);
        assertEquals(main.getString(R.string.msgBoxInvitationThanksText), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("otto@gmail.example", backend.posted("tester").get(0).get("email").getAsString());
        assertTrue(SecureSharedPreferences.getInstance(main, "Settings").getBoolean("isTestAsked", false));
    }

    /** J12: a driver whose expiry date has passed gets ExpirationDialogActivity; the chosen date is sent. */
    @Test
    public void expiredDriverConfirmsNewExpiryDate() throws Exception {
        login("driver@org2.example", "Zweite#2024ab");
        // This driver's expiry date has passed, so opening the main screen starts the expiry
        // dialog at once.
        Intent next = shadowOf(openMain()).getNextStartedActivity();
        assertEquals(ExpirationDialogActivity.class.getName(), next.getComponent().getClassName());

        ExpirationDialogActivity dialog = Robolectric.buildActivity(ExpirationDialogActivity.class, next).setup().get();
        ((DatePicker) dialog.findViewById(R.id.expirationDialogDatePicker)).updateDate(2035, 2, 5);
        ((Button) dialog.findViewById(R.id.expirationDialogConfirmationBtn)).performClick();
        // DatePicker months are zero-based, so month 2 is the third month; the confirmation shows
        // the date as day.month.year and the backend receives year-month-day.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("05.03.2035"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(dialog::isFinishing);
        assertEquals("2035-03-05", backend.userField("driver@org2.example", "expireDate"));
        assertEquals("2035-03-05", User.getAppUser().getExpireDate());
    }

    /** The expiry prompt: only drivers with a required date that has passed, never on a deep-linked start. */
    @Test
    public void expiryPromptOnlyWhenDue() throws Exception {
        login("driver@org1.example", "Fahrerin#2024"); // 2031-06-30: not due
        assertNull(shadowOf(openMain()).getNextStartedActivity());
        // Each change to the in-memory user is checked on a fresh main screen: a passed date
        // without the required flag gives no prompt, a deep-linked start gives none, nor does a
        // non-driver; with all set the prompt starts.
        User.getAppUser().setExpireDate("2024-01-01");
        User.getAppUser().setExpireDateRequired(false);
        assertNull(shadowOf(openMain()).getNextStartedActivity());
        User.getAppUser().setExpireDateRequired(true);
        Intent deepLinked = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("isDeepLinked", true);
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class, deepLinked).setup().get()).getNextStartedActivity());
        User.getAppUser().setDriver(false);
        assertNull(shadowOf(openMain()).getNextStartedActivity());
        User.getAppUser().setDriver(true);
        assertNotNull(shadowOf(openMain()).getNextStartedActivity());
    }

    /** J12: a failed post of the expiry date is reported and stores nothing; the date goes out in ASCII digits in any locale. */
    @Test
    public void expiryDateFailureShownAndDigitsAscii() throws Exception {
        login("driver@org2.example", "Zweite#2024ab");
        ExpirationDialogActivity dialog = Robolectric.buildActivity(ExpirationDialogActivity.class, shadowOf(openMain()).getNextStartedActivity()).setup().get();
        ((DatePicker) dialog.findViewById(R.id.expirationDialogDatePicker)).updateDate(2035, 2, 5);
        String before = User.getAppUser().getExpireDate();
        // With sessions expired the post fails: the error dialog shows, the screen stays open and
        // the user's stored date is unchanged.
        backend.expireSessions();
        dialog.findViewById(R.id.expirationDialogConfirmationBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> dialog.getString(R.string.msgBoxUnknownErrorMsg).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertFalse(dialog.isFinishing());
        assertEquals(before, User.getAppUser().getExpireDate());

        // A fresh login gives a valid session for the retry on the same dialog, whose picker still
        // holds the chosen date.
        login("driver@org2.example", "Zweite#2024ab");
        Locale locale = Locale.getDefault();
        // Persian number formats use non-ASCII digits, so this checks that the posted date still
        // goes out in ASCII; the finally restores the default locale for later tests.
        Locale.setDefault(new Locale("fa"));
        try {
            dialog.findViewById(R.id.expirationDialogConfirmationBtn).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(dialog::isFinishing);
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("2035-03-05", backend.userField("driver@org2.example", "expireDate"));
    }
}
