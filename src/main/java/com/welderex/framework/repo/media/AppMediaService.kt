package com.welderex.framework.repo.media

/**
 * Background playback of lesson media. The media notification posts on its channel.
 */
class AppMediaService {

    companion object {
        private const val CHANNEL_ID = "channel_id_media"

        fun getChannelId(): String = CHANNEL_ID
    }
}
