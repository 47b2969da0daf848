// Stand-in for CameraX (androidx.camera:camera-core), which Maven Central does not serve. No camera
// device is built here, so nothing implements it.
package androidx.camera.core;

import androidx.lifecycle.LiveData;

public interface CameraInfo {
    LiveData<ZoomState> getZoomState();

    boolean hasFlashUnit();
}
