package com.mimenix.driverscheck.UI.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * An on/off switch drawn as a track and a knob. setChecked changes the state silently; only a tap
 * toggles it and notifies the listener. An inactive switch is drawn grey and ignores taps.
 */
public class AppSwitchView extends View {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(AppSwitchView view, boolean isChecked);
    }

    private static final int COLOR_ON = Color.rgb(243, 146, 0);
    private static final int COLOR_OFF = Color.rgb(189, 189, 189);
    private static final int COLOR_INACTIVE = Color.rgb(230, 230, 230);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private boolean checked = false;
    private boolean active = true;
    private OnCheckedChangeListener listener;

    public AppSwitchView(Context context) {
        this(context, null);
    }

    public AppSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setActive(boolean active) {
        this.active = active;
        invalidate();
    }

    public boolean isActive() {
        return active;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (active) {
            setChecked(!checked);
            if (listener != null) {
                listener.onCheckedChanged(this, checked);
            }
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!active) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Defaults to 48 x 28 dp when the size is not fixed by the layout.
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (48 * density), widthMeasureSpec),
                resolveSize((int) (28 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // The track is at most twice as wide as high, centred; the knob sits at its left (off)
        // or right (on) end.
        float trackH = Math.min(h, w / 2f);
        float left = getPaddingLeft() + (w - 2 * trackH) / 2f;
        float top = getPaddingTop() + (h - trackH) / 2f;
        track.set(left, top, left + 2 * trackH, top + trackH);
        paint.setColor(!active ? COLOR_INACTIVE : checked ? COLOR_ON : COLOR_OFF);
        canvas.drawRoundRect(track, trackH / 2f, trackH / 2f, paint);
        float radius = trackH / 2f - trackH / 10f;
        float cx = checked ? track.right - trackH / 2f : track.left + trackH / 2f;
        paint.setColor(active ? Color.WHITE : COLOR_OFF);
        canvas.drawCircle(cx, track.centerY(), radius, paint);
    }
}
