package welderex.hub;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A Drawable that keeps its own alpha and base colour; a subclass draws itself in onDraw.
 */
public abstract class BaseDrawable extends Drawable {
    private int alpha = 255;

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public abstract int getBaseColor();

    public abstract void setBaseColor(int baseColor);

    protected abstract void onDraw(Canvas canvas);

    @Override
    public void draw(Canvas canvas) {
        onDraw(canvas);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
