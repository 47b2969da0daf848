package welderex.hub

/**
 * Playback events of a [Player].
 */
interface PlaybackListener {
    /** The player is idle: a listener was just set, or playback was stopped. */
    fun onIdle()

    /** The clip played to its end. */
    fun onCompletion()

    /** Playback started. */
    fun onStart()

    /** The clip could not be played, or audio focus was refused. */
    fun onError()

    /** Playback paused, by the caller or because another app took audio focus. */
    fun onPause()
}
