/*
 * A callback for a password change request. It puts AppUrlHelper.passwordHash of the current and
 * new passwords into cdata as "pwdcode" and "newpwdcode"; the plain passwords themselves are never
 * put.
 */
package com.welderex.account.repo.network.api

import com.welderex.framework.repo.network.api.AppUrlHelper
import org.json.JSONObject

internal class FillPwdCodes(private val pwd: String, private val newPwd: String): (JSONObject) -> Unit {

    private fun fillPwdCodes(cdata: JSONObject){
        cdata.put("pwdcode", AppUrlHelper .passwordHash(pwd))
        cdata.put("newpwdcode", AppUrlHelper .passwordHash(newPwd))
    }

    override fun invoke(cdata: JSONObject) {
        fillPwdCodes(cdata)
    }

}
