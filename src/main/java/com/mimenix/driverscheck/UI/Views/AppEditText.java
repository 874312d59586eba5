/*
 * Text field that styles itself from view_style at inflation: the integer textSizeValue becomes
 * its text size, and typefaceStyle picks an Open Sans file through Font.getFont. Fields created in
 * code with just a Context skip this step.
 */
package com.mimenix.driverscheck.UI.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.mimenix.driverscheck.R;

public class AppEditText extends AppCompatEditText {

    public AppEditText(Context context) {
        super(context);
    }

    public AppEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.applyAttributes(context, attrs);
    }

    public AppEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        // Passing 0 for both default-style arguments means the constructor's defStyleAttr is not
        // consulted for these attributes.
        final TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.view_style, 0, 0);
        try {
            final Integer textSize = attributes.getInteger(R.styleable.view_style_textSizeValue, 12);
            // An absent typefaceStyle gives 0, which falls to the default branch in Font and loads
            // the regular face.
            final Integer fontStyle = attributes.getInteger(R.styleable.view_style_typefaceStyle, 0);

            this.setTextSizeValue(textSize);
            this.setFont(context, fontStyle);
        } finally {
            // The finally block makes sure the TypedArray is recycled even if Font.getFont fails
            // to open its asset.
            attributes.recycle();
        }
    }

    private void setTextSizeValue(final Integer textSize) {
        // The Integer is unboxed and widened to float, and setTextSize(float) reads it as scaled
        // pixels, so the default 12 means 12sp.
        this.setTextSize(textSize);
    }

    private void setFont(final Context context, final Integer fontStyle) {
        this.setTypeface(Font.getFont(context, fontStyle));
    }
}
