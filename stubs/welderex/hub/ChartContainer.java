// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart v2), which no registry serves
// here, with the members the chart helpers call under the names they call them. Stands for
// ViewPortHandler: the content rectangle and the touch matrix (zoom and pan).
package welderex.hub;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;

public class ChartContainer {
    private final RectF content = new RectF();
    private final Matrix touchMatrix = new Matrix();
    private final float[] values = new float[9];

    public float contentLeft() {
        return content.left;
    }

    public float contentTop() {
        return content.top;
    }

    public float contentRight() {
        return content.right;
    }

    public float contentBottom() {
        return content.bottom;
    }

    public boolean isInBoundsX(float x) {
        return x >= content.left && x <= content.right;
    }

    /** The touch matrix scaled by (scaleX, scaleY); refresh applies it. */
    public Matrix zoom(float scaleX, float scaleY) {
        Matrix save = new Matrix(touchMatrix);
        save.postScale(scaleX, scaleY);
        return save;
    }

    /** The touch matrix moved so that the pixel point pts lands on the content's top left. */
    public Matrix translate(float[] pts) {
        Matrix save = new Matrix(touchMatrix);
        save.postTranslate(content.left - pts[0], content.top - pts[1]);
        return save;
    }

    public Matrix refresh(Matrix newMatrix, View chart, boolean invalidate) {
        touchMatrix.set(newMatrix);
        if (invalidate) {
            chart.invalidate();
        }
        return touchMatrix;
    }

    public float getScaleX() {
        touchMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public float getScaleY() {
        touchMatrix.getValues(values);
        return values[Matrix.MSCALE_Y];
    }
}
