/*
 * Sends content to WeChat through the API handle from SocialSdkManager: text, bitmaps, image
 * files, webpages and mini-program cards go to a chat session, and it can also open a mini program
 * or a customer-service chat. Each sending or launching path first checks that WeChat is installed
 * and that the API handle exists, and otherwise shows a toast and stops. The file-based variants
 * decode a bitmap and hand it to shareImage or shareWebpage. The launch and customer-service paths
 * route sendReq through AppLauncher.launchExternal and report UNAVAILABLE to onResult on every
 * early exit.
 */
package welderex.hub

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.welderex.framework.api.WelderexAppFileApi
import com.welderex.framework.api.WelderexAppShareApi
import com.welderex.framework.api.WelderexAppUiApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.repo.system.AppExternalLaunchResult
import com.welderex.log.api.WelderexLogApi
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import java.io.IOException

object WechatShareService : WechatShareApi {
    /**
     * Lazily resolved simple class name, used only as the tag when exceptions are logged.
     */
    private val logTag by lazy {
        WechatShareService::class.java.simpleName
    }

    /**
     * Builds a request transaction id from the prefix followed by the epoch milliseconds. For
     * example, "text" at 12345 ms gives "text12345", and a null prefix yields just "12345".
     */
    private fun buildTransaction(prefix: String?): String {
        return if (prefix == null) {
            System.currentTimeMillis().toString()
        } else {
            prefix + System.currentTimeMillis()
        }
    }

    /**
     * Always returns null, so the text and image requests carry a null userOpenId.
     */
    private fun getOpenId(): String? {
        return null
    }

    override fun shareWebpageFromFile(
        context: Activity,
        title: String,
        url: String,
        description: String?,
        shareImageFile: String?
    ) {
        // 生成缩略图
        var thumbBm: Bitmap? = null
        // When the file is absent, thumbBm stays null, and shareWebpage then falls back to its
        // drawable thumbnail.
        val isFileExist = WelderexAppFileApi.isFileExist(shareImageFile)
        if (isFileExist) {
            try {
                // A decode failure is swallowed, and the share still goes ahead without a supplied
                // bitmap.
                thumbBm = BitmapFactory.decodeFile(shareImageFile)
            } catch (e: Exception) {
            }

        }
        shareWebpage(
            context = context,
            title = title,
            url = url,
            desc = description,
            bm = thumbBm
        )
    }

    override fun isAvailable(): Boolean {
        // True only when SocialSdkManager holds an API handle. It does not check whether WeChat is
        // installed.
        return SocialSdkManager.getInstance().wxApi() != null
    }

    override fun shareText(
        context: Activity,
        content: String
    ) {
        // The checks run in order: installed, then API handle, then content. Each failure shows
        // its own toast and sends nothing.
        if (!WelderexAppShareApi.isWechatInstalled()) {
            WelderexAppUiApi.showToast(AppResources.string.wechat_not_installed)
            return;
        }
        val api = SocialSdkManager.getInstance().wxApi()
        if (null == api) {
            WelderexAppUiApi.showToast(AppResources.string.wechat_api_unavailable)
            return
        }
        if (content.isEmpty()) {
            WelderexAppUiApi.showToast(AppResources.string.share_content_empty)
            return
        }
        val textObject = WXTextObject()
        textObject.text = content
        // 用WXTextObject对象初始化一个WXMediaMessage对象
        val msg = WXMediaMessage()
        msg.mediaObject = textObject
        // The text doubles as the message description.
        msg.description = content
        // 构造一个Req
        val req = SendMessageToWX.Req()
        req.transaction = buildTransaction("text")
        req.message = msg
        // WXSceneSession sends the message to a chat session rather than to Moments or favourites.
        req.scene = SendMessageToWX.Req.WXSceneSession
        req.userOpenId = getOpenId()
        api.sendReq(req)
    }

