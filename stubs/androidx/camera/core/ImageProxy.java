// Stand-in for CameraX (androidx.camera:camera-core), which Maven Central does not serve: the frame
// interface with only the members the QR analyzer reads.
package androidx.camera.core;

import android.graphics.Rect;

import java.nio.ByteBuffer;

public interface ImageProxy extends AutoCloseable {
    @Override
    void close();

    Rect getCropRect();

    int getFormat();

    int getWidth();

    int getHeight();

    PlaneProxy[] getPlanes();

    ImageInfo getImageInfo();

    interface PlaneProxy {
        int getRowStride();

        int getPixelStride();

        ByteBuffer getBuffer();
    }
}
