package welderex.hub

/**
 * Playback events of a [Player], named as the player reports them.
 */
interface PlaybackListener {
    /** The player is idle: a listener was just set, or playback was stopped. */
    fun a()

    /** The clip played to its end. */
    fun b()

    /** Playback started. */
    fun c()

    /** The clip could not be played, or audio focus was refused. */
    fun d()

    /** Playback paused, by the caller or because another app took audio focus. */
    fun f()
}
