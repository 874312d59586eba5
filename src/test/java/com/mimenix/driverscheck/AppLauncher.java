package com.mimenix.driverscheck;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mimenix.driverscheck.UI.Login.BootstrapActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start, as run.sh runs it: plays the host's part. The backend stand-in runs on 127.0.0.1, the
 * app starts from its launcher, each screen it opens is followed, and the screen reached is printed
 * with its visible texts. Not part of the test run (its name is no test name).
 */
public class AppLauncher extends BackendTestBase {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws ClassNotFoundException {
        Activity activity = Robolectric.buildActivity(BootstrapActivity.class).setup().get();
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            activity = Robolectric.buildActivity(screen, next).setup().get();
        }
        System.out.println("Screen reached: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
