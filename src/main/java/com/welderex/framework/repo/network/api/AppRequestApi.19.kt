package com.welderex.framework.repo.network.api

import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppJsonApi
import com.welderex.framework.api.WelderexAppLearningApi
import com.welderex.framework.api.WelderexAppRequestApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.repo.network.pojo.AppBaseRequestBean
import com.welderex.framework.repo.network.pojo.OrderRequestBean
import com.welderex.log.api.WelderexLogApi
import com.welderex.request.api.WelderexRequestClient
import welderex.hub.AppResources
import welderex.hub.Headers
import welderex.hub.JsonUtils
import welderex.hub.ModuleStructureStore
import welderex.hub.RequestCacheEntry
import welderex.hub.StringPreferenceKey
import java.util.concurrent.ConcurrentHashMap
import kotlin.ReplaceWith
import org.json.JSONArray
import org.json.JSONObject

/**
 * 请求网络数据
 *
 */
class AppRequestApi {

    companion object {

        /**
         * This is the log tag under which request exceptions in this class are reported.
         */
        val requestTag = "request"
        private val requestCache = ConcurrentHashMap<String, RequestCacheEntry>()

        @Deprecated(message = "Not recommended!", replaceWith = ReplaceWith("nothing"))
        fun requestNetData(
            url: String?,
            isOnline: Boolean,
            isClearCache: Boolean,
            dynamic: Headers?
        ): String? {
            // Without protocol consent no request is made and null is returned, the same value a
            // failed request may produce.
            if (!WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                WelderexLogApi.wLog("[protocol] user has not agreed to the acme privacy policy. url=$url")
                return null
            }
            return WelderexRequestClient.requestNetData(url, isOnline, isClearCache, dynamic)
        }

        /**
         * 打卡
         * @param checkInDays 打卡天数
         * @return [AppBaseRequestBean]
         */
        fun checkInCampClockIn(nid: String?, checkInDays: Int): AppBaseRequestBean {
            val loginUser = WelderexAppAccountApi.getLoginUserInfo()
            val isLogin = WelderexAppAccountApi.isLogin(loginUser)
            WelderexLogApi.iLog("checkInCampClockIn() nid=$nid isLogin=$isLogin checkInDays=$checkInDays")

            // Without a login the request is skipped and -12 with the login-required text is
            // returned.
            if (!isLogin) {
                return AppBaseRequestBean(
                    -12,
                    AppBaseApplication.appContext().getString(AppResources.StringResIds.loginRequired)
                )
            }

            try {
                val result = requestStringByDomain(
                    "datacenter.",
                    "recitewords.php?",
                    ClockInParams(nid, checkInDays)
                )
                if (result != null) {
                    val resultJson = JsonUtils.toJsonObject(result)
                    val state = resultJson?.optInt("state")
                    val msg = resultJson?.optString("msg")
                    // optInt yields 0 for a missing key, so only an explicit state of 1 counts as
                    // success. Any other state, a null or unparsable body, or an exception ends in
                    // the -17 bean, and the server msg is dropped.
                    if (state != null && state == 1) {
                        val statusInfoJson = resultJson!!.optJSONObject("statusinfo")
                        if (statusInfoJson != null) {
                            WelderexAppLearningApi.setCheckInCampRegisterInfo(statusInfoJson)
                        }
                        val qwUrl = resultJson.optString("qwUrl")
                        if (qwUrl.isNotEmpty()) {
                            // The qwUrl entry is keyed by the user's uid, so each account keeps
                            // its own value.
                            val qwUrlKey = "1217_${loginUser!!.uid}"
                            StringPreferenceKey.save(0, qwUrlKey, qwUrl)
                        }
                        // auth() runs only after a successful clock-in, and only after statusinfo
                        // and qwUrl have been stored.
                        WelderexAppRequestApi.auth()
                        return AppBaseRequestBean(state, msg)
                    }
                }

            } catch (throwable: Throwable) {
                WelderexLogApi.exception(requestTag, throwable)
            }

            return AppBaseRequestBean(
                -17,
                AppBaseApplication.appContext().getString(AppResources.StringResIds.requestFailed)
            )
        }

        /**
         * 下单
         */
        fun placeOrder(
            grant: String, ctype: String, couponId: String?, isFirstPay: Boolean?, attachList: JSONArray?,
            autoBuy: Boolean, payChannel: String?, returnUrl: String?, notifyUrl: String?
        ): OrderRequestBean {
            // A single grant is wrapped in a one-element list so that both entry points share one
            // request path.
            val goodsIdList = listOf(grant)
            return placeOrderForGrants(
                goodsIdList, ctype, couponId, isFirstPay, attachList, autoBuy, payChannel,
                returnUrl, notifyUrl
            )
        }

        /**
         * 下单
         */
        fun placeOrderForGrants(
            grants: List<String>, ctype: String, couponId: String?,
            isFirstPay: Boolean?, attachList: JSONArray?, autoBuy: Boolean,
            payChannel: String?, returnUrl: String?, notifyUrl: String?
        ): OrderRequestBean {

            val result = requestStringByDomain(
                "pay.",
                "order.php?",
                OrderCouponParamFiller(
                    grants, ctype, couponId, attachList, isFirstPay,
                    autoBuy, returnUrl, notifyUrl, payChannel
                )
            )
            var resultJson: JSONObject? = null
            if (!result.isNullOrEmpty()) {
                try {
                    // If parsing fails, resultJson stays null and the call ends in the -17 failure
                    // bean instead of throwing.
                    resultJson = JSONObject(result)
                } catch (e: Exception) {
                    WelderexLogApi.exception(requestTag, e)
                }
                // A body without "state", or with "state" set to null, falls through to the -17
                // failure. Without this check, optInt would report 0 and that 0 would be returned
                // as a real server state.
                if (resultJson != null && !resultJson.isNull("state")) {
                    val state = resultJson.optInt("state")
                    val msg = resultJson.optString("msg")
                    val orderId = resultJson.optString("order_id")
                    // 只有 state 为 1 或 4 时才带上订单数据
                    if (state != 1 && state != 4) {
                        return OrderRequestBean().apply {
                            this.apply {
                                this.state = state
                                this.msg = msg
                                this.orderId = orderId
                            }
                        }
                    }
                    // The whole response object is handed over as orderData, not just selected
                    // fields.
                    return OrderRequestBean().apply {
                        this.apply {
                            orderData = resultJson
                            this.state = state
                            this.msg = msg
                            this.orderId = orderId
                        }
                    }
                }
            }
            return OrderRequestBean().apply {
                this.state = -17
                this.msg =
                    AppBaseApplication.appContext().getString(AppResources.StringResIds.requestFailed)
            }

        }

        /**
         * 商城下单
         */
        fun placeMallOrder(
            goodsId: String, goodsNum: Int, addressId: String,
            ctype: String
        ): OrderRequestBean {
            // This mirrors placeOrderForGrants in its parsing and state handling, but it targets
            // the mall domain and sends goods parameters.
            val result = requestStringByDomain(
                "mall.",
                "mallorder.php?",
                GoodsOrderParamFiller(ctype, goodsId, goodsNum, addressId)
            )
            var resultJson: JSONObject? = null
            if (!result.isNullOrEmpty()) {
                try {
                    resultJson = JSONObject(result)
                } catch (e: Exception) {
                    WelderexLogApi.exception(requestTag, e)
                }
                if (resultJson != null && !resultJson.isNull("state")) {
                    val state = resultJson.optInt("state")
                    val msg = resultJson.optString("msg")
                    val orderId = resultJson.optString("order_id")
                    // 只有 state 为 1 或 4 时才带上订单数据
                    if (state != 1 && state != 4) {
                        return OrderRequestBean().apply {
                            this.apply {
                                this.state = state
                                this.msg = msg
                                this.orderId = orderId
                            }
                        }
                    }
                    return OrderRequestBean().apply {
                        this.apply {
                            orderData = resultJson
                            this.state = state
                            this.msg = msg
                            this.orderId = orderId
                        }
                    }
                }
            }
            return OrderRequestBean().apply {
                this.state = -17
                this.msg =
                    AppBaseApplication.appContext().getString(AppResources.StringResIds.requestFailed)
            }
        }

        /**
         * 请求价格/商品详情
         */
        fun priceDetails(isRefresh: Boolean) {
            // Failures are only logged, and the caller gets no signal of whether an update
            // happened.
            try {
                val startTimeMillis = System.currentTimeMillis()
                val result = requestStringByDomain(
                    "pay.",
                    "price_details.php?",
                    PriceDetailParams(isRefresh)
                )
                // Bodies of two characters or fewer, such as "{}" or "[]", are skipped. Only JSON
                // objects are merged into ModuleStructureStore, and anything else is silently
                // ignored.
                if (result != null && (result.length > 2)) {
                    when (JsonUtils.isJsonObject(result)) {
                        true -> {
                            val json = JSONObject(result)
                            ModuleStructureStore.combineUpdate(json)
                        }

                        else -> {

                        }
                    }
                }
                // The elapsed time is logged even when nothing was merged.
                WelderexLogApi.dLog("priceDetails() update data time=${System.currentTimeMillis() - startTimeMillis}")

            } catch (throwable: Throwable) {
                WelderexLogApi.exception(requestTag, throwable)
            }
        }

        /**
         * 更新打卡营年级
         */
        fun checkInCampUpdateGrade(nid: String?, grade: String): String? {
            val loginUser = WelderexAppAccountApi.getLoginUserInfo()
            val isLogin = WelderexAppAccountApi.isLogin(loginUser)
            WelderexLogApi.iLog("checkInCampUpdateGrade() nid=$nid isLogin=$isLogin")

            if (!isLogin) {
                val bean = AppBaseRequestBean(
                    -12,
                    AppBaseApplication.appContext().getString(AppResources.StringResIds.loginRequired)
                )
                // The not-logged-in result is serialized to the same JSON shape as the failure
                // bean, so callers parse one format. The result is null if serialization fails.
                return runCatching {
                    WelderexAppJsonApi.moshi.adapter(AppBaseRequestBean::class.java).nullSafe().toJson(bean)
                }.onFailure {
                    WelderexLogApi.exception("WelderexAppJsonApi", it)
                }.getOrNull()
            }

            try {
                val result = requestStringByDomain(
                    "datacenter.",
                    "recitewords.php?",
                    UpdateListIdParams(nid, grade)
                )
                if (result != null) {
                    val resultJson = JsonUtils.toJsonObject(result)
                    val state = resultJson?.optInt("state")
                    if (state != null && state == 1) {
                        val statusInfoJson = resultJson!!.optJSONObject("statusinfo")
                        if (statusInfoJson != null) {
                            WelderexAppLearningApi.setCheckInCampRegisterInfo(statusInfoJson)
                        }
                        val list_id = resultJson.optString("list_id")
                        if (list_id.isNotEmpty()) {
                            // The stored info is re-read after the statusinfo save above, so
                            // list_id and the requested grade are layered on top of the fresh
                            // server data.
                            val statusInfo = WelderexAppLearningApi.getCheckInCampRegisterInfo()
                            if (statusInfo != null) {
                                statusInfo.put("list_id", list_id)
                                statusInfo.put("grade", grade)
                                WelderexAppLearningApi.setCheckInCampRegisterInfo(statusInfo)
                            }
                        }
                        val qwUrl = resultJson.optString("qwUrl")
                        if (qwUrl.isNotEmpty()) {
                            val qwUrlKey = "1217_${loginUser!!.uid}"
                            StringPreferenceKey.save(0, qwUrlKey, qwUrl)
                        }
                    }

                }
                // The raw server string is returned whatever its state, and null is returned as
                // is. Only a thrown exception reaches the serialized -17 bean below.
                return result

            } catch (throwable: Throwable) {
                WelderexLogApi.exception(requestTag, throwable)
            }
            val bean = AppBaseRequestBean(
                -17,
                AppBaseApplication.appContext().getString(AppResources.StringResIds.requestFailed)
            )
            return runCatching {
                WelderexAppJsonApi.moshi.adapter(AppBaseRequestBean::class.java).nullSafe().toJson(bean)
            }.onFailure {
                WelderexLogApi.exception("WelderexAppJsonApi", it)
            }.getOrNull()
        }

        /**
         * 打卡营注册-状态查询
         */
        fun checkInCampRequestRegisterData(nid: String?): String? {
            val loginUser = WelderexAppAccountApi.getLoginUserInfo()
            val isLogin = WelderexAppAccountApi.isLogin(loginUser)
            WelderexLogApi.iLog("checkInCampRequestRegisterData() nid=$nid isLogin=$isLogin")

            try {
                val result = requestStringByDomain(
                    "datacenter.",
                    "recitewords.php?",
                    StatusQueryParams(nid)
                )
                if (result != null) {
                    val resultJson = JsonUtils.toJsonObject(result)
                    val state = resultJson?.optInt("state")
                    if (state != null && state == 1) {
                        val statusInfoJson = resultJson!!.optJSONObject("statusinfo")
                        val statusInfoKey = "1216_${loginUser!!.uid}"
                        // This overwrites the per-user entry on every successful query, and null
                        // is passed when statusinfo is absent. Unlike the clock-in path, it does
                        // not go through setCheckInCampRegisterInfo.
                        StringPreferenceKey.save(0, statusInfoKey, statusInfoJson?.toString())
                        val qwUrl = resultJson.optString("qwUrl")
                        if (qwUrl.isNotEmpty()) {
                            val qwUrlKey = "1217_${loginUser.uid}"
                            StringPreferenceKey.save(0, qwUrlKey, qwUrl)
                        }
                    }
                }
                // As in checkInCampUpdateGrade, the raw string is returned for every state, and
                // the failure JSON is produced only on an exception.
                return result

            } catch (throwable: Throwable) {
                WelderexLogApi.exception(requestTag, throwable)
            }
            val bean = AppBaseRequestBean(
                -17,
                AppBaseApplication.appContext().getString(AppResources.StringResIds.requestFailed)
            )
            return runCatching {
                WelderexAppJsonApi.moshi.adapter(AppBaseRequestBean::class.java).nullSafe().toJson(bean)
            }.onFailure {
                WelderexLogApi.exception("WelderexAppJsonApi", it)
            }.getOrNull()
        }
    }

}
