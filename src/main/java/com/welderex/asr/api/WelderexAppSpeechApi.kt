package com.welderex.asr.api

import welderex.hub.RecordCallback

/**
 * Speech input: voice recording for pronunciation practice.
 */
object WelderexAppSpeechApi {

    /**
     * A recorder that reports its events to callback; release it when done.
     */
    fun getAppMp3Recorder(callback: RecordCallback): AppMp3Recorder = AppMp3Recorder(callback)
}
