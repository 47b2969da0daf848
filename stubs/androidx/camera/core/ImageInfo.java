// Stand-in for CameraX (androidx.camera:camera-core), which Maven Central does not serve.
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
