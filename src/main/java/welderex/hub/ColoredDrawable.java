/*
 * An abstract drawable that paints its content with one anti-aliased Paint. The paint's color is
 * the base color with its alpha scaled by the drawable's own alpha. setBaseColor and setAlpha
 * recompute this cached color, and onDraw loads it into the paint before passing the paint to
 * drawContent. The default base color is opaque white.
 */
package welderex.hub;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;

public abstract class ColoredDrawable extends BaseDrawable {
    private Paint paint;
    private int baseColor;
    private int alphaColor;

    public ColoredDrawable() {
        // setBaseColor runs before paint exists. This works because updateAlphaColor only writes
        // alphaColor and never touches paint.
        setBaseColor(0xffffffff);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(alphaColor);
    }

    private void updateAlphaColor() {
        int alpha = getAlpha();   //alpha for this drawable.
        // alpha + (alpha >> 7) maps 0..255 onto 0..256, so 255 keeps the base alpha. A base alpha
        // of 0xff with alpha 255 gives 255*256>>8 = 255; with alpha 128 it gives 255*129>>8 = 128.
        int sAlpha = (baseColor >>> 24)   // alpha
                 * (alpha + (alpha >> 7)) >> 8 << 24;
        // Shifting left and then unsigned right by 8 clears the alpha byte and keeps the RGB bits.
        int sColor = baseColor << 8 >>> 8;   //color
        alphaColor = sAlpha | sColor;
    }

    public abstract void drawContent(Canvas canvas,Paint paint);

    @Override
    protected final void onDraw(Canvas canvas) {
        paint.setColor(alphaColor);
        drawContent(canvas,paint);
    }
    @Override
    public void setAlpha(int alpha) {
        super.setAlpha(alpha);
        updateAlphaColor();
    }

    public int getAlphaColor() {
        return alphaColor;
    }

    @Override
    public int getBaseColor() {
        return baseColor;
    }

    @Override
    public void setBaseColor(int baseColor) {
        this.baseColor = baseColor;
        updateAlphaColor();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }
}
