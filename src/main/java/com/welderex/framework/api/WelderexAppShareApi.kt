package com.welderex.framework.api

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.welderex.framework.base.AppBaseApplication
import com.welderex.log.api.WelderexLogApi
import welderex.hub.PreferenceDelegate
import welderex.hub.QqShareHelper
import welderex.hub.R
import welderex.hub.SocialSdkManager
import welderex.hub.WechatShareService

/**
 * Sharing to the third-party platforms and the checks for their apps. WeChat friends go through
 * WechatShareService and QQ friends through QqShareHelper; Moments is sent here. Qzone and Weibo
 * have no share path, so those channels report unavailable.
 */
class WelderexAppShareApi {
    companion object {
        private const val TAG = "WelderexAppShareApi"

        private fun isAppInstalled(packageName: String): Boolean {
            return try {
                AppBaseApplication.application.packageManager.getPackageInfo(packageName, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }

        fun isWechatInstalled(): Boolean = isAppInstalled("com.tencent.mm")

        fun isQQInstalled(): Boolean = isAppInstalled("com.tencent.mobileqq")

        /**
         * Channels as passed to [shareWebPage]: "wechat_friends", "wechat_moments", "qq",
         * "qq_zone", "sina_weibo".
         */
        fun isShareChannelAvailable(channel: String): Boolean = when (channel) {
            "wechat_friends", "wechat_moments" -> isWechatInstalled() && SocialSdkManager.getInstance().wxApi() != null
            "qq" -> isQQInstalled() && QqShareHelper.isShareSupported()
            else -> false
        }

        /**
         * Shares a link with title and text. image is a local file used as the thumbnail; when it
         * is missing the logo stored under "0024" is used.
         */
        fun shareWebPage(platform: String, activity: Activity, title: String, url: String, text: String, image: String?) {
            when (platform) {
                "wechat_friends" -> {
                    WechatShareService.shareWebpageFromFile(activity, title, url, text, image)
                    return
                }
                "qq" -> {
                    QqShareHelper.shareWebLink(activity, title, url, text, image)
                    return
                }
                "wechat_moments" -> Unit
                else -> {
                    WelderexAppUiApi.showToast(R.string.share_channel_unavailable)
                    return
                }
            }
            if (!isWechatInstalled()) {
                WelderexAppUiApi.showToast(R.string.install_weixin)
                return
            }
            val api = SocialSdkManager.getInstance().wxApi()
            if (api == null) {
                WelderexAppUiApi.showToast(R.string.wechat_share_unavailable)
                return
            }
            val msg = WXMediaMessage(WXWebpageObject().apply { webpageUrl = url })
            msg.title = title
            msg.description = text
            try {
                val logoResId by PreferenceDelegate("0024", 0)
                val bitmap = if (WelderexAppFileApi.isFileExist(image)) BitmapFactory.decodeFile(image)
                    else if (logoResId != 0) BitmapFactory.decodeResource(activity.resources, logoResId) else null
                // WeChat rejects thumbnails over 32 KB, so the picture is scaled down first.
                bitmap?.let { msg.setThumbImage(Bitmap.createScaledBitmap(it, 150, 150, true)) }
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
            }
            val req = SendMessageToWX.Req()
            req.transaction = "webpage" + System.currentTimeMillis()
            req.message = msg
            req.scene = SendMessageToWX.Req.WXSceneTimeline
            api.sendReq(req)
        }
    }
}
