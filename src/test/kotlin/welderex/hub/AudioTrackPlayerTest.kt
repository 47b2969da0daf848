/*
 * Plays a generated WAV clip through AudioTrackPlayer under Robolectric, with a listener that
 * appends each callback's name to a shared list. The shadow AudioManager shows which focus request
 * was made and which was abandoned. The first test follows a normal play and pause. The second
 * refuses focus, then checks that an immediate second playAudio call adds no events.
 */
package welderex.hub

import android.content.Context
import android.media.AudioManager
import org.robolectric.RuntimeEnvironment
import com.welderex.asr.api.WelderexAppSpeechApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class AudioTrackPlayerTest {
    /**
     * Shared by both tests; the order of names in it is what the assertions compare.
     */
    private val events = mutableListOf<String>()
    private val listener = object : PlaybackListener {
        override fun onIdle() { events += "idle" }
        override fun onCompletion() { events += "end" }
        override fun onStart() { events += "start" }
        override fun onError() { events += "error" }
        override fun onPause() { events += "pause" }
    }
    private val audioManager = RuntimeEnvironment.getApplication()
        .getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /** A word's sound as the server sends it: 16 kHz mono 16-bit WAV, here a 0.3 s tone. */
    private fun wordSound(): ByteArray {
        // 4800 samples at 16000 Hz gives 0.3 s of sound.
        val samples = 4800
        // A 44-byte header plus 2 bytes per sample: 44 + 9600 = 9644 bytes.
        val wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        // The header holds: chunk size 36 + data bytes, fmt length 16, format 1 (PCM), one
        // channel, 16000 Hz, byte rate 32000 (16000 × 2), block align 2, and 16 bits per sample.
        wav.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        // A sine of amplitude 8000 stays well inside the 16-bit range, stepping 0.2 radians per
        // sample.
        repeat(samples) { wav.putShort((8000 * sin(it * 0.2)).toInt().toShort()) }
        return wav.array()
    }

    @Test
    fun playsAWordWithTransientFocusThenPauseGivesFocusBack() {
        // This process-wide field is set to 0 at the start of each test, so both tests begin from
        // the same value.
        WelderexAppSpeechApi.pcmAudioPlayerTimeInMillis = 0L
        val player = AudioTrackPlayer(listener)

        player.playAudio(wordSound(), false, 1, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)

        // Focus must have been requested with the gain passed to playAudio.
        val focus = shadowOf(audioManager).lastAudioFocusRequest
        assertNotNull(focus)
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, focus.audioFocusRequest.focusGain)
        assertTrue(player.isPlaying())
        assertEquals(listOf("start"), events)

        player.pausePlayer()
        assertFalse(player.isPlaying())
        // Pausing abandons the very request that playing made.
        assertEquals(focus.audioFocusRequest, shadowOf(audioManager).lastAbandonedAudioFocusRequest)
        assertEquals(listOf("start", "pause"), events)

        player.releasePlayer()
        assertFalse(player.isPlaying())
    }

    @Test
    fun refusedFocusPlaysNothingAndATapTooSoonIsDropped() {
        WelderexAppSpeechApi.pcmAudioPlayerTimeInMillis = 0L
        val player = AudioTrackPlayer(listener)
        // Only the next focus request fails, so playAudio gets a refusal.
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)

        player.playAudio(wordSound(), false, 1, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        assertFalse(player.isPlaying())
        assertEquals(listOf("error", "idle"), events)

        // A second call straight after the first is dropped: no callback fires, not even another
        // error.
        player.playAudio(wordSound(), false, 1, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        assertEquals(listOf("error", "idle"), events)
    }
}
