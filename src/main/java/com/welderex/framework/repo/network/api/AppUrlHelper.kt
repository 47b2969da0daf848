/*
 * Builds server urls and the common request fields used by AppRequestApi. buildHostUrl is the one
 * place where the host is chosen: a non-empty welderex.server.url system property overrides
 * everything, otherwise the url is https plus the domain, the env prefix read from preferences and
 * a host resolved through WelderexRequestDns. The url builders append the api and query parameters
 * to that host, and putCommonParams fills app, device and membership fields into a request body.
 */
package com.welderex.framework.repo.network.api

import android.os.Build
import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppAuthApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppStringApi
import com.welderex.framework.api.WelderexAppUiApi
import com.welderex.log.api.WelderexLogApi
import com.welderex.request.api.WelderexRequestDns
import org.apache.commons.lang3.StringUtils
import welderex.hub.PreferenceDelegate
import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import org.json.JSONException
import org.json.JSONObject

/**
 * Only a companion; the class holds no instance state.
 */
class AppUrlHelper {
    companion object {

        /**
         * 服务器地址设置：系统属性 welderex.server.url（如 "http://127.0.0.1:8080/"）不为空时，
         * 所有接口与页面地址都发往该地址，域名前缀去掉 "." 作为第一段路径，如 "uc." -> ".../uc/"。
         * 服务器地址只在 buildHostUrl 中决定。
         */
        const val SERVER_URL_PROPERTY = "welderex.server.url"

        /**
         * 拼接buildUrlWithDtype
         *
         * @param domain : 需要拼接的关键字
         * @param api: 需要拼接的api接口
         * @param ts: 时间戳
         * @return 拼接好的URL
         */
        fun buildUrlWithDtype(
            domain: String,
            api: String,
            ts: String
        ): String {
            // The env prefix is read from preferences under 0009 on each call, so a change takes
            // effect on the next url built.
            val env by PreferenceDelegate("0009", "")
            val env1 = buildHostUrl(domain, env, api)
            // isDict switches two things: dtype becomes the atype name instead of the id, and ver
            // is left out. Example: api update.php?, atype id 12, not dict, version 3.1 and ts T
            // give host + update.php?dzip=2&atype=12&dtype=12&ver=3.1&ts=T.
            val listen = WelderexAppEnvApi.isDict
            val atype = if (listen) {
                WelderexAppEnvApi.atypeName
            } else {
                WelderexAppEnvApi.atypeId.toString()
            }
            val version = if (!listen) {
                "&ver=" + WelderexAppEnvApi.version
            } else {
                ""
            }
            // api is expected to end in ? so the fixed parameters can follow it directly.
            return env1 + api +
                    "dzip=2" +
                    "&atype=" +
                    WelderexAppEnvApi.atypeId +
                    "&dtype=" +
                    atype +
                    version +
                    "&ts=" + ts
        }

        /**
         * 拼接buildStatUrl
         *
         * @param f : 需要拼接的关键字
         * @param domain : 需要拼接的关键字
         * @param api: 需要拼接的api接口
         * @param cid : cid
         * @return 拼接好的URL
         */
        fun buildStatUrl(
            f: Int,
            domain: String,
            api: String,
            cid: String?
        ): String {
            val env by PreferenceDelegate("0009", "")
            val sGrant = buildHostUrl(domain, env, api)
            val version = WelderexAppEnvApi.version
            // No ts here; cid becomes an empty string when null, and the channel is appended last.
            return sGrant +
                    api +
                    "f=" +
                    f +
                    "&ver=" +
                    version +
                    "&cid=" + (cid ?: "") +
                    "&chn=" +
                    WelderexAppEnvApi.channel
        }

        /**
         * 拼接 QrPayUrl
         *
         * @param type type
         * @param fileName fileName
         * @return String?
         */
        fun buildQrPayUrl(type: String?, fileName: String? = null): String? {
            // A null type gives null; any other type yields a path-style url ending in qrpay.html.
            if (type == null) {
                return null
            }
            val atypeId = WelderexAppEnvApi.atypeId.toString()
            val chnid = WelderexAppEnvApi.channel.toString()
            val version = WelderexAppEnvApi.version
            val uid = WelderexAppAccountApi.getCurrentLoginUserUid()
            val ts = WelderexAppEnvApi.getTs()
            val clientid = WelderexAppEnvApi.clientId
            val env by PreferenceDelegate("0009", "")
            // The signed string joins the same values in a different order than the path, plus
            // fileName only when it is non-empty and not "0", plus a fixed suffix; its MD5 becomes
            // the last path segment before qrpay.html.
            val sData = atypeId +
                    version +
                    chnid +
                    clientid +
                    uid +
                    type +
                    (if (!fileName.isNullOrEmpty() && fileName != "0") fileName else "") +
                    ts +
                    "QR_SIGN_SALT_PLACEHOLDER"
            // File.separator serves as the path separator, which is / on Android.
            val ending = File.separator
            return ("${buildHostUrl("pay.", env, null)}$atypeId$ending$chnid$ending$uid$ending$clientid$ending$version" +
                    "$ending$ts$ending$type$ending${if (!fileName.isNullOrEmpty() && fileName != "0") "$fileName$ending" else ""}${
                WelderexAppStringApi.getMD5String(
                    sData
                )
            }$ending" +
                    "qrpay.html")
        }

