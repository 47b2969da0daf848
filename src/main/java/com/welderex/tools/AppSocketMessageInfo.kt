package com.welderex.tools

/**
 * One socket message in its parts: the CMD pairs ("key=value"), the message id, the other named
 * parts, and the encoded bytes to send.
 */
class AppSocketMessageInfo(
    var cmdMsgList: List<String>? = null,
    var msgId: String? = null,
    var nonCmdMsgHashMap: Map<String, ByteArray?>? = null,
    var data: ByteArray? = null
)
