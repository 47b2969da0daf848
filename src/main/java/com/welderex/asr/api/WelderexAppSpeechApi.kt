package com.welderex.asr.api

import welderex.hub.RecordCallback

/**
 * Speech input: voice recording for pronunciation practice.
 */
object WelderexAppSpeechApi {

    /**
     * Clips started closer together than this are dropped, so a double tap plays one sound.
     */
    const val AUDIO_PLAY_INTERVAL_INMILLIS: Long = 500L

    /** When the last clip was accepted for playback, shared by every PCM player. */
    @Volatile
    var pcmAudioPlayerTimeInMillis: Long = 0L

    /**
     * A recorder that reports its events to callback; release it when done.
     */
    fun getAppMp3Recorder(callback: RecordCallback): AppMp3Recorder = AppMp3Recorder(callback)
}
