/*
 * Collects app-wide environment values in one companion object. Most getters read a key from one
 * of two preference stores: StringPreferenceKey, which takes a numeric store index plus a key, or
 * PreferenceDelegate, which takes a key only. Setters write keys back, and those taking a nullable
 * value return early on null. Time values come from ServerTimeSync and TimeUtil, and version and
 * device data come from AppVersion and ChannelInfo. Several checks combine the channel name,
 * Build.MANUFACTURER and whether a class can be loaded. Setting the client id also starts the
 * speech engine, and setting user tags or the OAID triggers an upload through other Api objects.
 */
package com.welderex.framework.api

import android.content.Context
import android.os.Build
import com.welderex.framework.base.AppBaseApplication
import com.welderex.log.api.WelderexLogApi
import com.welderex.tools.WelderexAsrTool
import welderex.hub.AppResources
import welderex.hub.AppVersion
import welderex.hub.ChannelInfo
import welderex.hub.CheckInStats
import welderex.hub.PreferenceDelegate
import welderex.hub.ServerTimeSync
import welderex.hub.StringPreferenceKey
import welderex.hub.TimeUtil
import java.util.Locale
import java.util.UUID

class WelderexAppEnvApi {
    companion object {
        /**
         * WelderexAppEnvApi used as an expression refers to the companion object, so this is the
         * companion class's simple name. It is resolved on first use and serves only as a log tag.
         */
        private val TAG by lazy { WelderexAppEnvApi.javaClass.simpleName }

        val appUserType: String?
            get() {
                // A new local delegate is built on every get, reading store 0 under key "0002". It
                // yields an empty string when the key was never written.
                val userType by StringPreferenceKey(0, "0002", "")
                return userType
            }

        fun setAppUserType(appUserType: String?) {
            // A null argument never clears the stored type, while an empty string is stored as
            // given.
            if (appUserType == null) return
            StringPreferenceKey.put(0, "0002", appUserType)
        }

        /* 应用补充信息环境变量 */
        //年级信息
        val appEntryYear: Int
            get() {
                // The Int default 0 is what a never-written key yields. setAppEntryYear writes the
                // same store and key.
                val ey by StringPreferenceKey(0, "2002", 0)
                return ey
            }

        fun setAppEntryYear(appEntryYear: Int) {
            StringPreferenceKey.put(0, "2002", appEntryYear)
        }

        //云端配置Version
        val lastVersionCode: Long
            get() {
                // Nothing in this file writes "0003", so here the value is only read, defaulting
                // to 0L.
                val lastVersion by PreferenceDelegate("0003", 0L)
                return lastVersion
            }

        //应用开关 --- 字典
        val isDict: Boolean
            get() {
                val isDictHost by PreferenceDelegate("0014", false)
                return isDictHost
            }

        //服务器标签
        val serverTag: String?
            get() {
                val value by PreferenceDelegate("0009", "")
                return value
            }

        fun setServerTag(serverTag: String?) {
            if (serverTag == null) return
            PreferenceDelegate.put("0009", serverTag)
        }

        //主题色
        val themeColor: String
            get() {
                // Falls back to the literal colour string while "0028" is unset. accountThemeColor
                // uses the same fallback under its own key.
                val appThemeColor by PreferenceDelegate("0028", "#E4504F")
                return appThemeColor
            }

        //应用账号主题色
        val accountThemeColor: String
            get() {
                val appThemeColor by PreferenceDelegate("0058", "#E4504F")
                return appThemeColor
            }

        //支持电子邮箱账号
        val isSupportEmailAccount: Boolean
            get() {
                val isSupportEmail by PreferenceDelegate("0016", false)
                return isSupportEmail
            }

        //是否支持PAD显示
        val isSupportPad: Boolean
            get() {
                val hasSupportPad by PreferenceDelegate("0040", false)
                return hasSupportPad
            }

        //Grant
        val appGrant: String
            get() {
                val value by PreferenceDelegate("0006", "")
                // An empty grant is logged as a warning but still returned, so callers must test
                // for empty themselves. appMembershipGrant falls back to this value.
                if (value.isEmpty()) {
                    WelderexLogApi.wLog("getAppGrant() failed appGrant=${value} isNullOrEmpty!")
                }
                return value
            }

        //App安装时间点
        val appInstallTime: Long
            get() {
                val appInstallTime by PreferenceDelegate("0010", 0L)
                return appInstallTime
            }

        //App启动时间点
        val appLaunchTime: Long
            get() {
                val appLaunchTime by PreferenceDelegate("0011", 0L)
                return appLaunchTime
            }

        //App启动次数
        val appLaunchCount: Int
            get() {
                // Defaults to 1, not 0, so a never-written count reads as one launch.
                val appLaunchCount by PreferenceDelegate("0012", 1)
                return appLaunchCount
            }

        //词库类型
        val appLexiconType: Int?
            get() {
                // The property is declared Int?, but the stored default is -1, so an unset value
                // reads as -1, not null.
                val value by PreferenceDelegate("0062", -1)
                return value
            }

        fun setAppLexiconType(lexiconType: Int?) {
            if (lexiconType == null) return
            PreferenceDelegate.put("0062", lexiconType)
        }

        //应用语言
        val appLanguage: String?
            get() {
                val value by PreferenceDelegate("0007", "")
                return value
            }

        fun setAppLanguage(appLanguage: String?) {
            if (appLanguage == null) return
            PreferenceDelegate.put("0007", appLanguage)
        }

        /**
         * APP通道id
         */
        val atypeId: Int
            get() {
                // Defaults to 0. It drives the id-list checks below (floating player, mall app)
                // and the discount rule, and 0 matches none of them.
                val value by PreferenceDelegate("0004", 0)
                return value
            }

        /**
         * APP名称
         */
        val atypeName: String
            get() {
                val value by PreferenceDelegate("0005", "")
                // Empty when unset. In that case isEducationalDevicesFreeApp derives an id from
                // the package name instead, and userTagData opens a SharedPreferences file under
                // this name.
                return value
            }

        /**
         * 应用版本号
         */
        val versionCode: Long
            get() {
                return AppVersion.versionCode()
            }

        /**
         * App 版本号
         */
        val version: String
            get() {
                return AppVersion.versionName()
            }

        /**
         * 系统当前时间戳(毫秒=1/1000秒)
         */
        val systemTime: Long
            get() {
                return System.currentTimeMillis()
            }

        /**
         * 服务器端时间戳(毫秒=1/1000秒)
         */
        var servertime: Long
            get() {
                // Every read asks ServerTimeSync. Assigning this property calibrates
                // ServerTimeSync with a millisecond timestamp instead of storing the value here.
                return ServerTimeSync.currentServerTime()
            }
            set(serverTime) {
                ServerTimeSync.calibrate(serverTime)
            }

        /**
         * 服务器端时间戳(秒数=1秒)
         */
        fun getTs(): String {
            // Integer division truncates: a server time of 12345678 ms gives "12345".
            return (servertime / 1000).toString()
        }

        /**
         * 当天零点时间戳
         */
        fun getZeroTime(): Long {
            // Uses server time, not the device clock, so the result follows the ServerTimeSync
            // calibration.
            return getZeroTime(servertime)
        }

        fun getZeroTime(time: Long): Long {
            return TimeUtil.zeroTime(time)
        }

        /**
         * 客户端ID，为空时从共享存储中恢复
         */
        val clientId: String?
            get() {
                // Reads PreferenceDelegate first. Only when that is empty does it consult store 0
                // of StringPreferenceKey under the same key "00000". A non-empty copy found there
                // is assigned back through this var's delegate before being returned.
                var value by PreferenceDelegate("00000", "")
                if (value.isEmpty()) {
                    val clientId by StringPreferenceKey(0, "00000", "")
                    if (clientId.isEmpty()) {
                        // When both stores are empty this logs and returns the empty string, so
                        // the getter never yields null despite its type.
                        WelderexLogApi.wLog("getClient() failed clientId=${value} isNullOrEmpty!")
                    } else {
                        value = clientId
                    }
                }
                return value
            }

        /**
         * A null argument leaves both stores and the engine untouched. An empty string is still
         * stored, after which initRelyOnCidWelderexSdk logs instead of starting the engine.
         */
        fun setClientId(clientId: String?) {
            if (clientId == null) return
            // Both stores get the id before the engine is started, because initRelyOnCidWelderexSdk
            // reads it back through clientId.
            PreferenceDelegate.put("00000", clientId)
            StringPreferenceKey.put(0, "00000", clientId)
            initRelyOnCidWelderexSdk()
        }

        /**
         * 初始化依赖clientId的SDK（语音识别引擎）
         */
        internal fun initRelyOnCidWelderexSdk() {
            // Key "0049" gates the engine: while it is false nothing is started and nothing is
            // logged.
            val enableAse by PreferenceDelegate("0049", false)
            if (enableAse) {
                val clientId = clientId
                if (!clientId.isNullOrEmpty()) {
                    // The engine receives atypeId as text, the version name, the client id and the
                    // server time in seconds from getTs.
                    WelderexAsrTool.initAsrEngine(atypeId.toString(), version, clientId, getTs())
                } else {
                    WelderexLogApi.wLog("${TAG}->initAsrEngine() failed deviceId is null or app hasn't been initialized!")
                }
            }
        }

        /**
         * 设备唯一ID，为空时随机生成
         */
        fun getWelderexDeviceUUID(): String {
            val uuid by PreferenceDelegate("00003", "")
            // When key "00003" is empty, a random UUID string is stored under it for later calls
            // to find.
            if (uuid.isEmpty()) {
                PreferenceDelegate.put("00003", UUID.randomUUID().toString())
            }
            return uuid
        }

        /**
         * 格式化当前时间
         */
        fun getDateFormat(format: String? = null): String {
            // A null format is passed to TimeUtil unchanged, and TimeUtil picks the pattern.
            return TimeUtil.formatCurrent(format)
        }

        /**
         * 格式化指定时间
         */
        fun getDateFormat(time: Long, format: String? = null): String {
            return TimeUtil.format(time, format)
        }

        fun secondToTime(second: Int): String {
            return TimeUtil.secondToTime(second)
        }

        fun secondToTimePoint(second: Int): String {
            return TimeUtil.secondToTimePoint(second)
        }

        /**
         * 用户标签数据
         */
        val userTagData: String?
            get() {
                // Store 0 key "1201" is checked first. The fallback reads key "102" from a
                // SharedPreferences file named after atypeName.
                var userTagData: String = StringPreferenceKey.get(0, "1201", "")
                if (userTagData.isEmpty()) {
                    val sp = AppBaseApplication.application.getSharedPreferences(atypeName, Context.MODE_PRIVATE)
                    // getString may return null, which is mapped to empty so the warning check
                    // below still applies.
                    userTagData = sp.getString("102", "") ?: ""
                }
                if (userTagData.isEmpty()) {
                    WelderexLogApi.wLog("getUserTagData() failed value=${userTagData} isNullOrEmpty!")
                }
                return userTagData
            }

        /**
         * 保存用户标签数据
         */
        fun setUserTagData(userTagData: String?) {
            if (userTagData == null) return
            // The label upload is handed to WelderexAppThreadApi.executeTask only after the value
            // has been stored, so the task sees the new tags.
            StringPreferenceKey.put(0, "1201", userTagData)
            WelderexAppThreadApi.executeTask {
                // 上传用户标签
                WelderexAppRequestApi.uploadUserLabel()
            }
        }

        /**
         * 获取阿里云的Token
         */
        fun getAliyunToken(): String? {
            // The token sits under "00371" and its expiry under "0038". The expiry is compared in
            // seconds, the same unit that getTs uses.
            val aliyunAccessToken by PreferenceDelegate("00371", String())
            val aliyunAccessTokenExpireTime by PreferenceDelegate("0038", 0L)
            val ts = servertime / 1000
            // Only whether a token exists reaches the log, never its text.
            val maskedToken = if (aliyunAccessToken.isEmpty()) "" else "***"
            WelderexLogApi.nLog("isAliyunTokenAvailable() aliyunAccessToken=${maskedToken} aliyunAccessTokenExpireTime=${aliyunAccessTokenExpireTime} ts=${ts}")
            // The token stays valid while its expiry is at least the server seconds. With expiry
            // 5000, a servertime of 5000999 ms (5000 s) returns the token, while 5001000 ms (5001
            // s) returns null.
            return if (aliyunAccessToken.isNotEmpty() && aliyunAccessTokenExpireTime >= servertime / 1000) {
                aliyunAccessToken
            } else {
                null
            }
        }

        /**
         * 保存用户的推送Token
         */
        fun setUserPushToken(pushToken: String?) {
            if (pushToken == null) return
            StringPreferenceKey.put(0, "1202", pushToken)
        }

        /**
         * 获取用户的推送Token
         */
        val userPushToken: String?
            get() {
                // An empty value is logged as a warning and returned as empty, not null.
                val value by StringPreferenceKey(0, "1202", "")
                if (value.isEmpty()) {
                    WelderexLogApi.wLog("getUserPushToken() failed value=$value isNullOrEmpty!")
                }
                return value
            }

        /*================================================================================================*/
        /**
         * 课程类型Id，未设置时取默认值
         */
        val gtypeId: Int
            get() {
                // Uses a two-level default: "0060" falls back to "00601", which falls back to
                // atypeId. With nothing stored and atypeId 8027 the result is 8027. After
                // setDefaultGtypeId(5) it is 5 until setGtypeId stores a positive id.
                val defaultGtypeId by PreferenceDelegate("00601", atypeId)
                val gtypeId by PreferenceDelegate("0060", defaultGtypeId)
                return gtypeId
            }

        fun setGtypeId(gtypeId: Int) {
            WelderexLogApi.uLog("[app] update gtypeId=${gtypeId}")
            // Zero and negative ids are logged but not stored, so an earlier stored id stays in
            // place.
            if (gtypeId > 0) {
                PreferenceDelegate.put("0060", gtypeId)
            }
        }

        fun setDefaultGtypeId(gtypeId: Int) {
            WelderexLogApi.uLog("[app] setDefaultGtypeId() gtypeId=${gtypeId}")
            // Unlike setGtypeId, this has no positive check. It only changes the fallback that
            // gtypeId uses while "0060" is unset.
            PreferenceDelegate.put("00601", gtypeId)
        }

        /**
         * 会员授权Grant
         */
        val appMembershipGrant: String
            get() {
                // Looks up the grant stored by initDtypeGrantMap under "1206_" plus the current
                // gtypeId. When no such entry exists it falls back to appGrant.
                val grantByDtype = getGrantByDtype(gtypeId.toString())
                return grantByDtype ?: appGrant
            }

        /*================================================================================================*/
        internal val cdspSystemPartDataAppArray: Array<String>? by lazy {
            // The array is loaded once on first access. A failure is logged and null is cached by
            // lazy, so the load is not retried.
            try {
                AppBaseApplication.application.resources.getStringArray(AppResources.array.cdspSystemPartData)
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
                null
            }
        }

        internal val cdspProductPartDataAppArray: Array<String>? by lazy {
            // Follows the same load-once, null-on-failure rule as the array above.
            try {
                AppBaseApplication.application.resources.getStringArray(AppResources.array.cdspProductPartData)
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
                null
            }
        }

        /**
         * 渠道号
         */
        val channel: String?
            get() {
                // Read through ChannelInfo on every access. This channel string drives the device
                // and store checks below.
                return ChannelInfo.getMetaData("UMENG_CHANNEL")
            }

        fun getMetaValueData(metaDataKey: String): String? {
            return ChannelInfo.getMetaData(metaDataKey)
        }

        val deviceMacAddress: String?
            get() {
                return ChannelInfo.macAddress()
            }

        val deviceSn: String
            get() {
                return ChannelInfo.deviceSn()
            }

        fun getSystemProperties(key: String, defaultValue: String): String? {
            return ChannelInfo.getSystemProperty(key, defaultValue)
        }

        fun compareVersion(version1: String, version2: String): Int {
            return AppVersion.compare(version1, version2)
        }

        /*================================================================================================*/
        fun getContinuousCheckInDays(type: Int = 0): Int {
            return CheckInStats.continuousCheckInDays(type)
        }

        fun getTotalCheckInDays(vararg type: Int): Int {
            // With no arguments the total for type 0 is requested, matching the default of
            // getContinuousCheckInDays.
            return if (type.isEmpty()) {
                CheckInStats.totalCheckInDays(0)
            } else {
                CheckInStats.totalCheckInDays(*type)
            }
        }

        fun getTotalPageDuration(type: Int): Long {
            return CheckInStats.totalPageDuration(type)
        }

        fun getTotalPageDurationForDate(type: Int, date: Long): Long {
            return CheckInStats.totalPageDurationForDate(type, date)
        }

        /**
         *  是否教育类设备？
         */
        fun isEducationalDevices(): Boolean {
            // Makes an exact, case-sensitive match against three channel names, so a null channel
            // yields false.
            val result = "cdsp" == channel
                    || "moaansmart" == channel
                    || "kyd" == channel
            return result
        }

        /**
         *  优教AppId列表是否包含appId
         */
        fun isEducationalDevicesFreeApp(): Boolean {
            // Non-educational channels return false before any id is resolved.
            if (!isEducationalDevices()) {
                return false
            }
            val appName = atypeName
            val id = if (appName.isEmpty()) {
                try {
                    val pkgName = AppBaseApplication.application.packageName
                    // Keeps the text after the first dot, and with no dot indexOf gives -1, so the
                    // whole name is kept. Example: "a.b_c" gives "b_c", which the underscore cut
                    // below shortens to "b".
                    val id = pkgName.substring(pkgName.indexOf(".") + 1)
                    when (id.contains("_")) {
                        true -> id.substring(0, id.indexOf("_"))
                        false -> id
                    }
                } catch (e: Exception) {
                    WelderexLogApi.exception(TAG, e)
                    null
                }
            } else {
                appName
            }
            // A null id from a failed derivation, or a missing whitelist resource, both end in
            // false.
            return educationalDevicesCdspWhitelistAppArray?.contains(id) ?: false
        }

        /**
         * Follows the same load-once, null-on-failure pattern as the cdsp arrays.
         */
        private val educationalDevicesCdspWhitelistAppArray: Array<String>? by lazy {
            try {
                AppBaseApplication.application.resources.getStringArray(AppResources.array.educationalDevicesCdspWhitelist)
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
                null
            }
        }

        /**
         *  是否优教设备并已经过授权？
         */
        val isEducationalDevicesAuthSuccess: Boolean
            get() {
                var result = false
                // The auth time is in milliseconds, read from store 1 key "1104", and is 0 when
                // never written.
                val deviceAuthTime by StringPreferenceKey(1, "1104", 0L)
                val isDebug by PreferenceDelegate("0050", false)
                WelderexLogApi.debug(TAG, "isEducationalDevicesAuthSuccess() isDebug=${isDebug} deviceAuthTime=${deviceAuthTime} servertime=${servertime}")
                // The window is the smaller constant when "0050" is true and the larger one
                // otherwise. For example, an auth time of 1000 passes while servertime is at most
                // 1000 plus the window. Passing the window is not enough: at least one of the two
                // device records below must also be non-empty.
                if ((deviceAuthTime + if (isDebug) 2592000000L else 63072000000L) >= servertime) {
                    val deviceUdiStartTime: String = StringPreferenceKey.get(1, "1102", "")
                    val deviceUdiSn: String = StringPreferenceKey.get(1, "1103", "")
                    if (deviceUdiStartTime.isNotEmpty() || deviceUdiSn.isNotEmpty()) result = true
                }
                return result
            }

        /**
         * 是否是穿戴设备？
         */
        fun isLiteOs(): Boolean {
            return WelderexAppUiApi.isWearDevice
        }

        fun isSupportZhiyanAse(): Boolean {
            return false
        }

        /**
         * 是否支持微信？
         */
        fun isSupportWechat(): Boolean {
            return true
        }

        /**
         * 是否支持微博？
         */
        fun isSupportWeibo(): Boolean {
            return true
        }

        /**
         * 是否支持QQ？
         */
        fun isSupportQQ(): Boolean {
            var result = false
            try {
                // Support is decided only by whether the QQ SDK class can be loaded.
                Class.forName("com.tencent.tauth.Tencent")
                result = true
            } catch (e: ClassNotFoundException) {
                // Only ClassNotFoundException is caught. A missing class is logged at debug level
                // and leaves the result false.
                WelderexLogApi.dLog("[com.tencent.tauth.Tencent] ${e.message}")
            }
            return result
        }

        /**
         * 是否支持华为HMS？
         */
        fun isSupportHuaweiHms(): Boolean {
            var isHuaweiPluginInstalled = false
            try {
                // 只需判断Jar库是否存在。若存在，则支持华为HMS
                Class.forName("com.huawei.hms.jos.JosApps")
                isHuaweiPluginInstalled = true
            } catch (e: ClassNotFoundException) {
                WelderexLogApi.dLog("[com.huawei.hms.jos.JosApps] ${e.message}")
            }

            val isHuaweiOs = isHuaweiOs()
            WelderexLogApi.nLog("isHuaweiPluginInstalled=$isHuaweiPluginInstalled isHuaweiOs=$isHuaweiOs")
            // All three conditions must hold: one of two channel names, the class loaded above,
            // and a matching manufacturer. Both probes run and are logged before the channel is
            // tested.
            return ("zhy" == channel || "hwcx" == channel) && isHuaweiPluginInstalled && isHuaweiOs
        }

        /**
         * 是否华为Os？
         */
        fun isHuaweiOs(): Boolean {
            val manufacturer = Build.MANUFACTURER
            WelderexLogApi.debug(TAG, "isHuaweiOs() MANUFACTURER=$manufacturer")
            // Lowercasing with Locale.ROOT keeps the match independent of the device locale, so
            // any letter case of either name matches.
            return "huawei".equals(manufacturer.lowercase(Locale.ROOT)) || "honor".equals(manufacturer.lowercase(Locale.ROOT))
        }

        /**
         * 是否支持悬浮播放控件？
         */
        fun isSupportFloatingMediaPlayView(): Boolean {
            // A fixed list of atypeIds, which an unset atypeId of 0 never matches.
            // isSupportWelderexMallApp uses an overlapping but different list.
            return atypeId == 8033
                    || atypeId == 8015
                    || atypeId == 8012
                    || atypeId == 8014
                    || atypeId == 8205
                    || atypeId == 8011
                    || atypeId == 8027
                    || atypeId == 11217
        }

        val isSupportJycs: Boolean
            get() {
                val isSupportJycs by PreferenceDelegate("0027", false)
                return isSupportJycs
            }

        fun getDtypeByGrant(grant: String): String? {
            val key = "1207_${grant}"
            // This is the reverse lookup that initDtypeGrantMap writes under "1207_" plus the
            // grant. Empty is mapped to null, so callers only test for null.
            val value by StringPreferenceKey(0, key, "")
            return if (value.isEmpty()) {
                null
            } else {
                value
            }
        }

        fun getGrantByDtype(dtype: String): String? {
            val key = "1206_${dtype}"
            // This is the forward lookup under "1206_" plus the dtype, and appMembershipGrant
            // relies on it.
            val value by StringPreferenceKey(0, key, "")
            return if (value.isEmpty()) {
                null
            } else {
                value
            }
        }

        fun initDtypeGrantMap(dtypeGrantMap: Map<String, String>) {
            when {
                // An empty map writes nothing. On a non-null Map, isNullOrEmpty only tests
                // emptiness.
                dtypeGrantMap.isNullOrEmpty() -> return
                else -> {}
            }
            // Both directions are stored so either id can be looked up. For example, {"7": "g"}
            // writes "1206_7" -> "g" and "1207_g" -> "7".
            val grantDtypeMap = dtypeGrantMap.map { (dtype, grant) ->
                Pair("1206_${dtype}", grant)
            }.toMap()
            StringPreferenceKey.putAll(0, grantDtypeMap)
            // If two dtypes share one grant, toMap keeps the last pair, so "1207_" plus that grant
            // points to the later dtype.
            val dtypeGrantMap = dtypeGrantMap.map { (dtype, grant) ->
                Pair("1207_${grant}", dtype)
            }.toMap()
            StringPreferenceKey.putAll(0, dtypeGrantMap)
        }

        fun initDtypeGrantMap(dtype: String?, grant: String?) {
            when {
                // Both ids must be non-empty, otherwise neither key is written, so the two
                // directions stay in step.
                dtype.isNullOrEmpty() -> return
                grant.isNullOrEmpty() -> return
                else -> {}
            }
            val saveMap = mutableMapOf<String, String>()
            saveMap["1206_${dtype}"] = grant
            saveMap["1207_${grant}"] = dtype
            StringPreferenceKey.putAll(0, saveMap)
        }

        fun getOtherAppVersion(packageName: String?): String? {
            return AppVersion.otherAppVersion(packageName)
        }

        fun getOtherAppVersionCode(packageName: String?): Long? {
            return AppVersion.otherAppVersionCode(packageName)
        }

        /**
         * WebSocket URI
         */
        val webSocketUri: String?
            get() {
                // An empty value is logged as a warning and returned as empty, not null.
                val value by StringPreferenceKey(0, "1101", "")
                if (value.isEmpty()) {
                    WelderexLogApi.wLog("getWebSocketUri() failed value=${value} isNullOrEmpty!")
                }
                return value
            }

        fun setWebSocketUri(webSocketUri: String?) {
            if (webSocketUri == null) return
            StringPreferenceKey.put(0, "1101", webSocketUri)
        }

        /**
         * 获取Oaid
         */
        val appOaid: String?
            get() {
                // The OAID is read from store 0 key "2001" and is empty when unset.
                val userType by StringPreferenceKey(0, "2001", "")
                return userType
            }

        /**
         * 保存Oaid
         */
        fun setAppOaid(appOaid: String?) {
            if (appOaid == null) return
            StringPreferenceKey.put(0, "2001", appOaid)
            // An empty string is stored but not reported. Only a non-empty OAID is passed to
            // WelderexAppMarketApi.uploadChannelOaid.
            if (!appOaid.isNullOrEmpty()) {
                WelderexAppMarketApi.uploadChannelOaid(appOaid)
            }
        }

        /**
         * 微信AppId/AppSecret
         */
        val wxAppId: String
            get() {
                // Read from store 1, like the device-auth keys, rather than store 0.
                val appWxAppId by StringPreferenceKey(1, "1000", "")
                return appWxAppId
            }

        val wxAppSecret: String
            get() {
                val appWxAppSecret by StringPreferenceKey(1, "1001", "")
                return appWxAppSecret
            }

        /**
         * 额外的OpenId
         */
        val extraOpenId: String?
            get() {
                val extraOpenId by PreferenceDelegate("0039", "")
                if (extraOpenId.isEmpty()) {
                    WelderexLogApi.dLog("getExtraOpenId() failed extraOpenId=${extraOpenId} isNullOrEmpty!")
                }
                return extraOpenId
            }

        fun setExtraOpenId(value: String?) {
            if (value == null) return
            PreferenceDelegate.put("0039", value)
        }

        val isShangdi: Boolean
            get() {
                val isShangdiHost by PreferenceDelegate("0008", false)
                return isShangdiHost
            }

        /**
         * 商城客服二维码
         */
        fun getWelderexMallCustomerQrcode(): String {
            // Returns empty when no URL was stored, and the value is also written to the log.
            val qrCodeUrl by PreferenceDelegate("006771", "")
            WelderexLogApi.nLog("[ms] welderex mall customer qrcode(${qrCodeUrl})")
            return qrCodeUrl
        }

        /**
         * 商城功能是否启用？
         */
        fun isWelderexMallEnable(): Boolean {
            // Defaults to true, so the mall counts as enabled until "006770" is stored as false.
            val ok by PreferenceDelegate("006770", true)
            WelderexLogApi.nLog("[ms] isWelderexMallEnable(${ok})")
            return ok
        }

        /**
         * 商城停用提示
         */
        fun getWelderexMallDisableTips(): String {
            val tips by PreferenceDelegate("006772", "")
            return tips
        }

        /**
         * 是否支持商城App
         */
        fun isSupportWelderexMallApp(): Boolean {
            return atypeId == 8213
                    || atypeId == 8033
                    || atypeId == 8015
                    || atypeId == 8012
                    || atypeId == 8014
                    || atypeId == 8205
                    || atypeId == 8011
                    || atypeId == 8027
                    || atypeId == 10034
        }

        /**
         * 是否是商城订单？
         */
        fun isWelderexMallOrder(orderCode: String?): Boolean {
            // This is a prefix test only: "11" and "11abc" count, while "011" and null do not.
            return orderCode != null && orderCode.startsWith("11")
        }

        /**
         * 从产品Id解析dtype
         */
        fun resolveDtypeByProductId(productId: String?): String? {
            var result: String? = null
            if (productId != null) {
                try {
                    // Keeps the text after the first dot and, if it parses as an Int, shifts it
                    // right by 8 bits. For example, "x.1280" gives 1280 shr 8, which is "5". A
                    // non-numeric tail gives null through toIntOrNull, and with no dot the whole
                    // id is parsed.
                    result = productId.substring(productId.indexOf(".") + 1)
                    result = result.toIntOrNull()?.shr(8)?.toString()
                } catch (e: Exception) {
                    WelderexLogApi.wLog("${TAG}->resolveDtypeByProductId() failed productId=${productId}")
                }
            }
            return result
        }

        /**
         * 是否支持荣耀IAP？
         */
        fun isSupportHonorHms(): Boolean {
            var isHonorPluginInstalled = false
            try {
                // 只需判断Jar库是否存在。若存在，则支持荣耀IAP
                Class.forName("com.hihonor.iap.sdk.Iap")
                isHonorPluginInstalled = true
            } catch (e: ClassNotFoundException) {
                WelderexLogApi.dLog("[com.hihonor.iap.sdk.Iap] ${e.message}")
            }

            val isHuaweiOs = isHuaweiOs()
            WelderexLogApi.dLog("isSupportHonorHms() isHonorPluginInstalled=${isHonorPluginInstalled} channel=${channel}")
            // Requires the class above, the exact channel "honour", and the manufacturer check
            // shared with isHuaweiOs.
            return isHonorPluginInstalled && "honour" == channel && isHuaweiOs
        }

        /**
         * 是否通过序列号认证登录的设备
         */
        fun isLoginBySerialAuthDevices(): Boolean {
            return "mituwear" == channel
        }

        /**
         * 是否支持VivoPay？
         */
        fun isSupportVivoHms(): Boolean {
            // Only whether this meta-data value is non-empty matters, and only on the "vivo"
            // channel.
            val oaid = getMetaValueData("com.vivo.unionsdk.open.appid")
            val isVivoChannel = "vivo" == channel
            val isMetaDataExist = isVivoChannel && !oaid.isNullOrEmpty()
            var isVivoPluginInstalled = false
            try {
                // 只需判断Jar库是否存在。若存在，则支持VivoHms
                Class.forName("com.vivo.unionsdk.open.VivoUnionSDK")
                // When the class loads, support also needs the named package to be installed. If
                // the class is missing, that check is skipped and the flag stays false.
                isVivoPluginInstalled = WelderexAppMarketApi.isOtherAppInstalled("com.vivo.sdkplugin")
            } catch (e: ClassNotFoundException) {
                WelderexLogApi.dLog("[com.vivo.unionsdk.open.VivoUnionSDK] ${e.message}")
            }

            val isVivoOs = isVivoOs()
            WelderexLogApi.dLog("isSupportVivoPay=${isMetaDataExist} isVivoPluginInstalled=${isVivoPluginInstalled} isVivoOs=${isVivoOs}")
            // All four conditions must hold, and the channel test repeats the one inside
            // isMetaDataExist.
            return isMetaDataExist && "vivo" == channel && isVivoPluginInstalled && isVivoOs
        }

        /**
         * 是否Vivo品牌系统？
         */
        fun isVivoOs(): Boolean {
            val manufacturer = Build.MANUFACTURER
            WelderexLogApi.debug(TAG, "isVivoOs() MANUFACTURER=$manufacturer")
            // Makes an exact lowercase match against three manufacturer names, locale-independent
            // as in isHuaweiOs.
            return "vivo".equals(manufacturer.lowercase(Locale.ROOT))
                    || "iqoo".equals(manufacturer.lowercase(Locale.ROOT))
                    || "nex".equals(manufacturer.lowercase(Locale.ROOT))
        }

        val isUserDiscountUpgrade: Boolean
            get() {
                // A flag from store 0 key "1204", false when unset.
                val isSupportEmail by StringPreferenceKey(0, "1204", false)
                return isSupportEmail
            }

        /**
         * 是否支持会员有效期自动获取？
         */
        val isSupportAutoGetExperiencePeriod: Boolean
            get() {
                val isSupportGetExperiencePeriod by PreferenceDelegate("00593", false)
                return isSupportGetExperiencePeriod
            }

        /**
         * 用户是否同意协议？
         */
        fun isAgreeWelderexProtocol(): Boolean {
            // Reads false until doAgreeWelderexProtocol has stored true.
            return AppBaseApplication.application
                .getSharedPreferences("100000", Context.MODE_PRIVATE)
                ?.getBoolean("100001", false) ?: true
        }

        /**
         * 记录用户同意协议
         */
        fun doAgreeWelderexProtocol() {
            // Uses the same file "100000" and key "100001" that isAgreeWelderexProtocol reads. No
            // method here sets the value back to false.
            with(AppBaseApplication.application.getSharedPreferences("100000", Context.MODE_PRIVATE).edit()) {
                putBoolean("100001", true)
                // apply updates the in-memory preferences at once and writes to disk
                // asynchronously, so an immediate isAgreeWelderexProtocol call already sees true.
                apply()
            }
        }

        // -- 限时折扣
        /**
         * 是否支持[限时折扣]？
         */
        fun isLimitedTimeDiscountSupported(): Boolean {
            var result = true
            // Only atypeId 8027 is restricted, and every other app gets true.
            if (atypeId == 8027) {
                val userPaymentUnlimitedCert = WelderexAppAuthApi.getUserPaymentUnlimitedCert()
                // The order for the current membership grant is fetched, then checked without the
                // device check.
                val curAppOrderInfo = WelderexAppAuthApi.getOrderInfo(classifyId = appMembershipGrant)
                val curAppIsAvailable = WelderexAppAuthApi.isAuthorize(appOrderInfo = curAppOrderInfo, isDeviceCheck = false)
                // An authorized order with ettl 0 disables the discount. Failing that, a non-empty
                // unlimited-cert record from WelderexAppAuthApi also disables it.
                if (curAppIsAvailable && curAppOrderInfo != null && curAppOrderInfo.ettl == 0L) {
                    // 当前Application产品有效,且是无限期产品
                    result = false
                } else if (userPaymentUnlimitedCert.isNotEmpty()) {
                    // 曾经是无限期产品用户
                    result = false
                }
            }
            return result
        }
        // -- WorkManager

        fun isSupportWorkManager(): Boolean {
            return true
        }

        // -- Kotlin callers use these members both as properties and as functions: each pair below
        // reads the same value (the JVM names keep the pairs apart).
        @get:JvmName("tsValue") val ts: String get() = getTs()
        /**
         * The property getter would otherwise compile to getZeroTime() and clash with the function
         * above, so it gets its own JVM name.
         */
        @get:JvmName("zeroTimeValue") val zeroTime: Long get() = getZeroTime()
        @get:JvmName("welderexDeviceUUIDValue") val welderexDeviceUUID: String get() = getWelderexDeviceUUID()
        @get:JvmName("isAgreeWelderexProtocolValue") val isAgreeWelderexProtocol: Boolean get() = isAgreeWelderexProtocol()
        /**
         * The atypeId getter already compiles to getAtypeId on the JVM, so this function takes a
         * name ending in Fn. The same applies to each pair below.
         */
        @JvmName("getAtypeIdFn") fun getAtypeId(): Int = atypeId
        @JvmName("getGtypeIdFn") fun getGtypeId(): Int = gtypeId
        @JvmName("getServertimeFn") fun getServertime(): Long = servertime
        @JvmName("getChannelFn") fun getChannel(): String? = channel
        @JvmName("getClientIdFn") fun getClientId(): String? = clientId
        @JvmName("getVersionFn") fun getVersion(): String = version
        @JvmName("getAppGrantFn") fun getAppGrant(): String = appGrant
        @JvmName("isDictFn") fun isDict(): Boolean = isDict
        @JvmName("getDeviceSnFn") fun getDeviceSn(): String = deviceSn
        @JvmName("getAtypeNameFn") fun getAtypeName(): String = atypeName
        @JvmName("isEducationalDevicesAuthSuccessFn") fun isEducationalDevicesAuthSuccess(): Boolean = isEducationalDevicesAuthSuccess
        @JvmName("isSupportAutoGetExperiencePeriodFn") fun isSupportAutoGetExperiencePeriod(): Boolean = isSupportAutoGetExperiencePeriod
        @JvmName("isSupportPadFn") fun isSupportPad(): Boolean = isSupportPad
        @JvmName("isShangdiFn") fun isShangdi(): Boolean = isShangdi
        @JvmName("getThemeColorFn") fun getThemeColor(): String = themeColor
        @JvmName("getServerTagFn") fun getServerTag(): String? = serverTag
        @JvmName("getAppUserTypeFn") fun getAppUserType(): String? = appUserType
        @JvmName("getAppOaidFn") fun getAppOaid(): String? = appOaid
        @JvmName("getAppMembershipGrantFn") fun getAppMembershipGrant(): String = appMembershipGrant
        @JvmName("getAppLanguageFn") fun getAppLanguage(): String? = appLanguage
        @JvmName("getAppEntryYearFn") fun getAppEntryYear(): Int = appEntryYear
        /**
         * This would clash with the servertime setter's JVM name, so it is renamed. Like the
         * property setter, it calibrates ServerTimeSync.
         */
        @JvmName("setServertimeFn") fun setServertime(serverTime: Long) { servertime = serverTime }
    }
}
