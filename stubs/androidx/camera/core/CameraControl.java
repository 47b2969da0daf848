// Stand-in for CameraX (androidx.camera:camera-core), which Maven Central does not serve. No camera
// device is built here, so nothing implements it.
package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

public interface CameraControl {
    ListenableFuture<Void> setZoomRatio(float ratio);

    final class OperationCanceledException extends Exception {
        public OperationCanceledException(String message) {
            super(message);
        }
    }
}
