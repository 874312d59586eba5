/*
 * Relaunches the checkup activity when the user removes the app's task and tells it which flow to
 * finalize. The static fields are read at that moment, so they must already hold the current
 * state.
 */
package com.mimenix.driverscheck.UI.VideoIdent;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mimenix.driverscheck.DeepLinkCheckupActivity;

/**
 * If the activity is killed while it is running, it is necessary to finalize the Video Ident
 */
public class RedirectionService extends Service {

    public static int errorCode = ErrorCode.INTERRUPT.getValue();
    public static boolean isTag;
    public static boolean isTagless;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Intent activity = new Intent(this.getBaseContext(), DeepLinkCheckupActivity.class);
        // isTag takes priority over isTagless, and with neither set the video ident extra is sent.
        if (isTag)
            activity.putExtra("isFinalizeTag", true);
        else if (isTagless)
            activity.putExtra("isFinalizeEu", true);

        else
            activity.putExtra("isFinalizeVideIdent", true);

        activity.putExtra("errorCode", errorCode);
        // A service is not an activity context, so it can only start an activity in a new task.
        activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(activity);
        this.stopSelf();
    }
}