        /**
         * 拼接HostUrl
         *
         * @param domain : domain
         * @param env : env
         * @param api: api
         * @return String
         */
        fun buildHostUrl(domain: String, env: String, api: String?): String? {
            val serverUrl = System.getProperty(SERVER_URL_PROPERTY)
            if (!serverUrl.isNullOrEmpty()) {
                // The override gets a trailing / if missing, then the domain without its final dot
                // and another /. Example: domain pay. gives the override followed by pay/.
                return StringUtils.appendIfMissing(serverUrl, "/") + domain.removeSuffix(".") + "/"
            }
            return when (domain) {
                "svideo.", "about.", "audio.", "grant.", "pkgdl.", "passport.", "suimg.", "dl.", "uc.",
                "asr.", "cdn.", "cms.", "img.", "log.", "pay.", "ccms.", "hduc.", "link.", "mall.",
                "simg.", "coupon.", "devices.", "datacenter.", "saudio." ->
                    "https://$domain$env${resolveHost(domain, env)}"
                else -> "https://$domain$env${resolveHost(domain, env)}"
            }
        }

        /**
         * 拼接resolveHost
         *
         * @param domain : domain
         * @param env : env
         * @return String
         */
        fun resolveHost(
            domain: String,
            env: String
        ): String {
            // The DNS lookup key is the domain without dots, so cms. looks up cms.
            val host = WelderexRequestDns.instance.getHostByApi(domain.replace(".", ""))
            // The default host depends on env and isShangdi; it is used when the DNS data has no
            // entry, and a mapped host is logged.
            val domain2Add = if (env.isEmpty() && WelderexAppEnvApi.isShangdi)
                "partner.example/"
            else
                "app.example/"
            val resolved = if (host.isNullOrEmpty()) {
                domain2Add
            } else {
                WelderexLogApi.nLog("[dns] $domain$domain2Add->$domain$host")
                host
            }
            // The result always ends in /, so api can be appended directly.
            return StringUtils.appendIfMissing(resolved, "/")
        }

        /**
         * passwordHash
         *
         * @param pass pass
         * @return String?
         */
        fun passwordHash(pass: String): String? {
            val md5str = WelderexAppStringApi.getMD5String("$pass${"PASSWORD_SALT_PLACEHOLDER"}")
            // Returns the 12 characters of the digest from index 11 up to 23, or null when there
            // is no usable digest.
            return if (md5str.isNullOrEmpty() || md5str.length < 22) {
                null
            } else {
                md5str.substring(11, 23)
            }
        }

