/*
 * Builds the "info" part of an account update request and copies the same values into the locally
 * held account record. Each instance is a callback on a request's cdata JSON, and invoke hands the
 * object straight to fillAccountInfo. If info is null, only the JSON is filled.
 */
package com.welderex.account.repo.network.api

import com.welderex.framework.repo.db.pojo.AppAccountInfo
import org.json.JSONObject

internal class FillAccountInfo(
    private val name: String?,
    private val info: AppAccountInfo?,
    private val nickname: String?,
    private val head: String?,
    private val gender: String?,
    private val birth: String?,
    private val grade: String?,
    private val province: String?,
    private val city: String?,
    private val district: String?,
    private val education: String?,
    private val school: String?
): (JSONObject) -> Unit {

    /**
     * Starts from a fresh object, so only fields given to this instance are sent. For example,
     * name "Ann" with all other fields null gives info {"name":"Ann"}, action "update", and
     * info.name becomes "Ann".
     */
    private fun fillAccountInfo(cdata: JSONObject){
        val infoJson = JSONObject()
        if (!name.isNullOrEmpty()){
            infoJson.put("name", name)
            info?.name = name
        }
        if (!nickname.isNullOrEmpty()){
            infoJson.put("nickname", nickname)
            info?.nickname = nickname
        }
        if (!head.isNullOrEmpty()){
            infoJson.put("head", head)
            // The head value is stored in the record's iconUrl field.
            info?.iconUrl = head
        }

        if (!gender.isNullOrEmpty()){
            infoJson.put("gender", gender)
            info?.gender = gender
        }

        if (!birth.isNullOrEmpty()){
            infoJson.put("birth", birth)
            info?.birth = birth
        }

        if (!grade.isNullOrEmpty()){
            infoJson.put("grade", grade)
            info?.grade = grade
        }

        if (!province.isNullOrEmpty()){
            infoJson.put("province", province)
            info?.province = province
        }
        if (!city.isNullOrEmpty()){
            infoJson.put("city", city)
            info?.city = city
        }

        if (!district.isNullOrEmpty()){
            infoJson.put("district", district)
            info?.district = district
        }

        if (!education.isNullOrEmpty()){
            infoJson.put("education", education)
            info?.education = education
        }

        // Only null is skipped here, so an empty school string is still sent and stored; every
        // other field skips empty strings too.
        if (school != null){
            infoJson.put("school", school)
            info?.school = school
        }

        // put replaces any "info" or "action" value already in cdata.
        cdata.put("info", infoJson)

        cdata.put("action", "update")
    }

    override fun invoke(cdata: JSONObject) {
        fillAccountInfo(cdata)
    }

}