    override fun shareImage(context: Activity, bitmap: Bitmap?) {
        if (!WelderexAppShareApi.isWechatInstalled()) {
            WelderexAppUiApi.showToast(AppResources.string.wechat_not_installed)
            return
        }
        val api = SocialSdkManager.getInstance().wxApi()
        if (null == api) {
            WelderexAppUiApi.showToast(AppResources.string.wechat_api_unavailable)
            return
        }
        if (bitmap == null) {
            WelderexAppUiApi.showToast(AppResources.string.share_image_missing)
            return
        }
        // 初始化 WXImageObject 和 WXMediaMessage 对象
        val wxImgObj = WXImageObject(bitmap)
        val msg = WXMediaMessage(wxImgObj)

        // 设置略缩图
        val thumbBmp = Bitmap.createScaledBitmap(bitmap, 150, 150, true)
        // Recycles the caller's bitmap, so callers must not draw or reuse it after this call.
        bitmap.recycle()
        // thumbData holds the thumbnail as PNG-compressed bytes.
        msg.thumbData = WelderexAppFileApi.getBitmapBytes(thumbBmp, Bitmap.CompressFormat.PNG, true)

        // 构造一个Req
        val req = SendMessageToWX.Req()
        req.transaction = buildTransaction("img")
        req.message = msg
        req.scene = SendMessageToWX.Req.WXSceneSession
        req.userOpenId = getOpenId()

        // 调用api接口，发送数据到微信
        api.sendReq(req)
    }

    override fun shareImageFile(context: Activity, shareImagePath: String) {
        if (!WelderexAppShareApi.isWechatInstalled()) {
            WelderexAppUiApi.showToast(AppResources.string.wechat_not_installed)
            return
        }
        if (null == SocialSdkManager.getInstance().wxApi()) {
            WelderexAppUiApi.showToast(AppResources.string.wechat_api_unavailable)
            return
        }
        // The file check runs only after the install and API checks, so a missing WeChat is
        // reported before a missing image.
        val isFileExist = WelderexAppFileApi.isFileExist(shareImagePath)
        if (!isFileExist) {
            WelderexAppUiApi.showToast(AppResources.string.share_image_missing)
            return
        }

        try {
            // decodeFile returns null for an image it cannot decode, and shareImage then shows the
            // missing-image toast instead of sending.
            shareImage(context, BitmapFactory.decodeFile(shareImagePath))
        } catch (e: Exception) {
            WelderexLogApi.exception(logTag, e)
        }
    }

    override fun shareWebpage(
        context: Activity,
        title: String,
        url: String,
        desc: String?,
        bm: Bitmap?
    ) {
        if (!WelderexAppShareApi.isWechatInstalled()) {
            WelderexAppUiApi.showToast(AppResources.string.wechat_not_installed)
            return
        }
        val api = SocialSdkManager.getInstance().wxApi()
        if (null == api) {
            WelderexAppUiApi.showToast(AppResources.string.wechat_api_unavailable)
            return
        }
        // Only the title is required. The url is passed through unchecked, and a null description
        // becomes an empty string.
        if (title.isEmpty()) {
            WelderexAppUiApi.showToast(AppResources.string.share_content_empty)
            return
        }

        val webPageObj = WXWebpageObject()
        webPageObj.webpageUrl = url
        val msg = WXMediaMessage(webPageObj)
        msg.title = title
        msg.description = desc ?: ""

        try {
            if (null == bm) {
                // With no bitmap supplied, the thumbnail drawable id is read through
                // PreferenceDelegate under key "0024", defaulting to 0.
                val logoResId by PreferenceDelegate("0024", 0)
                msg.setThumbImage(BitmapFactory.decodeResource(AppBaseApplication.application.resources, logoResId))
            } else {
                msg.setThumbImage(bm)
            }
        } catch (e: IOException) {
            // An IOException while attaching the thumbnail is logged, and the share proceeds
            // without a thumbnail.
            WelderexLogApi.exception(logTag, e)
        }

        // 构造一个Req
        val req = SendMessageToWX.Req()
        req.transaction = buildTransaction("webpage")
        req.message = msg
        // Unlike the text and image shares, this request never sets userOpenId.
        req.scene = SendMessageToWX.Req.WXSceneSession

        api.sendReq(req)
    }

