/*
 * Lazy initializer for WXEntryActivity's WeChat API, read from SocialSdkManager on each
 * invocation.
 */
package com.welderex.account.ui

import com.tencent.mm.opensdk.openapi.IWXAPI
import welderex.hub.SocialSdkManager

/**
 * 为 [WXEntryActivity] 提供微信 API 实例。
 */
internal object WxApiProvider : () -> IWXAPI? {
    override fun invoke(): IWXAPI? = SocialSdkManager.getInstance().wxApi()
}
