// Stand-in for the loading-button library's CircularProgressButton: no morphing animation; while
// loading it is disabled and blank, when done it shows the bitmap on the fill colour, and revert
// restores the saved look.
package br.com.simplepass.loadingbutton.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class CircularProgressButton extends AppCompatButton {

    private boolean m_saved;
    private CharSequence m_initialText;
    private Drawable m_initialBackground;

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Records the text and background that revertAnimation restores.
     */
    public void saveInitialState() {
        m_saved = true;
        m_initialText = getText();
        m_initialBackground = getBackground();
    }

    public void startAnimation() {
        if (!m_saved)
            saveInitialState();
        setEnabled(false);
        setText("");
    }

    public void doneLoadingAnimation(int fillColor, Bitmap bitmap) {
        if (!m_saved)
            saveInitialState();
        setEnabled(false);
        setText("");
        setBackgroundColor(fillColor);
        setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(getResources(), bitmap), null, null);
    }

    public void revertAnimation() {
        if (m_saved) {
            setText(m_initialText);
            setBackground(m_initialBackground);
        }
        setCompoundDrawables(null, null, null, null);
        setEnabled(true);
    }

    /**
     * Reverts at once and then calls onAnimationEndListener.
     */
    public void revertAnimation(Function0<Unit> onAnimationEndListener) {
        revertAnimation();
        onAnimationEndListener.invoke();
    }
}
