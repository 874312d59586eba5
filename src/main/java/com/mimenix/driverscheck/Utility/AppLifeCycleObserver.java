/*
 * Forwards app-wide foreground and background changes to a listener: the constructor registers an
 * observer on ProcessLifecycleOwner, whose ON_START is reported as onAppComesToForeground and
 * ON_STOP as onAppGoesToBackground, while other events are ignored.
 */
package com.mimenix.driverscheck.Utility;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.ProcessLifecycleOwner;

public class AppLifeCycleObserver {

    private BackgroundListener backgroundListener;

    public AppLifeCycleObserver(BackgroundListener listener) {
        this.backgroundListener = listener;
        observeAppLifecycle();
    }

    private void observeAppLifecycle() {
        // Each construction adds its own observer, and a null listener is allowed and simply
        // receives nothing.
        ProcessLifecycleOwner.get().getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_STOP) {
                // The app went to the background
                if (backgroundListener != null) {
                    backgroundListener.onAppGoesToBackground();
                }
            } else if (event == Lifecycle.Event.ON_START) {
                // The app came to the foreground
                if (backgroundListener != null) {
                    backgroundListener.onAppComesToForeground();
                }
            }
        });
    }

    public interface BackgroundListener {
        void onAppGoesToBackground();
        void onAppComesToForeground();
    }

}
