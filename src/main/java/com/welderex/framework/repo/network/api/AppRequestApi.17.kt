package com.welderex.framework.repo.network.api

import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppJsonApi
import com.welderex.framework.api.WelderexAppStringApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.repo.config.AppNativeApi
import com.welderex.framework.repo.network.pojo.AppBaseRequestBean
import com.welderex.framework.repo.network.pojo.AppVodInfo
import com.welderex.log.api.WelderexLogApi
import com.welderex.request.api.WelderexRequestClient
import com.squareup.moshi.JsonAdapter
import welderex.hub.AppResources
import welderex.hub.Headers
import welderex.hub.RequestCacheEntry
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

class AppRequestApi {
	companion object {
		private val lazyValue: Lazy<String> = lazy { AppRequestApi::class.java.simpleName }
		private val requestCache = ConcurrentHashMap<String, RequestCacheEntry>()


		fun requestBuffer(
			urlStr: String?, cdata: String?, outMd5: Boolean, gzip: Boolean, head: Headers?
		): ByteArray? {
			// Without protocol agreement no network call is made and the caller gets null.
			if (!WelderexAppEnvApi.isAgreeWelderexProtocol) {
				WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=" + urlStr)
				return null
			}
			return WelderexRequestClient.requestNetBuffer(urlStr, cdata, outMd5, gzip, head)
		}

		fun requestVodInfo(
			context: String?, openId: String?, dtype: String?, ts: String?
		): AppVodInfo {
			val auth: (JSONObject) -> Unit = { cdataObj ->
				cdataObj.put("openid", openId)
				cdataObj.put("ts", ts)
				cdataObj.put("dtype", dtype)
				cdataObj.put("context", context)
			}
			val tempUrl = AppUrlHelper.buildUrlWithDtype(
				context = "cms.", url = "vod.php?", beans = WelderexAppEnvApi.ts
			)
			try {
				WelderexLogApi.debug(getTag(), "jsonBeanRequest() T::class.java=" + AppVodInfo::class.java + " must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]")
				val bean = WelderexAppAccountApi.loginUserInfo
				val cdataObj = JSONObject()
				// An empty uid or "0" counts as logged out, so no account fields are sent.
				if (null != bean && !bean.uid.isNullOrEmpty() && !"0".equals(bean.uid)) {
					cdataObj.put("uid", bean.uid)
					cdataObj.put("auth", bean.auth)
					cdataObj.put("mob", bean.mobile)
				}
				val cid = requestClientId()
				// Without a client id nothing is sent and the fallback bean is returned.
				if (!cid.isNullOrEmpty()) {
					cdataObj.put("cid", cid)
					AppUrlHelper.putCommonParams(cdataObj)
					// Keys added by auth override any common parameter of the same name.
					auth.invoke(cdataObj)
					var jsonResult: Any? = null
					val cdata = cdataObj.toString()
					if (!tempUrl.isNullOrEmpty()) {
						// The limit check runs before the protocol check, so a limited URL logs
						// only the limit warning.
						if (!isRequestAllowed(tempUrl)) {
							WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=" + tempUrl)
						} else if (!WelderexAppEnvApi.isAgreeWelderexProtocol) {
							WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=" + tempUrl)
						} else if (AppVodInfo::class.java == ByteArray::class.java) {
							jsonResult = WelderexRequestClient.requestNetBuffer(tempUrl, cdata, true, true) as? AppVodInfo
						} else {
							val sdata = requestWithTimeCalibration(tempUrl) { requestUrl ->
								requestNetText(requestUrl, cdata, true, true)
							}
							if (!sdata.isNullOrEmpty()) {
								if (AppVodInfo::class.java == String::class.java) {
									jsonResult = sdata as? AppVodInfo
								} else {
									try {
										jsonResult = runCatching {
											val adapter = WelderexAppJsonApi.moshi.adapter(AppVodInfo::class.java).nullSafe() as JsonAdapter<AppVodInfo>
											adapter.fromJson(sdata)
										}.onFailure {
											WelderexLogApi.exception("WelderexAppJsonApi", it, "fromJson() jsonStr=" + sdata + " type=" + AppVodInfo::class.java)
										}.getOrNull()
									} catch (e: Exception) {
										WelderexLogApi.eLog(getTag() + "->requestServerData() url=" + tempUrl + " cdata=" + cdata + " sdata=" + sdata)
										WelderexLogApi.exception(getTag(), e)
										jsonResult = null
									}
								}
							}
						}
						// Only a call that produced a result is recorded.
						if (null != jsonResult) {
							recordRequest(tempUrl)
						}
					}
					if (jsonResult is AppBaseRequestBean) {
						// A state of -1 marks a rejected local clock. The server time is stored
						// and the call falls through to the -17 fallback instead of returning this
						// bean.
						if (jsonResult.state != -1) {
							return jsonResult as AppVodInfo
						}
						// A missing or non-numeric servertime stores 0.
						WelderexAppEnvApi.servertime = jsonResult.servertime?.toLongOrNull() ?: 0L
						WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$tempUrl).")
					}
				}
			} catch (e: Exception) {
				WelderexLogApi.exception(getTag(), e)
			}
			// Every failed path ends here with state -17 and the request_failed text. The message
			// is null when no app context is available.
			return AppVodInfo::class.java.newInstance().apply {
				this.state = -17
				this.msg = AppBaseApplication.appContext()?.getString(AppResources.StringResIds.request_failed)
			}
		}

