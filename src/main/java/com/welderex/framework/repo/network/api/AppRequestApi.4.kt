package com.welderex.framework.repo.network.api

import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppJsonApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.repo.db.pojo.AppAccountInfo
import com.welderex.framework.repo.network.pojo.AppBaseRequestBean
import com.welderex.log.api.WelderexLogApi
import com.welderex.request.api.WelderexRequestClient
import com.welderex.request.pojo.WelderexResponseInfo
import welderex.hub.DtypeVersionStore
import welderex.hub.JsonValidator
import welderex.hub.ModuleStructureStore
import welderex.hub.R
import welderex.hub.RequestCacheEntry
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

class AppRequestApi {
    @OptIn(ExperimentalStdlibApi::class, ExperimentalUnsignedTypes::class)
    companion object {

        private val lazyValue = lazy { AppRequestApi::class.java.simpleName }
        private val requestCache: ConcurrentHashMap<String, RequestCacheEntry> = ConcurrentHashMap()

        /**
         * 适用于请求结果为同一类型的网络请求
         * @param domain 指定网络请求域名
         * @param api 指网络请求API
         * @param zm (Optional) function, called with the request JSON before the request is sent.
         * */
        inline fun <reified T : Any> jsonBeanRequest2(
            domain: String, api: String, noinline zm: ((JSONObject) -> Unit)? = null
        ): T? {
            val url = AppUrlHelper.buildUrl(domain, api, WelderexAppEnvApi.getTs())
            try {
                WelderexLogApi.debug(
                    getTag(), "jsonBeanRequest() T::class.java=${T::class.java} must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]"
                )
                val json: JSONObject
                val user: AppAccountInfo? = WelderexAppAccountApi.getLoginUserInfo()
                when (user) {

                    null -> {
                        json = JSONObject()
                    }

                    else -> {
                        // A uid of "0" is treated like no login, so no credentials are sent.
                        when (user.getUid().isNullOrEmpty() || user.getUid() == "0") {

                            true -> {
                                json = JSONObject()
                            }

                            else -> {
                                json = JSONObject()
                                json.put("uid", user.getUid())
                                json.put("auth", user.getAuth())
                                json.put("mob", user.getMobile())
                            }
                        }
                    }
                }
                // Without a client id nothing is sent, and the caller gets the error bean.
                val uniqueId = requestClientId()
                if (!uniqueId.isNullOrEmpty()) {
                    json.put("cid", uniqueId)
                    // Common params are added before zm runs, so the caller's callback sees them
                    // and can overwrite them.
                    AppUrlHelper.appendCommonParams(json)
                    zm?.invoke(json)

                    val data = json.toString()
                    var result: T? = null

                    if (!url.isNullOrEmpty()) {

                        if (!isRequestAllowed(url)) {
                            WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                        } else {
                            if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {


                                // Byte-stream requests skip time calibration and JSON parsing; the
                                // raw buffer is cast straight to T.
                                if (T::class == ByteArray::class) { //非全网统一请求字节流
                                    val buffer: ByteArray? = WelderexRequestClient.requestNetBuffer(
                                        url, data, isPost = true, isEncrypt = true
                                    )

                                    result = buffer as T?
                                } else {

                                    val sdata = requestWithTimeCalibration(url = url) { requestUrl ->
                                        WelderexRequestClient.requestNetBuffer(
                                            requestUrl, data, isPost = true, isEncrypt = true
                                        )?.let { String(it) } ?: ""
                                    }
                                    if (sdata.isNotEmpty()) {
                                        result = when (T::class) {

                                            String::class -> sdata as T?

                                            else -> try {
                                                // Any Throwable from parsing is logged with the
                                                // response body and turned into a null result.
                                                try {//支持部分JSON串空值解析
                                                    WelderexAppJsonApi.getMoshi().adapter(T::class.java).nullSafe().fromJson(sdata)
                                                } catch (e: Throwable) {
                                                    WelderexLogApi.exception(
                                                        "WelderexAppJsonApi", e, "fromJson() jsonStr=$sdata type=${T::class.java}"
                                                    )
                                                    null
                                                }
                                            } catch (e: Exception) {
                                                WelderexLogApi.eLog("${getTag()}->requestServerData() url=${url} cdata=${data} sdata=${sdata}")
                                                WelderexLogApi.exception(getTag(), e)
                                                null
                                            }
                                        }
                                    }
                                }
                                // recordRequest is only called for non-null results, so failed or
                                // empty responses are not recorded.
                                if (result != null) {
                                    recordRequest(url)
                                }
                            } else {
                                WelderexLogApi.wLog("[protocol] user has not agreed to the acme privacy policy. url=$url")
                            }
                        }
                    }

                    // Only a result that is an AppBaseRequestBean with a state other than -1 is
                    // returned here; every other path falls through to the network-error bean
                    // below.
                    val bean = result as? AppBaseRequestBean
                    // 返回码：-1 时间校准约定返回码
                    if (bean != null) {
                        if (bean.getState() != -1) {
                            return result
                        }
                        // 时间校单个请求返回码，更新下时间校准
                        WelderexAppEnvApi.setServertime(bean.getServertime()?.toLongOrNull() ?: 0L)
                        WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
                    }
                }
            } catch (ex: Exception) {
                WelderexLogApi.exception(getTag(), ex)
            }

            //手机断网或其他网络错误处理回调，创建实例

            val bean = T::class.java.newInstance() as AppBaseRequestBean
            bean.setState(-17)
            bean.setMsg(AppBaseApplication.getContext().getString(R.string.network_error))
            return bean as T?
        }

        /**
         * 请求缓存的数据版本
         *
         * 返回值:
         * true：有模块数据更新
         * false：无更新或请求失败
         * */
        fun combineUpdate2(gtype: String, on: ((String, String, Boolean) -> Unit)?): Boolean {
            var b = false
            val ob = JSONObject()

            // The same gtypeId keys both the cached versions read below and the updates written
            // from the response.
            val gtypeId = WelderexAppEnvApi.getGtypeId().toString()
            try {
                val currentTime = System.currentTimeMillis()
                val modules = ModuleStructureStore.getPurchasableItems()
                WelderexLogApi.debug(getTag(), "combineUpdate() cached dtypes=${modules}")

                // 拼接用户已经拥有的模块数据 json 串
                val modulesData = DtypeVersionStore.getDtypeVersions(ModuleStructureStore.getModuleKey(gtypeId), modules)
                // Each entry is a JSON string holding "dtype" and "v". Entries missing either are
                // skipped. For example, {"dtype":"7","v":"12"} adds "7":"12" to the payload.
                if (modulesData.isNotEmpty()) {
                    for (data in modulesData) {
                        val json = JSONObject(data)
                        val dtype = json.optString("dtype")
                        val version = json.optString("v")
                        if (dtype.isNullOrEmpty() || version.isNullOrEmpty()) continue
                        WelderexLogApi.dLog("combineUpdate() dtype=${dtype} version=${version}")
                        ob.put(dtype, version)
                    }
                } else {
                    WelderexLogApi.eLog("combineUpdate() cached dtypes=${modules} is null")
                }
                WelderexLogApi.dLog(
                    "combineUpdate() dtypes=${modules} cache structure data time=${System.currentTimeMillis() - currentTime}"
                )
            } catch (e: Throwable) {
                WelderexLogApi.exception(getTag(), e)
            }

            // The request is still sent when the version payload is empty or the block above
            // failed.
            try {
                val currentTime = System.currentTimeMillis()
                val data = requestStringByDomain("cms.", "combine_update.php?") {
                    it.put("dtypes", ob)
                    it.put("gtype", gtype)
                }
                // 拿到结果 json 数据 是否为空：
                // 不为空表示已购买的模块有更新，则进行模块内容的更新。
                // 为空表示所有内容均已是最新。
                if ((data?.length ?: 0) > 2 && JsonValidator.isJson(data!!)) {
                    val json = JSONObject(data)
                    val keys = json.keys()

                    //需要更新的模块
                    while (keys.hasNext()) {
                        // Keys are handled in response order. "order" must be an array and the
                        // others objects. A key with the wrong type or an unknown name is skipped
                        // and leaves b unchanged.
                        when (val key = keys.next()) {
                            "lesson" -> {
                                val lessonJson = json.optJSONObject(key) ?: continue
                                b = true
                                ModuleStructureStore.updateLessonData(gtypeId, lessonJson)
                            }

                            "items" -> {
                                val itemsJson = json.optJSONObject(key) ?: continue
                                b = true
                                // Only the items update receives the on callback.
                                ModuleStructureStore.updateItemsData(gtypeId, itemsJson, on)
                            }

                            "reading" -> {
                                val readingJson = json.optJSONObject(key) ?: continue
                                b = true
                                ModuleStructureStore.updateReadingData(gtypeId, readingJson)
                            }

                            "order" -> {
                                val orderJson = json.optJSONArray(key) ?: continue
                                b = true
                                ModuleStructureStore.updateOrderData(gtypeId, orderJson)
                            }

                            else -> continue
                        }
                    }
                }
                WelderexLogApi.dLog(
                    "combineUpdate() update structure hasUpdate=$b data time=${System.currentTimeMillis() - currentTime}"
                )
            } catch (e: Throwable) {
                WelderexLogApi.exception(getTag(), e)
            }
            return b
        }

        /**
         * 未同意隐私协议时不发起请求，返回 null
         * */
        fun requestNetData(url: String?, data: ByteArray?): WelderexResponseInfo? {
            // Before consent no request is made and null is returned; after consent the call goes
            // to requestNetDataV5 unchanged.
            if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {
            } else {
                WelderexLogApi.wLog("[protocol] user has not agreed to the acme privacy policy. url=$url")
                return null
            }
            return WelderexRequestClient.requestNetDataV5(url, data)
        }

    }
}
