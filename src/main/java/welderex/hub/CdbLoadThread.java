package welderex.hub;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

import kotlin.Unit;

/**
 * Loads the word-database packages (词库包) that ship in the assets: installs each into the app's
 * storage (LexiconLoader), off the main thread. The callbacks come on the main thread: progress after
 * each package, then success or failure, then finished.
 */
public class CdbLoadThread extends Thread {

    public interface Callback {
        void onCdbLoadSuccess();

        void onCdbLoadProgress();

        void onCdbLoadFailed();

        void onCdbLoadFinished();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Callback callback;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        boolean loaded;
        try {
            LexiconLoader.INSTANCE.decompressAssetsLexicons(null, (done, total) -> {
                post(Callback::onCdbLoadProgress);
                return Unit.INSTANCE;
            });
            loaded = true;
        } catch (Exception e) {
            Logger.error("CdbLoadThread", e);
            loaded = false;
        }
        post(loaded ? Callback::onCdbLoadSuccess : Callback::onCdbLoadFailed);
        post(Callback::onCdbLoadFinished);
    }

    private void post(final Consumer<Callback> call) {
        mainHandler.post(() -> {
            Callback c = callback;
            if (c != null) {
                call.accept(c);
            }
        });
    }
}
