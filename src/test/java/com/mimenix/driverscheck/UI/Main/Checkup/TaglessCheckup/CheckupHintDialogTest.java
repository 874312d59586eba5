/*
 * Drives the tagless scan screen under Robolectric with rendered card frames and simulated
 * main-looper time, and checks which hint dialog it shows. Helpers find the dialog fragment under
 * the tag "CheckupHintDialog", read its headline, advance the looper clock and tap its continue
 * button. Each test logs in, opens the scanner through TaglessCheckupActivityTest.openScanner,
 * feeds frames, lets simulated seconds pass and compares headlines with string resources. Because
 * the clock is simulated, idle calls stand in for real waiting, so the screen's timers fire at
 * once.
 */
package com.mimenix.driverscheck.UI.Main.Checkup.TaglessCheckup;

import static com.mimenix.driverscheck.CameraFrames.card;
import static com.mimenix.driverscheck.CameraFrames.feed;
import static com.mimenix.driverscheck.CameraFrames.rgba;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.mimenix.driverscheck.BackendTestBase;
import com.mimenix.driverscheck.CameraFrames;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.time.Duration;

/** J29: the scan screen's hint dialogs. */
public class CheckupHintDialogTest extends BackendTestBase {

    /**
     * Null while no fragment carries this tag, which the assertNull checks rely on; headline and
     * dismiss both start from this lookup.
     */
    static DialogFragment hintDialog(TaglessCheckupMethod.TaglessCheckupActivity scan) {
        return (DialogFragment) scan.getSupportFragmentManager().findFragmentByTag("CheckupHintDialog");
    }

    static String headline(TaglessCheckupMethod.TaglessCheckupActivity scan) {
        DialogFragment d = hintDialog(scan);
        // Returning null when no dialog is up lets an assertEquals against a header fail with a
        // message instead of a NullPointerException.
        return d == null ? null : ((TextView) d.getDialog().findViewById(R.id.headline)).getText().toString();
    }

    static void idle(int seconds) {
        // Runs every main-looper task due within the given seconds on Robolectric's paused clock,
        // so the screen's timers fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static void dismiss(TaglessCheckupMethod.TaglessCheckupActivity scan) {
        // Throws if no dialog is shown; the idle that follows lets the dismissal and anything it
        // posts run before the next assertion.
        hintDialog(scan).getDialog().findViewById(R.id.continueBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Environment on the front, twice on the back, then support, whose button opens Help > Contact. */
    @Test
    public void environmentThenSupportLeadsToContact() throws Exception {
        login("driver@org1.example", "Fahrerin#2024");
        TaglessCheckupMethod.TaglessCheckupActivity scan = TaglessCheckupActivityTest.openScanner();
        feed(scan, rgba(card("FUHRERSCHEIN")));          // a card, but no number read
        // Fifteen simulated seconds without a number first bring the distance hint on the screen;
        // another fifteen bring the environment dialog.
        idle(15);
        assertEquals(scan.getString(R.string.distanceHint), TaglessCheckupActivityTest.hint(scan));
        idle(15);
        assertEquals(scan.getString(R.string.dialogEnvironmentHeader), headline(scan));
        dismiss(scan);

        // Reading the number moves on; five simulated seconds later the turnover phase is over, as
        // the self-checkup test shows, and card frames without letters follow.
        feed(scan, rgba(card("F0250XY4581")));
        idle(5);
        feed(scan, rgba(card()));
        // On the back side, each 35 simulated seconds without progress bring the environment
        // dialog again; after two dismissals the third wait shows the support dialog instead.
        for (int i = 0; i < 2; i++) {
            idle(35);
            assertEquals(scan.getString(R.string.dialogEnvironmentHeader), headline(scan));
            dismiss(scan);
        }
        feed(scan, rgba(card()));
        idle(35);
        assertEquals(scan.getString(R.string.dcSupport), headline(scan));

        // The support button's intent, given to MainActivity, must lead to the screen with the
        // send button; waitFor polls until that view exists.
        hintDialog(scan).getDialog().findViewById(R.id.supportBtn).performClick();
        Intent support = shadowOf(scan).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, support).setup().get();
        waitFor(() -> main.findViewById(R.id.sendBtn) != null);
    }

    /** A valid number of nobody: six frames are retried, the seventh shows it as unknown. */
    @Test
    public void unknownLicenceAfterTheCountedFrames() throws Exception {
        // Six reads of the same valid number show no dialog; the seventh shows the unknown-licence
        // header, with the number formatted into the description.
        login("checker@org1.example", "Prüfer#2024ok");
        TaglessCheckupMethod.TaglessCheckupActivity scan = TaglessCheckupActivityTest.openScanner();
        for (int i = 0; i < 6; i++) feed(scan, rgba(card("K7264MN3A62")));
        assertNull(hintDialog(scan));
        feed(scan, rgba(card("K7264MN3A62")));
        assertEquals(scan.getString(R.string.licenceUnknownHeader), headline(scan));
        TextView text = hintDialog(scan).getDialog().findViewById(R.id.description);
        assertEquals(scan.getString(R.string.licenceUnknownText, "K7264MN3A62"), text.getText().toString());
    }

    /** A frame without a card in the letters step loses tracking and restarts the back side; the fourth time, too fast. */
    @Test
    public void lostTrackingInTheLettersStepShowsTooFast() throws Exception {
        login("driver@org1.example", "Fahrerin#2024");
        TaglessCheckupMethod.TaglessCheckupActivity scan = TaglessCheckupActivityTest.openScanner();
        feed(scan, rgba(card("F0250XY4581")));
        scan.findViewById(R.id.turnoverBtn).performClick();
        // Each round: two card frames reach the letters step, then a frame without a card; no
        // dialog after three rounds, the too-fast dialog after the fourth.
        for (int i = 0; i < 4; i++) {
            assertNull(hintDialog(scan));
            feed(scan, rgba(card()));
            feed(scan, rgba(card()));                                  // the letters step
            // A fresh BufferedImage is all black, so there is no card in it.
            feed(scan, rgba(new BufferedImage(640, 400, BufferedImage.TYPE_INT_RGB)));   // blank
        }
        assertEquals(scan.getString(R.string.dialogTooFastHeader), headline(scan));
    }

    /** A shown hint is shown again when the screen is recreated, e.g. after a rotation. */
    @Test
    public void shownHintSurvivesRecreation() throws Exception {
        // As in openScanner, CameraFrames.noCamera runs before the screen is built; setDialog is
        // then called directly instead of reaching the dialog through frames.
        CameraFrames.noCamera();
        ActivityController<TaglessCheckupMethod.TaglessCheckupActivity> c =
                Robolectric.buildActivity(TaglessCheckupMethod.TaglessCheckupActivity.class).setup();
        c.get().setDialog(Dialogs.DIALOG_SWIVEL_TOO_FAST);
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys and rebuilds the activity; c.get() now returns the new instance, whose
        // fragment manager must hold the restored dialog.
        c.recreate();
        assertEquals(c.get().getString(R.string.dialogTooFastHeader), headline(c.get()));
        dismiss(c.get());
    }
}
