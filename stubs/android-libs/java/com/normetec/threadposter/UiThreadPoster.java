// Stand-in for the threadposter library's UiThreadPoster: runs posted work on the main looper.
package com.normetec.threadposter;

import android.os.Handler;
import android.os.Looper;

public class UiThreadPoster {

    private final Handler m_handler = new Handler(Looper.getMainLooper());

    public void post(Runnable runnable) {
        m_handler.post(runnable);
    }
}