        /**
         * putVipStatus
         *
         * @param cData cData
         */
        private fun putVipStatus(cData: JSONObject) {
            // For atype id 21003 two grants are checked in order and the first authorized one sets
            // vip_status. Otherwise the app's membership grant is checked. Example: grant g
            // authorized gives g_1, not authorized g_0.
            if (WelderexAppEnvApi.atypeId == 21003) {
                if (WelderexAppAuthApi.isAuthorize("5410816", false)) {
                    cData.put("vip_status", "21136_1")
                } else if (WelderexAppAuthApi.isAuthorize("5376768", false)) {
                    cData.put("vip_status", "21003_1")
                } else {
                    cData.put("vip_status", "21003_0")
                }
            } else {
                val grant = WelderexAppEnvApi.appMembershipGrant
                if (WelderexAppAuthApi.isAuthorize(grant, false)) {
                    cData.put("vip_status", "${grant}_1")
                } else {
                    cData.put("vip_status", "${grant}_0")
                }
            }
        }

        /**
         * putCommonParams
         *
         * @param cData : 需要拼接的json
         */
        @Throws(JSONException::class)
        fun putCommonParams(cData: JSONObject) {
            // Values overwrite same-named keys already in cData, except dtype, which is kept if
            // present. A filler run after this call can still override any of these fields.
            cData.put("grant", WelderexAppEnvApi.appGrant)
            cData.put("ver", WelderexAppEnvApi.version)
            cData.put("chn", WelderexAppEnvApi.channel)
            val atype = WelderexAppEnvApi.atypeId
            if (!cData.has("dtype")) {
                cData.put("dtype", atype)
            }
            cData.put("atype", atype)
            cData.put("mod", Build.MODEL)
            cData.put("platform", "android")
            cData.put("deviceType", WelderexAppUiApi.deviceType)
            // oaid, ey and lang are added only when they have a value: a non-empty oaid, an entry
            // year above 0, a non-empty language.
            val oaid = WelderexAppEnvApi.appOaid
            if (!oaid.isNullOrEmpty()) {
                cData.put("oaid", oaid)
            }
            val appEntryYear = WelderexAppEnvApi.appEntryYear
            if (appEntryYear > 0) {
                cData.put("ey", appEntryYear)
            }
            val os = try {
                URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                WelderexLogApi.exception("", e)
                Build.VERSION.RELEASE
            }
            cData.put("os", os)
            // app_type is t for the teacher user type and s for everything else.
            cData.put(
                "app_type",
                if (WelderexAppEnvApi.appUserType == "teacher") {
                    "t"
                } else {
                    "s"
                }
            )

            val language = WelderexAppEnvApi.appLanguage
            if (!language.isNullOrEmpty()) {
                cData.put("lang", language)
            }

            // vip_status is added last.
            putVipStatus(cData)
        }

        /**
         * 拼接带 cid 的 URL，beta. 环境使用 test. 域名
         *
         * @param domain    : 需要拼接的关键字
         * @param api       : 需要拼接的api
         * @param cid       : cid
         * @param ts        : 时间戳
         * @return: String
         */
        fun buildSignedUrl(domain: String, api: String, cid: String, ts: String): String? {
            val env by PreferenceDelegate("0009", "")
            // A beta. env is replaced by test. for this url only; other env values pass through.
            val hostUrl = if ("beta." == env) buildHostUrl(domain, "test.", api) else buildHostUrl(domain, env, api)
            val version = if (!WelderexAppEnvApi.isDict) "&ver=" + WelderexAppEnvApi.version else ""
            // Unlike buildUrlWithDtype, the query has dzip=5, no dtype, and carries the cid.
            return hostUrl + api + "dzip=5&atype=" + WelderexAppEnvApi.atypeId + version + "&cid=" + cid + "&ts=" + ts
        }
    }
}
