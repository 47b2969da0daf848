/*
 * Exposes learning check-ins and learning records as static calls that forward to
 * LearningRecordStore, plus check-in camp helpers that read per-user preference strings or call
 * camp features by reflection. Record adds and deletes are @Synchronized on the companion object,
 * so they share one lock and run one at a time, while reads take no lock. Sync export, sync import
 * and the camp preference keys all use the uid logged in at call time. Reflective calls log and
 * swallow any exception and return null or false instead.
 */
package com.welderex.framework.api

import com.welderex.framework.repo.db.pojo.AppLearningRecordInfo
import com.welderex.log.api.WelderexLogApi
import welderex.hub.JsonUtils
import welderex.hub.LearningRecordStore
import welderex.hub.StringPreferenceKey
import org.json.JSONException
import org.json.JSONObject

/**
 * 学习数据相关能力入口。
 */
class WelderexAppLearningApi {
    companion object {
        val TAG: String? by lazy { WelderexAppLearningApi::class.simpleName }

        // ----------------------------------------
        // ------ 打卡 & 学习记录 wrapper --------
        // ----------------------------------------

        fun getLearningCheckInDays(start: Long? = null, end: Long? = null): Int {
            // A null start or end is forwarded unchanged, and the store decides how an open bound
            // is counted.
            return LearningRecordStore.countCheckInsInRange(start, end)
        }

        fun addLearningCheckInRecord(nid: String) {
            LearningRecordStore.addCheckInRecord(nid)
        }

        /**
         * Shares the companion lock with the delete methods, so an add never interleaves with a
         * delete. modifyTime's default is evaluated on each call, so leaving it out stamps the
         * record with the current getTs() value.
         */
        @Synchronized
        fun addLearningRecord(
            gid: String,
            type: String,
            uwid: String,
            space: String? = "0",
            record: String? = "0",
            modifyTime: String = WelderexAppEnvApi.getTs()
        ) {
            LearningRecordStore.addLearningRecord(gid, type, uwid, space, record, modifyTime)
        }

        fun restoreLocalLearningCheckInRecord(nid: String, uid: Long): Boolean {
            return LearningRecordStore.restoreCheckInRecord(nid, uid)
        }

        fun hasBeenLearned(
            gid: String,
            type: String,
            uwid: String,
            isWordCard: Boolean? = null
        ): Boolean {
            return LearningRecordStore.hasLearningRecord(gid, type, uwid, isWordCard)
        }

        fun isCheckIn(uid: Long): Boolean {
            return LearningRecordStore.hasCheckInAt(uid)
        }

        fun isTodayCheckIn(): Boolean {
            return LearningRecordStore.hasCheckInToday()
        }

        fun getLearningRecordList(gid: String, type: String): List<AppLearningRecordInfo>? {
            return LearningRecordStore.getLearningRecords(gid, type)
        }

        fun getLearningRecordGroupByGid(type: String): Map<String, List<String>> {
            return LearningRecordStore.getUwidsByGid(type)
        }

        fun getLearningRecord(
            gid: String,
            type: String,
            uwid: String,
            wordCardFlag: String? = "0"
        ): AppLearningRecordInfo? {
            // wordCardFlag is a String defaulting to "0", unlike the Boolean isWordCard that
            // hasBeenLearned takes.
            return LearningRecordStore.getLearningRecord(gid, type, uwid, wordCardFlag)
        }

        @Synchronized
        fun deleteLearningRecord(
            gid: String,
            type: String,
            uwid: String,
            wordCardFlag: String? = "0"
        ) {
            LearningRecordStore.removeLearningRecord(gid, type, uwid, wordCardFlag)
        }

        @Synchronized
        fun deleteLearningRecordBatch(
            gid: String,
            type: String,
            uwids: List<String>?,
            wordCardFlag: String? = "0"
        ) {
            LearningRecordStore.markUwidsDeleted(gid, type, uwids, wordCardFlag)
        }

        /**
         * Parameters come type first, then gid, the reverse of the other methods, and both are
         * String, so swapped arguments still compile.
         */
        @Synchronized
        fun deleteLearningRecordWithGidAndType(type: String, gid: String) {
            LearningRecordStore.markTypeGidDeleted(type, gid)
        }

        @Synchronized
        fun deleteLearningRecordWithType(type: String) {
            LearningRecordStore.markTypeDeleted(type)
        }

        /**
         * Exports for the uid logged in at this moment, and any JSONException raised while
         * building the object propagates to the caller.
         */
        @Throws(JSONException::class)
        fun getLearningDataForSync(dataTag: String): JSONObject {
            return LearningRecordStore.exportSyncData(
                WelderexAppAccountApi.getCurrentLoginUserUid(),
                dataTag
            )
        }

        /**
         * Applies the incoming data under the current uid, so the intended user must already be
         * logged in.
         */
        fun handlerLearningDataSyncData(sdata: JSONObject, dataTag: String) {
            LearningRecordStore.applyHistorySyncData(
                WelderexAppAccountApi.getCurrentLoginUserUid(),
                sdata,
                dataTag
            )
        }

        // ----------------------------------------
        // --------------- 打卡营 -----------------
        // ----------------------------------------

        /**
         * 获取当前用户打卡营的 qwUrl
         * @return 未保存时返回空字符串
         */
        fun getCheckInCampQwUrl(): String {
            // The delegated local reads the preference when it is accessed, keyed by a fixed
            // prefix plus the current uid, and falls back to the empty default.
            val qwUrl: String by StringPreferenceKey(
                0,
                "1217_" + WelderexAppAccountApi.getCurrentLoginUserUid(),
                ""
            )
            return qwUrl
        }

        /**
         * 获取当前用户打卡营的报名信息
         * @return 本地保存的内容不是 JSON 时返回 null
         */
        fun getCheckInCampRegisterInfo(): JSONObject? {
            val registerInfo: String by StringPreferenceKey(
                0,
                "1216_" + WelderexAppAccountApi.getCurrentLoginUserUid(),
                ""
            )
            // Only content that JsonUtils accepts as JSON is parsed; anything else yields null
            // rather than an exception.
            return if (JsonUtils.isJson(registerInfo)) {
                JsonUtils.toJsonObject(registerInfo)
            } else null
        }

        fun setCheckInCampRegisterInfo(obj: JSONObject?) {
            // A null object is stored as the same default the getter falls back to, so later reads
            // see what they would see if nothing had been saved.
            StringPreferenceKey.put(
                0,
                "1216_" + WelderexAppAccountApi.getCurrentLoginUserUid(),
                obj?.toString() ?: ""
            )
        }

        fun isCheckInCampRegisterActive(): Boolean {
            // 当前时间
            val nowTs: Long = WelderexAppEnvApi.getServertime() / 1000
            // 活动截止时间
            val campRegisterInfo = getCheckInCampRegisterInfo()
            // A null register info gives null here, and a missing "lasted" gives 0 through
            // optLong, so both cases end up compared against 0.
            val activeTime = campRegisterInfo?.optLong("lasted")
            // Example: getServertime() returning 5,000,900 gives nowTs 5000, so lasted 5001
            // returns true, while lasted 5000 or a missing value returns false.
            return nowTs < (activeTime ?: 0L)
        }

        fun clearUserCheckinCampReviewData() {
            WelderexLogApi.dLog("clearUserCheckinCampReviewData()")
            try {
                // Finds the class by name at run time and invokes the no-argument method with a
                // null receiver, which works only for a static method; a missing class or method
                // throws and is caught below.
                Class.forName("cn.telleto.android.digitize.module.exam.vm.ExamIndexViewModel")
                    .getMethod("clearUserCheckinCampReviewData")
                    .invoke(null)
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
            }
        }

        /**
         * 获取用户的打卡营进度
         */
        fun getUserCheckinCampProgress(): String? {
            WelderexLogApi.dLog("getUserCheckinCampProgress()")
            return try {
                // The safe cast turns a non-String return into null, the same result a caught
                // failure gives.
                Class.forName("cn.telleto.android.digitize.module.exam.vm.ExamIndexViewModel")
                    .getMethod("getUserCheckinCampProgress")
                    .invoke(null) as? String
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
                null
            }
        }

        /**
         * 判断打卡营的新词是否已经学习
         */
        fun isCheckinCampNewWordsLearned(): Boolean {
            WelderexLogApi.dLog("isCheckinCampNewWordsLearned()")
            return try {
                // A null or non-Boolean return falls back to false through the safe cast and the
                // elvis operator.
                Class.forName("cn.telleto.android.digitize.module.exam.vm.ExamIndexViewModel")
                    .getMethod("isCheckinCampNewWordsLearned")
                    .invoke(null) as? Boolean
                    ?: false
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
                false
            }
        }
    }
}