    override fun shareMiniProgram(
        webpageUrl: String?,
        title: String?,
        description: String?,
        thumbBm: Bitmap?,
        appletId: String,
        path: String?,
        miniProgramType: String?
    ): Boolean {
        // Every early exit returns false after its toast. Otherwise the result of sendReq is
        // returned.
        if (!WelderexAppShareApi.isWechatInstalled()) {
            WelderexAppUiApi.showToast(AppResources.string.wechat_not_installed)
            return false
        }
        val api = SocialSdkManager.getInstance().wxApi()
        if (null == api) {
            WelderexAppUiApi.showToast(AppResources.string.wechat_api_unavailable)
            return false
        }
        // Both title and description must be non-empty, whereas shareWebpage needs only a title.
        if (title.isNullOrEmpty() || description.isNullOrEmpty()) {
            WelderexAppUiApi.showToast(AppResources.string.share_content_empty)
            return false
        }
        val miniProgramObj = WXMiniProgramObject()
        miniProgramObj.webpageUrl = webpageUrl // 兼容低版本的网页链接
        miniProgramObj.userName = appletId
        miniProgramObj.path = path
        // Maps the type string to an SDK build type: "release" selects release, "preview" and
        // "beta" select preview, and "test", "debug", null or any other value select test.
        // Matching is case-sensitive, so "Release" falls to test.
        when (miniProgramType) {
            "release" -> // 正式版:0，测试版:1，体验版:2
                miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE
            "test" -> // 正式版:0，测试版:1，体验版:2
                miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPROGRAM_TYPE_TEST
            "preview" -> // 正式版:0，测试版:1，体验版:2
                miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPROGRAM_TYPE_PREVIEW
            "beta" -> // 正式版:0，测试版:1，体验版:2
                miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPROGRAM_TYPE_PREVIEW
            "debug" -> // 正式版:0，测试版:1，体验版:2
                miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPROGRAM_TYPE_TEST
            else ->
                miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPROGRAM_TYPE_TEST
        }
        val msg = WXMediaMessage(miniProgramObj)
        msg.title = title
        msg.description = description
        try {
            // Same thumbnail fallback as shareWebpage: the drawable id comes from preference key
            // "0024" when no bitmap is given.
            if (thumbBm == null) {
                // 这里替换一张自己工程里的图片资源
                val logoResId by PreferenceDelegate("0024", 0)
                msg.setThumbImage(BitmapFactory.decodeResource(AppBaseApplication.application.resources, logoResId))
            } else {
                msg.setThumbImage(thumbBm)
            }
        } catch (e: IOException) {
            WelderexLogApi.exception(logTag, e)
        }

        val req = SendMessageToWX.Req()
        req.transaction = buildTransaction("miniProgram")
        req.message = msg
        req.scene = SendMessageToWX.Req.WXSceneSession

        // Returns whether the SDK accepted the request, as reported by sendReq.
        return api.sendReq(req)
    }

    override fun launchMiniProgram(appletId: String, path: String?, miniProgramType: String?): Boolean {
        // Passes a no-op callback, so the returned Boolean is the caller's only signal.
        return launchMiniProgramInternal(
            appletId = appletId,
            path = path,
            miniProgramType = miniProgramType,
            onResult = {}
        )
    }

