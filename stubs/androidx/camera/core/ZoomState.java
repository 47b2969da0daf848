// Stand-in for CameraX (androidx.camera:camera-core), which Maven Central does not serve.
package androidx.camera.core;

public interface ZoomState {
    float getZoomRatio();

    float getMinZoomRatio();

    float getMaxZoomRatio();
}
