package com.welderex.asr.api

import android.media.MediaRecorder
import android.os.Build
import com.welderex.framework.base.AppBaseApplication
import com.welderex.log.api.WelderexLogApi
import welderex.hub.RecordCallback
import java.io.File

/**
 * Records the microphone into a file, one recording at a time. The platform has no MP3 encoder, so
 * the file holds AAC audio in an MPEG-4 container, which web pages play the same way.
 */
class AppMp3Recorder(private val callback: RecordCallback) {

    private var recorder: MediaRecorder? = null

    /**
     * Starts recording into path, ending a recording still running first.
     */
    @Synchronized
    fun start(path: String) {
        release()
        val mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(AppBaseApplication.application)
        } else {
            @Suppress("DEPRECATION") MediaRecorder()
        }
        try {
            File(path).parentFile?.mkdirs()
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder.setOutputFile(path)
            mediaRecorder.prepare()
            mediaRecorder.start()
        } catch (e: Exception) {
            WelderexLogApi.exception(TAG, e)
            mediaRecorder.release()
            callback.onError(e.message ?: e.toString())
            return
        }
        recorder = mediaRecorder
        callback.onRecordStart()
    }

    /**
     * Ends the recording and closes the file. Nothing happens when no recording runs.
     */
    @Synchronized
    fun stop() {
        val mediaRecorder = recorder ?: return
        recorder = null
        try {
            mediaRecorder.stop()
        } catch (e: RuntimeException) {
            // Thrown when the recording got no audio at all; the file is then unusable.
            WelderexLogApi.exception(TAG, e)
            callback.onError(e.message ?: e.toString())
            return
        } finally {
            mediaRecorder.release()
        }
        callback.onRecordStop()
    }

    /**
     * Frees the microphone without finishing the file.
     */
    @Synchronized
    fun release() {
        recorder?.release()
        recorder = null
    }

    private companion object {
        const val TAG = "AppMp3Recorder"
    }
}