		/**
		 * reified lets T::class.java pick the raw, String or Moshi parsing branch at each call
		 * site.
		 */
		@Suppress("UNCHECKED_CAST")
		inline fun <reified T> requestJsonBean(url: String, auth: ((JSONObject) -> Unit)?): T {
			try {
				WelderexLogApi.debug(getTag(), "jsonBeanRequest() T::class.java=" + T::class.java + " must be child of [com.welderex.framework.repo.network.pojo.AppBaseRequestBean]")
				val bean = WelderexAppAccountApi.loginUserInfo
				val cdataObj = JSONObject()
				// An empty uid or "0" counts as logged out, so no account fields are sent.
				if (null != bean && !bean.uid.isNullOrEmpty() && !"0".equals(bean.uid)) {
					cdataObj.put("uid", bean.uid)
					cdataObj.put("auth", bean.auth)
					cdataObj.put("mob", bean.mobile)
				}
				val cid = requestClientId()
				// Without a client id nothing is sent and the fallback bean is returned.
				if (!cid.isNullOrEmpty()) {
					cdataObj.put("cid", cid)
					AppUrlHelper.putCommonParams(cdataObj)
					// Keys added by auth override any common parameter of the same name.
					auth?.invoke(cdataObj)
					var jsonResult: Any? = null
					val cdata = cdataObj.toString()
					if (!url.isNullOrEmpty()) {
						// The limit check runs before the protocol check, so a limited URL logs
						// only the limit warning.
						if (!isRequestAllowed(url)) {
							WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=" + url)
						} else if (!WelderexAppEnvApi.isAgreeWelderexProtocol) {
							WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=" + url)
						} else if (T::class.java == ByteArray::class.java) {
							jsonResult = WelderexRequestClient.requestNetBuffer(url, cdata, true, true) as? T
						} else {
							val sdata = requestWithTimeCalibration(url) { requestUrl ->
								requestNetText(requestUrl, cdata, true, true)
							}
							if (!sdata.isNullOrEmpty()) {
								if (T::class.java == String::class.java) {
									jsonResult = sdata as? T
								} else {
									try {
										jsonResult = runCatching {
											val adapter = WelderexAppJsonApi.moshi.adapter(T::class.java).nullSafe() as JsonAdapter<T>
											adapter.fromJson(sdata)
										}.onFailure {
											WelderexLogApi.exception("WelderexAppJsonApi", it, "fromJson() jsonStr=" + sdata + " type=" + T::class.java)
										}.getOrNull()
									} catch (e: Exception) {
										WelderexLogApi.eLog(getTag() + "->requestServerData() url=" + url + " cdata=" + cdata + " sdata=" + sdata)
										WelderexLogApi.exception(getTag(), e)
										jsonResult = null
									}
								}
							}
						}
						// Only a call that produced a result is recorded.
						if (null != jsonResult) {
							recordRequest(url)
						}
					}
					if (jsonResult is AppBaseRequestBean) {
						// A state of -1 marks a rejected local clock. The server time is stored
						// and the call falls through to the -17 fallback instead of returning this
						// bean.
						if (jsonResult.state != -1) {
							return jsonResult as T
						}
						WelderexAppEnvApi.servertime = jsonResult.servertime?.toLongOrNull() ?: 0L
						WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
					}
				}
			} catch (e: Exception) {
				WelderexLogApi.exception(getTag(), e)
			}
			// This runs outside the try, so a T without a no-arg constructor, or one that is not
			// an AppBaseRequestBean, throws to the caller. Every failed path ends here with state
			// -17.
			return T::class.java.newInstance().apply {
				val bean = this as AppBaseRequestBean
				bean.state = -17
				bean.msg = AppBaseApplication.appContext()?.getString(AppResources.StringResIds.request_failed)
			}
		}

