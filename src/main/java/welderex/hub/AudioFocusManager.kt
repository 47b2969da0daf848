/*
 * Wraps the platform audio focus API for a subclass that supplies a callback. requestAudioFocus
 * reports through onResult whether playback may start now, using one lazily built
 * AudioFocusRequest on API 26 and later and the deprecated stream call below that.
 * onAudioFocusChange records delayed grants and transient losses in flags guarded by lock, then
 * tells the callback to pause or resume.
 */
package welderex.hub

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.welderex.framework.base.AppBaseApplication
import com.welderex.log.api.WelderexLogApi

abstract class AudioFocusManager :
    AudioManager.OnAudioFocusChangeListener {
    /**
     * Set when the system answers DELAYED, so that a later AUDIOFOCUS_GAIN is treated as
     * permission to start playing.
     */
    private var focusDelayed = false
    /**
     * Set by a transient or duckable loss; only after such a loss, or a delayed grant, does a
     * regain call onFocusGained.
     */
    private var transientLoss = false
    private var contentType: Int? = null
    private val tag by lazy { AudioFocusManager::class.java.simpleName }
    private val audioManager by lazy {
        AppBaseApplication.application.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }
    private val lock = Any()

    private var focusGain: Int = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
    /**
     * Built once on first access, so it keeps the focusGain and contentType in effect at the first
     * requestAudioFocus call, and abandoning must pass this same instance. It is null below API
     * 26, where the stream-based calls are used instead.
     */
    private val focusRequest: AudioFocusRequest? by lazy {
        if (Build.VERSION.SDK_INT >= 26) {
            AudioFocusRequest.Builder(focusGain)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(contentType ?: AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                .setAcceptsDelayedFocusGain(true)
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(this, Handler(Looper.getMainLooper()))
                .build()
        } else {
            null
        }
    }

    abstract var callback: AudioFocusCallback

    fun releaseAudioFocus() {
        WelderexLogApi.debug(tag, "releaseAudioFocus()")
        if (Build.VERSION.SDK_INT >= 26) {
            focusRequest?.let {
                audioManager.abandonAudioFocusRequest(it)
            }
        } else {
            audioManager.abandonAudioFocus(this)
        }
    }

    /**
     * 音频焦点获取结果，若返回false，需要跳过播放
     */
    fun requestAudioFocus(
        focusGain: Int? = null,
        contentType: Int? = null,
        onResult: ((Boolean) -> Unit)? = null
    ) {
        // A null focusGain keeps the previous value, while contentType is overwritten even with
        // null, which falls back to music when the request is built.
        if (focusGain != null) {
            this.focusGain = focusGain
        }
        this.contentType = contentType

        if (Build.VERSION.SDK_INT >= 26) {
            // Cleared before each request so that a delayed grant from an earlier call cannot
            // trigger a resume.
            focusDelayed = false
            val focusRequest = focusRequest
            if (focusRequest == null) {
                onResult?.invoke(true)
                return
            }

            val requestAudioFocus =
                audioManager.requestAudioFocus(focusRequest)
            synchronized(lock) {
                val playbackNowAuthorized = when (requestAudioFocus) {
                    AudioManager.AUDIOFOCUS_REQUEST_FAILED -> false
                    AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> true
                    // Delayed counts as not authorized now, so the caller skips playback; the
                    // system later delivers AUDIOFOCUS_GAIN, which resumes through the callback.
                    AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> {
                        focusDelayed = true
                        false
                    }
                    else -> false
                }

                onResult?.invoke(playbackNowAuthorized)
                WelderexLogApi.nLog("${tag}->handleAudioFocus() requestAudioFocus=${requestAudioFocus} playbackNowAuthorized=${playbackNowAuthorized}")
            }
        } else if (Build.VERSION.SDK_INT < 26) {
            @Suppress("DEPRECATION")
            val requestAudioFocus: Int = audioManager.requestAudioFocus(
                this,
                AudioManager.STREAM_MUSIC,
                this.focusGain
            )
            // This path never sets focusDelayed, so here a later gain resumes playback only after
            // a transient loss.
            val playbackNowAuthorized = when (requestAudioFocus) {
                AudioManager.AUDIOFOCUS_REQUEST_FAILED -> 0
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> 1
                else -> 0
            }
            onResult?.invoke(playbackNowAuthorized == 1)
        }
    }

    override fun onAudioFocusChange(focusChange: Int) {
        WelderexLogApi.debug(tag, "onAudioFocusChange() focusChange=${focusChange}")
        when (focusChange) {
            // Permanent loss clears both flags, so any later gain does not call onFocusGained.
            AudioManager.AUDIOFOCUS_LOSS -> {
                // 长时间失去焦点
                synchronized(lock) {
                    transientLoss = false
                    focusDelayed = false
                }
                callback.onFocusLost()
            }

            // Ducking is handled like a pause, matching setWillPauseWhenDucked(true) on the
            // request.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                // 短暂失去焦点
                synchronized(lock) {
                    transientLoss = true
                    focusDelayed = false
                }
                callback.onFocusLost()
            }

            AudioManager.AUDIOFOCUS_GAIN -> {
                // A gain with neither flag set, such as the first grant already reported through
                // onResult, is ignored.
                if (focusDelayed || transientLoss) {
                    // 延迟获取或短暂失去后重新获得焦点
                    synchronized(lock) {
                        focusDelayed = false
                        transientLoss = false
                    }
                    callback.onFocusGained()
                }
            }
        }
    }

    /**
     * 音频焦点回调
     */
    interface AudioFocusCallback {
        /**
         * 失去焦点
         */
        fun onFocusLost()

        /**
         * 获取焦点
         */
        fun onFocusGained()
    }
}
