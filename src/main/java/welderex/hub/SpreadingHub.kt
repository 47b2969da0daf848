/*
 * Promotes other apps from inside this one: for a promotion record it launches the target app if
 * it is installed. Otherwise, depending on the record's spread type, it downloads the APK and
 * hands it to the system installer, opens an app market details page, or opens the record's tips
 * URL. openPromotionApp is the entry point, and startDownloadApk, installApk and openMarket are
 * the steps it reaches, each launching through AppLauncher and reporting an
 * AppExternalLaunchResult. The local APK path is an MD5 of the download URL, so the download
 * request and the completion callback find the same file from the URL alone. All state sits in the
 * companion, and every call works against the application context from AppBaseApplication.
 */
package welderex.hub

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.core.content.FileProvider
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppFileApi
import com.welderex.framework.api.WelderexAppJsonApi
import com.welderex.framework.api.WelderexAppRequestApi
import com.welderex.framework.api.WelderexAppStringApi
import com.welderex.framework.api.WelderexAppUiApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.repo.db.pojo.AppSpreadingInfo
import com.welderex.framework.repo.system.AppExternalLaunchResult
import com.welderex.log.api.WelderexLogApi
import com.welderex.request.api.WelderexRequestClient
import java.io.File

/**
 * Carries no instance state; all behaviour lives in the named companion object, so callers reach
 * these functions through the class name.
 */