		fun translate2(origin: String?, srcLang: String, destLang: String): String? {
			var result: String? = null
			try {
				var ms = System.currentTimeMillis()
				//auth --Begin--------------------------------------------------------------------------------------------------------------------------
				val appId = AppNativeApi.getAppId()
				val secret = AppNativeApi.getSecret()
				// Server time is in milliseconds and the API takes seconds. For example,
				// 12_345_678 becomes 12_345.
				val timestamp = (WelderexAppEnvApi.servertime / 1000)
				val authUrl = "https://api.huiyan-tech.com/platform/v1/auth/online/token"
				// The signature is HMAC-SHA1 over the query string, keyed by the secret. Only
				// app_id, timestamp and signature are sent, never the secret itself.
				val signature = WelderexAppStringApi.hmacSha1Encrypt("app_id=${appId}&secret=${secret}&timestamp=$timestamp", secret)
				val cdata = JSONObject().apply {
					put("app_id", appId)
					put("timestamp", timestamp)
					put("signature", signature)
				}.toString()
				val authResult = requestNetText(urlStr = authUrl, cdata = cdata, outMd5 = false, gzip = true)
				var token: String? = null
				if (null != authResult) {
					// A non-JSON body throws here and is caught below, so the method returns null.
					val resultObj = JSONObject(authResult)
					val status = resultObj.optString("status")
					val data = resultObj.optJSONObject("data")
					// optString yields "" when the key is absent, and the empty check below treats
					// that the same as null.
					token = data?.optString("token")
					WelderexLogApi.nLog("zhiyanTranslate() auth() url=$authUrl status=$status ts=${System.currentTimeMillis() - ms}")
				}
				//auth --End--------------------------------------------------------------------------------------------------------------------------
				if (!token.isNullOrEmpty()) {
					//translate --Begin-----------------------------------------------------------------------------------------------------------------------
					ms = System.currentTimeMillis()
					val translateUrl = "https://api.huiyan-tech.com/v1/nmt/api"
					val cdata = JSONObject().apply {
						put("source_language", srcLang)//原语言编码
						put("target_language", destLang)//目标语言编码
						put("source_text", origin)//原文本字符串。
					}.toString()//jsonBody
					val head = Headers.HeadersBuilder().apply {
						add("Authorization", "Bearer $token")
					}.build()
					val translateResult = requestNetText(urlStr = translateUrl, cdata = cdata, outMd5 = false, gzip = true, head = head)

					if (null != translateResult) {
						val resultObj1 = JSONObject(translateResult)
						val code = resultObj1.optString("Code")
						WelderexLogApi.nLog("translateInfo() trans url=$translateUrl code=$code")
						val data = resultObj1.optJSONObject("Data")
						// optString returns "" rather than null when Data lacks Translated.
						result = data?.optString("Translated")
					}
					WelderexLogApi.nLog("zhiyanTranslate() translate() url=$translateUrl ts=${System.currentTimeMillis() - ms}")
					//translate --End--------------------------------------------------------------------------------------------------------------------------
				}
			} catch (e: Exception) {
				WelderexLogApi.exception(getTag(), e)
			}
			return result
		}

	}
}
