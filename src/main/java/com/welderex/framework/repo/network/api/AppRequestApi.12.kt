package com.welderex.framework.repo.network.api

import android.content.ContentValues
import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppJsonApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.repo.network.pojo.AppBaseRequestBean
import com.welderex.framework.repo.network.pojo.AppHcrRequestData
import com.welderex.framework.repo.network.pojo.AppUpdateBean
import com.welderex.log.api.WelderexLogApi
import com.welderex.request.api.WelderexRequestClient
import welderex.hub.ConfigPreference
import welderex.hub.R
import welderex.hub.RequestCacheItem
import welderex.hub.SecurityConfig
import welderex.hub.listToString
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class AppRequestApi {

  companion object {
    private const val REQUEST = "request"
    private val b: Lazy<String> = lazy { AppRequestApi::class.java.simpleName }
    private val requestCache = ConcurrentHashMap<String, RequestCacheItem>()

    /** Requests the app update info and stores the server-side switches it carries. */
    @Throws(IllegalAccessException::class, InstantiationException::class)
    fun requestAppUpdate() {
      val paramsBuilder: ((JSONObject) -> Unit)? = { }
      val url =
          AppUrlHelper.buildUrlWithDtype("datacenter.", "update.php?", WelderexAppEnvApi.getTs())
      // Falls back to an error bean when the request fails or the server time is off
      val bean: AppUpdateBean = run request@{
        try {
          WelderexLogApi.debug(
              tag,
              "jsonBeanRequest() T::class.java=" + (AppUpdateBean::class.java).toString() + " must be child of [${AppBaseRequestBean::class.java.name}]"
          )
          var jsonObject: JSONObject
          val loginUserInfo = WelderexAppAccountApi.loginUserInfo
          jsonObject = JSONObject()
          // An empty uid or "0" counts as logged out, so the request is sent without credentials.
          if (loginUserInfo != null && !loginUserInfo.uid.isNullOrEmpty() && "0" != loginUserInfo.uid) {
            jsonObject.put("uid", loginUserInfo.uid)
            jsonObject.put("auth", loginUserInfo.auth)
            jsonObject.put("mob", loginUserInfo.mobile)
          }
          val clientId = requestClientId()
          // Without a client id no request is sent and the error bean is returned.
          if (!clientId.isNullOrEmpty()) {
            jsonObject.put("cid", clientId)
            // Extra params go in after the common ones, and JSONObject.put replaces values, so a
            // builder can override a common key.
            AppUrlHelper.putCommonParams(jsonObject)
            paramsBuilder?.invoke(jsonObject)
            var requestBodyJson: String
            requestBodyJson = jsonObject.toString()
            val responseBean = if (url.isNullOrEmpty()) {
              null
            } else {
              // A request refused here counts as a failure and yields the error bean.
              if (!isRequestAllowed(url)) {
                WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
                null
              } else {
                if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                  val requestData = if ((AppUpdateBean::class.java) == ByteArray::class.java) {
                    WelderexRequestClient.requestNetBuffer(url, requestBodyJson, true, true) as? AppUpdateBean
                  } else {
                    // txt->javabean
                    val jsonStr = requestWithTimeCalibration(url) { requestUrl ->
                      WelderexRequestClient.requestNetString(requestUrl, requestBodyJson, true)
                    }
                    if (jsonStr.isNullOrEmpty()) {
                      null
                    } else {
                      if ((AppUpdateBean::class.java) == String::class.java) {
                        jsonStr as? AppUpdateBean
                      } else {
                        try {
                          if (jsonStr.isNullOrEmpty()) {
                            null
                          } else {
                            val parseResult = runCatching {
                              WelderexAppJsonApi.moshi.adapter(AppUpdateBean::class.java).nullSafe()
                                  .fromJson(jsonStr)
                            }
                            // A parse failure is logged with the full response and becomes null,
                            // which leads to the error bean.
                            parseResult.exceptionOrNull()?.let {
                              WelderexLogApi.exception(
                                  "WelderexAppJsonApi",
                                  it,
                                  "fromJson() jsonStr=$jsonStr type=${AppUpdateBean::class.java}"
                              )
                            }
                            parseResult.getOrNull()
                          }
                        } catch (th: Exception) {
                          WelderexLogApi.eLog("$tag->requestServerData() url=$url cdata=$requestBodyJson sdata=$jsonStr")
                          WelderexLogApi.exception(tag, th)
                          null
                        }
                      }
                    }
                  }

                  // Success is recorded only once a bean has been parsed, so empty or unparseable
                  // responses are not counted.
                  if (requestData != null) {
                    onApiCallSuccess(url)
                  }
                  requestData
                } else {
                  WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                  null
                }
              }
            }
            // Any parsed state other than -1 is returned as-is, including server error states;
            // only -1 falls through to the error bean.
            if (responseBean is AppBaseRequestBean) {
              if (responseBean.state != -1) {
                return@request responseBean
              }
              // State -1 flags a skewed local clock; the server time it carries is stored for
              // later calibration, and a missing or unparseable value stores 0.
              WelderexAppEnvApi.setServertime(responseBean.servertime?.toLongOrNull() ?: 0L)
              WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
            }
          }
        } catch (th: Exception) {
          WelderexLogApi.exception(tag, th)
        }

        // This sits outside the try, so a bean class without an accessible no-arg constructor
        // throws to the caller, as declared by @Throws.
        val errorObj = AppUpdateBean::class.java.newInstance()
        errorObj.state = -17
        errorObj.msg = AppBaseApplication.instance()
            .getString(R.string.request_failed)
        errorObj
      }

      // Only state 1 writes switches; the -17 error bean and any other state leave the stored
      // config unchanged.
      if (bean.state == 1) {
        val values = ContentValues()
        val app = bean.app
        values.put("0027", app != null && app.jycs)
        values.put("00679", bean.app?.huaweipay == true)
        values.put("0016", bean.app?.mailreg == true)
        values.put("0017", bean.app?.flash_disabled_ts ?: 0L)
        WelderexLogApi.nLog(
            "checkAccountSupport flash_disabled_ts=" + (bean.app?.flash_disabled_ts ?: 0L) +
                " servertime=" + WelderexAppEnvApi.getServertime()
        )
        // The timestamp is compared in seconds and servertime in milliseconds, e.g. servertime
        // 5_000_000 ms is 5_000 s, so a timestamp of 4_000 turns "0018" off. A missing timestamp
        // counts as 0 and turns it off whenever servertime is positive. Otherwise "0018" is not
        // written.
        if ((bean.app?.flash_disabled_ts ?: 0L) < WelderexAppEnvApi.getServertime() / 1000) {
          values.put("0018", false)
        }
        val logMask = bean.app?.log_mask?.split(",")
        // A null mask leaves the stored log levels alone and skips enableDebug.
        if (logMask != null) {
          // Only the log levels listed by the server stay enabled
          if (logMask.isNotEmpty()) {
            values.put("00330", false)
            values.put("00331", false)
            values.put("00332", false)
            values.put("00333", false)
            values.put("00334", false)
            values.put("00335", false)
          }
          for (level in logMask) {
            // Matching is exact and case-sensitive, so untrimmed items such as " INFO" enable
            // nothing.
            when (level) {
              "NOTICE" -> values.put("00332", true)
              "INFO" -> values.put("00331", true)
              "USER" -> values.put("00333", true)
              "DEBUG" -> values.put("00330", true)
              "ERROR" -> values.put("00334", true)
              "FATAL" -> values.put("00335", true)
            }
          }
          // The levels come from the pending values rather than the preferences, because putAll
          // runs later. All six keys were set above, so getAsBoolean is non-null here.
          val debugEnabled by ConfigPreference("0050", false)
          WelderexLogApi.enableDebug(
              debugEnabled,
              values.getAsBoolean("00330"),
              values.getAsBoolean("00331"),
              values.getAsBoolean("00332"),
              values.getAsBoolean("00333"),
              values.getAsBoolean("00334"),
              values.getAsBoolean("00335")
          )
        }
        // The mall defaults to on when absent, while the text fields default to empty.
        values.put("006770", bean.app?.mall ?: true)
        values.put("006771", bean.app?.mallkefu ?: "")
        values.put("006772", bean.app?.mallclosecontent ?: "")
        values.put("006780", bean.app?.corpId ?: "")
        values.put("006781", bean.app?.wxUrl ?: "")
        ConfigPreference.putAll(values)
        // When the fields are absent, emulators are allowed and the injection and debuggable
        // checks are not enforced.
        SecurityConfig.putBoolean(0, "1106", bean.app?.emulatorSupported ?: true)
        SecurityConfig.putString(0, "1107", bean.app?.emulatorIdentifier?.let { listToString(it) } ?: "")
        SecurityConfig.putBoolean(0, "1108", bean.app?.injectionEnforced ?: false)
        SecurityConfig.putBoolean(0, "1109", bean.app?.debuggableEnforced ?: false)
      }
    }

    /**
     * Sends the given strokes and returns the parsed result. It never returns null: every failure
     * path yields a bean with state -17.
     */
    @Throws(IllegalAccessException::class, InstantiationException::class)
    fun requestHcrData(strokes: String): AppHcrRequestData {
      val lambda: (body: JSONObject) -> Unit = { body ->
        body.put("strokes", strokes)
      }
      val url = AppUrlHelper.buildUrlWithDtype("cms.", "hcr.php?", WelderexAppEnvApi.getTs())
      try {
        WelderexLogApi.debug(
            tag,
            "jsonBeanRequest() T::class.java=" + (AppHcrRequestData::class.java).toString() + " must be child of [${AppBaseRequestBean::class.java.name}]"
        )
        val loginUserInfo = WelderexAppAccountApi.loginUserInfo
        val jsonObject = JSONObject()
        if (loginUserInfo != null && !loginUserInfo.uid.isNullOrEmpty() && "0" != loginUserInfo.uid) {
          jsonObject.put("uid", loginUserInfo.uid)
          jsonObject.put("auth", loginUserInfo.auth)
          jsonObject.put("mob", loginUserInfo.mobile)
        }
        val clientId = requestClientId()
        if (!clientId.isNullOrEmpty()) {
          jsonObject.put("cid", clientId)
          AppUrlHelper.putCommonParams(jsonObject)
          // Strokes are put after the common params, so they replace any "strokes" value already
          // in the body.
          lambda(jsonObject)
          val requestBodyJson = jsonObject.toString()
          val responseBean = if (url.isNullOrEmpty()) {
            null
          } else {
            if (!isRequestAllowed(url)) {
              WelderexLogApi.wLog("[free] onApiCallLimitedCheck() failed url=$url")
              null
            } else {
              if (WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                val requestData = if ((AppHcrRequestData::class.java) == ByteArray::class.java) {
                  WelderexRequestClient.requestNetBuffer(url, requestBodyJson, true, true) as? AppHcrRequestData
                } else {
                  // txt->javabean
                  val jsonStr = requestWithTimeCalibration(url) { requestUrl ->
                    WelderexRequestClient.requestNetString(requestUrl, requestBodyJson, true)
                  }
                  if (jsonStr.isNullOrEmpty()) {
                    null
                  } else {
                    if ((AppHcrRequestData::class.java) == String::class.java) {
                      jsonStr as? AppHcrRequestData
                    } else {
                      try {
                        if (jsonStr.isNullOrEmpty()) {
                          null
                        } else {
                          val parseResult = runCatching {
                            WelderexAppJsonApi.moshi.adapter(AppHcrRequestData::class.java).nullSafe()
                                .fromJson(jsonStr)
                          }
                          parseResult.exceptionOrNull()?.let {
                            WelderexLogApi.exception(
                                "WelderexAppJsonApi",
                                it,
                                "fromJson() jsonStr=$jsonStr type=${AppHcrRequestData::class.java}"
                            )
                          }
                          parseResult.getOrNull()
                        }
                      } catch (th: Exception) {
                        WelderexLogApi.eLog("$tag->requestServerData() url=$url cdata=$requestBodyJson sdata=$jsonStr")
                        WelderexLogApi.exception(tag, th)
                        null
                      }
                    }
                  }
                }
                if (requestData != null) {
                  onApiCallSuccess(url)
                }
                requestData
              } else {
                WelderexLogApi.wLog("[protocol] user has not agreed to the welderex privacy policy. url=$url")
                null
              }
            }
          }
          if (responseBean is AppBaseRequestBean) {
            // Any state other than -1 is returned as-is; -1 stores the server time and ends in the
            // error bean.
            if (responseBean.state != -1) {
              return responseBean
            }
            WelderexAppEnvApi.setServertime(responseBean.servertime?.toLongOrNull() ?: 0L)
            WelderexLogApi.nLog("abnormal local time and calibrationTime(request() url=$url).")
          }
        }
      } catch (th: Exception) {
        WelderexLogApi.exception(tag, th)
      }

      val errorObj = AppHcrRequestData::class.java.newInstance()
      errorObj.state = -17
      errorObj.msg = AppBaseApplication.instance()
          .getString(R.string.request_failed)
      return errorObj
    }
  }
}
