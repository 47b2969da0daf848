/*
 * Holds the server's audio request config, plus a local path field that is filled after the
 * download; header values may be null.
 */
package com.welderex.framework.repo.network.pojo

/**
 * cms.getazureAudiotoken.php 的应答：音频请求配置，及下载后的本地音频路径
 */
class AppTtsInfo : AppBaseRequestBean() {
    var audioTtsPath: String? = null
    var audioconfig: AudioConfig? = null

    class AudioConfig {
        var url: String? = null
        var header: Map<String, String?>? = null
        var data: String? = null
    }
}