    /**
     * onResult gets UNAVAILABLE on each early exit. Otherwise AppLauncher reports the
     * result. The tracking event fires only when WeChat is not installed.
     */
    fun launchMiniProgramInternal(
        appletId: String,
        path: String?,
        miniProgramType: String?,
        onResult: (AppExternalLaunchResult) -> Unit
    ): Boolean {
        if (!WelderexAppShareApi.isWechatInstalled()) {
            WelderexAppUiApi.showToast(AppResources.string.wechat_not_installed)
            PromotionTracker.events().trackEventWithId("app_05_", appletId)
            onResult.invoke(AppExternalLaunchResult.UNAVAILABLE)
            return false
        }
        val api = SocialSdkManager.getInstance().wxApi()
        if (null == api) {
            WelderexAppUiApi.showToast(AppResources.string.wechat_api_unavailable)
            onResult.invoke(AppExternalLaunchResult.UNAVAILABLE)
            return false
        }
        // The request carries only the applet id, path and build type, with no title or thumbnail.
        val req = WXLaunchMiniProgram.Req()
        req.userName = appletId
        req.path = path
        // Uses the same string mapping as shareMiniProgram, but with the WXLaunchMiniProgram.Req
        // constants.
        when (miniProgramType) {
            "release" -> // 正式版:0，测试版:1，体验版:2
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
            "test" -> // 正式版:0，测试版:1，体验版:2
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST
            "preview" -> // 正式版:0，测试版:1，体验版:2
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW
            "beta" -> // 正式版:0，测试版:1，体验版:2
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW
            "debug" -> // 正式版:0，测试版:1，体验版:2
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST
            else -> req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST
        }

        // The sendReq call is handed to launchExternal as its trailing lambda, together with the
        // localized WeChat target name and no context, and launchExternal's Boolean becomes this
        // method's result.
        return AppLauncher.launchExternal(
            fragmentOrActivityContext = null,
            target = AppBaseApplication.application.getString(AppResources.string.hub_external_app_wechat),
            onResult = onResult
        ) {
            api.sendReq(req)
        }
    }

    override fun openCustomerService(): Boolean {
        // Passes a no-op callback, leaving the Boolean as the only outcome.
        return openCustomerServiceChat(onResult = {})
    }

    fun openCustomerServiceChat(onResult: (AppExternalLaunchResult) -> Unit): Boolean {
        if (!WelderexAppShareApi.isWechatInstalled()) {
            WelderexAppUiApi.showToast(AppResources.string.wechat_not_installed)
            // This path tracks a plain event with no id, unlike launchMiniProgramInternal.
            PromotionTracker.events().trackEvent("app_06")
            onResult.invoke(AppExternalLaunchResult.UNAVAILABLE)
            return false
        }
        val api = SocialSdkManager.getInstance().wxApi()
        if (null == api) {
            // Uses a customer-service-specific toast rather than the generic API-unavailable
            // message.
            WelderexAppUiApi.showToast(AppResources.string.customer_service_unavailable)
            onResult.invoke(AppExternalLaunchResult.UNAVAILABLE)
            return false
        }

        // Customer-service chat requires wxAppSupportAPI to be at least 0x2800073A. A lower value
        // shows the unsupported-version toast and reports UNAVAILABLE.
        if (api.wxAppSupportAPI >= 0x2800073A) {
            // The corp id and reception URL are read through PreferenceDelegate under their keys,
            // falling back to the literal defaults given here when nothing is stored.
            val corpId by PreferenceDelegate("006780", "YOUR_CORP_ID")
            val wxUrl by PreferenceDelegate(
                "006781",
                "https://work.weixin.qq.com/kfid/YOUR_KF_ID"
            )
            val req = WXOpenCustomerServiceChat.Req()
            req.corpId = corpId // 企业ID
            req.url = wxUrl // 客服的接待 URL
            return AppLauncher.launchExternal(
                fragmentOrActivityContext = null,
                target = AppBaseApplication.application.getString(AppResources.string.hub_external_app_wechat),
                onResult = onResult
            ) {
                api.sendReq(req)
            }
        } else {
            WelderexAppUiApi.showToast(AppResources.string.wechat_version_unsupported)
            onResult.invoke(AppExternalLaunchResult.UNAVAILABLE)
            return false
        }
    }
}
