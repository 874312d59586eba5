package com.mimenix.driverscheck.UI.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.mimenix.driverscheck.Entity.User;
import com.mimenix.driverscheck.Networking.Repository;
import com.mimenix.driverscheck.UI.Login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;

/**
 * J13. ProcessLifecycleOwner is a JVM-wide singleton bound to the first Application, so this class
 * runs alone in its own fork (pom: execution auto-logout). The logout timer is a java.util.Timer on
 * real time: the test reads the pending task and its due time from it and runs it itself.
 */
public class AutoLogoutTest extends MainScreenTestBase {

    private static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The logout timer MainActivity's background listener holds, or null. */
    private static Timer logoutTimer(MainActivity main) throws Exception {
        return (Timer) field(field(field(main, "lifeCycleObserver"), "backgroundListener"), "timer");
    }

    private static void toBackground(ActivityController<MainActivity> c) {
        c.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // ProcessLifecycleOwner waits 700 ms
    }

    @Test
    public void logsOutTwoMinutesAfterGoingToBackground() throws Exception {
        Robolectric.setupContentProvider(InitializationProvider.class, "com.mimenix.driverscheck.androidx-startup");
        login("driver@org1.example", "Fahrerin#2024");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();

        toBackground(c);
        Timer first = logoutTimer(main);
        assertNotNull(first);
        c.restart().resume(); // back within two minutes: cancelled
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(logoutTimer(main));
        assertNull(((Object[]) field(field(first, "queue"), "queue"))[1]);

        toBackground(c);
        Object queue = field(logoutTimer(main), "queue");
        TimerTask task = (TimerTask) ((Object[]) field(queue, "queue"))[1];
        long due = (long) field(task, "nextExecutionTime") - System.currentTimeMillis();
        assertTrue("due in " + due, due > 115000 && due <= 120000);
        logoutTimer(main).cancel();
        Thread timerThread = new Thread(task);
        timerThread.start();
        timerThread.join();

        assertNull(User.getAppUser());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // POST logout ended the session: the old token now gets 401.
        Repository repo = Repository.getInstance();
        waitFor(() -> {
            try {
                repo.getCheckupRequired(102);
            } catch (Exception ignored) {
            }
            return repo.isTokenInvalid();
        });
    }
}
