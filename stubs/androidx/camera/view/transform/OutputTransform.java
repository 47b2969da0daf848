// Stand-in for CameraX (androidx.camera:camera-view), which Maven Central does not serve: an
// output's coordinate system, as a matrix from the output's pixels to the normalized square
// (-1, -1)..(1, 1), and the output's size.
package androidx.camera.view.transform;

import android.graphics.Matrix;
import android.util.Size;

public final class OutputTransform {
    private final Matrix matrix;
    private final Size viewPortSize;

    public OutputTransform(Matrix matrix, Size viewPortSize) {
        this.matrix = matrix;
        this.viewPortSize = viewPortSize;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public Size getViewPortSize() {
        return viewPortSize;
    }
}
