/*
 * Runs app startup in two parts: a device authentication flow and a one-time framework setup, both
 * as synchronized companion functions. educationalDeviceAuth first clears stored authentication
 * when the device serial has changed. It then either authenticates directly, or first requests
 * permissions through an activity. The network request runs on a worker, and the result is handed
 * back to the UI thread to call the success or failure callback or to show a retry/exit dialog.
 * initAppFrameworkModule sets up logging, crash handling, files, persisted launch settings, the
 * database, the HTTP client and DNS in a fixed order, sets the initialized flag even after a
 * failure, then starts optional services and background workers.
 */
package com.welderex.framework.api

import android.Manifest
import android.app.ActivityManager
import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.webkit.WebView
import androidx.annotation.UiThread
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.base.AppDispatcherActivity
import com.welderex.framework.base.CrashHandler
import com.welderex.framework.constant.AppDeviceType
import com.welderex.framework.repo.worker.AppServerConfigWorker
import com.welderex.account.repo.worker.AppAccountServerConfigWorker
import com.welderex.framework.repo.worker.AppSharedDataBackupWorker
import com.welderex.log.api.WelderexLogApi
import com.welderex.request.api.WelderexRequestClient
import com.welderex.request.api.WelderexRequestDns
import welderex.hub.AppConfigInterceptor
import welderex.hub.AppConfigStore
import welderex.hub.AppFileStore
import welderex.hub.AppVersion
import welderex.hub.DatabaseAccessor
import welderex.hub.PreferenceDelegate
import welderex.hub.R
import welderex.hub.RiskDetector
import welderex.hub.StringPreferenceKey
import org.sqlite.database.sqlite.SQLiteDatabase
import kotlin.system.exitProcess

/**
 * 应用启动初始化 API 类
 * 
 * 提供应用启动时的初始化功能，包括：
 * 1. 设备认证
 * 2. 应用框架模块初始化
 * 3. 日志、网络、数据库等基础设施初始化
 */
class WelderexAppLaunchApi {
    
    companion object {
        
        /**
         * 日志标签
         * 使用类名作为 TAG，便于日志追踪
         */
        private val TAG: String by lazy {
            WelderexAppLaunchApi::class.java.simpleName
        }
        
        /**
         * 主线程 Handler
         * 用于把工作线程中的结果切回主线程处理
         */
        private val mainHandler: Handler by lazy {
            // Bound to the main looper rather than the caller's, so a post from a worker thread
            // always runs on the UI thread. Being lazy, it is created on first use, which may
            // happen on any thread.
            Handler(Looper.getMainLooper())
        }

        /**
         * Passed as the maxNum argument below, so at most five recent exit records are examined
         * per launch. Unreported exits older than those five are never seen.
         */
        private const val EXIT_INFO_QUERY_COUNT = 5

        /**
         * 上报“上次进程异常退出原因”到日志中心
         *
         * - Android 11+ 使用 ActivityManager.getHistoricalProcessExitReasons()
         * - 低版本直接忽略
         * - 使用 0069 作为上次处理时间戳，避免重复上报
         */
        private fun reportHistoricalProcessExit() {
            // getHistoricalProcessExitReasons exists only from API 30 (R), so on older releases
            // the function returns without doing anything.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
                return
            }

            // The query and logging run as a worker task, so the caller returns at once. Any
            // exception inside is caught by runCatching and logged, and it does not reach the
            // default crash handler.
            WelderexAppThreadApi.executeTask {
                runCatching {
                    val context = AppBaseApplication.application
                    // If the service is missing or is not an ActivityManager, the safe cast gives
                    // null and the block ends without reporting.
                    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return@runCatching
                    val pkg = context.packageName
                    // A pid of 0 asks for records of every process of this package, not just one
                    // pid.
                    val exits = am.getHistoricalProcessExitReasons(pkg, 0, EXIT_INFO_QUERY_COUNT)
                    if (exits.isEmpty()) {
                        return@runCatching
                    }

                    // Key 0069 holds the newest exit timestamp already logged. Its default of 0
                    // makes every returned record count as new on the first run.
                    var lastReportedExitTimestamp: Long by PreferenceDelegate("0069", 0L)
                    val lastTs = lastReportedExitTimestamp
                    // The comparison is strictly greater-than, so a record with exactly the stored
                    // timestamp counts as already reported. Example: stored 1000 and records at
                    // 900, 1000 and 1200 leave only 1200.
                    val newer = exits.filter { it.timestamp > lastTs }
                    if (newer.isEmpty()) {
                        return@runCatching
                    }

                    newer.forEach { info ->
                        // 逐条记录尚未上报的退出信息
                        WelderexLogApi.nLog(
                            "[exit] lastProcessExit reason=${info.reason} status=${info.status} " +
                                "importance=${info.importance} pss=${info.pss} rss=${info.rss} " +
                                "ts=${info.timestamp} desc=${info.description}"
                        )
                    }

                    // Storing the maximum keeps the watermark right whatever the list order is; in
                    // the example above it becomes 1200. It is written only after every record is
                    // logged, so an exception while logging leaves the old value and those records
                    // are tried again next launch.
                    lastReportedExitTimestamp = newer.maxOf { it.timestamp }
                }.onFailure {
                    WelderexLogApi.exception(TAG, it)
                }
            }
        }

