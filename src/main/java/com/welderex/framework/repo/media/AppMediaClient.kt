package com.welderex.framework.repo.media

import com.welderex.framework.repo.media.pojo.AppMediaInfo
import java.io.File

/**
 * The app's side of media playback, shared by the player screens and the media notification.
 */
class AppMediaClient private constructor() {

    companion object {
        private val instance by lazy { AppMediaClient() }

        fun get(): AppMediaClient = instance
    }

    /** The cover picture of info, or null when it has none on disk. */
    fun getArtworkPath(info: AppMediaInfo): String? {
        val path = info.artwork ?: return null
        return path.takeIf { File(it).isFile }
    }
}
