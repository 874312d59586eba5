package com.mimenix.driverscheck.UI.Main.MenuUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.mimenix.driverscheck.Entity.User;
import com.mimenix.driverscheck.R;
import com.mimenix.driverscheck.UI.Main.Checkup.PermissionActivity;
import com.mimenix.driverscheck.UI.Main.Checkup.TagCheckupMethod;
import com.mimenix.driverscheck.UI.Main.Checkup.UnifiedCheckupDetailsActivity;
import com.mimenix.driverscheck.UI.Main.MainActivity;
import com.mimenix.driverscheck.UI.Main.MainScreenTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

/** J14-J17: the tabs of the main screen, each opened by its bottom-navigation item. */
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class MainTabsTest extends MainScreenTestBase {

    private static MainActivity openTab(int tab) {
        MainActivity main = openMain();
        main.findViewById(tab).performClick();
        waitFor(() -> true);
        return main;
    }

    /** The i-th row of a list, as its adapter makes it (after the header spacers). */
    private static View row(MainActivity main, int i) {
        ListView list = main.findViewById(R.id.checkupList);
        return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** J14: a driver with licence number and tag gets both self-checkup tiles; a tile opens the method's details. */
    @Test
    public void checkupTabTileOpensDetails() throws Exception {
        login("driver@org1.example", "Fahrerin#2024");
        MainActivity main = openTab(R.id.navigation_checkup);
        ListView list = main.findViewById(R.id.checkupList);
        assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        assertEquals(main.getString(R.string.taglessTitle), text(row(main, 0), R.id.header));
        View tag = row(main, 1);
        assertEquals(main.getString(R.string.tagTitle), text(tag, R.id.header));
        tag.findViewById(R.id.containerLayout).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(UnifiedCheckupDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(UnifiedCheckupDetailsActivity.s_currentCheckupMethod instanceof TagCheckupMethod);
    }

    /** The banner: VW beats all, then "always allowed", then "required" (with or without date), else "none". */
    @Test
    public void bannerFollowsUserState() throws Exception {
        User u = login("driver@org1.example", "Fahrerin#2024"); // checkup required, next 2024-04-30
        String name = "Doris Fahrer";
        int orange = ContextCompat.getColor(RuntimeEnvironment.getApplication(), R.color.dcorgange);
        int gray = ContextCompat.getColor(RuntimeEnvironment.getApplication(), R.color.headerGray);
        Locale.setDefault(Locale.GERMANY);
        try {
            assertBanner(openTab(R.id.navigation_checkup), R.string.checkupSubHeader_checkup, orange, name, "30.04.2024");
        } finally {
            Locale.setDefault(Locale.US);
        }
        assertBanner(openTab(R.id.navigation_checkup), R.string.checkupSubHeader_checkup, orange, name, "2024-04-30");
        u.setNextCheckupDate(null);
        assertBanner(openTab(R.id.navigation_checkup), R.string.checkupSubHeader_checkup_general, orange, name);
        u.setCheckupAlwaysAllowed(true);
        assertBanner(openTab(R.id.navigation_checkup), R.string.checkupSubHeader_neutral, gray, name);
        u.setAppCiFlag(1);
        assertEquals("", text(openTab(R.id.navigation_checkup).getWindow().getDecorView(), R.id.subHeader));
        u.setAppCiFlag(0);
        u.setCheckupAlwaysAllowed(false);
        u.setCheckupRequired(false);
        assertBanner(openTab(R.id.navigation_checkup), R.string.checkupSubHeader_noCheckup, gray, name);
    }

    private static void assertBanner(MainActivity main, int text, int colour, Object... args) {
        assertEquals(main.getString(text, args), text(main.findViewById(R.id.banner), R.id.subHeader));
        assertEquals(colour, ((CardView) main.findViewById(R.id.banner)).getCardBackgroundColor().getDefaultColor());
    }

    /** J15: the assignment tab offers tagless then tag assignment; a tile starts its method through the camera gate. */
    @Test
    public void assignmentTabTileStartsMethod() throws Exception {
        login("checker@org1.example", "Prüfer#2024ok");
        MainActivity main = openTab(R.id.navigation_assignment);
        assertEquals(main.getString(R.string.tagAssignmentTitle), text(row(main, 1), R.id.header));
        View tagless = row(main, 0);
        assertEquals(main.getString(R.string.taglessAssignmentTitle), text(tagless, R.id.header));
        tagless.findViewById(R.id.containerLayout).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Tagless_assignment", next.getStringExtra("activityName"));
    }

    /** J16: name, licence number and tag number from /licenses/getDetails; a 401 on that call shows the session dialog. */
    @Test
    public void userTabShowsLicenceDetailsOrSessionDialog() throws Exception {
        login("driver@org1.example", "Fahrerin#2024");
        MainActivity main = openTab(R.id.navigation_user);
        waitForDelayed(() -> text(main.getWindow().getDecorView(), R.id.licenseId).equals("F0250XY4581"));
        assertEquals("Doris Fahrer", text(main.getWindow().getDecorView(), R.id.username));
        assertEquals("5001", text(main.getWindow().getDecorView(), R.id.tagId));

        backend.expireSessions();
        openTab(R.id.navigation_user);
        // The info box of the start may show first: wait for the session dialog after it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && main.getString(R.string.msgBoxSessionTimeout).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    /** J17: the history lists the checkups newest first, foreign or self with checker and date; none gives the empty view. */
    @Test
    public void historyTabListsCheckupsOrEmptyView() throws Exception {
        login("driver@org1.example", "Fahrerin#2024");
        MainActivity main = openTab(R.id.navigation_history);
        ListView list = main.findViewById(R.id.checkupList);
        waitFor(() -> list.getAdapter().getCount() == 2);
        View foreign = row(main, 0);
        assertEquals(main.getString(R.string.foreignCheckup), text(foreign, R.id.checkupTypeDescription));
        assertEquals(main.getString(R.string.checkerFormat, "Karl Kontrolle"), text(foreign, R.id.checkerName));
        assertEquals("30.10.2023 09:15", text(foreign, R.id.checkupDate));
        assertEquals(main.getString(R.string.selfCheckup), text(row(main, 1), R.id.checkupTypeDescription));

        login("checker@org1.example", "Prüfer#2024ok");
        MainActivity empty = openTab(R.id.navigation_history);
        waitFor(() -> empty.findViewById(R.id.textViewIfListIsEmpty).getVisibility() == View.VISIBLE);
    }

    /** A single tile leaves room for both spacers: each is a view of its own in the laid-out list. */
    @Test
    public void checkupTabWithOneTileLaysOutBothSpacers() throws Exception {
        login("driver@org1.example", "Fahrerin#2024").setTagContent("");
        MainActivity main = openTab(R.id.navigation_checkup);
        ListView list = main.findViewById(R.id.checkupList);
        assertEquals(3, list.getChildCount());
        assertNotSame(list.getChildAt(0), list.getChildAt(2));
    }
}