        private fun checkDataMigrationWithOldSEE(
            oldSEEFilePath: String,
            oldDatabaseVersion: Int = 0,
            newSEEFilePath: String? = null,
            customMigrate: ((
                oldDatabase: SQLiteDatabase,
                newDatabase: SQLiteDatabase
            ) -> Triple<Boolean, String, String>)? = null
        ) {
        }

        /**
         * 教育设备认证流程
         * 
         * 功能流程：
         * 1. 检查设备认证状态
         * 2. 如果未认证或返修或已过期，调用远程接口进行认证
         * 3. 认证成功回调业务继续，失败回调错误处理或显示对话框
         * 
         * @param activity Activity 上下文，用于权限申请和 UI 显示
         *                 传递 null 则不申请权限，直接进行设备认证请求，不显示对话框
         *                 传递非空则先申请权限
         * @param deviceAuthSuccessCallback 设备认证成功回调，用于继续业务流程
         * @param deviceAuthFailedCallback 设备认证失败回调，用于处理错误情况
         *                                 如果为 null 且 activity 非空，则显示对话框询问用户是否重试，
         *                                 用户点击确定重试，点击取消退出应用
         */
        @UiThread
        @Synchronized
        fun educationalDeviceAuth(
            activity: AppDispatcherActivity?,
            deviceAuthSuccessCallback: () -> Unit,
            deviceAuthFailedCallback: ((errorMsg: String) -> Unit)? = null
        ) {
            // 认证时记录的 SN 与当前设备 SN 不一致时清除认证信息
            val authSerial = StringPreferenceKey.get(1, "1105", "")
            // The serial comparison below needs both values non-empty. An empty stored serial or
            // an empty device serial skips the reset.
            val deviceSn = WelderexAppEnvApi.getDeviceSn()
            // When the serial recorded at authentication differs from the current one, keys 1102
            // and 1103 are emptied before isEducationalDevicesAuthSuccess is consulted below.
            if (authSerial.isNotEmpty() && deviceSn.isNotEmpty() && authSerial != deviceSn) {
                WelderexLogApi.wLog("$TAG->isEducationalDevicesAuthSuccess() authSerial=$authSerial deviceSn=$deviceSn sn changed need reAuth!")
                StringPreferenceKey.put(1, "1102", "")
                StringPreferenceKey.put(1, "1103", "")
            }
            // With no activity there is no permission request and no dialog. Failures go only to
            // deviceAuthFailedCallback, and if that is null a failure is silent.
            if (activity == null) {
                // An empty serial fails at once, without a network call, using a message that
                // embeds the empty serial.
                if (deviceSn.isNotEmpty()) {
                    if (!WelderexAppEnvApi.isEducationalDevicesAuthSuccess()) {
                        WelderexLogApi.nLog("[设备认证]->设备未认证或返修或已过期")
                        // 需要认证，在主线程时转到工作线程执行网络请求
                        if (WelderexAppThreadApi.isMainThread()) {
                            WelderexAppThreadApi.executeTask {
                                val deviceAuthBean = WelderexAppRequestApi.deviceAuth()
                                mainHandler.post {
                                    if (!deviceAuthBean.deviceAuthStatus) {
                                        WelderexLogApi.nLog("[设备认证]->设备认证失败 state=${deviceAuthBean.state} msg=${deviceAuthBean.msg}")
                                        // 认证失败，回调失败处理
                                        deviceAuthFailedCallback?.invoke(deviceAuthBean.msg.orEmpty())
                                    } else {
                                        WelderexLogApi.nLog("[设备认证]->设备认证通过")
                                        // 认证成功，继续后续流程
                                        deviceAuthSuccessCallback()
                                    }
                                }
                            }
                        } else {
                            // Already off the main thread, the request runs synchronously on the
                            // calling thread. The callbacks then run on that same thread, unlike
                            // in the main-thread path above.
                            val deviceAuthBean = WelderexAppRequestApi.deviceAuth()
                            if (!deviceAuthBean.deviceAuthStatus) {
                                WelderexLogApi.nLog("[设备认证]->设备认证失败 state=${deviceAuthBean.state} msg=${deviceAuthBean.msg}")
                                // 认证失败，回调失败处理
                                deviceAuthFailedCallback?.invoke(deviceAuthBean.msg.orEmpty())
                            } else {
                                WelderexLogApi.nLog("[设备认证]->设备认证通过")
                                // 认证成功，继续后续流程
                                deviceAuthSuccessCallback()
                            }
                        }
                    } else {
                        // The stored status is accepted without any network request, and success
                        // is reported right away on the calling thread.
                        WelderexLogApi.nLog("[设备认证]->设备认证通过")
                        // 已认证且未过期，直接继续后续流程
                        deviceAuthSuccessCallback()
                    }
                } else {
                    val error = "[设备认证]->设备sn($deviceSn)号获取失败"
                    WelderexLogApi.eLog(error)
                    deviceAuthFailedCallback?.invoke(error)
                }
                // Stops here so the permission and dialog flow below runs only when an activity
                // was given.
                return
            }

            // 先申请权限
            WelderexAppPermissionApi.doSomethingWithCheckPermissionsInActivity(
                activity,
                arrayOf(
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ),
                1006,
                {
                    // Granted branch, reached after the permissions requested with code 1006 are
                    // available. An unauthenticated device triggers deviceAuth on a worker, and
                    // its result is handled on the activity's UI thread through runOnUiThread.
                    if (!WelderexAppEnvApi.isEducationalDevicesAuthSuccess()) {
                        //设备未认证或返修或已过期
                        val error = "[设备认证]->设备未认证或返修或已过期"
                        WelderexLogApi.nLog(error)
                        WelderexAppThreadApi.executeTask {
                            val deviceAuthBean = WelderexAppRequestApi.deviceAuth()
                            activity.runOnUiThread {
                                if (!deviceAuthBean.deviceAuthStatus) {
                                    WelderexLogApi.nLog("[设备认证]->设备认证失败 state=${deviceAuthBean.state} msg=${deviceAuthBean.msg}")
                                    
                                    // 优先使用传入的回调处理失败
                                    if (deviceAuthFailedCallback != null) {
                                        deviceAuthFailedCallback(deviceAuthBean.msg.orEmpty())
                                    } else {
                                        // 如果没有回调，显示对话框询问用户是否重试
                                        // 用户确定重试，用户取消退出应用
                                        WelderexAppUiApi.showWelderexCommonDialog(
                                            activity,
                                            activity.getString(R.string.dialogTitle),
                                            deviceAuthBean.msg,
                                            activity.getString(R.string.dialogPositive),
                                            {
                                                // Retry dismisses the dialog and calls this function
                                                // again with the same activity and success callback,
                                                // but with no failure callback. Another failure
                                                // therefore shows this dialog again, and the
                                                // permission check runs again first.
                                                it?.dismiss()
                                                // 用户确定，重试认证
                                                educationalDeviceAuth(activity, deviceAuthSuccessCallback)
                                            },
                                            activity.getString(R.string.dialogNegative),
                                            {
                                                // 用户取消，退出应用
                                                WelderexLogApi.nLog("educationalDeviceAuth() failed->exit app")
                                                it?.dismiss()
                                                activity.finish()
                                                // finish closes the activity, then the process is
                                                // killed and exitProcess(0) ends the VM. Neither
                                                // callback is called on this path.
                                                Process.killProcess(Process.myPid())
                                                exitProcess(0)
                                            }
                                        )?.apply {
                                            // Not cancelable, so back or an outside touch cannot
                                            // dismiss it and the user must choose retry or exit.
                                            // The safe call skips this when no dialog was
                                            // returned.
                                            setCancelable(false)
                                        }
                                    }
                                } else {
                                    WelderexLogApi.nLog("[设备认证]->设备认证通过")
                                    // 认证成功，继续后续流程
                                    deviceAuthSuccessCallback()
                                }
                            }
                        }
                    } else {
                        // 已认证且未过期，继续后续流程
                        val deviceActivateTime: Long by PreferenceDelegate("00595", 0L)
                        // Key 00595 is compared with getZeroTime. If the stored value is smaller,
                        // the log says the term is being updated and a background deviceAuth is
                        // started after success is reported. Example: the default 0 is below any
                        // positive zeroTime, so a refresh starts.
                        val zeroTime = WelderexAppEnvApi.getZeroTime()
                        val logString = if (deviceActivateTime < zeroTime) {
                            "更新认证期限"
                        } else {
                            "当日已更新认证期限"
                        }
                        WelderexLogApi.nLog("[设备认证]->设备认证通过 $logString")
                        // Success is reported before any refresh request starts, so the caller
                        // never waits on the network in this branch. The refresh result is not
                        // used here.
                        deviceAuthSuccessCallback()
                        if (deviceActivateTime < zeroTime) {
                            // 后台刷新认证期限
                            WelderexAppThreadApi.executeTask {
                                WelderexAppRequestApi.deviceAuth()
                            }
                        }
                    }
                },
                {
                    // Denied branch: it repeats the failure handling above, but uses the
                    // authPermissionMissing string instead of the server's message.
                    WelderexLogApi.nLog("[设备认证]->所需权限不足")

                    // 优先使用传入的回调处理失败
                    if (deviceAuthFailedCallback != null) {
                        deviceAuthFailedCallback(activity.getString(R.string.authPermissionMissing))
                    } else {
                        // 显示对话框询问用户是否重试
                        // 用户确定重试，用户取消退出应用
                        WelderexAppUiApi.showWelderexCommonDialog(
                            activity,
                            activity.getString(R.string.dialogTitle),
                            activity.getString(R.string.authPermissionMissing),
                            activity.getString(R.string.dialogPositive),
                            {
                                // Retry restarts the whole flow, including a new permission
                                // request, so a user who grants the permissions on retry proceeds
                                // to authentication.
                                it?.dismiss()
                                // 用户确定，重试认证
                                educationalDeviceAuth(activity, deviceAuthSuccessCallback)
                            },
                            activity.getString(R.string.dialogNegative),
                            {
                                // 用户取消，退出应用
                                WelderexLogApi.nLog("educationalDeviceAuth() failed->exit app")
                                it?.dismiss()
                                activity.finish()
                                Process.killProcess(Process.myPid())
                                exitProcess(0)
                            }
                        )?.apply {
                            setCancelable(false)
                        }
                    }
                }
            )
        }

