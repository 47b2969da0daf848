package com.welderex.request.pojo

/**
 * 请求结果：响应的 Content-Type 与响应数据
 */
class WelderexResponseInfo(
    val contentType: String,
    val data: ByteArray?
)
