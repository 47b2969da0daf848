// Stand-in for CameraX (androidx.camera:camera-view), which Maven Central does not serve: maps
// points from one output's coordinates to another's through their normalized squares.
package androidx.camera.view.transform;

import android.graphics.Matrix;
import android.graphics.PointF;

public final class CoordinateTransform {
    private final Matrix matrix = new Matrix();

    public CoordinateTransform(OutputTransform source, OutputTransform target) {
        target.getMatrix().invert(matrix);
        matrix.preConcat(source.getMatrix());
    }

    public void mapPoint(PointF point) {
        float[] pts = {point.x, point.y};
        matrix.mapPoints(pts);
        point.set(pts[0], pts[1]);
    }
}
