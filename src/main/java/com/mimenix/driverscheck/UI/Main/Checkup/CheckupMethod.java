/*
 * Defines one checkup method: getters supply its background image, icon and texts, and
 * onTutorialCall and onCall launch its tutorial or the checkup itself.
 */
package com.mimenix.driverscheck.UI.Main.Checkup;

import android.content.Context;
import android.graphics.drawable.Drawable;

import systems.wg.iconify.IconDrawable;

public interface CheckupMethod {

    Drawable getImgBackground();

    IconDrawable getIcon();

    String getTitle();

    String getDescription();

    String getHints();

    void onTutorialCall(Context context);

    void onCall(Context context, boolean isDeepLinked);

    boolean hideTutorial();
}
