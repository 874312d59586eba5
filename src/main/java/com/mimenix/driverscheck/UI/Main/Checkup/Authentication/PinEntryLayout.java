package com.mimenix.driverscheck.UI.Main.Checkup.Authentication;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

/**
 * Used to intercept the keyboard back button and return to the previous activity correctly (without
 * getting into Login)
 */
public class PinEntryLayout extends RelativeLayout {
    /**
     * Static, set by PinEntryActivity.onCreate.
     */
    private static Activity mActivity;

    public PinEntryLayout(Context context) {
        super(context);
    }

    public PinEntryLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinEntryLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the current instance of the activity to close it when handling the back button on the
     * keyboard
     *
     * @param activity Current PinEntryActivity instance
     */
    public static void setActivity(Activity activity) {
        mActivity = activity;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (mActivity != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                getKeyDispatcherState() != null) {
            // Only the first ACTION_DOWN is consumed, so repeats and ACTION_UP go to the default
            // handling.
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    event.getRepeatCount() == 0) {
                mActivity.onBackPressed();
                return true;
            }
        }

        return super.dispatchKeyEventPreIme(event);
    }
}