        /**
         * 应用框架模块初始化
         * 
         * 初始化内容：
         * 1. 日志系统初始化和配置
         * 2. 取消之前排队的后台任务
         * 3. WebView 调试环境配置
         * 4. 文件存储初始化
         * 5. 崩溃处理器设置
         * 6. CPU 和操作系统信息记录
         * 7. SharedPreference 配置保存
         * 8. 数据库初始化
         * 9. 网络请求框架和 HttpDns 初始化
         * 
         * @param atypeId 应用类型 ID，大于 0 时保存
         * @param atypeName 应用类型名称，非空时保存
         * @param grant 授权配置，非空时保存
         * @param themeColor 主题色，默认 "#E4504F"
         * @param isShangdi 是否为 Shangdi 应用
         * @param serverTag 服务器标签，用于环境区分
         * @param isDebug 是否为调试模式，影响日志输出和调试功能
         * @param isTabletApp 保留参数，当前未使用
         * @param isSupportPad 是否支持 Pad 设备
         * @param isMandarinApp 是否为 Mandarin 应用
         * @param tecentX5Callback 腾讯 X5 回调配置，非空时保存
         * @param shanDeliverCallback 闪送回调配置，非空时保存
         * @param isHaiciApp 是否为 Haici 应用
         * @param deviceType 设备类型，手机类型在平板设备上按平板保存
         * @param enableAse 是否开启 ASE，默认 true
         * @param enableLogCat 保留参数，当前未使用
         * @param registerNetworkCallback 是否注册网络状态变化回调，默认 false
         * @param dbLoadListener 数据库加载回调
         * @param existedClientId 可选的 client_id，本地没有 client_id 时使用
         * @param databaseKeyType 数据库密钥类型，默认 NOMAL(0)；NONE(1) 仅 debug 模式生效；已建过库时以建库时的类型为准
         * @param databaseVersion 主库的数据库版本，默认 1
         */
        @Synchronized
        fun initAppFrameworkModule(
            atypeId: Int,
            atypeName: String,
            grant: String?,
            themeColor: String = "#E4504F",
            isShangdi: Boolean,
            serverTag: String?,
            isDebug: Boolean,
            isTabletApp: Boolean = false,
            isSupportPad: Boolean = false,
            isMandarinApp: Boolean = false,
            tecentX5Callback: String? = null,
            shanDeliverCallback: String? = null,
            isHaiciApp: Boolean = false,
            deviceType: AppDeviceType = AppDeviceType.DEVICE_TYPE_PHONE,
            enableAse: Boolean = true,
            enableLogCat: Boolean = true,
            registerNetworkCallback: Boolean = false,
            dbLoadListener: (DatabaseAccessor.Companion.Listener),
            existedClientId: String? = null,
            databaseKeyType: Int = 0,
            databaseVersion: Int = 1
        ) {
            // This start time feeds the total cost log at the end. It is also persisted under key
            // 0011, and under 0010 while the version condition below holds.
            val costTimeInitBegin = System.currentTimeMillis()
// The first Exception thrown anywhere in this try skips every later step in it. The finally still
// sets appFrameworkInitialized, so the flag can be true after a partial setup.
try {
        val costTimeBegin = System.currentTimeMillis()

        // 读取各级别 slog 开关配置
        val enableDebugSlog: Boolean by PreferenceDelegate("00330", true)
        val enableInfoSlog: Boolean by PreferenceDelegate("00331", true)
        val enableNoticeSlog: Boolean by PreferenceDelegate("00332", true)
        val enableUserSlog: Boolean by PreferenceDelegate("00333", true)
        val enableErrorSlog: Boolean by PreferenceDelegate("00334", true)
        val enableFatalSlog: Boolean by PreferenceDelegate("00335", true)
        // Six level switches read from keys 00330 to 00335, each defaulting to true, are applied
        // together with isDebug. This happens first so that the step logs below follow these
        // settings.
        WelderexLogApi.enableDebug(
            isDebug,
            enableDebugSlog,
            enableInfoSlog,
            enableNoticeSlog,
            enableUserSlog,
            enableErrorSlog,
            enableFatalSlog
        )

        // 恢复 App 日志
        WelderexLogApi.resumeAppLog()

        // Each [MT] line logs the milliseconds one step took, measured from the start time taken
        // just before it.
        WelderexLogApi.nLog("[MT] log(${System.currentTimeMillis() - costTimeBegin})")

        // 取消之前所有的后台任务
        WelderexAppThreadApi.cancelAllWork()

        // 为调试版本的 WebView 启用调试
        if (deviceType != AppDeviceType.DEVICE_TYPE_WEAR && isDebug) {
            // The call is posted through mainHandler, so it runs later on the main thread rather
            // than inline. It is skipped for wear devices and when isDebug is false, and any
            // failure is logged, not thrown.
            mainHandler.post {
                runCatching {
                    WebView.setWebContentsDebuggingEnabled(true)
                }.onFailure {
                    WelderexLogApi.exception(TAG, it)
                }
            }
        }

        var costTime = System.currentTimeMillis()

        // 初始化文件存储
        AppFileStore.prepareFiles(AppBaseApplication.application)
        WelderexLogApi.nLog("[MT] file(${System.currentTimeMillis() - costTime})")
        
        // 保证app中所有线程出现异常时通过应用程序处理
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler())

        //记录上次进程异常退出原因到日志中心
        reportHistoricalProcessExit()

        // By this point CrashHandler is the default handler for uncaught exceptions in every
        // thread. The exit report started just above runs asynchronously and does not delay the
        // steps below.
        costTime = System.currentTimeMillis()

        try {
            // Each device-info log has its own try that swallows any Throwable, so a failure here
            // cannot abort the rest of initialization.
            val abi = Build.SUPPORTED_ABIS.contentToString()
            val cpuCount = Runtime.getRuntime().availableProcessors()
            WelderexLogApi.nLog("CPU_ABI=$abi cpuCount=$cpuCount")
        } catch (_: Throwable) {
        }

        WelderexLogApi.nLog("[MT] cpu(${System.currentTimeMillis() - costTime})")

        costTime = System.currentTimeMillis()

        try {
            WelderexLogApi.nLog("MANUFACTURER=${android.os.Build.MANUFACTURER}")
        } catch (_: Throwable) {
        }

        WelderexLogApi.nLog("[MT] os(${System.currentTimeMillis() - costTime})")

        // 保存配置到 SharedPreference
        costTime = System.currentTimeMillis()

        // 本地没有 client_id 时使用外部传入的 client_id
        var clientId: String by PreferenceDelegate("00000", "")
        // The passed id is used only while key 00000 is still empty. An existing local id is never
        // replaced, and a null or empty argument changes nothing.
        if (clientId.isEmpty() && !existedClientId.isNullOrEmpty()) {
            clientId = existedClientId
        }

        // All values are collected into one ContentValues and written together by putAll after
        // this block. Reads inside the block, such as the previous version, launch count and
        // cached key type, therefore still see what earlier calls stored.
        val contentValues = ContentValues().apply {
            // 上次启动应用 version_code 的版本
            val lastVersion: Long by PreferenceDelegate("0003", 0L)
            
            // 上次启动时记录的当前 version_code，本次作为上次版本保存
            val thisVersion: Long by PreferenceDelegate("0013", 0L)
            // Version rotation: 0013 holds the code written by the previous call and is copied
            // into 0003 before 0013 gets the current code. Example: previous 12 and current 13
            // give 0003=12 and 0013=13. On a first call 0013 is 0, so 0003 is not written.
            if (thisVersion > 0L) {
                put("0003", thisVersion)
            }
            put("0050", isDebug)
            // 当前应用的 version_code
            val ct: Long = AppVersion.versionCode()
            put("0013", ct)

            // 是否开启 ASE
            put("0049", enableAse)

            put("0028", themeColor)

            put("0040", isSupportPad)

            put("0041", databaseVersion)

            put("0043", isMandarinApp)

            // 注册网络状态变化监听
            put("0066", registerNetworkCallback)

            put("0008", isShangdi)

            put("0014", isHaiciApp)

            put("0018", false)

            // A requested phone type is stored as tablet when isTabletDevice reports a tablet.
            // Every other requested type is stored unchanged.
            val detectedDeviceType = if (deviceType == AppDeviceType.DEVICE_TYPE_PHONE && WelderexAppUiApi.isTabletDevice()) {
                AppDeviceType.DEVICE_TYPE_TABLET.value
            } else {
                deviceType.value
            }
            put("0065", detectedDeviceType)

            // 保存服务器标签，用于环境区分
            put("0009", serverTag.orEmpty())

            put("0011", costTimeInitBegin)

            val appLaunchCount: Int by PreferenceDelegate("0012", 0)
            // The counter goes up once per call: a stored 4 becomes 5, and the default 0 makes the
            // first call store 1.
            put("0012", appLaunchCount + 1)

            // lastVersion was read before this batch is written. On the first call 0003 is 0, and
            // on the second it is still 0 when read, because it is first written in that call's
            // batch. So 0010 gets the start time on both of those calls, and from the third call
            // on it is skipped.
            if (lastVersion == 0L) {
                put("0010", costTimeInitBegin)
            }
            // 优先保存外部传入的新的配置到 SharedPreference 文件中
            // 如果外部传入的配置为空，就直接使用上次保存的配置
            if (atypeId > 0) {
                // A non-positive id, an empty name, or a null or empty grant leaves the previously
                // saved value in place.
                put("0004", atypeId)
            }
            if (atypeName.isNotEmpty()) {
                put("0005", atypeName)
            }
            if (!grant.isNullOrEmpty()) {
                put("0006", grant)
            }
            val cachedHubDbKeyType: Int by PreferenceDelegate("00301", -1)
            // The release check comes first: type 1 without isDebug becomes 0. Otherwise a cached
            // type (00301, where -1 means none) that differs from the request wins, and otherwise
            // the request is used. Example: cached 0 with request 2 in debug gives 0; no cache
            // with request 1 in debug gives 1.
            val initialKeyType = if (databaseKeyType == 1 && !isDebug) {
                WelderexLogApi.nLog("[SQLITE][MASK][KEY] NONE only allowed in debug, fallback to NOMAL")
                0
            } else if (cachedHubDbKeyType >= 0 && cachedHubDbKeyType != databaseKeyType) {
                // 已建过库：密钥类型以建库时为准，清数据才能切换
                WelderexLogApi.nLog("[SQLITE][MASK][KEY] db created with type=$cachedHubDbKeyType, ignore requested type=$databaseKeyType (clear app data to switch)")
                cachedHubDbKeyType
            } else {
                databaseKeyType
            }
            // Written back under 00301, so once a non-negative type is stored it overrides
            // differing requests on later calls. The exception is a request for 1 outside debug,
            // which still becomes 0 because that check runs first.
            put("00301", initialKeyType)
            val configuration = AppBaseApplication.application.resources.configuration
            val costMsg = "initAppFrameworkModule() atypeId=$atypeId atypeName=$atypeName grant=$grant" +
                    " \nisShangdi=$isShangdi serverTag=$serverTag enableDebug=$isDebug" +
                    " \nisSupportPad=$isSupportPad isMandarinApp=$isMandarinApp" +
                    " \nisHaiciApp=$isHaiciApp" +
                    " existedClientId=$existedClientId " +
                    "\nlastVersion=$lastVersion currentVersion=$ct" +
                    " dbVersion=$databaseVersion dbKeyType=$databaseKeyType effectiveDbKeyType=$initialKeyType" +
                    " densityDpi=${configuration.densityDpi}" +
                    " screenWidthDp=${configuration.screenWidthDp} screenHeightDp=${configuration.screenHeightDp}" +
                    " smallestScreenWidthDp=${configuration.smallestScreenWidthDp}"
            WelderexLogApi.nLog(costMsg)

        }
        PreferenceDelegate.putAll(contentValues)

        WelderexLogApi.nLog("[MT] sharedPreference config(${System.currentTimeMillis() - costTime})")

        //WelderexLog 时间戳矫正
        WelderexLogApi.setDelta(
            WelderexAppEnvApi.getServertime() - System.currentTimeMillis()
        )

        // 初始化数据库
        costTime = System.currentTimeMillis()

        // The listener is set before getDatabaseForInit, so it is already in place when that call
        // opens the database.
        AppBaseApplication.application.listener = dbLoadListener

        // 获取数据库实例以触发数据库初始化
        val ok = AppBaseApplication.application.getDatabaseForInit()
        // A null database is only logged, and the remaining steps still run.
        if (ok == null) {
            WelderexLogApi.eLog("initAppFrameworkModule() getDatabase() failed database=null!")
        }
        WelderexLogApi.nLog("[MT] db(${System.currentTimeMillis() - costTime})")

        // atypeId is passed as text even when it is 0 or negative, unlike the conditional
        // preference save above.
        WelderexAppEnvApi.initDtypeGrantMap(atypeId.toString(), grant)

        //风险侦测
        RiskDetector.detectRisk(true)

        costTime = System.currentTimeMillis()

        // 保存外部传入的回调配置
        if (!tecentX5Callback.isNullOrEmpty()) {
            // Each callback value is saved only when non-empty, so an absent value keeps whatever
            // was stored earlier under 1000 or 1001.
            StringPreferenceKey.put(1, "1000", tecentX5Callback)
        }
        if (!shanDeliverCallback.isNullOrEmpty()) {
            StringPreferenceKey.put(1, "1001", shanDeliverCallback)
        }

        WelderexLogApi.nLog("[MT] other config(${System.currentTimeMillis() - costTime})")

        try {
            // Failures of getOpenDatabase are logged and swallowed here, so they do not reach the
            // outer catch and skip the network setup below.
            AppBaseApplication.application.getOpenDatabase()
        } catch (t: Throwable) {
            WelderexLogApi.exception(TAG, t)
        }

        costTime = System.currentTimeMillis()

        // 默认值：需要清理本地路由缓存数据
        val needClearLocalDnsData: Boolean by PreferenceDelegate("0067821", true)
        // 清理缓存路由数据并需要重新请求路由数据
        if (needClearLocalDnsData) {
            // Key 0067821 defaults to true, so cached DNS data is cleared on the first call and
            // the flag is then set to false. Later calls skip this step while the flag stays
            // false.
            WelderexLogApi.nLog("[MT] clearDnsData()")
            val instance = WelderexRequestDns.instance
            instance.clearDnsData()
            PreferenceDelegate.put("0067821", false)
        }

        // The current app client is copied with newBuilder, which keeps its existing interceptors.
        // An AppConfigInterceptor holding the config read at this moment is added, and the result
        // replaces the app client.
        val builder = WelderexRequestClient.getAppOkHttpClient().newBuilder()
            .addInterceptor(
                AppConfigInterceptor(
                    AppConfigStore.currentConfig()
                )
            )
        WelderexRequestClient.setAppOkHttpClient(builder.build())

        // 初始化 HttpDns
        val instance = WelderexRequestDns.instance
        // The last argument is the server-minus-local time offset in milliseconds, the same
        // expression used for the log delta above. getServertime is called again here, so the two
        // offsets can differ slightly.
        instance.startWelderexHttpDnsService(
            AppBaseApplication.application,
            isShangdi,
            serverTag.orEmpty(),
            WelderexAppEnvApi.getServertime()
                .minus(System.currentTimeMillis())
        )

        // costTime changes here from a start time into the elapsed milliseconds for the request
        // step.
        costTime = System.currentTimeMillis() - costTime
        WelderexLogApi.nLog("[MT] request($costTime)")

    } catch (e: Exception) {
            WelderexLogApi.exception(TAG, e)
        } finally {
            // In finally, so the flag is set whether the steps above finished or an Exception
            // stopped them partway.
            AppBaseApplication.appFrameworkInitialized = true
            WelderexLogApi.nLog("[LIFECYCLE] isAppFrameworkInitialized true")
        }

