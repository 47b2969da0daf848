package com.welderex.framework.repo.network.api

import android.os.Build
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppJsonApi
import com.welderex.framework.api.WelderexAppUiApi
import com.welderex.framework.repo.network.pojo.AppPersonalDataInfo
import com.welderex.framework.repo.network.pojo.AppPricePageBean
import com.welderex.framework.repo.network.pojo.CidRequestBean
import com.welderex.log.api.WelderexLogApi
import com.welderex.request.api.WelderexRequestClient
import welderex.hub.AppVersionInfo
import welderex.hub.ChannelInfo
import welderex.hub.EventRecorder
import welderex.hub.HashHelper
import welderex.hub.RequestRecord
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class AppRequestApi {
    companion object {
        private val requestTag: String = "request"

        val tag: String by lazy { AppRequestApi::class.java.simpleName }

        private val requestCache = ConcurrentHashMap<String, RequestRecord>()

        /**
         * 获取客户端ID
         * @return 客户端ID | null
         */
        fun requestClientId(): String? {
            // Locking the companion lets only one caller fetch at a time, so a second caller waits
            // and then gets the stored clientId instead of sending another request.
            synchronized(this@Companion) {
                try {
                    // A non-empty stored clientId is returned without any network call.
                    val clientId = WelderexAppEnvApi.clientId
                    if (!clientId.isNullOrEmpty()) {
                        return clientId
                    }

                    val cdataJson = JSONObject()
                    val atypeId: Int = WelderexAppEnvApi.atypeId
                    val umengChannel: String = ChannelInfo.getMetaData("UMENG_CHANNEL")
                    // The token is the hash of "n", atypeId, channel and "dct" joined together,
                    // e.g. atypeId 3 and channel "abc" give hash("n3abcdct").
                    val token: String = HashHelper.hash("n" + atypeId + umengChannel + "dct")
                    var system: String = ""
                    try {
                        // If UTF-8 encoding fails, the raw release string is sent instead.
                        system = URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8")
                    } catch (uee: UnsupportedEncodingException) {
                        WelderexLogApi.exception(tag, uee)
                        system = Build.VERSION.RELEASE
                    }

                    cdataJson.put("pf", "n")
                    cdataJson.put("dtype", atypeId)
                    cdataJson.put("chn", umengChannel)
                    cdataJson.put("token", token)
                    cdataJson.put("ADID", WelderexAppEnvApi.welderexDeviceUUID)
                    cdataJson.put("ver", AppVersionInfo.getVersion())
                    cdataJson.put("mod", Build.MODEL)
                    cdataJson.put("os", system)
                    // This put replaces the Int "dtype" set above, so the request carries it as a
                    // string.
                    cdataJson.put("dtype", WelderexAppEnvApi.atypeId.toString())
                    cdataJson.put("atype", WelderexAppEnvApi.atypeId.toString())
                    cdataJson.put("app_type", "s")
                    cdataJson.put("device_name", ChannelInfo.getSystemProperty("ro.product.name", ""))
                    cdataJson.put(
                        "deviceType",
                        WelderexAppUiApi.deviceType,
                    )

                    val url = AppUrlHelper.getRequest("uc.", "getcid.php?", WelderexAppEnvApi.ts)
                    val cdata = cdataJson.toString()

                    // 请求服务端并解析为 CidRequestBean
                    val cid: CidRequestBean? = if (url.isNullOrEmpty()) {
                        null
                    } else if (!isRequestAllowed(url)) {
                        WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                        null
                    } else if (WelderexAppEnvApi.isAgreeWelderexProtocol) {
                        val beanClass: Class<*> = CidRequestBean::class.java
                        val result: CidRequestBean? = if (beanClass == ByteArray::class.java) {
                            WelderexRequestClient.requestNetBuffer(url, cdata, true, true) as? CidRequestBean
                        } else {
                            val sdata = requestWithTimeCalibration(url) { requestUrl ->
                                WelderexRequestClient.requestWithGetMethod(
                                    url = requestUrl,
                                    cdata = cdata,
                                    needUserRequestToken = true,
                                )
                            }
                            if (sdata.isNullOrEmpty()) {
                                null
                            } else if (beanClass == String::class.java) {
                                sdata as? CidRequestBean
                            } else {
                                try {
                                    // A JSON parse failure is logged here and gives null instead
                                    // of throwing.
                                    val parsed = runCatching {
                                        WelderexAppJsonApi.moshi.adapter(CidRequestBean::class.java).nullSafe().fromJson(sdata)
                                    }
                                    parsed.exceptionOrNull()?.let {
                                        WelderexLogApi.exception(
                                            "WelderexAppJsonApi",
                                            it,
                                            "fromJson() jsonStr=$sdata type=${CidRequestBean::class.java}",
                                        )
                                    }
                                    parsed.getOrNull()
                                } catch (e: Exception) {
                                    WelderexLogApi.eLog("$tag->requestServerData() url=$url cdata=$cdata sdata=$sdata")
                                    WelderexLogApi.exception(tag, e)
                                    null
                                }
                            }
                        }
                        // The URL is recorded only when a bean was actually obtained.
                        if (result != null) {
                            recordRequest(url)
                        }
                        result
                    } else {
                        WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                        null
                    }

                    if (cid == null) {
                        return null
                    }
                    // Any state other than 1 gives null; state -1 is also logged as a local-time
                    // problem.
                    if (cid.state != 1) {
                        if (cid.state == -1) {
                            WelderexLogApi.nLog("abnormal local time after retry(request() domain=uc. api=getcid.php?).")
                        }
                        return null
                    }
                    if (cid.cid.isNullOrEmpty()) {
                        return null
                    }
                    // The event is recorded and the id stored only after state 1 and a non-empty
                    // cid, so later calls return early above.
                    EventRecorder.record("00681", WelderexAppEnvApi.ts)
                    WelderexAppEnvApi.clientId = cid.cid
                    return WelderexAppEnvApi.clientId
                } catch (e: Exception) {
                    // Any exception is logged and gives null, so callers never see it thrown.
                    WelderexLogApi.exception(tag, e)
                }
                return null
            }
        }

        /**
         * 获取商品购买页面信息
         * @param pageType 页面类型
         */
        suspend fun pricePage2(pageType: String, dtypeIds: List<String>?) {
            // An empty or null list returns without making a request.
            if (dtypeIds.isNullOrEmpty()) {
                WelderexLogApi.nLog("pricePage() failed pageType=$pageType dtypeIds is null")
                return
            }
            // 访问api
            val res = withContext(Dispatchers.IO) {
                requestServerDataSuspend(
                    domain = "soc.",
                    api = "price_page.php?",
                    responseType = AppPricePageBean::class.java
                ) { json ->
                    val dtypeJsonArray = JSONArray().apply {
                        dtypeIds.forEach {
                            put(it)
                        }
                    }
                    json.put("page", "pay")
                    json.put("dtype_id_list", dtypeJsonArray)
                    json.put("page_type", pageType)
                }
            }
            // 保存请求反馈信息
            withContext(Dispatchers.IO) {
                // Feedback is saved from the raw response before resources are handled.
                PricePageFeedbackSaver(res).invoke()
            }

            // 资源处理
            val dtypeIdResourceMap = Ref.ObjectRef<MutableMap<String, AppPricePageBean.ResourceBean?>>()
            withContext(Dispatchers.IO) {
                PricePageResourceParser(dtypeIds, dtypeIdResourceMap).invoke()
            }

            // 预加载资源
            withContext(Dispatchers.IO) {
                PricePageResourceLoader(dtypeIdResourceMap).invoke()
            }
        }

        /**
         * 获取促销个人数据
         * @param action     操作类型
         * @param nid        促销活动nid
         * @return 个人信息
         */
        fun getPromotionPersonalData2(action: String?, nid: String?): AppPersonalDataInfo? {
            var result: AppPersonalDataInfo? = null
            // An empty action returns null without a request.
            if (action.isNullOrEmpty()) {
                WelderexLogApi.nLog("getPromotionPersonalData() failed action=$action nid=$nid")
                return result
            }

            return requestStringByDomain(
                "pay.",
                "personal_data.php?",
            ) { cdata ->
                cdata.put("action", action)
                // org.json removes a key when its value is null, so a null nid leaves "nid" out of
                // the request.
                cdata.put("nid", nid)
            }?.takeIf { it.isNotEmpty() }?.let { jsonStr ->
                try {
                    val json = JSONObject(jsonStr)
                    result = AppPersonalDataInfo().apply {
                        // optInt gives 0 for a missing state, and optString gives "" for a missing
                        // msg.
                        state = json.optInt("state")
                        msg = json.optString("msg")
                        clientData = json.optJSONObject("client_data")
                    }
                } catch (e: Exception) {
                    WelderexLogApi.exception(tag, e)
                }
                // A parse error leaves result null, so null is returned.
                return result
            }
        }
    }
}
