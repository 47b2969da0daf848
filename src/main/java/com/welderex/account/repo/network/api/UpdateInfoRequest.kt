/*
 * Fills the cdata for a profile update: the "update" action, uid and auth from the login bean, and
 * an "info" object holding nickname and head. Invoking it mutates the passed JSONObject.
 */
package com.welderex.account.repo.network.api

import com.welderex.account.repo.network.pojo.AccountLoginBean
import welderex.hub.AccountProfileInfo
import org.json.JSONObject

internal class UpdateInfoRequest(
        private val loginBean: AccountLoginBean,
        private val userInfo: AccountProfileInfo?
) : (JSONObject) -> Unit {

    /**
     * 更新个人资料请求CData组装
     */
    private fun fillUpdateInfoData(data: JSONObject) {
        data.apply {
            put("action", "update")
            // If loginBean.user is null, the value is null, so JSONObject.put removes any uid or
            // auth key already present rather than storing null.
            put("uid", loginBean.user?.uid)
            put("auth", loginBean.user?.auth)

            val userinfoData = JSONObject().apply {
                // 昵称
                userInfo?.nickname?.apply {
                    // An empty nickname is skipped, like a null one. With a null userInfo, "info"
                    // is still put, as an empty object.
                    if (isNotEmpty()) {
                        put("nickname", userInfo.nickname)
                    }
                }

                // 头像
                userInfo?.head?.apply {
                    if (isNotEmpty()) {
                        put("head", userInfo.head)
                    }
                }
            }
            put("info", userinfoData)
        }
    }

    override open fun invoke(cdata: JSONObject) {
        fillUpdateInfoData(cdata)
    }
}
