/*
 * Plays sounds and fills a local media cache, with two paths sharing cacheFile. On the play path,
 * playSound stops the current player, then builds a new MediaPlayer on the cached file if one
 * exists or on the URL, and prepares it asynchronously. Each player callback first checks that its
 * player is still the current one. On the fetch path, load returns a MediaRequest whose into
 * queues work on one background thread shared by all instances; that work downloads the image and
 * audio files into the cache. player, playingIcon and playingKey are set together by playSound and
 * cleared together by stopPlaying.
 */
package cn.telleto.android.digitize.audio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.telleto.android.digitize.view.FontImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import welderex.hub.Logger;

/**
 * Plays pronunciations and fetches word media (images and audio) into a cache directory. One
 * sound plays at a time; a new one stops the previous. Playback needs authorization, otherwise the
 * audio listener is told and nothing plays.
 */
public class DigitAudio {

    private static final String TAG = "DigitAudio";
    private static final String CACHE_DIR = "digit_media";

    /**
     * The client and the executor are static, so every instance shares them. The executor has a
     * single thread, so all fetches run one after another, and two requests for the same URL never
     * write the same temp file at once.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Context context;
    /**
     * Used only to hand a decoded bitmap from the fetch thread to the main thread, where the view
     * is updated.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private MediaPlayer player;
    private FontImageView playingIcon;
    private String playingKey;
    /**
     * It starts false, so playSound only reports onAudioUnauthorized until setAuthorization(true)
     * is called.
     */
    private boolean authorization = false;
    private OnAudioPlayListener onAudioPlayListener;
    private WebAudioPlayListener webAudioPlayListener;

    public interface OnAudioPlayListener {
        void onAudioUnauthorized();
    }

    /**
     * Start and stop of each sound, keyed by the played URL, for pages that show playing state.
     */
    public interface WebAudioPlayListener {
        void onStartPlay(String key);

        void onStopPlay(String key);
    }

    public DigitAudio(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setAuthorization(boolean authorization) {
        this.authorization = authorization;
    }

    public void setOnAudioPlayListener(OnAudioPlayListener listener) {
        this.onAudioPlayListener = listener;
    }

    public void setWebAudioPlayListener(WebAudioPlayListener listener) {
        this.webAudioPlayListener = listener;
    }

    /**
     * @param icon shown selected while the sound plays; may be null
     * @param url  audio URL; a cached copy is played when one exists
     */
    public void playSound(FontImageView icon, String url) {
        // A null or empty URL returns here, before the authorization check, so the unauthorized
        // listener is not called for it.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (!authorization) {
            if (onAudioPlayListener != null) {
                onAudioPlayListener.onAudioUnauthorized();
            }
            return;
        }
        // The old sound is stopped first, so its icon is deselected and onStopPlay fires with the
        // old key before the fields below take the new sound.
        stopPlaying();

        File cached = cacheFile(url);
        // playSound never writes the cache; a cached copy exists only if a MediaRequest fetched
        // this exact URL earlier, because the file name comes from the URL.
        String source = cached.exists() ? cached.getAbsolutePath() : url;
        final MediaPlayer mediaPlayer = new MediaPlayer();
        // These fields are set before prepareAsync, so the callbacks' identity checks compare
        // against this player.
        player = mediaPlayer;
        playingIcon = icon;
        playingKey = url;
        try {
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            mediaPlayer.setDataSource(source);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // A later sound may already have replaced this player.
                    if (mp != player) {
                        return;
                    }
                    mp.start();
                    onStarted();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // A player that was already replaced was released by stopPlaying, so its late
                    // completion must not stop the newer sound.
                    if (mp == player) {
                        stopPlaying();
                    }
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Logger.d(TAG, "play error what=" + what + " extra=" + extra);
                    if (mp == player) {
                        stopPlaying();
                    }
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
            // This returns at once and playback begins in onPrepared. If any call above throws,
            // the catch clears the state through stopPlaying, which calls onStopPlay even though
            // onStartPlay never ran.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Logger.error(TAG, e);
            stopPlaying();
        }
    }

    /**
     * No audio URLs are given, so into fetches only the image.
     */
    public MediaRequest load(String url) {
        return new MediaRequest(url, null);
    }

