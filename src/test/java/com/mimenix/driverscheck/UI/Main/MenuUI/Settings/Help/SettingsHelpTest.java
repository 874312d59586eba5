/*
 * Drives the help page under options through the main screen. Each test logs in with openOptions
 * and walks the settings rows with tap. It then reads back what the screen started or what the
 * test backend received. The tutorial rows must start view intents for their tutorial paths. A
 * complete contact form must post one ticket carrying the topic, the question and the login email,
 * while a half-filled form must mark the empty field and post nothing. The last test follows the
 * hint dialog's support intent into a new MainActivity and checks where back leads from there.
 */
package com.mimenix.driverscheck.UI.Main.MenuUI.Settings.Help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Main.MainActivity;
import com.mimenix.driverscheck.UI.Main.MenuUI.Settings.SettingsRootFragment;
import com.mimenix.driverscheck.UI.Main.MenuUI.SettingsTestBase;

import org.junit.Test;

import java.time.Duration;

/** J21: options > help: the tutorial links and the support contact form. */
public class SettingsHelpTest extends SettingsTestBase {

    /**
     * Logs the driver in, then opens Help and its contact row in that order, the same two taps the
     * full test makes before it reaches the form.
     */
    private MainActivity openContact() throws Exception {
        MainActivity main = openOptions(DRIVER, DRIVER_PW);
        tap(main, SettingsRootFragment.Help.class);
        tap(main, SettingsHelpFragment.ContactSupport.class);
        return main;
    }

    @Test
    public void tutorialsOpenAndContactFormPostsTicket() throws Exception {
        MainActivity main = openOptions(DRIVER, DRIVER_PW);
        tap(main, SettingsRootFragment.Help.class);
        // Each tutorial row starts a view intent, read back with getNextStartedActivity. Only the
        // path suffix is compared, so the host part of the link is not fixed by this test.
        tap(main, SettingsHelpFragment.TutorialTagless.class);
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.getDataString().endsWith("/tutorial/siegellose-kontrolle"));
        tap(main, SettingsHelpFragment.TutorialTag.class);
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().endsWith("/tutorial/siegel-kontrolle"));

        tap(main, SettingsHelpFragment.ContactSupport.class);
        Spinner topics = main.findViewById(R.id.spinnerTheme);
        // The spinner is opened and the looper idled before its entries are counted, and 6 entries
        // are expected.
        topics.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, topics.getAdapter().getCount());
        // With nothing selected the form rejects the topic, as the next test shows, so index 3 is
        // chosen. Its text must come back in the ticket subject as supportTheme4, the fourth topic
        // string.
        topics.setSelection(3);
        type(main, R.id.question, "Wie ändere ich meine PIN?");
        click(main, R.id.sendBtn);
        // The send has not finished when click returns, so the test polls until the backend has
        // recorded a ticket and then reads the first one.
        waitFor(() -> !backend.posted("ticket").isEmpty());
        JsonObject ticket = backend.posted("ticket").get(0);
        assertEquals(main.getString(R.string.supportTheme4), ticket.get("subject").getAsString());
        assertEquals("Wie ändere ich meine PIN?", ticket.get("message").getAsString());
        assertEquals(DRIVER, ticket.get("email").getAsString());

        // The success dialog shows only after a delayed post, so each poll advances the main
        // looper's clock by 200 ms. Once the dialog shows, the bottom navigation must be back on
        // the checkup tab.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return dialog() != null && dialog().isShowing();
        });
        assertEquals(main.getString(R.string.msgBoxSupportSentText), shadowOf(dialog()).getMessage().toString());
        assertEquals(R.id.navigation_checkup, ((BottomNavigationView) main.findViewById(R.id.nav_view)).getSelectedItemId());
    }

    @Test
    public void contactFormNeedsTopicAndQuestion() throws Exception {
        // The question is filled but no topic is chosen, so the send must give the spinner its
        // error background.
        MainActivity main = openContact();
        type(main, R.id.question, "Frage");
        click(main, R.id.sendBtn);
        Spinner topics = main.findViewById(R.id.spinnerTheme);
        assertEquals(R.drawable.bg_spinner_error, shadowOf(topics.getBackground()).getCreatedFromResId());

        topics.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        topics.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Now the topic is valid and the question is empty. The question gets the red border, and
        // the spinner must be back on its normal background, so the earlier error does not stick.
        type(main, R.id.question, "");
        click(main, R.id.sendBtn);
        assertEquals(R.drawable.bg_red_border_rounded, shadowOf(main.findViewById(R.id.question).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.bg_spinner, shadowOf(topics.getBackground()).getCreatedFromResId());
        // Two seconds of looper time let any delayed send run, and the backend must still hold no
        // ticket.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(backend.posted("ticket").isEmpty());
    }

    /** The tagless hint dialog's support button (shown from the debugging menu) lands on Help > Contact, once. */
    @Test
    public void hintSupportButtonLandsOnContactAndBackStaysOnHelp() throws Exception {
        // The hint is opened from the checker's debugging menu. Its support button's intent is
        // captured rather than followed.
        MainActivity main = openOptions("checker@org1.example", "Prüfer#2024ok");
        tap(main, SettingsRootFragment.Debugging.class);
        tap(main, com.mimenix.driverscheck.UI.Main.MenuUI.Settings.Debugging.SettingsDebuggingFragment.HintControlScreens.class);
        androidx.fragment.app.DialogFragment hint = (androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("CheckupHintDialog");
        hint.getDialog().findViewById(R.id.supportBtn).performClick();
        Intent support = shadowOf(main).getNextStartedActivity();

        // The captured intent becomes the launch intent of a new MainActivity, which must show the
        // contact form. Back from the form must remove it and show the help list.
        MainActivity landed = openMain("checker@org1.example", "Prüfer#2024ok", support);
        assertNotNull(landed.findViewById(R.id.question));
        click(landed, R.id.backHelp);
        assertNull(landed.findViewById(R.id.question));
        assertNotNull(landed.findViewById(R.id.optionsListHelp));
    }
}
