package com.mimenix.driverscheck.UI.Main.MenuUI;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.mimenix.driverscheck.BackendTestBase;
import com.mimenix.driverscheck.UI.Main.MainActivity;
import com.mimenix.driverscheck.UI.Main.MenuUI.Settings.SettingsMenuEntryView;
import com.mimenix.driverscheck.Utility.AesEncryptionManager;
import com.mimenix.driverscheck.Utility.SecureSharedPreferences;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen on its options tab, for a user logged in at the stand-in as LoginActivity does it. */
public abstract class SettingsTestBase extends BackendTestBase {
    protected static final String DRIVER = "driver@org1.example", DRIVER_PW = "Fahrerin#2024";

    protected static SharedPreferences prefs(String name) {
        return SecureSharedPreferences.getInstance(ApplicationProvider.getApplicationContext(), name);
    }

    /** Logs in, sets the app user and the saved login, and opens MainActivity with the given extras. */
    protected MainActivity openMain(String email, String password, Intent intent) throws Exception {
        login(email, password);
        prefs("Settings").edit().putBoolean("saveLogin", true).putString("username", email)
                .putString("password", AesEncryptionManager.encrypt(password)).commit();
        MainActivity.updateBugsInfoSeen = true; // the stand-in's info box is another job's
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    protected MainActivity openOptions(String email, String password) throws Exception {
        return openMain(email, password, new Intent(ApplicationProvider.getApplicationContext(), MainActivity.class).putExtra("currentFragment", 5));
    }

    /** Taps the settings row whose entry is of this class. */
    protected static void tap(MainActivity main, Class<?> entry) {
        View row = find(main.getWindow().getDecorView(), entry);
        ListView list = row == null ? list(main.getWindow().getDecorView()) : null;
        for (int i = 0; row == null && list != null && i < list.getCount(); i++) {
            list.setSelection(i); // rows below the screen are only made when scrolled to
            shadowOf(Looper.getMainLooper()).idle();
            row = find(list, entry);
        }
        assertNotNull("no row " + entry.getSimpleName(), row);
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static View find(View v, Class<?> entry) {
        if (v.getTag() instanceof SettingsMenuEntryView && entry.isInstance(((SettingsMenuEntryView) v.getTag()).entry)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), entry);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The last shown list: sub-screens are laid over the root list. */
    private static ListView list(View v) {
        ListView found = v instanceof ListView && v.isShown() ? (ListView) v : null;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView f = list(((ViewGroup) v).getChildAt(i));
            if (f != null) found = f;
        }
        return found;
    }

    protected static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(MainActivity main, int id, String text) {
        ((TextView) main.findViewById(id)).setText(text);
    }

    protected static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for a showing dialog with this message, then presses its button. */
    protected static void confirm(MainActivity main, int message, int button) {
        waitFor(() -> dialog() != null && dialog().isShowing()
                && main.getString(message).equals(shadowOf(dialog()).getMessage().toString()));
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
