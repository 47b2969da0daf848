/*
 * Fills a profile request with action get plus the uid and auth from a login result; with no user,
 * neither key is present afterwards.
 */
package com.welderex.account.repo.network.api

import com.welderex.account.repo.network.pojo.AccountLoginBean
import org.json.JSONObject

internal class ProfileRequestBuilder(
    private val bean: AccountLoginBean
) : (JSONObject) -> Unit {

    override fun invoke(data: JSONObject) {
        fillProfileData(data)
    }

    private fun fillProfileData(data: JSONObject) {
        data.put("action", "get")
        data.put("uid", bean.user?.uid)
        data.put("auth", bean.user?.auth)
    }
}
