/*
 * Dialog button listener whose onClick does nothing. It only keeps the checkup activity passed to
 * its constructor in a field.
 */
package com.mimenix.driverscheck.UI.Main.Checkup.TaglessCheckup;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
    final TaglessCheckupMethod.TaglessCheckupActivity activity;

    NoOpClickListener(TaglessCheckupMethod.TaglessCheckupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {}
}
