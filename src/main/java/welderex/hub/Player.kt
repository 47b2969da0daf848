package welderex.hub

/**
 * A player of short clips held in memory, reporting to a [PlaybackListener].
 */
interface Player {
    fun setListener(listener: PlaybackListener?)

    /**
     * Plays audioData: raw PCM when isPcm, otherwise WAV. loop is the number of plays, 0 for
     * endless; focusGain is the audio focus to hold while playing.
     */
    fun playAudio(audioData: ByteArray?, isPcm: Boolean, loop: Int, focusGain: Int)

    fun startPlayer()

    fun pausePlayer()

    fun stopPlayer()

    fun isPlaying(): Boolean

    /** Takes effect from the next clip. */
    fun setPlayerSpeed(speed: Float)

    fun releasePlayer()
}
