package com.welderex.framework.repo.media.pojo

/**
 * A lesson media item as the media notification shows it. artwork is the local path of its
 * cover picture, if one was fetched.
 */
class AppMediaInfo(
    var title: String? = null,
    var subTitle: String? = null,
    var isVideo: Boolean = false,
    var artwork: String? = null
)
