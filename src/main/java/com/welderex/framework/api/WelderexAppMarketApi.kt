/*
 * Groups promotion and app-market helpers: a one-time OAID upload, a channel-gated attribution
 * upload, and thin wrappers over SpreadingHub for APK paths, installs, validation, market pages,
 * scheme URLs, downloads and opening promoted apps. The OAID path checks a persisted flag, uploads
 * on a background task and sets the flag only after a successful upload, so later calls skip the
 * work. Each confirmation variant passes a callback that receives an AppExternalLaunchResult, and
 * the plain variants take none.
 */
package com.welderex.framework.api

import android.content.Context
import androidx.annotation.WorkerThread
import com.welderex.framework.repo.db.pojo.AppSpreadingInfo
import com.welderex.framework.repo.system.AppExternalLaunchResult
import com.welderex.log.api.WelderexLogApi
import welderex.hub.PreferenceDelegate
import welderex.hub.SpreadingHub

/**
 * 推广和应用市场相关能力入口。
 */
class WelderexAppMarketApi {
    // ----------------------------------------
    // ---------- need to be refactor ---------
    // ----------------------------------------

    companion object {
        // ----------------------------------------
        // 将OAID回传给相关运营平台
        // ----------------------------------------

        /**
         * oaid 尚未上传成功时上传，上传成功后记录状态
         */
        fun uploadChannelOaid(oaid: String?) {
            // Null or blank-after-trim values return before any preference read; the untrimmed
            // value is what gets uploaded.
            if (oaid?.trim().isNullOrEmpty()) {
                return
            }
            // A preference-backed flag with default false, and the assignment inside the task
            // below goes through the same delegate.
            var oaidUploadStatus by PreferenceDelegate("00680", false)
            WelderexLogApi.nLog("uploadChannelOaid() oaid=$oaid oaidUploadStatus=$oaidUploadStatus")
            if (!oaidUploadStatus) {
                // 去上传本地保存过的oaid
                WelderexAppThreadApi.executeTask {
                    // oaid cannot be null here because the guard above returned on null, and this
                    // runs inside the task given to executeTask, not on the caller's thread.
                    val uploadResult = WelderexAppRequestApi.clientAscribe(oaid!!)
                    if (uploadResult) {
                        // A failed upload leaves the flag false, so the next call tries again.
                        oaidUploadStatus = true
                    }
                }
            }
        }

        /**
         * zhy 渠道下，将应用市场返回的 trackId 传给后台
         */
        @WorkerThread
        @Throws(IllegalAccessException::class, InstantiationException::class)
        fun uploadClientAttributionTrackId() {
            // Any other channel returns at once without a request.
            if (WelderexAppEnvApi.getChannel() != "zhy") return
            val trackId = SpreadingHub.getHuaweiTrackId()
            WelderexLogApi.nLog("uploadClientAttributionTrackId() trackId=$trackId")
            // A null or empty track id skips the upload entirely.
            if (trackId.isNullOrEmpty()) return
            WelderexAppRequestApi.uploadClientAttribution(trackId)
        }

        // ----------------------------------------
        // 通用市场能力封装
        // ----------------------------------------

        fun getApkDownloadPath(apkDownloadUri: String): String {
            return SpreadingHub.getApkLocalPath(apkDownloadUri)
        }

        fun installApk(apkFilePath: String): Boolean {
            // Returns the hub's Boolean directly and takes no callback, unlike
            // installApkWithConfirmation.
            return SpreadingHub.installApkQuietly(apkFilePath)
        }

        /**
         * @see SpreadingHub.installApk
         */
        fun installApkWithConfirmation(
            apkFilePath: String,
            onResult: ((result: AppExternalLaunchResult) -> Unit)
        ): Boolean {
            return SpreadingHub.installApk(apkFilePath, onResult)
        }

        fun checkApk(apkFilePath: String): Boolean {
            return SpreadingHub.isValidApk(apkFilePath)
        }

        fun openMarket(appName: String? = null, packageName: String? = null) {
            SpreadingHub.openMarketSimple(appName, packageName)
        }

        /**
         * @see SpreadingHub.openMarket
         */
        fun openMarketWithConfirmation(appName: String? = null, packageName: String? = null,
                                       onResult: ((result: AppExternalLaunchResult) -> Unit)
        ) {
            SpreadingHub.openMarket(appName, packageName, onResult)
        }

        fun assembleHanfenSchemaUrl(
            page: String = "home",
            packageName: String,
            dtxRelativeUrl: String? = null
        ): String? {
            // page defaults to "home" and dtxRelativeUrl to null; a null from the hub is passed
            // back unchanged.
            return SpreadingHub.buildDictUri(page, packageName, dtxRelativeUrl)
        }

        fun startDownloadApk(
                spreadingInfo: AppSpreadingInfo,
                forceDownloadNew: Boolean = false,
                customCallbackFun: ((cmd: String, result: Int) -> Unit)? = null) {
            // forceDownloadNew defaults to false, and the optional callback is forwarded
            // unchanged.
            SpreadingHub.startDownloadApk(spreadingInfo, forceDownloadNew, customCallbackFun)
        }

        fun isOtherAppInstalled(appPackageName: String): Boolean {
            return SpreadingHub.isAppInstalled(appPackageName)
        }

        fun openPromotionApp(
            context: Context,
            info: AppSpreadingInfo?,
            customCallbackFun: ((cmd: String, result: Int) -> Unit)? = null) {
            // info may be null and is forwarded as-is together with the context.
            SpreadingHub.openPromotionApp(context, info, customCallbackFun)
        }
    }

}
