/*
 * Contract for a settings row: the icon and text the list adapters show.
 */
package com.mimenix.driverscheck.UI.Main.MenuUI.Settings;

import systems.wg.iconify.IconDrawable;

public interface SettingsMenuEntry {
    IconDrawable getIcon();
    String getDescription();
}
