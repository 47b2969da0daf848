package com.welderex.account.repo.network.api

import android.text.TextUtils
import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppRequestApi
import com.welderex.framework.repo.network.pojo.AppBaseRequestBean
import org.json.JSONObject

/**
 * 定义公用账号管理网络请求
 */
class AccountRequestApi {
    companion object {
        /** 账号登陆 */
        fun passportLogin(account: String, pwd: String): UserInfoRequestBean? {
            return requestApi<LoginParams, UserInfoRequestBean>("passport.", "login.php") { json: JSONObject ->
                json.put("account", account)
                // The password field is sent only when pwd is non-empty; an empty pwd sends the
                // account alone.
                if (pwd.isNotEmpty()) json.put("password", pwd)
            }
        }

        /** 账号注册-邮箱 */
        fun emailRegister(email: String, pwd: String): AppBaseRequestBean {
            val bean = WelderexAppRequestApi.jsonBeanRequest<AppBaseRequestBean>("passport.", "reg.php?") { json: JSONObject ->
                json.put("email", email)
                json.put("password", pwd)
            }
            // On success only state 1 is returned; any other fields of the response bean are
            // dropped, so callers can rely on state alone.
            return if (bean.state == 1) AppBaseRequestBean(1, null) else bean
        }

        /** 获取邮箱注册时的验证码 */
        fun getEmailRegisterVcode(email: String): Boolean {
            val baseBean = requestApi<EmailVcodeParams, AppBaseRequestBean>(
                "passport.",
                "reg_vcode.php"
            ) { json: JSONObject ->
                json.put("email", email)
                true
            }
            // A null response counts as failure, so this returns true only when state is exactly
            // 1.
            return baseBean?.state == 1
        }

        /** 重设密码 */
        fun forgetsetNewPwd(
            account: String,
            newPwd: String,
            vcode: String
        ): AppBaseRequestBean? {
            return requestApi<ForgetsetParams, AppBaseRequestBean>(
                "passport.",
                "forgetset.php"
            ) { json: JSONObject ->
                json.put("account", account)
                json.put("password", newPwd)
                json.put("vcode", vcode)
            }
        }

        /** 第三方账号登陆、绑定 */
        fun loginWithThirdParty(
            type: String,
            opId: String,
            token: String
        ): UserInfoRequestBean? {
            return requestApi<ThirdPartyParams, UserInfoRequestBean>(
                "passport.",
                "otherlogin.php"
            ) { json: JSONObject ->
                json.put("type", type)
                json.put("oid", opId)
                json.put("otoken", token)
                true
            }
        }

        /** 第三方登陆绑定新邮箱 */
        fun otherRegister(opId: String, email: String, pwd: String): UserInfoRequestBean? {
            return requestApi<OtherRegisterParams, UserInfoRequestBean>(
                "passport.",
                "otherlogin_reg.php"
            ) { json: JSONObject ->
                json.put("oid", opId)
                json.put("email", email)
                json.put("password", pwd)
                true
            }
        }

        /** 根据用户名或者昵称获取用户uid和用户昵称等信息 */
        suspend fun getUserInfoByUid(uids: List<Long>): List<UserInfoWrapper> {
            // uids is sent as one string in array form, e.g. [101, 202] becomes "[101,202]" and an
            // empty list becomes "[]". A null result is turned into an empty list.
            return requestApiCoroutines<UserProfileParams, List<UserInfoWrapper>?>(
                "user_ucenter.",
                "getnameinfo.php"
            ) { json: JSONObject ->
                json.put("uids", "[${uids.joinToString(",")}]")
                true
            } ?: emptyList()
        }

        fun bindUserMobile(mob: String, vcode: String): AppBaseRequestBean {
            val bean = WelderexAppRequestApi.jsonBeanRequest<AppBaseRequestBean>(
                "passport.",
                "update.php?"
            ) { json: JSONObject ->
                json.put("mob", mob)
                json.put("vcode", vcode)
            }
            if (bean.state == 1) {
                // 绑定成功后同步本地账号的手机号和用户名
                val loginUserInfo = WelderexAppAccountApi.getLoginUserInfo()
                // The order matters: mobile must be updated before username is derived from it.
                loginUserInfo?.mobile = mob
                if (loginUserInfo != null) {
                    // mobile was just set to mob, so username becomes mob unless mob is empty, in
                    // which case it falls back to email.
                    loginUserInfo.username = if (!TextUtils.isEmpty(loginUserInfo.mobile)) loginUserInfo.mobile else loginUserInfo.email
                }
                WelderexAppAccountApi.saveUserInfo(loginUserInfo)
                return AppBaseRequestBean(1, null)
            }
            return bean
        }

        fun getBindMobileVcode(mob: String, change: Boolean): AppBaseRequestBean {
            val bean = WelderexAppRequestApi.jsonBeanRequest<AppBaseRequestBean>(
                "passport.",
                "update.php?"
            ) { json: JSONObject ->
                json.put("get_vcode", "true")
                json.put("mob", mob)
                if (change) json.put("change", "false")
            }
            // As in bindUserMobile, a success is reduced to a bare state 1 bean.
            return if (bean.state == 1) AppBaseRequestBean(1, null) else bean
        }

        /** 同步城市位置信息到台灯 */
        fun uploadCityPositionToLampRequireMax1mins(
            vcode: String,
            adcode: String,
            lat: Double,
            lng: Double,
            cityName: String,
            timezone: String,
            city: String
        ): UserInfoWrapper? {
            return requestNoAuth<CityPositionParams, UserInfoWrapper?>(
                "user_",
                "set_lamp.php"
            ) { json: JSONObject ->
                json.put("vcode", vcode)
                json.put("adcode", adcode)
                // Double.toString is used, so 31.23 becomes "31.23", but very small values use
                // exponent form, e.g. 0.00001 becomes "1.0E-5".
                json.put("lat", lat.toString())
                json.put("lng", lng.toString())
                json.put("city_name", cityName)
                json.put("timezone", timezone)
                json.put("city", city)
            }
        }

        suspend fun uploadCityToLamp(
            adcode: String,
            lat: Double,
            lng: Double,
            cityName: String,
            city: String
        ): UserInfoWrapper? {
            return requestNoAuthCoroutines<CityLampParams, UserInfoWrapper?>(
                "user.",
                "city.php?"
            ) { json: JSONObject ->
                json.put("adcode", adcode)
                json.put("lat", lat.toString())
                json.put("lng", lng.toString())
                json.put("city_name", cityName)
                json.put("city", city)
            }
        }

        /** 获取城市数据 */
        fun getCityDataMax1mins(
            page: Int,
            pageSize: Int,
            alias: String,
            group: String
        ): AppCityListInfo {
            // page and page_num are sent as strings. A null result falls back to an empty
            // AppCityListInfo, so callers never get null.
            return requestNoAuth<CityDataParams, AppCityListInfo?>(
                "lamp_",
                "get_city(256).php"
            ) { json: JSONObject ->
                json.put("page", page.toString())
                json.put("page_num", pageSize.toString())
                json.put("city_alias", alias)
                json.put("city_group", group)
            } ?: AppCityListInfo()
        }

        /**获取搜索城市数据 */
        fun getSearchCityData(key: String): AppCityListInfo {
            // Same endpoint as getCityDataMax1mins, but only city_search is sent, with no paging
            // fields.
            return requestNoAuth<CityDataParams, AppCityListInfo?>(
                "lamp_",
                "get_city(256).php"
            ) { json: JSONObject ->
                json.put("city_search", key)
            } ?: AppCityListInfo()
        }

        /** 同步城市位置信息到APP */
        fun getCityDetailFromApp(adcode: String): AppBaseRequestBean? {
            return requestNoAuth<CityDetailParams, AppBaseRequestBean?>(
                "lamp_",
                "get_city(256).php"
            ) { json: JSONObject ->
                json.put("adcode", adcode)
            }
        }

        /** 绑定邮箱 */
        fun bindEamil(email: String, vcode: String): AppBaseRequestBean? {
            return requestApi<EmailBindParams, AppBaseRequestBean>(
                "passport.",
                "update.php"
            ) { json: JSONObject ->
                json.put("email", email)
                json.put("vcode", vcode)
            }
        }

        fun getBindEamilVcode(email: String, change: Boolean): AppBaseRequestBean? {
            // Any exception from the request becomes null, so a null return means either a failed
            // call or a null response.
            return try {
                requestApi<EmailVcodeBindParams, AppBaseRequestBean>(
                    "passport.",
                    "update.php"
                ) { json: JSONObject ->
                    json.put("type", "email")
                    if (change) json.put("change", "false")
                    json.put("get_vcode", "true")
                }
            } catch (e: Exception) {
                null
            }
        }

        /** 更新用户信息 */
        fun setUserInfo(userInfo: UserInfoWrapper) {
            // The response is discarded, so the caller cannot tell whether the update succeeded.
            requestApi<UserInfoParams, AppBaseRequestBean>(
                "user_ucenter.",
                "updateinfo.php"
            ) { json: JSONObject ->
                json.put("name", userInfo.name)
                json.put("motto", userInfo.motto)
                json.put("avatar", userInfo.avatar)
                // gender and birthday are sent as their toString() values.
                json.put("gender", userInfo.gender.toString())
                json.put("constellation", userInfo.constellation)
                json.put("birthday", userInfo.birthday.toString())
            }
        }

        //修改用户角色
        fun updateRole(nickname: String, motto: String) {
            requestApi<UpdData, AppBaseRequestBean>("user_ucenter.", "updateinfo.php") { json ->
                json.put("name", nickname)
                json.put("motto", motto)
            }
        }

        /** 换绑手机第一步 */
        fun emailAuth(vcode: String): Boolean {
            // Same endpoint as mobileAuth; only the type field ("email" or "mob") tells the two
            // checks apart.
            val baseBean = requestApi<EmailAuthParams, AppBaseRequestBean>(
                "passport.",
                "update_a.php"
            ) { json: JSONObject ->
                json.put("type", "email")
                json.put("vcode", vcode)
            }
            return baseBean?.state == 1
        }

        /** 换绑手机第一步 */
        fun mobileAuth(vcode: String): Boolean {
            val baseBean = requestApi<MobileAuthParams, AppBaseRequestBean>(
                "passport.",
                "update_a.php"
            ) { json: JSONObject ->
                json.put("type", "mob")
                json.put("vcode", vcode)
            }
            return baseBean?.state == 1
        }

        /** 根据关键词搜索用户uid和用户昵称等信息 */
        fun getUserInfoLikeName(name: String?): List<UserInfoWrapper>? {
            // A null name throws NullPointerException while the request body is being built.
            return requestApi<UserInfoLikeParams, List<UserInfoWrapper>>(
                "user_ucenter.",
                "searchname.php"
            ) { json: JSONObject ->
                json.put("name", name!!)
            }
        }

        /**
         * Shared wrapper for authenticated calls. The receiver given by jsonBeanRequest is cast to
         * B, which is erased, so the cast is unchecked and the marker class only names the
         * request; it is never checked at runtime.
         */
        private inline fun <B, reified T> requestApi(
            urlPrefix: String,
            urlSubfix: String,
            crossinline block: B.(JSONObject) -> Unit
        ) = WelderexAppRequestApi.jsonBeanRequest<T>(urlPrefix, urlSubfix, false) { json ->
            val params = this as B
            params.block(json)
        }

        /**
         * Same as requestApi but passes isNeedAuth = false, so it is used for the city and lamp
         * endpoints.
         */
        private inline fun <B, reified T> requestNoAuth(
            urlPrefix: String, urlSubfix: String, crossinline block: B.(JSONObject) -> Unit
        ) =
            WelderexAppRequestApi.jsonBeanRequest<T>(urlPrefix, urlSubfix, false, isNeedAuth = false) { json ->
                val params = this as B
                params.block(json)
            }

        /** 协程版本的 */
        protected inline fun <B, reified T> requestApiCoroutines(
            urlPrefix: String, urlSubfix: String, crossinline block: B.(JSONObject) -> Unit
        ): T? =
            WelderexAppRequestApi.jsonBeanRequest<T>(urlPrefix, urlSubfix, false) { json: JSONObject ->
                val params = this as B
                params.block(json)
            }

        /** 协程版本的无auth的 */
        protected inline fun <B, reified T> requestNoAuthCoroutines(
            urlPrefix: String, urlSubfix: String, crossinline block: B.(JSONObject) -> Unit
        ): T? =
            WelderexAppRequestApi.jsonBeanRequest<T>(urlPrefix, urlSubfix, false, isNeedAuth = false) { json: JSONObject ->
                val params = this as B
                params.block(json)
            }

        // ===== 实体类定义 =====
        /** 登陆请求参数 */
        private class LoginParams

        /** 获取邮箱注册时的邮箱验证码请求参数 */
        private class EmailVcodeParams

        /** 重设密码的请求参数 */
        private class ForgetsetParams

        /** 第三方登陆绑定请求参数 */
        private class ThirdPartyParams

        /** 第三方登陆绑定新邮箱请求参数 */
        private class OtherRegisterParams

        /** 根据用户名或者昵称获取用户uid和用户昵称等信息参数 */
        private class UserProfileParams

        /** 同步城市位置信息到台灯请求参数 */
        private class CityPositionParams

        /** 城市数据请求参数 */
        private class CityDataParams

        /** 获取城市数据请求参数 */
        private class CityLampParams

        /** 获取城市数据请求参数 */
        private class CityDetailParams

        /**
         * Like the other marker classes here, it has no members and only serves as the type
         * argument B.
         */
        private class EmailBindParams

        private class EmailVcodeBindParams

        private class UserInfoParams

        private class EmailAuthParams

        private class MobileAuthParams

        private class UserInfoLikeParams

        private class UpdData
    }
}
