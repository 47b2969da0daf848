package welderex.hub;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import cn.telleto.android.digitize.imagecache.AsyncImageView;

import com.welderex.framework.api.WelderexAppStringApi;
import com.welderex.framework.base.AppBaseApplication;
import com.welderex.request.api.WelderexRequestClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetches images for web pages into a cache folder and reports the local file. A cached image is
 * reported at once; a fetch runs on a worker thread, which also calls the callback.
 */
public class ImageLoader {

    private static final String TAG = "ImageLoader";
    private static final String CACHE_DIR = "page_images";

    private static final ImageLoader instance = new ImageLoader();

    private final ExecutorService executor = Executors.newFixedThreadPool(2);

    public interface Callback {
        void onFailed(String imageId, String url);

        void onSuccess(String imageId, String url, String path);
    }

    public static ImageLoader getInstance() {
        return instance;
    }

    /**
     * The file is named after key, or after url when key is empty.
     */
    public void loadImage(final String imageId, final String url, String key, final Callback callback) {
        if (TextUtils.isEmpty(url)) {
            callback.onFailed(imageId, url);
            return;
        }
        File dir = new File(AppBaseApplication.Companion.getApplication().getCacheDir(), CACHE_DIR);
        final File file = new File(dir, WelderexAppStringApi.Companion.getMD5String(TextUtils.isEmpty(key) ? url : key));
        if (file.isFile()) {
            callback.onSuccess(imageId, url, file.getAbsolutePath());
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (fetch(url, file)) {
                    callback.onSuccess(imageId, url, file.getAbsolutePath());
                } else {
                    callback.onFailed(imageId, url);
                }
            }
        });
    }

    /**
     * The view's picture when it is cached already; otherwise null, and the picture is fetched and
     * set on the view when it arrives, unless the view has been given another url by then.
     */
    public Bitmap loadBitmap(final AsyncImageView view) {
        final String url = view.imageUrl;
        final Thread caller = Thread.currentThread();
        final Bitmap[] cached = new Bitmap[1];
        loadImage(url, url, null, new Callback() {
            @Override
            public void onFailed(String imageId, String url) {
            }

            @Override
            public void onSuccess(String imageId, final String url, String path) {
                final Bitmap bitmap = decode(path, view.reqWidth, view.reqHeight);
                if (Thread.currentThread() == caller) {
                    cached[0] = bitmap;
                    return;
                }
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null && TextUtils.equals(url, view.imageUrl)) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
        return cached[0];
    }

    /**
     * Decoded at the largest power-of-two reduction that stays at least reqWidth x reqHeight.
     */
    private static Bitmap decode(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (reqWidth > 0 && reqHeight > 0
                && options.outWidth / (sampleSize * 2) >= reqWidth
                && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Written to a temporary file first, so a broken fetch never leaves a cached image behind.
     */
    private boolean fetch(String url, File file) {
        File temp = new File(file.getPath() + "." + Thread.currentThread().getId() + ".tmp");
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory()) {
                dir.mkdirs();
            }
            Request request = new Request.Builder().url(url).build();
            try (Response response = WelderexRequestClient.Companion.getAppOkHttpClient().newCall(request).execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    throw new IOException("image fetch failed, http " + response.code());
                }
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
            }
            return temp.renameTo(file);
        } catch (Exception e) {
            Logger.error(TAG, e);
            temp.delete();
            return false;
        }
    }
}
