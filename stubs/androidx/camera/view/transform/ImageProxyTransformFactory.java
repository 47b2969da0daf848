// Stand-in for CameraX (androidx.camera:camera-view), which Maven Central does not serve: the
// coordinate system of a frame, taken from its crop rect (or whole size) and, when asked, its
// rotation.
package androidx.camera.view.transform;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Size;

import androidx.camera.core.ImageProxy;

public final class ImageProxyTransformFactory {
    private boolean usingCropRect;
    private boolean usingRotationDegrees;

    public boolean isUsingCropRect() {
        return usingCropRect;
    }

    public void setUsingCropRect(boolean usingCropRect) {
        this.usingCropRect = usingCropRect;
    }

    public boolean isUsingRotationDegrees() {
        return usingRotationDegrees;
    }

    public void setUsingRotationDegrees(boolean usingRotationDegrees) {
        this.usingRotationDegrees = usingRotationDegrees;
    }

    public OutputTransform getOutputTransform(ImageProxy imageProxy) {
        Rect source = usingCropRect ? imageProxy.getCropRect()
                : new Rect(0, 0, imageProxy.getWidth(), imageProxy.getHeight());
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(source), new RectF(-1f, -1f, 1f, 1f), Matrix.ScaleToFit.FILL);
        if (usingRotationDegrees) {
            matrix.postRotate(imageProxy.getImageInfo().getRotationDegrees());
        }
        return new OutputTransform(matrix, new Size(source.width(), source.height()));
    }
}
