/*
 * Fills a login request body in place for one of three modes, checked in order: third-party
 * openId, password, then verification code. After the mode fields, optional flash token, flash
 * mobile and flash ticket are added whatever the mode. Values come only from the constructor and
 * from stored preferences. Because JSONObject.put replaces an existing key and a null value
 * deletes it, keys the caller set beforehand can be overwritten or removed.
 */
package com.welderex.account.repo.network.api

import android.text.TextUtils
import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.repo.network.api.AppUrlHelper
import welderex.hub.PreferenceDelegate
import org.json.JSONObject

internal class LoginRequestBuilder(
    private val openId: String?,
    private val mobile: String?,
    private val vcode: String?,
    private val providerType: Int,
    private val password: String?,
    private val account: String?,
    private val email: String?,
    private val aliFlashToken: String?,
    private val flashMobile: String?,
    private val flashTicket: String?
) : (JSONObject) -> Unit {

    override fun invoke(cdata: JSONObject) {
        fillLoginData(cdata)
    }

    private fun fillLoginData(cdata: JSONObject) {
        // A non-empty openId wins, so password and vcode are then ignored; a non-empty mobile
        // alongside it turns the request into a bind.
        if (!openId.isNullOrEmpty()) {
            if (!mobile.isNullOrEmpty()) {
                cdata.put("mob", mobile.trim())
                cdata.put("vcode", vcode?.trim())
                cdata.put("action", "bind")
            }

            cdata.put("openId", openId)
            // Codes not listed here, such as 4, send openId with no provider key.
            when (providerType) {
                0 -> cdata.put("provider", "qq")
                1 -> cdata.put("provider", "weibo")
                2 -> {
                    cdata.put("provider", "wechat")
                    // Reads the stored value under key 0063 with an empty default, so wx_openId is
                    // only sent once something non-empty was saved.
                    val wxOpenId: String by PreferenceDelegate("0063", "")

                    if (wxOpenId.isNotEmpty()) {
                        cdata.put("wx_openId", wxOpenId)
                    }
                }
                3 -> cdata.put("provider", "huawei")
                7 -> cdata.put("provider", "honor")
            }
        } else if (!password.isNullOrEmpty()) {
            // A null mobile or email deletes that key, which also drops a mob the caller put
            // earlier.
            cdata.put("mob", mobile?.trim())
            val isSupportAccountLogin: Boolean by PreferenceDelegate("0020", false)
            // The account is sent only when the stored flag under 0020 is true and the account is
            // non-empty.
            if (isSupportAccountLogin && (!TextUtils.isEmpty(account))) {
                cdata.put("account", account?.trim())
            }
            cdata.put("email", email?.trim())
            // Only the result of AppUrlHelper.passwordHash on the trimmed password is stored,
            // under pwdcode.
            cdata.put(
                "pwdcode",
                AppUrlHelper.passwordHash(password.trim())
            )
        } else if (!vcode.isNullOrEmpty()) {
            cdata.put("mob", mobile?.trim())
            cdata.put("vcode", vcode.trim())
            cdata.put("action", "bind")
        }

        if (!aliFlashToken.isNullOrEmpty()) {
            cdata.put("aliflashtoken", aliFlashToken)
            // Falls back to mobile_binding only when mobile is null; an empty mobile string does
            // not fall back and is then skipped below.
            val oldmob = WelderexAppAccountApi.lastLoginUserInfo?.mobile
                ?: WelderexAppAccountApi.lastLoginUserInfo?.mobile_binding

            if (!oldmob.isNullOrEmpty()) {
                cdata.put("oldmob", oldmob)
            }

            // For an openId login this replaces the earlier action bind with aliflashbind.
            if (!openId.isNullOrEmpty()) {
                cdata.put("action", "aliflashbind")
            }
        }

        if (!flashMobile.isNullOrEmpty()) {
            cdata.put("flashmob", flashMobile)
        }

        if (!flashTicket.isNullOrEmpty()) {
            cdata.put("flashticket", flashTicket)
        }
    }
}