    /**
     * Word media: the image URL, then the word, the media type and up to three audio URLs. The
     * audio files are fetched into the cache so a later playSound starts without waiting.
     */
    public MediaRequest load(String imgUrl, String key, String mediaType, String audioEnglish, String audioAmerica, String audioAll) {
        // The audio URLs are kept in this order; null or empty ones are skipped later by into.
        return new MediaRequest(imgUrl, new String[]{audioEnglish, audioAmerica, audioAll});
    }

    /**
     * Stops the current sound. The player is built again by the next playSound.
     */
    public void release() {
        // The executor is static, so fetches already queued keep running after release; the
        // listeners and authorization are kept as well.
        stopPlaying();
    }

    private void onStarted() {
        if (playingIcon != null) {
            playingIcon.setSelected(true);
        }
        if (webAudioPlayListener != null) {
            webAudioPlayListener.onStartPlay(playingKey);
        }
    }

    private void stopPlaying() {
        // The field is taken and cleared first, so a second call finds null and returns without
        // notifying listeners again.
        MediaPlayer mediaPlayer = player;
        player = null;
        if (mediaPlayer == null) {
            return;
        }
        try {
            mediaPlayer.reset();
            mediaPlayer.release();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        if (playingIcon != null) {
            playingIcon.setSelected(false);
            playingIcon = null;
        }
        String key = playingKey;
        playingKey = null;
        if (webAudioPlayListener != null) {
            webAudioPlayListener.onStopPlay(key);
        }
    }

    private File cacheFile(String url) {
        // The cache sits under the app's cache directory, which the system may clear; playSound
        // then streams from the URL again.
        File dir = new File(context.getCacheDir(), CACHE_DIR);
        // String.format with %032x pads with leading zeros: a digest whose first byte is 0x00
        // would print as 30 hex digits without padding, but still gives a 32-character name here.
        return new File(dir, md5(url));
    }

    /**
     * Downloads url into the cache unless it is already there. Returns the file, or null on
     * failure.
     */
    private File fetch(String url) {
        File file = cacheFile(url);
        if (file.exists()) {
            return file;
        }
        File dir = file.getParentFile();
        // A missing directory is created once; if that fails, nothing is downloaded.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            return null;
        }
        File temp = new File(file.getPath() + ".tmp");
        // try-with-resources closes the response, including on the early null return.
        try (Response response = httpClient.newCall(new Request.Builder().url(url).build()).execute()) {
            ResponseBody body = response.body();
            // The temp file is not created yet on this path, so nothing needs deleting.
            if (!response.isSuccessful() || body == null) {
                return null;
            }
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            // The rename makes a half-written file never look cached.
            return temp.renameTo(file) ? file : null;
        } catch (Exception e) {
            Logger.error(TAG, e);
            // The catch removes a partly written temp file, so the next fetch starts clean.
            temp.delete();
            return null;
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            // This fallback gives a decimal name, which may start with a minus sign, if MD5 or
            // UTF-8 is unavailable.
            return String.valueOf(text.hashCode());
        }
    }

    /**
     * Media to fetch. into() only fills the cache; into(view) also shows the image in the view.
     */
    public class MediaRequest {
        private final String imageUrl;
        private final String[] audioUrls;

        /**
         * audioUrls is null for a plain image request.
         */
        MediaRequest(String imageUrl, String[] audioUrls) {
            this.imageUrl = imageUrl;
            this.audioUrls = audioUrls;
        }

        public void into() {
            into(null);
        }

        public void into(final FontImageView imageView) {
            // into only queues the work and returns; the fetches then run in order with every
            // other request's on the shared thread.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(imageUrl)) {
                        File image = fetch(imageUrl);
                        // With no view, as from into(), the image is still downloaded, so only the
                        // cache is filled.
                        if (image != null && imageView != null) {
                            // The decoding runs on the worker; only setting the bitmap is posted
                            // to the main thread.
                            final Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
                            if (bitmap != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        imageView.setImageBitmap(bitmap);
                                    }
                                });
                            }
                        }
                    }
                    // The audio files are fetched after the image and their results are ignored;
                    // the only effect is that a later playSound finds the file through cacheFile.
                    if (audioUrls != null) {
                        for (String audioUrl : audioUrls) {
                            if (!TextUtils.isEmpty(audioUrl)) {
                                fetch(audioUrl);
                            }
                        }
                    }
                }
            });
        }
    }
}
