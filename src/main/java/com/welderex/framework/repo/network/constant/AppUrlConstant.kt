/*
 * Collects the string pieces that are joined into server URLs: schemes, content types, domain
 * suffixes, host prefixes, PHP and API path fragments and bare action words, all as compile-time
 * constants on the companion object. Seven companion functions build about-host page links. Each
 * fills a private format with the host URL from AppUrlHelper.buildHostUrl and with values it reads
 * from WelderexAppEnvApi at the moment of the call. The nested AppAgentWorkflow enum holds
 * relative agent request paths, each in a plain and a streaming form. Nothing is cached, so every
 * call recomputes its result.
 */
package com.welderex.framework.repo.network.constant

import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.repo.network.api.AppUrlHelper

/**
 * The class itself has no members, so callers reach everything as AppUrlConstant.x or
 * AppUrlConstant.AppAgentWorkflow without creating an instance.
 */
class AppUrlConstant {
    /**
     * Each const val is inlined into calling code at compile time, so changing a value only takes
     * effect in modules that are recompiled against it.
     */
    companion object {
        // system
        const val httpScheme = "http://"
        /**
         * Schemes already include the "://", so a host prefix can follow them directly.
         */
        const val httpsScheme = "https://"
        const val contentScheme = "content://"
        const val jsonContentType = "application/json"
        const val octetStreamContentType = "application/octet-stream"

        // domain
        const val partnerAppDomain = "app.partner.example/"
        const val vendorDomain = "vendor.example/"
        const val altVendorDomain = "altvendor.example/"

        // host
        const val aboutHost = "about."
        const val logHost = "log."
        const val asrHost = "asr."
        const val agentifyHost = "agentify."

        /**
         * Path fragments end in "?", so a query such as "a=1&b=2" is appended with no separator;
         * adding another "?" would produce "??".
         */
        const val updatePath = "update.php?"
        const val uiCollectionPath = "ui_collection.php?"
        const val compatUiPath = "ui.php?"
        const val vodPath = "vod.php?"
        const val feedbackPath = "feedback.php?"
        const val verifyPath = "verify.php?"
        const val nlsPath = "nls.php?"
        const val hcrPath = "hcr.php?"
        const val nlpPath = "nlp.php?"
        /**
         * Unlike the other paths, this one has a %s slot and must go through String.format before
         * use, for example String.format(apiPath, "x") gives "api/x?". Used raw, it would send the
         * literal "%s".
         */
        const val apiPath = "api/%s?"
        const val activatePath = "activate.php?"
        const val pushTokenPath = "pushtoken.php?"
        const val hwActivatePath = "hw_activate.php?"
        const val updateListId = "updatelistId"
        const val getCidPath = "getcid.php?"
        const val localDnsPath = "localdns.php?"
        const val lwSignup = "lwsignup"
        const val renewPath = "renew.php?"
        const val mallHost = "mall."
        const val mallOrderPath = "mallorder.php?"
        const val uploadImgPath = "uploadimg.php?"
        const val baseInfo = "baseinfo"
        /**
         * These codes are Int, while createCodeTwo and createCodeFive are String, so comparing one
         * kind with the other using == does not compile.
         */
        const val codeOne = 1
        const val codeFour = 4
        const val createCodeTwo = "2"
        const val createCodeFive = "5"
        const val AUTOPAY_AGREEMENT = "autopay_agreement?"
        const val AUTOPAY_SERVICE_TERMS = "autopay_service_terms?"
        const val create = "create"
        const val getStatus = "getstatus"
        const val renew = "renew"
        const val getInfo = "getinfo"
        const val forceRenew = "forcerenew"
        const val clientAddIdfaPath = "clientaddidfa.php?"
        const val clockIn = "clockin"
        const val cancel = "cancel"
        const val pricePagePath = "price_page.php?"
        const val pricePagePathAlt = "price_details.php?"
        const val parseWords = "ParseWords"

        // Upload Path
        const val uploadAudioPath = "uploadaudio.php?"

        // app agent workflow
        const val chatWorkflowRunUrl = "https://chat.vendor.example/v1/workflows/run"

        const val clientAscribePath = "clientascribe.php?"
        const val orderPath = "order.php?"
        const val folderPath = "folder.php?"
        const val userPath = "user.php?"
        const val get = "get"
        const val submit = "submit"
        const val sync = "sync"
        const val msync = "msync"
        const val mixSync = "mixsync"
        const val quit = "quit"
        const val remove = "remove"
        const val discard = "discard"
        const val mdiscard = "mdiscard"
        const val cikubaoPath = "cikubao.php?"
        const val appLogPath = "applog.php?"
        const val clientLogPath = "clientlog.php?"
        const val azureAudioTokenPath = "getazureAudiotoken.php?"
        const val join = "join"
        const val deleteParent = "delete_parent"
        const val translateGeneralPath = "translateGeneral.php?"
        const val getNeedUrlPath = "get_need_url.php?"
        const val getPromptPath = "getPrompt.php?"
        const val experiencePath = "experience.php?"
        const val reciteWordsPath = "recitewords.php?"
        const val addExpGetHongbaoPath = "addexpgethongbao.php?"
        const val payDictPath = "paydict.php?"
        const val noticePath = "notice.php?"
        const val disband = "disband"
        const val close = "close"
        const val generalPath = "general.php?"
        const val centerDictPath = "centerdict.php?"
        const val joinable = "joinable"
        const val unjoinable = "unjoinable"
        const val multiDtypeSync = "multiDtypeSync"
        const val getList = "getlist"
        const val combineUpdatePath = "combine_update.php?"
        const val groupPath = "group.php?"

        // Children Path
        const val childrenPath = "children.php?"

        // Devices Path
        const val devicesPath = "devices.php?"

        // Personal Data Path
        const val personalDataPath = "personal_data.php?"

        const val huaweiReceiptNotifyPath = "receipt_huawei_notify.php?"
        const val honorReceiptNotifyPath = "receipt_honor_notify.php?"

        // host mapping
        const val dlHost = "dl."
        const val imgHost = "img."
        const val audioHost = "audio."
        const val saudioHost = "saudio."
        const val simgHost = "simg."
        const val suimgHost = "suimg."
        const val svideoHost = "svideo."
        const val pkgdlHost = "pkgdl."
        /**
         * These two are complete URLs with a scheme and a trailing slash, unlike the dotted
         * prefixes; gtHostUrl uses plain http.
         */
        const val gHostUrl = "https://g.vendor.example/"
        const val gtHostUrl = "http://g.t.vendor.example/"
        const val cdnHost = "cdn."
        const val passportHost = "passport."
        /**
         * These are the same words as asrHost and logHost but without the trailing dot, so
         * prefixing them to a domain by plain concatenation would not give a dotted host name.
         */
        const val asrHostName = "asr"
        const val logHostName = "log"
        const val couponHost = "coupon."
        const val linkHost = "link."
        const val payHost = "pay."
        const val grantHost = "grant."
        const val brandHost = "brand."
        const val ucHost = "uc."
        /**
         * This is a page file name, not a host prefix, despite sitting among the hosts.
         */
        const val qrPayPage = "qrpay.html"
        const val cmsHost = "cms."
        const val ccmsHost = "ccms."
        const val hducHost = "hduc."
        const val devicesHost = "devices."
        const val datacenterHost = "datacenter."

        const val module = "module"
        const val account = "account"
        const val app = "app"

        /**
         * The format has five slots filled in order: the about host URL (from
         * AppUrlHelper.buildHostUrl), appId, clientId, version, channel. Reordering the arguments
         * below silently swaps query values, because every slot is a string.
         */
        private const val appIntroUrlFormat = "%sapp/%s/?type=intro&cid=%s&ver=%s&chn=%s"
        /**
         * The default appId is read from WelderexAppEnvApi on each call, not once at load, so a
         * changed atypeId shows up on the next call.
         */
        fun appIntroUrl(appId: String = WelderexAppEnvApi.atypeId.toString()) = String.format(
            appIntroUrlFormat,
            AppUrlHelper.buildHostUrl(aboutHost, WelderexAppEnvApi.serverTag.orEmpty(), null),
            appId,
            WelderexAppEnvApi.clientId,
            WelderexAppEnvApi.version,
            WelderexAppEnvApi.channel
        )

        /**
         * Slots are filled as host URL, appId, channel, version. With host "H", appId "12",
         * channel "c" and version "1.0", the result is "Hpersonallist?f=12&chn=c&ver=1.0".
         */
        private const val personalListUrlFormat = "%spersonallist?f=%s&chn=%s&ver=%s"
        /**
         * serverTag.orEmpty() turns a null tag into "" before buildHostUrl sees it, so the host
         * lookup always gets a non-null String.
         */
        fun personalListUrl(appId: String = WelderexAppEnvApi.atypeId.toString()) = String.format(
            personalListUrlFormat,
            AppUrlHelper.buildHostUrl(aboutHost, WelderexAppEnvApi.serverTag.orEmpty(), null),
            appId,
            WelderexAppEnvApi.channel,
            WelderexAppEnvApi.version
        )

        /**
         * The slot order matches personalListUrl; only the path word differs.
         */
        private const val thirdPartyUrlFormat = "%sthirdparty?f=%s&chn=%s&ver=%s"
        fun thirdPartyUrl(appId: String = WelderexAppEnvApi.atypeId.toString()) = String.format(
            thirdPartyUrlFormat,
            AppUrlHelper.buildHostUrl(aboutHost, WelderexAppEnvApi.serverTag.orEmpty(), null),
            appId,
            WelderexAppEnvApi.channel,
            WelderexAppEnvApi.version
        )

        /**
         * Unlike its neighbours, this format sends atype and cid instead of f and chn, so the
         * channel is not included in the help link.
         */
        private const val helpUrlFormat = "%shelp?atype=%s&cid=%s&ver=%s"
        fun helpUrl(appId: String = WelderexAppEnvApi.atypeId.toString()) = String.format(
            helpUrlFormat,
            AppUrlHelper.buildHostUrl(aboutHost, WelderexAppEnvApi.serverTag.orEmpty(), null),
            appId,
            WelderexAppEnvApi.clientId,
            WelderexAppEnvApi.version
        )

        /**
         * The slot order matches privacyUrl; only the path segment privacy_simple differs from
         * privacy.
         */
        private const val privacySimpleUrlFormat = "%sprivacy_simple?f=%s&chn=%s&ver=%s"
        fun privacySimpleUrl(appId: String = WelderexAppEnvApi.atypeId.toString()) = String.format(
            privacySimpleUrlFormat,
            AppUrlHelper.buildHostUrl(aboutHost, WelderexAppEnvApi.serverTag.orEmpty(), null),
            appId,
            WelderexAppEnvApi.channel,
            WelderexAppEnvApi.version
        )

        /**
         * Both appIntroUrl and this function place "%s" directly before the path, so the host URL
         * from buildHostUrl must end with its own separator for the path to stay well-formed.
         */
        private const val privacyUrlFormat = "%sprivacy?f=%s&chn=%s&ver=%s"
        fun privacyUrl(appId: String = WelderexAppEnvApi.atypeId.toString()) = String.format(
            privacyUrlFormat,
            AppUrlHelper.buildHostUrl(aboutHost, WelderexAppEnvApi.serverTag.orEmpty(), null),
            appId,
            WelderexAppEnvApi.channel,
            WelderexAppEnvApi.version
        )

        /**
         * The slot order is host URL, appId, channel, version, the same as the other f/chn/ver
         * formats above.
         */
        private const val termsUrlFormat = "%sterms?f=%s&chn=%s&ver=%s"
        fun termsUrl(appId: String = WelderexAppEnvApi.atypeId.toString()) = String.format(
            termsUrlFormat,
            AppUrlHelper.buildHostUrl(aboutHost, WelderexAppEnvApi.serverTag.orEmpty(), null),
            appId,
            WelderexAppEnvApi.channel,
            WelderexAppEnvApi.version
        )
    }

