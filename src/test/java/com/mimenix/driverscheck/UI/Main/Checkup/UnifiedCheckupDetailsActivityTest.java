/*
 * Drives the checkup details screen by setting its static s_currentCheckupMethod before building
 * it, then checks its texts, the skip switch stored per method and where the start button leads.
 * For the tag method the start goes to TipsCheckupActivity, whose button opens PermissionActivity
 * with an activityName extra; the tagless start goes straight to PermissionActivity. Because the
 * skip choice is stored, a later open of the same method finishes at once and starts the
 * permission screen. The last test checks that deep-linked details and tips screens leave the
 * process lifecycle's observer count as they found it.
 */
package com.mimenix.driverscheck.UI.Main.Checkup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Main.Checkup.TaglessCheckup.TaglessCheckupMethod;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J24: the details screen of a checkup method, as a checkup tile opens it. */
public class UnifiedCheckupDetailsActivityTest extends CheckupTestBase {

    /**
     * The screen reads its method from this static field, so it is set before build; it stays set
     * for later opens until overwritten.
     */
    private static UnifiedCheckupDetailsActivity open(CheckupMethod method) {
        UnifiedCheckupDetailsActivity.s_currentCheckupMethod = method;
        return Robolectric.buildActivity(UnifiedCheckupDetailsActivity.class).setup().get();
    }

    private static String text(UnifiedCheckupDetailsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void tagDetailsSkippedNextTimeAfterTipsScreen() {
        UnifiedCheckupDetailsActivity details = open(new TagCheckupMethod());
        assertEquals(details.getString(R.string.tagTitle), text(details, R.id.checkupMethodTitle));
        assertEquals(details.getString(R.string.tagDescription), text(details, R.id.checkupMethodDescription));
        assertEquals(details.getString(R.string.tagCheckupHints), text(details, R.id.checkupMethodHint));
        assertNotNull(((ImageView) details.findViewById(R.id.checkupMethodIcon)).getDrawable());

        // Ticking the switch before starting stores the skip for the tag method; starting then
        // opens the tips screen and finishes the details.
        details.findViewById(R.id.disableDetails).performClick();
        details.findViewById(R.id.checkupBtn).performClick();
        Intent tips = shadowOf(details).getNextStartedActivity();
        assertEquals(TipsCheckupActivity.class.getName(), tips.getComponent().getClassName());
        assertTrue(details.isFinishing());

        // The tips screen starts the scan through the camera gate.
        TipsCheckupActivity tipsScreen = Robolectric.buildActivity(TipsCheckupActivity.class, tips).setup().get();
        tipsScreen.findViewById(R.id.understoodBtn).performClick();
        Intent gate = shadowOf(tipsScreen).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), gate.getComponent().getClassName());
        assertEquals(PermissionActivity.ActivityType.TAG_CHECKUP, gate.getStringExtra("activityName"));

        // Next time the stored choice skips the details and calls the method at once.
        UnifiedCheckupDetailsActivity again = open(new TagCheckupMethod());
        assertTrue(again.isFinishing());
        assertEquals(PermissionActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void skipIsStoredPerMethodAndTutorialFollowsTheMethod() {
        UnifiedCheckupDetailsActivity tag = open(new TagCheckupMethod());
        // Stores the skip for the tag method only.
        tag.findViewById(R.id.disableDetails).performClick();
        tag.findViewById(R.id.checkupBtn).performClick();

        // Tagless has its own switch: still shown; its start goes straight to the camera gate.
        UnifiedCheckupDetailsActivity tagless = open(new TaglessCheckupMethod());
        // Still open: the tag method's stored choice does not carry over to tagless.
        assertTrue(!tagless.isFinishing());
        tagless.findViewById(R.id.tutorialBtn).performClick();
        // The tutorial opens as an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(tagless).getNextStartedActivity().getAction());
        tagless.findViewById(R.id.checkupBtn).performClick();
        Intent gate = shadowOf(tagless).getNextStartedActivity();
        assertEquals(PermissionActivity.ActivityType.TAGLESS_CHECKUP, gate.getStringExtra("activityName"));

        // An unticked switch is stored too, so the details keep showing.
        assertTrue(!open(new TaglessCheckupMethod()).isFinishing());

        // The visual method has no tutorial.
        UnifiedCheckupDetailsActivity visual = open(new VisualCheckupMethod());
        assertEquals(View.GONE, visual.findViewById(R.id.tutorialBtn).getVisibility());
    }

    @Test
    public void deepLinkedScreensStopObservingTheAppOnceDestroyed() {
        LifecycleRegistry app = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        int before = app.getObserverCount();
        UnifiedCheckupDetailsActivity.s_currentCheckupMethod = new TagCheckupMethod();
        Intent link = new Intent().putExtra("isDeepLinked", true);
        // Each screen is destroyed right after setup with the deep-link extra and must remove any
        // observer it added to the process lifecycle.
        Robolectric.buildActivity(UnifiedCheckupDetailsActivity.class, link).setup().destroy();
        Robolectric.buildActivity(TipsCheckupActivity.class, link).setup().destroy();
        assertEquals(before, app.getObserverCount());
    }
}
