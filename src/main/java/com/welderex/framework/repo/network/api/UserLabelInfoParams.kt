/*
 * Builds a nested info object that copies role, grade, and schoolStage (as kid_educational_stage),
 * each only when non-empty.
 */
package com.welderex.framework.repo.network.api

import com.welderex.framework.repo.db.pojo.AppUserLabelInfo
import org.json.JSONObject

/**
 * 上传用户标签参数
 */
class UserLabelInfoParams(private val info: AppUserLabelInfo) : Function1<JSONObject, Unit> {
    override fun invoke(cdata: JSONObject) {
        val infoData = JSONObject()
        if (info.role.isNullOrEmpty().not()) {
            infoData.put("role", info.role)
        }
        if (info.schoolStage.isNullOrEmpty().not()) {
            infoData.put("kid_educational_stage", info.schoolStage)
        }
        if (info.grade.isNullOrEmpty().not()) {
            infoData.put("grade", info.grade)
        }
        // info is still put when no field is set, as an empty object.
        cdata.put("info", infoData)
    }
}
