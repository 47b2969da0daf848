/*
 * Shares text, images and web links to QQ by passing a parameter Bundle to the Tencent SDK's
 * shareToQQ. It reports the outcome through one shared listener that logs and shows a toast. Each
 * entry point checks, in order, that QQ is installed, that a Tencent client is available, and then
 * its own input. Any failure shows a toast and returns early. Bitmaps are first written to one
 * fixed file, image/share_picture.png, before the image is shared, so every share overwrites that
 * file. Text and mini-app sharing are not carried out here and only show a not-supported toast.
 */
package welderex.hub

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import com.welderex.framework.api.WelderexAppFileApi
import com.welderex.framework.api.WelderexAppShareApi
import com.welderex.framework.api.WelderexAppUiApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.log.api.WelderexLogApi
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import java.io.File

object QqShareHelper : WechatShareApi {

    private val logTag by lazy {
        QqShareHelper::class.java.simpleName
    }

    /**
     * Reads the client from SocialSdkManager on every call rather than caching it. A null value
     * means QQ sharing is unavailable, and each share method turns that into a failure toast.
     */
    private fun getTencent(): Tencent? {
        return SocialSdkManager.getInstance().qqShareClient
    }

    /**
     * A single listener instance is reused for every shareToQQ call. All outcomes are logged at
     * error level. Error, complete and cancel each show a toast, while a warning is only logged.
     */
    private val callback = object : IUiListener {
        override fun onError(error: UiError?) {
            WelderexLogApi.error(logTag, "onError() errorCode=${error?.errorCode} errorMessage=${error?.errorMessage}")
            WelderexAppUiApi.showToast(AppResources.StringResIds.shareFailed)
        }

        override fun onComplete(response: Any?) {
            WelderexLogApi.error(logTag, "onComplete() $response")
            WelderexAppUiApi.showToast(AppResources.StringResIds.shareSuccess)
        }

        override fun onCancel() {
            WelderexLogApi.error(logTag, "onCancel()")
            WelderexAppUiApi.showToast(AppResources.StringResIds.shareCancelled)
        }

        override fun onWarning(code: Int) {
            WelderexLogApi.error(logTag, "onWarning() $code")
        }
    }

    /**
     * Reports only whether a Tencent client exists. It does not check whether QQ is installed,
     * which the share methods check separately.
     */
    override fun isShareSupported(): Boolean {
        return getTencent() != null
    }

    /**
     * Even when all three checks pass, the method ends with a not-supported toast and never calls
     * shareToQQ.
     */
    override fun shareText(context: Activity, content: String) {


        // 检查QQ是否安装
        if (!WelderexAppShareApi.isQQInstalled()) {
            WelderexAppUiApi.showToast(AppResources.StringResIds.qqNotInstalled)
            return
        }


        // 检查QQ分享客户端是否可用
        if (getTencent() == null) {
            WelderexAppUiApi.showToast(AppResources.StringResIds.shareFailed)
            return
        }


        // 检查内容是否为空
        if (content.isEmpty()) {
            WelderexAppUiApi.showToast(AppResources.StringResIds.shareContentEmpty)
            return
        }

        WelderexAppUiApi.showToast(AppResources.StringResIds.shareNotSupported)
    }


    /**
     * A null bitmap stops here. Otherwise the bitmap replaces the fixed share file, and that path
     * is handed to shareLocalImage, which then runs its own checks.
     */
    override fun shareImage(context: Activity, bitmap: Bitmap?) {
        if (bitmap == null) {
            WelderexAppUiApi.showToast(AppResources.StringResIds.shareImageNotFound)
            return
        }

        // 保存图片到本地
        val imagePath = WelderexAppFileApi.getFileStoragePath("image/") + "share_picture.png"
        ImageSaver.save(bitmap, imagePath);

        // 调用本地图片分享
        shareLocalImage(context, imagePath)
    }

    /**
     * The file must exist and be smaller than 5242880 bytes (5 × 1024 × 1024, or 5 MB). A file of
     * exactly that size is rejected.
     */
    override fun shareLocalImage(context: Activity, shareImagePath: String) {
        // 检查QQ是否安装
        if (!WelderexAppShareApi.isQQInstalled()) {
            WelderexAppUiApi.showToast(AppResources.StringResIds.qqNotInstalled)
            return
        }

        val tencent = getTencent()
        if (tencent == null) {
            WelderexAppUiApi.showToast(AppResources.StringResIds.shareFailed)
            return
        }

        // 检查图片文件是否存在
        val imageFile = File(shareImagePath)
        if (!imageFile.exists()) {
            WelderexAppUiApi.showToast(AppResources.StringResIds.shareImageNotFound)
            return
        }

        // 检查图片文件大小（不小于 5MB 时不分享）
        if (imageFile.length() >= 5242880L) {
            WelderexLogApi.error(logTag, "SHARE_IMAGE_TOO_LARGE_ERROR")
            WelderexAppUiApi.showToast(AppResources.StringResIds.shareFailed)
            return
        }

        // 构建分享参数
        val params = Bundle()
        params.putString("imageLocalUrl", shareImagePath)
        params.putString(
            "appName",
            AppBaseApplication.application.getString(AppResources.StringResIds.appName)
        )
        params.putInt("req_type", 5)
        params.putInt("cflag", 2)
        // The share result arrives later through callback, not as a return value.
        tencent.shareToQQ(context, params, callback)
    }

