package welderex.hub

import android.app.Activity
import android.graphics.Bitmap

/**
 * Sharing to one platform: [WechatShareService] for WeChat, [QqShareHelper] for QQ. The two name
 * the same steps differently, so the like-for-like members are paired (isAvailable with
 * isShareSupported, shareImageFile with shareLocalImage, shareWebpage with shareWebLinkWithBitmap,
 * shareWebpageFromFile with shareWebLink, shareMiniProgram with shareMiniAppWithImage); each
 * platform overrides one member of every pair, and the other one calls it. Steps a platform does
 * not offer report false.
 */
interface WechatShareApi {

    /** Whether the platform's SDK client exists. */
    fun isAvailable(): Boolean = isShareSupported()

    fun isShareSupported(): Boolean = isAvailable()

    fun shareText(context: Activity, content: String)

    fun shareImage(context: Activity, bitmap: Bitmap?)

    fun shareImageFile(context: Activity, shareImagePath: String): Unit = shareLocalImage(context, shareImagePath)

    fun shareLocalImage(context: Activity, shareImagePath: String): Unit = shareImageFile(context, shareImagePath)

    /** A web page with a thumbnail; with none, the app logo. */
    fun shareWebpage(context: Activity, title: String, url: String, desc: String?, bm: Bitmap?): Unit =
        shareWebLinkWithBitmap(context, title, url, desc, bm)

    fun shareWebLinkWithBitmap(context: Activity, title: String, url: String, summary: String?, bitmap: Bitmap?): Unit =
        shareWebpage(context, title, url, summary, bitmap)

    /** A web page whose thumbnail is a picture file (or, for QQ, a picture URL). */
    fun shareWebpageFromFile(context: Activity, title: String, url: String, description: String?, shareImageFile: String?): Unit =
        shareWebLink(context, title, url, description, shareImageFile)

    fun shareWebLink(context: Activity, title: String, url: String, summary: String?, imageUrl: String?): Unit =
        shareWebpageFromFile(context, title, url, summary, imageUrl)

    fun shareMiniProgram(
        webpageUrl: String?,
        title: String?,
        description: String?,
        thumbBm: Bitmap?,
        appletId: String,
        path: String?,
        miniProgramType: String?
    ): Boolean = shareMiniAppWithImage(title, description, webpageUrl, thumbBm, appletId, path, miniProgramType)

    fun shareMiniAppWithImage(
        title: String?,
        description: String?,
        webpageUrl: String?,
        bitmap: Bitmap?,
        appletId: String,
        path: String?,
        type: String?
    ): Boolean = shareMiniProgram(webpageUrl, title, description, bitmap, appletId, path, type)

    fun shareMiniApp(appletId: String, title: String?, path: String?): Boolean = false

    fun launchMiniProgram(appletId: String, path: String?, miniProgramType: String?): Boolean = false

    fun openCustomerService(): Boolean = false

    fun rejectShareRequest(): Boolean = false
}
