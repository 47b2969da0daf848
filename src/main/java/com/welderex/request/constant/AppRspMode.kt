/*
 * Each constant carries the exact string a request sends as its mode.
 */
package com.welderex.request.constant

/**
 * 工作流请求的 response_mode
 */
enum class AppRspMode(val value: String) {
    RESPONSE_MODE_STREAMING("streaming"),
    RESPONSE_MODE_BLOCKING("blocking")
}
