/*
 * Puts the given array under the cdata key and adds a regtime date read from preferences, using a
 * per-user key when logged in and a fixed key otherwise.
 */
package com.welderex.framework.repo.network.api

import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.log.api.WelderexLogApi
import welderex.hub.PreferenceDelegate
import org.json.JSONArray
import org.json.JSONObject

internal class RegTimeParams(private val array: JSONArray) : (JSONObject) -> Unit {

    override fun invoke(cdata: JSONObject) {
        cdata.put("cdata", array)

        val accountInfo = WelderexAppAccountApi.loginUserInfo

        // The logged-in branch builds its key from the uid, so each account reads its own stored
        // time.
        val regtime = if (WelderexAppAccountApi.isLogin(accountInfo)) {
            val uidCreated: String by PreferenceDelegate("00682_" + accountInfo!!.uid, "")
            uidCreated
        } else {
            val cidCreated: String by PreferenceDelegate("00681", "")
            cidCreated
        }

        WelderexLogApi.debug(
            AppRequestApi.tag,
            "uploadAppStatisticData() regTime=$regtime"
        )
        // An empty value leaves regtime out; a non-numeric one makes toLong throw
        // NumberFormatException. For example, a stored 1000 becomes 1000000 ms before it is
        // formatted as yyyy-MM-dd.
        if (regtime.isNotEmpty()) {
            // stored value is in seconds
            cdata.put(
                "regtime", WelderexAppEnvApi.getDateFormat(
                    regtime.toLong() * 1000, "yyyy-MM-dd"
                )
            )
        }
    }
}
