// Stand-in for CameraX (androidx.camera:camera-view), which Maven Central does not serve: a plain
// view that holds its controller. It never shows a preview, so it has no output transform (null,
// as CameraX gives before the preview is ready).
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.camera.view.transform.OutputTransform;

public class PreviewView extends FrameLayout {
    private CameraController controller;

    public PreviewView(Context context) {
        super(context);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraController getController() {
        return controller;
    }

    public void setController(CameraController controller) {
        this.controller = controller;
    }

    public OutputTransform getOutputTransform() {
        return null;
    }
}
