package com.mimenix.driverscheck.Utility;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen size classes from the configuration, used to pick the large or small screen layouts.
 */
public final class Device {
    private Device() {
    }

    private static int screenSize(final Context context) {
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    /**
     * Large and extra large screens (tablets).
     */
    public static boolean hasLargeScreen(final Context context) {
        return screenSize(context) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean hasSmallScreen(final Context context) {
        return screenSize(context) == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }
}
