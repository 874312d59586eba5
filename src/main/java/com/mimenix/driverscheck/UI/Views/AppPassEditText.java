/*
 * Plain edit text with no attribute styling, adding only a helper that sets left and right
 * compound drawables in one call.
 */
package com.mimenix.driverscheck.UI.Views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class AppPassEditText extends AppCompatEditText {
    public AppPassEditText(Context context) {
        super(context);
    }

    public AppPassEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppPassEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Parameters come right-first but are passed left-first; each drawable needs its bounds set
     * beforehand, and a null leaves that side empty.
     */
    public void setRightIcon(Drawable right,Drawable left) {
        this.setCompoundDrawables(left, null, right, null);
    }

}
