// Stand-in for CameraX (androidx.camera:camera-view), which Maven Central does not serve. No camera
// device is built: the controller keeps the settings and the analyzer it is given, binds nothing,
// delivers no frames, and has no camera control or camera info (null, as CameraX gives before a
// camera is bound).
package androidx.camera.view;

import android.content.Context;
import android.util.Size;

import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public abstract class CameraController {
    public static final int IMAGE_CAPTURE = 1;
    public static final int IMAGE_ANALYSIS = 1 << 1;

    private CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
    private int enabledUseCases = IMAGE_CAPTURE | IMAGE_ANALYSIS;
    private OutputSize imageAnalysisTargetSize;
    private int imageAnalysisBackpressureStrategy = ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST;
    private Executor imageAnalysisBackgroundExecutor;
    private ImageAnalysis.Analyzer analyzer;
    private Executor analyzerExecutor;

    /**
     * The context is ignored here; the CameraX controller uses it to start initializing its camera
     * provider.
     */
    CameraController(Context context) {
    }

    public CameraSelector getCameraSelector() {
        return cameraSelector;
    }

    public void setCameraSelector(CameraSelector cameraSelector) {
        this.cameraSelector = cameraSelector;
    }

    /**
     * This only stores the flags; the CameraX controller also checks that it is on the main thread
     * and rebinds the use cases.
     */
    public void setEnabledUseCases(int useCaseFlags) {
        enabledUseCases = useCaseFlags;
    }

    public void setImageAnalysisTargetSize(OutputSize targetSize) {
        imageAnalysisTargetSize = targetSize;
    }

    public void setImageAnalysisBackpressureStrategy(int strategy) {
        imageAnalysisBackpressureStrategy = strategy;
    }

    public Executor getImageAnalysisBackgroundExecutor() {
        return imageAnalysisBackgroundExecutor;
    }

    public void setImageAnalysisBackgroundExecutor(Executor executor) {
        imageAnalysisBackgroundExecutor = executor;
    }

    public void setImageAnalysisAnalyzer(Executor executor, ImageAnalysis.Analyzer analyzer) {
        this.analyzerExecutor = executor;
        this.analyzer = analyzer;
    }

    public void clearImageAnalysisAnalyzer() {
        analyzerExecutor = null;
        analyzer = null;
    }

    public CameraControl getCameraControl() {
        return null;
    }

    public CameraInfo getCameraInfo() {
        return null;
    }

    /** Completes at once: there is no torch to switch. */
    public ListenableFuture<Void> enableTorch(boolean torchEnabled) {
        return new ListenableFuture<Void>() {
            @Override
            public void addListener(Runnable listener, Executor executor) {
                executor.execute(listener);
            }

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                return true;
            }

            @Override
            public Void get() {
                return null;
            }

            @Override
            public Void get(long timeout, TimeUnit unit) {
                return null;
            }
        };
    }

    public static final class OutputSize {
        private final Size resolution;

        public OutputSize(Size resolution) {
            this.resolution = resolution;
        }

        public Size getResolution() {
            return resolution;
        }
    }
}
