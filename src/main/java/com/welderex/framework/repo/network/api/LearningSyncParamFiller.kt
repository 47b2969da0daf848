/*
 * Fills a mixsync request body for one user with learning-duration data plus either wrong-set or
 * training data. When learning sync or safety sync is on, the uid and auth are written, and the
 * logged-in uid is checked both before and after the data is loaded. An account switch in between
 * therefore throws IllegalStateException. Any batches built along the way are stored in the two
 * Ref holders, where whoever shares them can read them once fill returns.
 */
package com.welderex.framework.repo.network.api

import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppLearningApi
import com.welderex.framework.api.WelderexAppSyncTimeApi
import com.welderex.framework.api.WelderexAppUiApi
import com.welderex.framework.repo.db.pojo.AppAccountInfo
import welderex.hub.LearningRecordSync
import welderex.hub.SyncKeys
import welderex.hub.SyncMerger
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class LearningSyncParamFiller(
    private val uid: String,
    private val info: AppAccountInfo?,
    private val mergeBatch: Ref.ObjectRef<SyncMerger.Batch?>,
    private val learningBatch: Ref.ObjectRef<LearningRecordSync.SyncBatch?>
) : (JSONObject) -> Unit {
    override fun invoke(p1: JSONObject) {
        fill(p1)
    }

    private fun fill(cdata: JSONObject) {
        val learningSync = LearningRecordSync
        // With both flags off, no uid or auth is written and neither account check runs.
        if (learningSync.isEnabled() || WelderexAppSyncTimeApi.safetyEnabled) {
            if (WelderexAppAccountApi.currentLoginUserUid != uid) {
                throw IllegalStateException("学习同步组装期间账号已切换")
            }
            cdata.put("uid", uid)
            cdata.put("auth", info?.auth)
        }
        cdata.put("action", "mixsync")
        cdata.put("dtype", WelderexAppEnvApi.atypeId.toString())
        val cdataJObj = JSONObject()
        val raw =
            "learningduration${if (WelderexAppUiApi.isWearDevice) "_${WelderexAppUiApi.deviceType}" else ""}"
        val sk = SyncKeys.featureKey(raw)
        val v = if (WelderexAppSyncTimeApi.safetyEnabled) {
            // mergeBatch is set only on this branch, so it keeps whatever it held before when
            // safety sync is off.
            SyncMerger.buildBatch(uid, sk).also { mergeBatch.element = it }.data
        } else {
            SyncKeys.loadSyncData(sk)
        }
        cdataJObj.put(sk, v)
        // The "9201" branch never touches learningBatch. Otherwise, learningBatch is set only when
        // one of the two flags is on.
        if (WelderexAppEnvApi.atypeId.toString() == "9201") {
            val raw = "cbs_wrongset"
            val sk = SyncKeys.featureKey(raw)
            val v = WelderexAppLearningApi.getLearningDataForSync(sk)
            cdataJObj.put(sk, v)
        } else {
            val raw = "training"
            val sk = SyncKeys.featureKey(raw)
            val v = if (learningSync.isEnabled() || WelderexAppSyncTimeApi.safetyEnabled) {
                learningSync.loadBatch(uid, sk).also { learningBatch.element = it }.data
            } else {
                WelderexAppLearningApi.getLearningDataForSync(sk)
            }
            cdataJObj.put(sk, v)
        }
        // The first check is repeated here because the loads run between the two checks. cdata is
        // attached only if this check also passes.
        if ((learningSync.isEnabled() || WelderexAppSyncTimeApi.safetyEnabled) &&
            (WelderexAppAccountApi.currentLoginUserUid != uid)
        ) {
            throw IllegalStateException("学习同步取数期间账号已切换")
        }
        cdata.put("cdata", cdataJObj)
    }
}