        // This runs after the flag is set and outside the main try, so ASE and the network
        // callback are set up even after an earlier failure. Their own exceptions are caught and
        // logged here.
        try {
            if (enableAse) {
                val costTimeAse = System.currentTimeMillis()
                WelderexAppEnvApi.initRelyOnCidWelderexSdk()
                WelderexLogApi.nLog("[MT] ase(${System.currentTimeMillis() - costTimeAse})")
            }
            if (registerNetworkCallback) {
                AppBaseApplication.application.registerNetworkCallback()
            }
        } catch (ex: Exception) {
            WelderexLogApi.exception(TAG, ex)
        }

        // The three unique tasks are enqueued on every call, after the cancelAllWork call near the
        // start of this function. How duplicates are handled is left to executeUniqueTask.
        WelderexAppThreadApi.executeUniqueTask(AppServerConfigWorker::class.java)
        WelderexAppThreadApi.executeUniqueTask(AppAccountServerConfigWorker::class.java)
        WelderexAppThreadApi.executeUniqueTask(AppSharedDataBackupWorker::class.java)

        // Total time of the whole call, measured from costTimeInitBegin, including the steps after
        // the main try.
        WelderexLogApi.nLog("[MT] initAppFrameworkModule(${System.currentTimeMillis() - costTimeInitBegin})")
        }
    }
}
