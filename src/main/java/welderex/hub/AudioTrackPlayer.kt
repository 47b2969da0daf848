/*
 * Plays an in-memory clip through a freshly built AudioTrack and reports its lifecycle to a
 * PlaybackListener, with audio focus handled through the AudioFocusManager superclass. playAudio
 * throttles calls, tears down the old track, builds and fills a static track, then asks for focus.
 * Playback starts only in the focus result handler inside requestAudioFocus3. The focus callback
 * pauses on loss and resumes on regain, while stopPlayer, pausePlayer and releasePlayer give focus
 * back. The speed field is read only when a track is built.
 */
package welderex.hub

import android.annotation.TargetApi
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.PlaybackParams
import android.os.Build
import com.welderex.asr.api.WelderexAppSpeechApi
import com.welderex.log.api.WelderexLogApi
import kotlin.math.abs

/**
 * Plays one clip at a time from memory as mono 16-bit PCM at 16000 Hz in static mode. Each
 * playAudio call replaces the previous track.
 */
class AudioTrackPlayer(listener: PlaybackListener?) : AudioFocusManager(),
    Player {
    private var listener: PlaybackListener? = listener

    override fun setListener(listener: PlaybackListener?) {
        // A new listener is told onIdle at once, whatever state the current track is in.
        this.listener = listener
        listener?.onIdle()
    }

    override var callback: AudioFocusCallback = object : AudioFocusCallback {
        // Unlike pausePlayer, a focus loss pauses without calling releaseAudioFocus; if pausing
        // throws, the track is stopped instead.
        override fun onFocusLost() {
            WelderexLogApi.nLog("DaoAppAudioTrackPlayer->pausePlayer()")
            try {
                if (isPlaying()) {
                    audioTrack?.pause()
                    this@AudioTrackPlayer.listener?.onPause()
                }
            } catch (e: Exception) {
                WelderexLogApi.exception("DaoAppAudioTrackPlayer", e)
                audioTrack?.stop()
            }
        }

        override fun onFocusGained() {
            WelderexLogApi.nLog("DaoAppAudioTrackPlayer->playbackNow()")
            startPlayer()
        }
    }

    private var audioTrack: AudioTrack? = null
    private var speed = 1.0f

    /**
     * Focus is released and the track stopped only while it is playing, but onIdle is reported in
     * every case that does not throw, so stopping a paused or finished clip still notifies the
     * listener.
     */
    override fun stopPlayer() {
        WelderexLogApi.nLog("DaoAppAudioTrackPlayer->stopPlayer() isPlaying=${isPlaying()}")
        try {
            if (isPlaying()) {
                releaseAudioFocus()
                audioTrack?.stop()
            }
            listener?.onIdle()
        } catch (e: Exception) {
            WelderexLogApi.exception("DaoAppAudioTrackPlayer", e)
        }
    }

    /**
     * Same pattern as stopPlayer: pausing and releasing focus happen only while playing, and
     * onPause is reported regardless.
     */
    override fun pausePlayer() {
        WelderexLogApi.nLog("DaoAppAudioTrackPlayer->pausePlayer()")
        try {
            if (isPlaying()) {
                releaseAudioFocus()
                audioTrack?.pause()
            }
            listener?.onPause()
        } catch (e: Exception) {
            WelderexLogApi.exception("DaoAppAudioTrackPlayer", e)
        }
    }

    override fun isPlaying(): Boolean {
        try {
            return audioTrack?.playState == AudioTrack.PLAYSTATE_PLAYING
        } catch (e: Exception) {
            WelderexLogApi.exception("DaoAppAudioTrackPlayer", e)
            return false
        }
    }

    @TargetApi(23)
    override fun setPlayerSpeed(speed: Float) {
        WelderexLogApi.nLog("DaoAppAudioTrackPlayer->setPlayerSpeed() speed=${speed}")
        this.speed = speed
    }

    override fun releasePlayer() {
        WelderexLogApi.nLog("DaoAppAudioTrackPlayer->releaseAudioPlayer()")
        try {
            // The field is nulled after release, so isPlaying returns false and later safe calls
            // on audioTrack do nothing until playAudio builds a new track.
            audioTrack?.release()
            audioTrack = null
            releaseAudioFocus()
        } catch (e: Exception) {
            WelderexLogApi.exception("DaoAppAudioTrackPlayer", e)
        }
    }

    override fun startPlayer() {
        WelderexLogApi.nLog("DaoAppAudioTrackPlayer->startPlayer()")
        try {
            audioTrack?.play()
            listener?.onStart()
        } catch (e: Exception) {
            WelderexLogApi.exception("DaoAppAudioTrackPlayer", e)
        }
    }

    @Synchronized
    override fun playAudio(audioData: ByteArray?, isPcm: Boolean, loop: Int, focusGain: Int) {
        WelderexLogApi.nLog("DaoAppAudioTrackPlayer->playAudio()-> audioData=${audioData?.size} isPcm=${isPcm} focusGain=${focusGain} audioTrack state=${audioTrack?.state} playState=${audioTrack?.playState}")
        // Null or empty data returns before the throttle timestamp is touched and without any
        // listener call.
        if (audioData == null || 0 == audioData.size) return
        val currentTimeInMillis = System.currentTimeMillis()
        // Calls within AUDIO_PLAY_INTERVAL_INMILLIS of the last accepted call are dropped. The
        // timestamp is shared through WelderexAppSpeechApi, and abs also rejects calls when the
        // clock has moved backwards.
        if (abs(currentTimeInMillis - WelderexAppSpeechApi.pcmAudioPlayerTimeInMillis) < WelderexAppSpeechApi.AUDIO_PLAY_INTERVAL_INMILLIS) {
            WelderexLogApi.debug(
                "DaoAppAudioTrackPlayer",
                "DaoAppAudioTrackPlayer->playAudio() failed operation too fast!"
            )
            return
        }
        // The timestamp is set before the track is built, so a call that fails later still starts
        // a new throttle window.
        WelderexAppSpeechApi.pcmAudioPlayerTimeInMillis = System.currentTimeMillis()
        try {
            // Any previous track is released first; one that is not uninitialized is stopped
            // before that. A failure here is only logged, and building the new track continues.
            if (audioTrack?.state != AudioTrack.STATE_UNINITIALIZED) {
                audioTrack?.stop()
            }
            audioTrack?.release()
            audioTrack = null
        } catch (e: Exception) {
            WelderexLogApi.exception("DaoAppAudioTrackPlayer", e)
        }
        try {
            // WAV data carries a 44-byte header before the PCM samples
            val bufferSize = if (isPcm) audioData.size else audioData.size - 44
            val channelConfig = AudioFormat.CHANNEL_OUT_MONO
            val encoding = AudioFormat.ENCODING_PCM_16BIT
            audioTrack =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    AudioTrack.Builder()
                        .setAudioAttributes(
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build()
                        )
                        .setAudioFormat(
                            AudioFormat.Builder()
                                .setEncoding(encoding)
                                .setSampleRate(16000)
                                .setChannelMask(channelConfig)
                                .build()
                        )
                        .setBufferSizeInBytes(bufferSize)
                        .setTransferMode(AudioTrack.MODE_STATIC)
                        .build()
                } else {
                    AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        16000,
                        channelConfig,
                        encoding,
                        bufferSize,
                        AudioTrack.MODE_STATIC
                    )
                }

            // Reaching the marker set below, at the end of the written data, is what reports
            // onCompletion.
            audioTrack?.setPlaybackPositionUpdateListener(object :
                AudioTrack.OnPlaybackPositionUpdateListener {
                override fun onMarkerReached(track: AudioTrack?) {
                    WelderexLogApi.debug("DaoAppAudioTrackPlayer", "onMarkerReached() onAudioEnd()")
                    listener?.onCompletion()
                }

                override fun onPeriodicNotification(track: AudioTrack?) {
                }
            })
            // Speed is applied per track, so setPlayerSpeed only affects the next clip built
            // here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val params = PlaybackParams()
                params.setSpeed(speed)
                audioTrack?.setPlaybackParams(params)
            }
            // Requests a notification every 1000 frames, about 62.5 ms at 16000 Hz;
            // onPeriodicNotification ignores it.
            audioTrack?.setPositionNotificationPeriod(1000)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From M the marker and loop end use the frame count the track reports; below M
                // they are derived from bytes at two bytes per mono 16-bit frame, so 32,000 bytes
                // give frame 16,000.
                audioTrack?.setNotificationMarkerPosition(audioTrack!!.bufferSizeInFrames)
                // loop is the total number of plays: 1 gives a loop count of 0, 3 repeats twice
                // more, and 0 passes -1, which AudioTrack treats as looping forever.
                audioTrack?.setLoopPoints(0, audioTrack!!.bufferSizeInFrames, loop - 1)
            } else {
                audioTrack?.setNotificationMarkerPosition(bufferSize / 2)
                audioTrack?.setLoopPoints(0, bufferSize / 2, loop - 1)
            }
            if (isPcm) {
                audioTrack?.write(audioData, 0, bufferSize)
            } else {
                // Static mode takes the whole clip before play; reading from offset 44 keeps the
                // WAV header out of the sound.
                audioTrack?.write(audioData, 44, bufferSize)
            }
            // play() is not called here; it runs from the focus result handler once focus is
            // granted.
            requestAudioFocus3(focusGain)
        } catch (e: Exception) {
            // Any failure while building or filling the track reports onError, then releasePlayer
            // drops the track and gives focus back.
            WelderexLogApi.exception("DaoAppAudioTrackPlayer", e)
            listener?.onError()
            releasePlayer()
        }
    }

    /**
     * Passes the caller's gain to the superclass and handles the Boolean result: granted starts
     * the current track and reports onStart; refused reports onError, then stopPlayer, which for a
     * track not yet started only reports onIdle.
     */
    private fun requestAudioFocus3(focusGain: Int? = null) {
        requestAudioFocus(focusGain) {
            if (it) {
                try {
                    audioTrack?.play()
                    listener?.onStart()
                } catch (e: Exception) {
                    WelderexLogApi.exception("DaoAppAudioTrackPlayer", e)
                }
            } else {
                WelderexLogApi.eLog("DaoAppAudioTrackPlayer->requestAudioFocus()->onError() audioFocusRequestResult=false")
                try {
                    listener?.onError()
                    stopPlayer()
                } catch (e: Exception) {
                    WelderexLogApi.exception("DaoAppAudioTrackPlayer", e)
                }
            }
        }
    }

    companion object {
        private const val TAG = "DaoAppAudioTrackPlayer"
    }
}
