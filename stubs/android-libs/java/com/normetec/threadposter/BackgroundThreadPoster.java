// Stand-in for the threadposter library's BackgroundThreadPoster: runs posted work off the UI thread.
package com.normetec.threadposter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundThreadPoster {

    // One pool for every poster; daemon threads so they never keep the process alive.
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "BackgroundThreadPoster");
        thread.setDaemon(true);
        return thread;
    });

    public void post(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