    /**
     * Each api value is a relative path ending in "?", to be joined to a host URL and followed by
     * a query. Reordering the entries changes their ordinal values and the order of entries().
     */
    enum class AppAgentWorkflow(val api: String) {
        AGENT_REQ_COMPOSE("llm/v2/poems/compose?"),
        AGENT_REQ_TRANSLATE("llm/v2/cms/translate?"),
        AGENT_REQ_GRAMMAR_POINTS("llm/v2/cms/grammarpoints?"),
        AGENT_REQ_GRAMMAR_ANALYSIS("llm/v2/cms/grammaranalysis?"),

        /**
         * Each streaming entry repeats a plain entry's path with "/stream" inserted before the
         * "?", for example "llm/v2/cms/translate?" becomes "llm/v2/cms/translate/stream?". Keep
         * the two groups in step when adding a request type.
         */
        AGENT_REQ_COMPOSE_STREAM("llm/v2/poems/compose/stream?"),
        AGENT_REQ_TRANSLATE_STREAM("llm/v2/cms/translate/stream?"),
        AGENT_REQ_GRAMMAR_POINTS_STREAM("llm/v2/cms/grammarpoints/stream?"),
        AGENT_REQ_GRAMMAR_ANALYSIS_STREAM("llm/v2/cms/grammaranalysis/stream?")
    }
}
