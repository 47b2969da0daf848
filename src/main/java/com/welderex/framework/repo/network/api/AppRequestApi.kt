package com.welderex.framework.repo.network.api

import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppJsonApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.repo.network.pojo.AppBaseRequestBean
import com.welderex.framework.repo.network.pojo.AppPricePageBean
import com.welderex.log.api.WelderexLogApi
import com.welderex.request.api.WelderexRequestClient
import com.squareup.moshi.JsonAdapter
import welderex.hub.AppResources
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 *    网络请求实现类
 */
class AppRequestApi {
    companion object {
        private val TAG by lazy { AppRequestApi::class.simpleName }

        /**
         * 填充 action 与 notice 参数
         *
         * @param sType4img action
         * @param notice notice
         * @return CdataNoticeFiller
         */
        fun cdataFiller(sType4img: String, notice: String?): (JSONObject) -> Unit {
            return CdataNoticeFiller(sType4img, notice)
        }

        private class CdataNoticeFiller(
            private val action: String,
            private val notice: String?
        ) : (JSONObject) -> Unit {
            override fun invoke(cdata: JSONObject) {
                cdata.put("action", action)
                if (notice?.isNotEmpty() == true && "0" != notice) {
                    cdata.put("notice", notice)
                }
            }
        }

        /**
         * 价目页请求
         *
         * @param ichannel ichannel
         * @param sid sid
         * @return AppPricePageBean
         */
        suspend fun requestPricePage(ichannel: List<String>, sid: String): AppPricePageBean? =
            withContext(Dispatchers.IO) {
                var rb: AppPricePageBean? = null
                val sTargetApi = AppUrlHelper.Companion.buildUrlWithDtype(
                    "pay.",
                    "price_page.php?",
                    WelderexAppEnvApi.getTs()
                )
                try {
                    WelderexLogApi.debug(
                        TAG,
                        "jsonBeanRequest() T::class.java=" + AppPricePageBean::class.java + " must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                    )
                    val userInfo = WelderexAppAccountApi.getLoginUserInfo()
                    val cData = JSONObject()
                    if (userInfo != null && !userInfo.uid.isNullOrEmpty() && "0" != userInfo.uid) {
                        cData.put("uid", userInfo.uid)
                        cData.put("auth", userInfo.auth)
                        cData.put("mob", userInfo.mobile)
                    }
                    val cid = requestClientId()
                    if (!cid.isNullOrEmpty()) {
                        cData.put("cid", cid)
                        AppUrlHelper.Companion.putCommonParams(cData)

                        val jsonBeanFiller = ResourceMd5Filler(
                            ichannel,
                            sid
                        )
                        jsonBeanFiller.invoke(cData)
                        val sData = cData.toString()
                        val beanClass: Class<*> = AppPricePageBean::class.java
                        rb = if (sTargetApi.isNullOrEmpty()) {
                            null
                        } else if (!isRequestAllowed(sTargetApi)) {
                            WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$sTargetApi")
                            null
                        } else if (WelderexAppEnvApi.isAgreeWelderexProtocol) {
                            val result: AppPricePageBean? = if (beanClass == ByteArray::class.java) {
                                val resultBuffer =
                                    WelderexRequestClient.requestNetBuffer(sTargetApi, sData, true, true)
                                resultBuffer as? AppPricePageBean
                            } else {
                                val resultJson = requestWithTimeCalibration(
                                    sTargetApi,
                                    SdataFiller(sData, true)
                                )
                                if (!resultJson.isNullOrEmpty()) {
                                    if (beanClass == String::class.java) {
                                        resultJson as? AppPricePageBean
                                    } else {
                                        try {
                                            if (!resultJson.isNullOrEmpty()) {
                                                val parsed = runCatching {
                                                    val apriceAdapter: JsonAdapter<AppPricePageBean> =
                                                        WelderexAppJsonApi.moshi.adapter(AppPricePageBean::class.java)
                                                            .nullSafe()
                                                    apriceAdapter.fromJson(resultJson)
                                                }
                                                parsed.exceptionOrNull()?.let {
                                                    WelderexLogApi.exception(
                                                        "WelderexAppJsonApi",
                                                        it,
                                                        "fromJson() jsonStr=$resultJson type=${AppPricePageBean::class.java}"
                                                    )
                                                }
                                                parsed.getOrNull()
                                            } else {
                                                null
                                            }
                                        } catch (e: Exception) {
                                            WelderexLogApi.eLog("$TAG->requestServerData() url=$sTargetApi sdata=$resultJson")
                                            WelderexLogApi.exception(TAG, e)
                                            null
                                        }
                                    }
                                } else {
                                    null
                                }
                            }
                            if (result != null) {
                                recordRequest(sTargetApi)
                            }
                            result
                        } else {
                            WelderexLogApi.wLog(
                                "[protocol] user has not agreed to the acme privacy policy. url=$sTargetApi"
                            )
                            null
                        }
                        if (rb is AppBaseRequestBean) {
                            if (rb.state != -1) {
                                return@withContext rb
                            }
                            // 服务器判定本地时间异常，按服务器时间校准
                            WelderexAppEnvApi.setServertime(rb.servertime?.toLongOrNull() ?: 0L)
                            WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$sTargetApi).")
                        }
                    }
                } catch (e: Exception) {
                    WelderexLogApi.exception(TAG, e)
                }
                rb = AppPricePageBean::class.java.newInstance()
                rb!!.state = -17
                rb.msg = AppBaseApplication.getInstance().getString(AppResources.StringResIds.request_failed)
                rb
            }
    }
}