    /**
     * A null summary is sent as an empty string. An image URL is replaced by a locally saved
     * default image when it is null, empty or contains "android_asset".
     */
    override fun shareWebLink(
        context: Activity,
        title: String,
        url: String,
        summary: String?,
        imageUrl: String?
    ) {

        // 检查QQ是否安装
        if (!WelderexAppShareApi.isQQInstalled()) {
            WelderexAppUiApi.showToast(AppResources.StringResIds.qqNotInstalled)
            return
        }

        // 检查QQ分享客户端是否可用
        val tencent = getTencent()
        if (tencent == null) {
            WelderexAppUiApi.showToast(AppResources.StringResIds.shareFailed)
            return
        }

        // 检查标题是否为空
        if (title.isEmpty()) {
            WelderexAppUiApi.showToast(AppResources.StringResIds.shareContentEmpty)
            return
        }


        // 构建QQ分享参数
        val params = Bundle()
        params.putInt("req_type", 1)
        params.putString("title", title)
        params.putString("summary", summary ?: "")
        params.putString("targetUrl", url)

        // 没有可用的图片URL时使用默认图片
        if (imageUrl.isNullOrEmpty() || imageUrl.contains("android_asset")) {
            // The default logo's resource id is read through PreferenceDelegate with a fallback of
            // 0, then decoded and saved to the same fixed file path.
            val logoResId by PreferenceDelegate("0024", 0)

            // 解码默认分享图标
            val bitmap = BitmapFactory.decodeResource(
                AppBaseApplication.application.resources,
                logoResId
            )
            // 保存图片到本地
            val imagePath =
                WelderexAppFileApi.getFileStoragePath("image/") + "share_picture.png"
            ImageSaver.save(bitmap, imagePath)
            // For the default image, the saved local file path goes into imageUrl instead of a
            // remote URL.
            params.putString("imageUrl", imagePath)
        } else {
            params.putString("imageUrl", imageUrl) // 分享缩略图URL
        }

        params.putString("appName", AppBaseApplication.application.getString(AppResources.StringResIds.appName))
        params.putInt("cflag", 2)

        tencent.shareToQQ(context, params, callback)
    }

    /**
     * The local bitmap is shadowed by a var so it can fall back to the preference logo. After
     * saving, the method calls shareWebLink, which repeats the install, client and title checks.
     */
    override fun shareWebLinkWithBitmap(
        context: Activity,
        title: String,
        url: String,
        summary: String?,
        bitmap: Bitmap?
    ) {
        // 检查QQ是否安装
        if (!WelderexAppShareApi.isQQInstalled()) {
            WelderexAppUiApi.showToast(AppResources.StringResIds.qqNotInstalled)
            return
        }

        if (getTencent() == null) {
            WelderexAppUiApi.showToast(AppResources.StringResIds.shareFailed)
            return
        }


        if (title.isEmpty()) {
            WelderexAppUiApi.showToast(AppResources.StringResIds.shareContentEmpty)
            return
        }

        var bitmap = bitmap
        if (bitmap == null) {
            val logoResId by PreferenceDelegate("0024", 0)

            bitmap = BitmapFactory.decodeResource(
                AppBaseApplication.application.resources, logoResId
            )
        }


        val imagePath = WelderexAppFileApi.getFileStoragePath("image/") + "share_picture.png"
        if (bitmap != null) {
            ImageSaver.save(bitmap, imagePath)
        }
        // The local file path is passed as imageUrl. As long as it is non-empty and has no
        // "android_asset" in it, shareWebLink uses it as given.
        shareWebLink(context, title, url, summary, imagePath)
    }

    /**
     * Mini-app sharing and rejectShareRequest all show a not-supported toast and return false
     * without contacting QQ.
     */
    override fun shareMiniApp(appletId: String, title: String?, path: String?): Boolean {
        WelderexAppUiApi.showToast(AppResources.StringResIds.shareNotSupported)
        return false
    }

    override fun shareMiniAppWithImage(
        title: String?,
        description: String?,
        webpageUrl: String?,
        bitmap: Bitmap?,
        appletId: String,
        path: String?,
        type: String?
    ): Boolean {
        WelderexAppUiApi.showToast(AppResources.StringResIds.shareNotSupported)
        return false
    }

    override fun rejectShareRequest(): Boolean {
        WelderexAppUiApi.showToast(AppResources.StringResIds.shareNotSupported)
        return false
    }

}
