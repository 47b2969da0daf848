package welderex.hub;

import com.welderex.request.api.WelderexRequestClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads one file into a folder. download() blocks its thread; getProgress() and cancel() may
 * be called from other threads meanwhile. Progress reaches 100 only once the file is complete and
 * closed.
 */
public class ApkDownloader {

    private static final String TAG = "ApkDownloader";

    private volatile int progress = 0;
    private volatile boolean cancelled = false;
    private volatile Call call = null;

    /**
     * Ends with callback.onFinish() when the whole file was written, otherwise with onCancel().
     */
    public void download(DownloadCallback callback, String url, String dir, String fileName) {
        boolean finished = false;
        try {
            File file = new File(dir, fileName);
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory()) {
                parent.mkdirs();
            }
            Call newCall = WelderexRequestClient.Companion.getAppFileOkHttpClient()
                    .newCall(new Request.Builder().url(url).build());
            call = newCall;
            // A cancel that came before the call existed could not reach it.
            if (cancelled) {
                newCall.cancel();
            }
            try (Response response = newCall.execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    throw new IOException("download failed, http " + response.code());
                }
                long total = body.contentLength();
                long read = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        if (cancelled) {
                            throw new IOException("download cancelled");
                        }
                        out.write(buffer, 0, count);
                        read += count;
                        if (total > 0) {
                            progress = (int) Math.min(99, read * 100 / total);
                        }
                    }
                }
            }
            finished = !cancelled;
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        if (finished) {
            progress = 100;
            callback.onFinish();
        } else {
            callback.onCancel();
        }
    }

    /**
     * Percent done, 0 to 100.
     */
    public int getProgress() {
        return progress;
    }

    public void cancel() {
        cancelled = true;
        Call current = call;
        if (current != null) {
            current.cancel();
        }
    }
}
