// Stand-in for CameraX (androidx.camera:camera-core), which Maven Central does not serve: the
// analyzer interface and the back-pressure constant the QR screen sets.
package androidx.camera.core;

public final class ImageAnalysis {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    private ImageAnalysis() {
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }
}
