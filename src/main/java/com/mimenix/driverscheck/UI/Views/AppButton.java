/*
 * Button that takes its text size and typeface from the custom view_style attributes when it is
 * inflated from XML, turning the style number into a bundled Open Sans face through Font.getFont;
 * a button built with only a Context reads no attributes and keeps the theme's defaults.
 */
package com.mimenix.driverscheck.UI.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.mimenix.driverscheck.R;

public class AppButton extends AppCompatButton {
    public AppButton(Context context) {
        super(context);
    }

    public AppButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.applyAttributes(context, attrs);
    }

    public AppButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        // Both default-style arguments are 0, so the defStyleAttr passed to the three-argument
        // constructor plays no part in reading these two values.
        final TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.view_style, 0, 0);
        try {
            // A missing textSizeValue falls back to 12, and a missing typefaceStyle falls back to
            // 0, which Font maps to the regular face.
            final Integer textSize = attributes.getInteger(R.styleable.view_style_textSizeValue, 12);
            final Integer fontStyle = attributes.getInteger(R.styleable.view_style_typefaceStyle, 0);

            this.setTextSizeValue(textSize);
            this.setFont(context, fontStyle);
        } finally {
            // Recycling in finally hands the TypedArray back even when loading the font asset
            // throws.
            attributes.recycle();
        }
    }

    private void setTextSizeValue(final Integer textSize) {
        this.setTextSize(textSize);
    }

    private void setFont(final Context context, final Integer fontStyle) {
        this.setTypeface(Font.getFont(context, fontStyle));
    }
}
