// Stand-in for CameraX (androidx.camera:camera-view), which Maven Central does not serve. Binding
// to a lifecycle opens no camera here.
package androidx.camera.view;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;

public final class LifecycleCameraController extends CameraController {
    public LifecycleCameraController(Context context) {
        super(context);
    }

    public void bindToLifecycle(LifecycleOwner lifecycleOwner) {
    }

    public void unbind() {
    }
}