internal class SpreadingHub {
    companion object SpreadingHelper {
        /**
         * Evaluated once on first use and used as the tag for every log and exception report in
         * the companion.
         */
        private val TAG by lazy { SpreadingHub::class.java.simpleName }

        // Channel name to the package of that channel's app market
        private val MARKET_MAP_JSON by lazy {
            """{"360":"com.qihoo.appstore","zhy":"com.huawei.appmarket","miui":"com.xiaomi.market","oppo":"com.oppo.market","vivo":"com.bbk.appstore","yyb":"com.tencent.android.qqdownloader","baidu":"com.baidu.appsearch","m9":"com.meizu.mstore","lx":"com.lenovo.leos.appstore","sx":"com.sec.android.app.samsungapps"}
"""
        }

        /**
         * Compared against AppSpreadingInfo.spread_type in openPromotionApp: 1 and 2 both
         * download, 3 opens a market with a browser fallback, and 4 opens the tips URL; any other
         * value does nothing for an app that is not installed.
         */
        private const val MODE_SILENT = 1
        private const val MODE_DIRECT = 2
        private const val MODE_MARKET = 3
        private const val MODE_BROWSER = 4

        fun buildDictUri(page: String = "home", packageName: String, path: String? = null): String? {
            try {
                val pre = packageName.substring(packageName.lastIndexOf(".") + 1)
                val host = "hd${pre.replace("[_0-9]".toRegex(), "")}"
                val decodePath = Uri.decode(path)
                val realPage = if(page == "stroke") "detail" else page
                val uriStr = "$host://z/${AppBaseApplication.application.packageName}/dict/$realPage/$decodePath"
                return uriStr
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
            }
            return null
        }

        /**
         * True only when the file exists and the package manager can parse it as an archive; a
         * missing file, an unparseable file or any thrown exception all end in the failure log and
         * false.
         */
        fun isValidApk(apkFilePath: String): Boolean {
            try {
                val apkFile = File(apkFilePath)
                if (apkFile.exists()) {
                    val pi = AppBaseApplication.application.packageManager.getPackageArchiveInfo(
                        apkFilePath,
                        PackageManager.GET_ACTIVITIES
                    )
                    if (pi != null) {
                        WelderexLogApi.nLog(
                            "${TAG}->checkApk() success apkFilePath=$apkFilePath packageName=${pi.packageName}"
                        )
                        return true
                    }
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
            }

            WelderexLogApi.nLog("${TAG}->checkApk() apkFilePath=$apkFilePath failed")
            return false
        }

        fun buildMarketUri(pkgname: String? = null): String {
            val pkg = pkgname ?: AppBaseApplication.application.packageName
            return if (WelderexAppEnvApi.channel == "honour") {
                "honormarket://details?id=$pkg"
            } else {
                "market://details?id=$pkg"
            }
        }

        /**
         * Null or empty names are reported as not installed without touching the package manager.
         * A missing package surfaces as NameNotFoundException and becomes false; other exceptions
         * are not caught here.
         */
        fun isAppInstalled(pkgname: String?): Boolean {
            if (pkgname.isNullOrEmpty())
                return false
            val pkginfo: PackageInfo? = try {
                AppBaseApplication.application.packageManager.getPackageInfo(pkgname, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
            return pkginfo != null
        }

        /**
         * Returns whatever AppLauncher.launchIntent returns, and onResult is driven by
         * AppLauncher's callback. An invalid APK or any exception reports FAILED through onResult
         * and returns false, so callers always get exactly one result on those paths.
         */
        fun installApk(
            apkFilePath: String,
            onResult: (result: AppExternalLaunchResult) -> Unit
        ): Boolean {
            try {
                if (isValidApk(apkFilePath)) {
                    val context: Context = AppBaseApplication.application
                    val install = Intent(Intent.ACTION_VIEW)
                    // From Android N on, the file is exposed as a content URI through
                    // FileProvider, whose authority "<package>.provider" must match a provider
                    // declared by the app. Earlier versions use a plain file URI.
                    val uri =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            FileProvider.getUriForFile(
                                context,
                                context.packageName + ".provider", File(apkFilePath)
                            )
                        } else {
                            Uri.fromFile(File(apkFilePath))
                        }
                    install.setDataAndType(uri, "application/vnd.android.package-archive")
                    // The read grant lets the installer open the content URI. NEW_TASK is needed
                    // because the launch uses the application context rather than an activity.
                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    val actionLabel = context.getString(R.string.hub_external_app_installer)
                    return AppLauncher.launchIntent(
                        context,
                        install,
                        actionLabel
                    ) { result ->
                        onResult(result)
                    }
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
            }

            onResult(AppExternalLaunchResult.FAILED)
            return false
        }

        /**
         * Launches a market-specific intent first and falls back to the generic market URI. On the
         * "zhy" channel this is that market's own detail action, package and extra; otherwise it
         * is a copy of the generic intent, optionally pinned to the given market package. Either
         * way the launch result reaches onResult once.
         */
        fun openMarket(
            pkgname: String? = null,
            market: String? = null,
            onResult: (result: AppExternalLaunchResult) -> Unit
        ) {
            val context: Context = AppBaseApplication.application
            val normal = Intent(Intent.ACTION_VIEW, Uri.parse(buildMarketUri(pkgname)))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val intent = if (WelderexAppEnvApi.channel == "zhy") {
                Intent("com.huawei.appmarket.intent.action.AppDetail").apply {
                    setPackage("com.huawei.appmarket")
                    putExtra("APP_PACKAGENAME", pkgname ?: context.packageName)
                }
            } else {
                // Copying normal keeps setPackage from changing the fallback intent, which has to
                // stay unpinned.
                Intent(normal).apply { if (!market.isNullOrEmpty()) setPackage(market) }
            }
            // The "zhy" intent is built without flags, so NEW_TASK is added here for launching
            // from the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            val actionLabel = context.getString(R.string.hub_external_app_market)

            AppLauncher.launchIntent(
                context,
                intent,
                actionLabel
            ) { result ->
                when {
                    // The retry only runs when the first intent was more specific than the generic
                    // one. Example: market "x" is given and the launch fails; its package is
                    // non-null, so normal is tried. If that fails too, a toast is shown. A first
                    // attempt that was already the generic intent falls to the next branch and
                    // toasts without retrying.
                    result == AppExternalLaunchResult.FAILED && (intent.action != normal.action || intent.getPackage() != null) -> {
                        AppLauncher.launchIntent(
                            context,
                            normal,
                            actionLabel
                        ) { result2 ->
                            if (result2 == AppExternalLaunchResult.FAILED) {
                                WelderexAppUiApi.showToast(R.string.open_market_failed)
                            }
                            onResult(result2)
                        }
                    }

                    result == AppExternalLaunchResult.FAILED -> {
                        WelderexAppUiApi.showToast(R.string.open_market_failed)
                        onResult(result)
                    }

                    else -> {
                        onResult(result)
                    }
                }
            }
        }

        /**
         * Nothing happens when the URL is empty or the target package is already installed.
         * Otherwise the download is queued under the MD5-derived file name, so
         * getApkLocalPath(url) in the completion callback resolves to the same file. With
         * onlyDownloadMode the function stops after queuing, and no progress or install step
         * follows.
         */
        fun startDownloadApk(
            spreadingInfo: AppSpreadingInfo,
            onlyDownloadMode: Boolean = false,
            onProgress: ((url: String, progress: Int) -> Unit)? = null
        ) {
            try {
                val apkUrl = spreadingInfo.apk_durl
                if (!apkUrl.isNullOrEmpty()) {
                    val apkPath = getApkLocalPath(apkUrl)
                    // True only for spread type 1. Here it only selects which log line is written;
                    // the download itself is the same for both modes.
                    val notify = MODE_SILENT == spreadingInfo.spread_type
                    WelderexLogApi.nLog(
                        "${TAG}->startDownloadApk() apkPath=$apkPath isSlience=$notify onlyDownloadMode=$onlyDownloadMode"
                    )
                    if (apkPath.isNotEmpty()) {
                        val isAppInstalled = isAppInstalled(spreadingInfo.pkgname)
                        WelderexLogApi.uLog("[APP导流打开静默下载][${spreadingInfo.pkgname}][$apkPath][isAppInstalled=$isAppInstalled]")
                        if (!isAppInstalled) {
                            if (notify) {
                                WelderexLogApi.uLog("[APP导流打开静默下载][${spreadingInfo.pkgname}][$apkPath]")
                            } else {
                                WelderexLogApi.uLog("[APP导流打开直接下载][${spreadingInfo.pkgname}][$apkPath]")
                            }
                            WelderexAppRequestApi.startDownload(
                                spreadingInfo.apk_durl,
                                WelderexAppFileApi.getFileName(apkPath)
                            )

                            if (onlyDownloadMode)
                                return

                            // Clearing any earlier registration first means only the latest
                            // download reports progress or triggers an install from this hub.
                            WelderexAppRequestApi.unregisterDownloadProgressUpdate()
                            WelderexAppRequestApi.registerDownloadProgressUpdate(
                                2000,
                                1000,
                                spreadingInfo.apk_durl,
                                { url: String, progress: Int ->
                                    onProgress?.invoke(url, progress)
                                },
                                { url: String ->
                                    val downloadedApkPath = getApkLocalPath(url)
                                    WelderexLogApi.uLog("[APP导流安装][$url][$downloadedApkPath]")
                                    if (WelderexAppFileApi.isFileExist(downloadedApkPath)) {
                                        val archivePackageName = getArchivePackageName(downloadedApkPath)
                                        if (archivePackageName != null && archivePackageName == spreadingInfo.pkgname) {
                                            installApk(downloadedApkPath) { result ->
                                                if (result == AppExternalLaunchResult.FAILED) {
                                                    WelderexAppUiApi.showToast(R.string.install_apk_failed)
                                                }
                                            }
                                        } else {
                                            WelderexLogApi.wLog(
                                                "${TAG}->install skipped apkPath=$downloadedApkPath archivePackageName=$archivePackageName expected=${spreadingInfo.pkgname}"
                                            )
                                            runCatching { File(downloadedApkPath).delete() }
                                            WelderexAppUiApi.showToast(R.string.install_apk_failed)
                                        }
                                        WelderexAppRequestApi.unregisterDownloadProgressUpdate()
                                        false
                                    } else {
                                        true
                                    }
                                }
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
            }
        }

        /**
         * Opens the market with the same fallback and toast behaviour as openMarket, ignoring the
         * final result.
         */
        fun openMarketSimple(pkgname: String? = null, market: String? = null) {
            openMarket(pkgname, market) {}
        }

        /**
         * Uses the same validity check and launch as installApk; only the boolean from the launch
         * attempt reaches the caller.
         */
        fun installApkQuietly(apkFilePath: String): Boolean {
            return installApk(apkFilePath) {}
        }

        /**
         * Example: a download URL whose MD5 is "ab12…" maps to "<external
         * files>/Download/ab12….apk". The same URL always maps to the same file, which is what
         * links startDownloadApk to its completion callback.
         */
        fun getApkLocalPath(apkDownloadUri: String): String {
            val fileMd5 = WelderexAppStringApi.getMD5String(apkDownloadUri) + ".apk"
            return StringBuilder().apply {
                this.append(
                    AppBaseApplication.application.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.path
                )
                this.append(File.separator)
                this.append(fileMd5)
            }.toString()
        }

        /**
         * A null record or an empty package name returns right after the first log. An installed
         * app is launched directly; otherwise the spread type picks download, market or browser.
         */
        fun openPromotionApp(
            context: Context,
            spreadingInfo: AppSpreadingInfo?,
            onProgress: ((url: String, progress: Int) -> Unit)? = null
        ) {
            WelderexLogApi.nLog(
                "${TAG}->openPromotionApp() packageName=${spreadingInfo?.pkgname} tips_url=${spreadingInfo?.tips_url} apk_durl=${spreadingInfo?.apk_durl}"
            )
            if (spreadingInfo == null)
                return
            val packageName = spreadingInfo.pkgname
            if (packageName.isNullOrEmpty())
                return

            WelderexLogApi.uLog("[APP导流点击][${packageName}]")

            if (isAppInstalled(packageName)) {
                WelderexLogApi.uLog("[APP导流直接打开][${packageName}]")
                val pm: PackageManager = context.getPackageManager()
                val launchIntent =
                    pm.getLaunchIntentForPackage(packageName)
                // When the package has no launch intent, nothing is shown or launched.
                if (launchIntent != null) {
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    val appName = spreadingInfo.title ?: packageName
                    // A successful launch cancels any queued download of the same APK, since the
                    // app no longer needs installing.
                    AppLauncher.launchIntent(context, launchIntent, appName) { result ->
                        if (result == AppExternalLaunchResult.LAUNCHED) {
                            WelderexAppRequestApi.cancleDownload(spreadingInfo.apk_durl)
                        }
                    }
                }
            } else {
                WelderexLogApi.uLog("[APP导流应用未安装][$packageName][${spreadingInfo.spread_type}]")
                when (spreadingInfo.spread_type) {
                    MODE_DIRECT,
                    MODE_SILENT -> {
                        // The download starts without asking when Wi-Fi is available or the URL is
                        // already queued; otherwise a confirm dialog is shown. Only the confirm
                        // button has a handler, so cancelling downloads nothing.
                        if (WelderexRequestClient.isWifiAvailable(AppBaseApplication.application) || WelderexAppRequestApi.isInDownloadQueue(
                                spreadingInfo.apk_durl
                            )
                        ) {
                            WelderexAppUiApi.showToast(
                                context.getString(
                                    R.string.spreading_start_download,
                                    spreadingInfo.title
                                )
                            )
                            startDownloadApk(spreadingInfo, false, onProgress)
                        } else {
                            val content = context.getString(R.string.spreading_no_wifi_tips)
                            val yes = context.getString(R.string.title_confirm)
                            val no = context.getString(R.string.title_cancel)
                            WelderexAppUiApi.showNativeCommonDialog(
                                context,
                                null,
                                content,
                                yes,
                                { dialog, which ->
                                    confirmDownload(context, spreadingInfo, onProgress)
                                },
                                no
                            )
                        }
                    }

                    // The market is picked by the channel read from the "UMENG_CHANNEL" metadata.
                    // An entry for that channel in the record's own markets map wins over the
                    // built-in map. The market is opened only when that market package is
                    // installed; an empty channel, no matching entry or a missing market falls
                    // through to the tips URL.
                    MODE_MARKET -> {
                        val channel = ChannelInfo.getMetaData("UMENG_CHANNEL")
                        if (!channel.isNullOrEmpty()) {
                            WelderexLogApi.uLog("[APP导流打开应用市场][${packageName}] chanel=$channel")
                            val marketJson = MARKET_MAP_JSON
                            val marketMap: Map<*, *>? =
                                if (marketJson.isNotEmpty()) {
                                    // A parse failure is logged and treated as a missing map, so
                                    // the selection falls back to the record's markets or to the
                                    // browser.
                                    runCatching {
                                        WelderexAppJsonApi.moshi.adapter(Map::class.java).nullSafe().fromJson(marketJson)
                                    }.onFailure {
                                        WelderexLogApi.exception(
                                            "WelderexAppJsonApi",
                                            it,
                                            "fromJson() jsonStr=$marketJson type=${Map::class.java}"
                                        )
                                    }.getOrNull()
                                } else {
                                    null
                                }
                            val marketFromInfo = spreadingInfo.markets?.get(channel)
                            val market =
                                if (!spreadingInfo.markets.isNullOrEmpty() && !marketFromInfo.isNullOrEmpty()) {
                                    marketFromInfo
                                } else {
                                    marketMap?.get(channel) as String?
                                }
                            if (!market.isNullOrEmpty() && isAppInstalled(market)) {
                                openMarketSimple(packageName, market)
                                return
                            }
                        }
                        // Reached when no installed market could be chosen, opening tips_url with
                        // the same browser label as mode 4.
                        val uri = Uri.parse(spreadingInfo.tips_url)
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        val actionLabel = context.getString(R.string.hub_external_app_browser)
                        AppLauncher.launchIntent(
                            context,
                            intent,
                            actionLabel
                        )
                    }

                    MODE_BROWSER -> {
                        val uri = Uri.parse(spreadingInfo.tips_url)
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        val actionLabel = context.getString(R.string.hub_external_app_browser)
                        AppLauncher.launchIntent(context, intent, actionLabel)
                    }
                }
            }
        }

        /**
         * Queries a market content provider with this app's package as the selection argument.
         * Columns 1 to 4 are read from the first row, and column 4 is returned as the id. A null
         * cursor, four or fewer columns, or any exception leave the result null. The cursor is
         * closed in finally on every path.
         */
        fun getHuaweiTrackId(): String? {
            var cursor: Cursor? = null
            var trackId: String? = null
            try {
                val uri = Uri.parse("content://com.huawei.appmarket.commondata/item/5")
                val context = AppBaseApplication.application
                val contentResolver = context.contentResolver
                cursor = contentResolver.query(
                    uri,
                    null,
                    null,
                    arrayOf(context.packageName),
                    null
                )
                if (cursor != null) {
                    cursor.moveToFirst()
                    if (cursor.columnCount > 4) {
                        val enterAgTime = cursor.getString(1)
                        val installedFinishTime = cursor.getString(2)
                        val startDownloadTime = cursor.getString(3)
                        trackId = cursor.getString(4)
                        WelderexLogApi.nLog(
                            "getHuaweiTrackId() " +
                                    "enterAgTime=$enterAgTime " +
                                    "startDownloadTime=$startDownloadTime " +
                                    "installedFinishTime=$installedFinishTime " +
                                    "trackId=$trackId"
                        )
                    } else {
                        WelderexLogApi.wLog("getHuaweiTrackId() not support")
                    }
                } else {
                    WelderexLogApi.wLog("getHuaweiTrackId() cursor is null")
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
            } finally {
                cursor?.close()
            }
            return trackId
        }

        /**
         * Parses the downloaded archive with no extra flags. An unparseable file yields null and
         * an exception is logged and also yields null, so the caller's equality check then rejects
         * the file.
         */
        private fun getArchivePackageName(apkFilePath: String): String? {
            return try {
                AppBaseApplication.application.packageManager
                    .getPackageArchiveInfo(apkFilePath, 0)?.packageName
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
                null
            }
        }

        /**
         * Run from the no-Wi-Fi dialog's confirm button; it repeats the toast and the full
         * download-and-install path used when Wi-Fi is available.
         */
        private fun confirmDownload(
            context: Context,
            spreadingInfo: AppSpreadingInfo,
            onProgress: ((url: String, progress: Int) -> Unit)?
        ) {
            WelderexAppUiApi.showToast(
                context.getString(
                    R.string.spreading_start_download,
                    spreadingInfo.title
                )
            )
            startDownloadApk(spreadingInfo, false, onProgress)

        }
    }
}
