/*
 * Sets up the app log with an upload callback that records the text and reports success, and with
 * fixed cid and channel providers. It then switches levels so the debug line is dropped and the
 * user line is kept. Uploads send nothing while the log is paused. After resuming, the first
 * upload sends one text headed by cid and channel, and a second upload adds nothing.
 */
package com.welderex.log.api

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WelderexLogApiTest {
    @Test
    fun keptLinesOfTheSwitchedOnLevelsAreUploadedOnce() {
        val uploads = ArrayList<String?>()
        WelderexLogApi.initAppLog(RuntimeEnvironment.getApplication(), { uploads.add(it); true }, { "cid1" }, { "ch" })
        // The test checks only what these seven flags produce: the dLog line is dropped and the
        // uLog line is kept, marked " U ".
        WelderexLogApi.enableDebug(false, false, false, true, true, true, true)
        WelderexLogApi.dLog("hidden debug line")
        WelderexLogApi.uLog("user line")
        WelderexLogApi.pauseAppLog()
        WelderexLogApi.uploadAppLog()
        // A paused log must not call the upload callback at all.
        assertTrue(uploads.isEmpty())
        WelderexLogApi.resumeAppLog()
        WelderexLogApi.uploadAppLog()
        WelderexLogApi.uploadAppLog()
        // Two uploads after resuming give one call, so lines already sent are not sent again.
        assertEquals(1, uploads.size)
        val text = uploads[0]!!
        // The header is the first line of the uploaded text, built from the two providers given to
        // initAppLog.
        assertTrue(text.startsWith("cid=cid1 channel=ch\n"))
        assertTrue(text.contains(" U user line"))
        assertFalse(text.contains("hidden debug line"))
    }
}
