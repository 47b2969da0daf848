// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart v2), which no registry serves
// here, with the members the chart helpers call under the names they call them. Stands for
// Transformer: maps chart values to pixels.
package welderex.hub;

import android.graphics.Matrix;

public class ChartTransformerBase {
    private final Matrix valueToPixel = new Matrix();

    /** Maps the (x, y) value pairs in pts to pixels, in place (pointValuesToPixel). */
    public void valuesToPixels(float[] pts) {
        valueToPixel.mapPoints(pts);
    }
}
