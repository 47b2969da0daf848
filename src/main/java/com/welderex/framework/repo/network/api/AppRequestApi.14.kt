package com.welderex.framework.repo.network.api

import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppJsonApi
import com.welderex.framework.api.WelderexAppLearningApi
import com.welderex.framework.api.WelderexAppSyncTimeApi
import com.welderex.framework.api.WelderexAppUiApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.repo.network.pojo.AppBaseRequestBean
import com.welderex.log.api.WelderexLogApi
import welderex.hub.LearningRecordSync
import welderex.hub.R
import welderex.hub.RequestCacheEntry
import welderex.hub.SyncMerger
import welderex.hub.SyncKeys
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class AppRequestApi private constructor() {

    companion object {
        private const val requestTag = "request"
        val logTag: String by lazy { AppRequestApi::class.java.simpleName }
        private val requestCache = ConcurrentHashMap<String, RequestCacheEntry>()

        /**
         * 广告id上报
         * @param trackId 广告参数
         * @return  服务端返回state为1时为true
         */
        @JvmStatic
        fun uploadClientAttribution(trackId: String): Boolean {
            // An empty trackId is rejected before any network call, so the result is false.
            if (trackId.isEmpty()) {
                WelderexLogApi.nLog("uploadClientAttribution() failed trackId=$trackId")
                return false
            }
            val trackIdParams = TrackIdParams(trackId)

            val url = AppUrlHelper.urlBuilder(
                "uc.",
                "clientaddidfa.php?",
                WelderexAppEnvApi.ts,
            )
            // Labelled block: only a parsed response whose state is not -1 leaves it early. Every
            // other path falls through to the failure bean at the end.
            val bean: AppBaseRequestBean = run request@{
                try {
                    WelderexLogApi.debug(
                        logTag,
                        "jsonBeanRequest() T::class.java=" + AppBaseRequestBean::class.java +
                            " must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                    )
                    val loginUserInfo = WelderexAppAccountApi.getLoginUserInfo()
                    val cdata = JSONObject()
                    // A uid of "0" counts as not logged in, so uid, auth and mob are left out of
                    // cdata.
                    if (loginUserInfo != null && !loginUserInfo.uid.isNullOrEmpty() && loginUserInfo.uid != "0") {
                        cdata.put("uid", loginUserInfo.uid)
                        cdata.put("auth", loginUserInfo.auth)
                        cdata.put("mob", loginUserInfo.mobile)
                    }
                    val cid = getClientId()
                    // Without a client id no request is sent and the failure bean is returned.
                    if (!cid.isNullOrEmpty()) {
                        cdata.put("cid", cid)
                        AppUrlHelper.appendCommonParams(cdata)
                        trackIdParams.invoke(cdata)
                        val cdataJson = cdata.toString()
                        val result: AppBaseRequestBean? = if (url.isNullOrEmpty()) {
                            null
                        } else if (!onApiCallLimitedCheck(url)) {
                            WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                            null
                        } else if (WelderexAppEnvApi.isAgreeWelderexProtocol) {
                            val sdata = requestString(url, ServerDataRequest(cdataJson, true))
                            val parsed = if (!sdata.isNullOrEmpty()) {
                                try {
                                    runCatching {
                                        WelderexAppJsonApi.moshi.adapter(AppBaseRequestBean::class.java).nullSafe()
                                            .fromJson(sdata)
                                    }.onFailure {
                                        WelderexLogApi.exception(
                                            "WelderexAppJsonApi",
                                            it,
                                            "fromJson() jsonStr=$sdata type=${AppBaseRequestBean::class.java}"
                                        )
                                    }.getOrNull()
                                } catch (ex: Exception) {
                                    WelderexLogApi.eLog("$logTag->requestServerData() url=$url sdata=$sdata")
                                    WelderexLogApi.exception(logTag, ex)
                                    null
                                }
                            } else {
                                null
                            }
                            // The call is recorded as succeeded only when the body parsed into a
                            // bean. Empty or unparsable replies do not count.
                            if (parsed != null) {
                                onApiCallSucceeded(url)
                            }
                            parsed
                        } else {
                            WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                            null
                        }
                        // A state of -1 only recalibrates the clock. The request is not retried,
                        // so the method still returns false.
                        if (result != null) {
                            if (result.state != -1) {
                                return@request result
                            }
                            // 本地时间异常时按服务器时间校准
                            WelderexAppEnvApi.servertime = result.servertime?.toLongOrNull() ?: 0L
                            WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                        }
                    }
                } catch (ex: Exception) {
                    WelderexLogApi.exception(logTag, ex)
                }
                // Fallback bean built by reflection, which needs a no-arg constructor. Its state
                // -17 is never 1.
                AppBaseRequestBean::class.java.newInstance().apply {
                    state = -17
                    msg = AppBaseApplication.getInstance().getString(R.string.request_failed)
                }
            }
            // Only state 1 counts as success. Both -1 and the -17 fallback give false.
            return bean.state == 1
        }

        /**
         * 同步用户学习数据
         */
        @JvmStatic
        fun appDataSync() {
            if (!WelderexAppAccountApi.isLogin()) {
                WelderexLogApi.info(logTag, "appDataSync() failed isLogin=false")
                return
            }

            // 获取登录用户信息
            val loginUserInfo = WelderexAppAccountApi.getLoginUserInfo()
            // With either sync mode on, the uid is taken from the user-info snapshot so that later
            // checks can detect an account switch. A null snapshot gives "", which stops the sync.
            val currentUserId = if (
                LearningRecordSync.isEnabled() ||
                WelderexAppSyncTimeApi.safetyEnabled
            ) {
                loginUserInfo?.uid ?: ""
            } else {
                WelderexAppAccountApi.getCurrentLoginUserUid()
            }
            // 检查是否可以同步数据（如果用户退出时或切换则不更新数据）
            if (
                (LearningRecordSync.isEnabled() ||
                    WelderexAppSyncTimeApi.safetyEnabled) &&
                (currentUserId.isEmpty() || currentUserId != WelderexAppAccountApi.getCurrentLoginUserUid())
            ) {
                return
            }

            // 学习中上传
            var uploadingRemoteSync: LearningRecordSync.SyncBatch? = null
            var uploadingStudySync: SyncMerger.Batch? = null

            // The param filler hands back, through these callbacks, the batches it put into the
            // upload. They stay null when nothing was uploaded.
            val jsonStr = requestStringByDomain(
                "datacenter.", "user.php?",
                LearningSyncParamFiller(
                    currentUserId,
                    loginUserInfo,
                    { uploadingStudySync = it },
                    { uploadingRemoteSync = it },
                )
            )
            if (jsonStr.isNullOrEmpty()) {
                return
            }
            var sdata: JSONObject? = null
            try {
                val jsonObject = JSONObject(jsonStr)
                // The login uid is checked again after the network call. A response that arrives
                // after logout or an account switch is dropped.
                if (
                    (LearningRecordSync.isEnabled() ||
                        WelderexAppSyncTimeApi.safetyEnabled) &&
                    (
                        jsonObject.optInt("state") != 1 ||
                            WelderexAppAccountApi.getCurrentLoginUserUid() != currentUserId
                        )
                ) {
                    return
                }
                // getJSONObject throws when "sdata" is absent. The exception is logged and sdata
                // stays null, which ends the sync.
                sdata = jsonObject.getJSONObject("sdata")
            } catch (ex: Exception) {
                WelderexLogApi.exception(logTag, ex)
            }
            if (sdata == null) {
                return
            }

            // Features whose upload the server did not confirm keep their raw remote copy. They
            // are then fetched again in a second request.
            if (WelderexAppSyncTimeApi.safetyEnabled) {
                val safetyFailedKeys = linkedSetOf<String>()

                uploadingRemoteSync?.let { batch ->
                    val remoteData = sdata.optJSONObject(batch.featureName) ?: JSONObject()
                    if (!LearningRecordSync.isUploadConfirmed(batch, remoteData)) {
                        safetyFailedKeys.add(batch.featureName)
                    }
                }
                uploadingStudySync?.let { batch ->
                    val remoteData = sdata.optJSONObject(batch.feature) ?: JSONObject()
                    if (!SyncMerger.canMerge(batch, remoteData)) {
                        safetyFailedKeys.add(batch.feature)
                    }
                }

                if (safetyFailedKeys.isNotEmpty()) {
                    // Any failure here is logged only, and sdata keeps the first response. That
                    // covers a uid change, a null reply or a state other than 1.
                    runCatching {
                        safetyFailedKeys.forEach { feature ->
                            val remoteData = sdata.optJSONObject(feature) ?: JSONObject()
                            SyncMerger.preserveRaw(
                                currentUserId,
                                feature,
                                remoteData.toString(),
                            )
                        }

                        check(WelderexAppAccountApi.getCurrentLoginUserUid() == currentUserId)
                        val mixParams  = MixSyncParamFiller(currentUserId, loginUserInfo, safetyFailedKeys)
                        val remoteJsonStr = requestStringByDomain(
                            "datacenter.", "user.php?",
                            mixParams,
                        ) ?: error("Required value was null.")
                        val remoteJson = JSONObject(remoteJsonStr)
                        check(
                            remoteJson.optInt("state") == 1 &&
                                WelderexAppAccountApi.getCurrentLoginUserUid() == currentUserId
                        )
                        val remoteData = remoteJson.optJSONObject("sdata") ?: JSONObject()

                        safetyFailedKeys.forEach { feature ->
                            val remoteFeatureData = remoteData.optJSONObject(feature) ?: return@forEach
                            val mergedFeatureData = sdata.optJSONObject(feature) ?: JSONObject()
                            val keys = remoteFeatureData.keys()
                            while (keys.hasNext()) {
                                val key = keys.next()
                                // On a key clash the second response wins.
                                mergedFeatureData.put(key, remoteFeatureData.get(key))
                            }
                            sdata.put(feature, mergedFeatureData)
                        }
                    }.onFailure { ex ->
                        WelderexLogApi.exception(logTag, ex)
                    }

                }
            }

            // Wear devices use a per-device-type key, for example "learningduration" plus "_" plus
            // deviceType.
            val durationFeature = SyncKeys.featureKey("learningduration" + (
                if (WelderexAppUiApi.isWearDevice) {
                    "_" + WelderexAppUiApi.deviceType
                } else {
                    ""
                }
            ))
            // 学习时长
            val duration = sdata.optJSONObject(durationFeature) ?: JSONObject()
            val studySync = uploadingStudySync
            // In safety mode with an uploaded batch, duration is merged only when the server sent
            // the key. Otherwise handleSyncData still runs, with an empty object when the key is
            // absent.
            if (WelderexAppSyncTimeApi.safetyEnabled && studySync != null) {
                if (sdata.has(durationFeature)) {
                    runCatching {
                        SyncMerger.mergeRemote(studySync, duration)
                    }.onFailure {
                        WelderexLogApi.exception(logTag, it)
                    }
                }
            } else {
                SyncKeys.handleSyncData(duration, durationFeature)
            }

            // For this atypeId only the wrong-set data is applied, and training data is ignored.
            if ("9201" == WelderexAppEnvApi.atypeId.toString()) {
                val cbsKey = SyncKeys.featureKey("cbs_wrongset")
                val cbsWrongSet = sdata.optJSONObject(cbsKey) ?: JSONObject()
                WelderexAppLearningApi.handlerLearningDataSyncData(cbsWrongSet, cbsKey)
            } else {
                val trainKey = SyncKeys.featureKey("training")
                val trainingData = sdata.optJSONObject(trainKey) ?: JSONObject()
                val remoteSync = uploadingRemoteSync
                if (
                    (LearningRecordSync.isEnabled() || WelderexAppSyncTimeApi.safetyEnabled) &&
                    remoteSync != null
                ) {
                    // Unlike the fallback branch, a missing training key imports nothing rather
                    // than an empty object.
                    if (!sdata.has(trainKey)) {
                        return
                    }

                    // 导入远端数据
                    runCatching {
                        LearningRecordSync.importBatch(remoteSync, trainingData)
                    }.onFailure { ex ->
                        WelderexLogApi.exception(logTag, ex)
                    }
                } else {
                    // 导入本地数据
                    WelderexAppLearningApi.handlerLearningDataSyncData(trainingData, trainKey)
                }
            }
        }
    }

}
