// Stand-in for the iconify library's IconDrawable: draws every icon as a filled circle in its
// colour (no font glyphs).
package systems.wg.iconify;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

public class IconDrawable extends Drawable {

    private static final int DEFAULT_SIZE_DP = 24;

    private final Context m_context;
    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int m_size;

    /**
     * The icon itself is not drawn: every icon is the same placeholder shape.
     */
    public IconDrawable(Context context, Icon icon) {
        // The icon argument is never read, so any icon, null included, is accepted. The iconify
        // library's constructor instead looks up the icon's font module and throws
        // IllegalStateException when none was registered through Iconify.with.
        m_context = context;
        m_paint.setColor(Color.BLACK);
        sizeDp(DEFAULT_SIZE_DP);
    }

    public IconDrawable colorRes(int colorRes) {
        m_paint.setColor(ContextCompat.getColor(m_context, colorRes));
        invalidateSelf();
        return this;
    }

    /**
     * Sets the size and the bounds, as setCompoundDrawables draws with the drawable's own bounds.
     */
    public IconDrawable sizeDp(int sizeDp) {
        m_size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeDp,
                m_context.getResources().getDisplayMetrics());
        setBounds(0, 0, m_size, m_size);
        invalidateSelf();
        return this;
    }

    public Bitmap toBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(m_size, m_size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        setBounds(0, 0, m_size, m_size);
        draw(canvas);
        return bitmap;
    }

    @Override
    public int getIntrinsicWidth() {
        return m_size;
    }

    @Override
    public int getIntrinsicHeight() {
        return m_size;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawCircle(getBounds().exactCenterX(), getBounds().exactCenterY(),
                Math.min(getBounds().width(), getBounds().height()) / 2f, m_paint);
    }

    @Override
    public void setAlpha(int alpha) {
        m_paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        m_paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
