// Stand-in for the loadingbutton library's LoadingButton: a plain button that is disabled while
// loading (its text stays; no spinner is drawn).
package com.kusu.loadingbutton;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class LoadingButton extends AppCompatButton {

    public LoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showLoading() {
        setEnabled(false);
    }

    public void hideLoading() {
        setEnabled(true);
    }
}
