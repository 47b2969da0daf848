package com.welderex.framework.constant

/**
 * 推送通道：pipe 为上报推送 token 时告诉服务端的通道名
 */
class AppPushChannel(val pipe: String?)
