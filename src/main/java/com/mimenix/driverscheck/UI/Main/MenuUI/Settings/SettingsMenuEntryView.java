package com.mimenix.driverscheck.UI.Main.MenuUI.Settings;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Row tag holding the row's views and its settings menu entry.
 */
public class SettingsMenuEntryView {
    public TextView optionDescription;
    public ImageView optionIcon;
    public Object entry;
}
