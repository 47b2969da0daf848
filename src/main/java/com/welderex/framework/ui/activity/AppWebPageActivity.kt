/*
 * Shows a web page inside a toolbar screen and feeds it data from the app. initView builds the
 * DictJsBridge and the WelderexWebView; initData then reads the launch extras, sets up the toolbar
 * for the chosen close mode and loads the URL. initData only touches webView through safe calls,
 * so if it ran before initView nothing would load. As the load listener, onRequest sends some
 * requests to the bridge and answers others from AppResourceStore, putting a JSON object of app
 * values in place of a placeholder. A file-chooser request is held in fileUploadCallback until
 * onActivityResult, a failed launch or onDestroy answers it, and a QR result is passed to a JS
 * callback.
 */
package com.welderex.framework.ui.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppAuthApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppLearningApi
import com.welderex.framework.api.WelderexAppThreadApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.base.AppBaseViewBindingActivity
import com.welderex.framework.repo.extension.setVisible
import com.welderex.framework.repo.system.AppExternalLaunchResult
import com.welderex.log.api.WelderexLogApi
import com.welderex.web.listener.OnWelderexWebLoadListener
import com.welderex.web.view.WelderexWebView
import welderex.hub.AppLauncher
import welderex.hub.AppResources
import welderex.hub.AppWebPageBinding
import welderex.hub.DictJsBridge
import welderex.hub.JsonUtils
import welderex.hub.AppResourceStore
import java.io.ByteArrayInputStream
import java.io.InputStream
import org.json.JSONObject

/**
 * 网页显示界面
 */
class AppWebPageActivity : AppBaseViewBindingActivity<AppWebPageBinding>(),
    OnWelderexWebLoadListener {

    /**
     * The close-mode values are strings because initData reads them with getStringExtra from
     * EXTRA_CLOSE_MODE. Any value not listed here leaves the toolbar as it was laid out.
     */
    companion object {
        const val CLOSE_MODE_NORMAL = "0"
        const val CLOSE_MODE_BACK_ARROW = "1"
        const val CLOSE_MODE_HISTORY_BACK = "2"
        const val CLOSE_MODE_TITLE_ONLY = "3"
        const val CLOSE_MODE_CLOSE_ONLY = "4"
        const val CLOSE_MODE_HIDDEN = "5"

        /**
         * These are the Intent extra keys that initData reads. EXTRA_NEED_INTERCEPT is read as a
         * boolean that defaults to true; the others are read as strings.
         */
        const val EXTRA_SHOW_URL = "extra_show_url"
        const val EXTRA_SHOW_TITLE = "extra_show_title"
        const val EXTRA_WEB_NID = "extra_web_nid"
        const val EXTRA_NEED_INTERCEPT = "extra_need_intercept"
        const val EXTRA_CLOSE_MODE = "extra_close_mode"

        const val TRANSLATE_URL_PREFIX = "https://translate.google.cn/m/translate#en/zh-CN/"
        const val WIKI_URL_PREFIX = "https://en.m.wikipedia.org/wiki/"
        const val DICT_URL_PREFIX = "https://m.dict.cn/hclient/"

        const val SEARCH_TYPE_HAICI = "haici"
        const val SEARCH_TYPE_GOOGLE = "google"
        const val SEARCH_TYPE_WIKI = "wiki"

        /**
         * These request codes link the external launches to the branches in onActivityResult.
         * REQUEST_FILE_CHOOSER is also passed to AppLauncher.launchIntent.
         */
        const val REQUEST_FILE_CHOOSER = 1001
        const val REQUEST_QR_SCAN = 1002

        /**
         * 网站参数的 Intent Key
         */
        var webSiteExtraKey = "extra_web_site"

        /**
         * 搜索关键字参数的 Intent Key
         */
        var searchKeyExtraKey = "extra_search_key"

        /** JS 脚本中的占位符，替换为基础参数 */
        private const val ENV_PARAM_PLACEHOLDER = "'##BASEOPTENVPARAM##'"
    }

    /**
     * WebView
     */
    private var webView: WelderexWebView? = null

    /**
     * Js Bridge
     */
    private var jsBridge: DictJsBridge? = null

    /**
     * 页面类别 NID
     */
    private var webNid: String? = null

    /**
     * 页面地址
     */
    private var showUrl: String? = null

    /**
     * 显示标题
     */
    private var showTitle: String? = null

    /**
     * 上传文件回调
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null

    /** 是否在 onResume 中重新加载页面 */
    private var reloadOnResume = false

    /**
     * 是否需要拦截网络请求
     */
    private var needIntercept = true

    /**
     * 关闭模式
     */
    private var closeMode = CLOSE_MODE_NORMAL

    /**
     * 把页面中的占位符替换为基础参数 JSON 字符串，适用于 html (html|htm) 页面及以 / 结尾的地址
     */
    private fun injectEnvParam(url: String, bs: ByteArray): ByteArray {

        // The query string is dropped before the suffix checks. For example, "a/index.HTML?x=1"
        // becomes "a/index.HTML", which matches ".html" because that check ignores case.
        val ext = url.substringBefore("?")

        if (ext.endsWith("/") ||
            ext.endsWith(".html", true) ||
            ext.endsWith(".htm", true)
        ) {
            // 处理内容
            val content = String(bs, Charsets.UTF_8)

            // Content that does not contain the quoted placeholder is returned as the original
            // array, so nothing is decoded again.
            return if (content.contains(ENV_PARAM_PLACEHOLDER)) {

                val envParam = JSONObject()
                // This page only gets the login flag. The fuller set of user values is built in
                // onRequest, and only for the lwdky index page.
                envParam.put("isLogin", WelderexAppAccountApi.isLogin())

                WelderexLogApi.debug(logTag(), "##BASEOPTENVPARAM##=$envParam")

                // 替换占位符
                val envParamJson = envParam.toString()
                content.replace(ENV_PARAM_PLACEHOLDER, envParamJson).toByteArray(Charsets.UTF_8)
            } else {
                bs
            }
        }

        // Paths that are not HTML are returned unchanged. This includes scripts, styles and
        // images.
        return bs
    }

    /**
     * 处理返回按键或者按钮
     */
    private fun handleBackPress() {
        // closeMode cannot be null, so this test only skips an empty string. Only history-back
        // mode with web history goes back inside the page; every other case leaves the activity
        // through the default back handling.
        if (!closeMode.isNullOrEmpty()) {
            // 跳转网页返回上一页
            if (closeMode == CLOSE_MODE_HISTORY_BACK && webView?.canGoBack() == true) {
                webView?.goBack()
                return
            }
        }
        // 返回上一级
        super.onBackPressed()
    }

    /**
     * 更新视图显示
     */
    private fun updateViewVisibility(showWeb: Boolean, showReload: Boolean, showLoading: Boolean) {
        // The WebView, the loading view and the reload text are shown or hidden together, so
        // callers pass all three states at once.
        webView?.setVisible(showWeb)
        binding.llLoading.setVisible(showLoading)
        binding.tvReload.setVisible(showReload)
    }

    /**
     * This runs during setup and again from the reload button. Each run reads the intent again,
     * resets the toolbar and loads showUrl.
     */
    override fun initData() {
        intent?.let {
            closeMode = it.getStringExtra(EXTRA_CLOSE_MODE) ?: CLOSE_MODE_NORMAL

            showUrl = it.getStringExtra(EXTRA_SHOW_URL)
            webNid = it.getStringExtra(EXTRA_WEB_NID)

            showTitle = it.getStringExtra(EXTRA_SHOW_TITLE)

            needIntercept = it.getBooleanExtra(EXTRA_NEED_INTERCEPT, true)
        }

        // When interception is turned off, a plain WebViewClient replaces the client the view was
        // built with.
        if (!needIntercept) {
            webView?.webViewClient = WebViewClient()
        }

        if (!showTitle.isNullOrEmpty()) {
            binding.tvToolbarTitle.text = showTitle
        }

        // History-back mode keeps the toolbar as laid out, and so does any value not listed.
        if (closeMode.isNotEmpty()) {
            when (closeMode) {
                CLOSE_MODE_NORMAL -> {
                    // 关闭按钮
                    binding.ivToolbarClose.setVisible(false)
                    // 工具条标题
                    binding.tvToolbarTitle.setVisible(true)
                    // 后退按钮
                    binding.ivToolbarBack.setVisible(true)
                    binding.ivToolbarBack.setImageResource(AppResources.DrawableResIds.icBackNormal)
                }
                CLOSE_MODE_BACK_ARROW -> {
                    // 关闭按钮
                    binding.ivToolbarClose.setVisible(false)
                    // 工具条标题
                    binding.tvToolbarTitle.setVisible(true)
                    // 后退按钮
                    binding.ivToolbarBack.setVisible(true)
                    binding.ivToolbarBack.setImageResource(AppResources.DrawableResIds.icBackArrow)
                }
                CLOSE_MODE_HISTORY_BACK -> {

                }
                CLOSE_MODE_TITLE_ONLY -> {
                    // 关闭按钮
                    binding.ivToolbarClose.setVisible(false)
                    // 工具条标题
                    binding.tvToolbarTitle.setVisible(true)
                    // 后退按钮
                    binding.ivToolbarBack.setVisible(false)
                }
                CLOSE_MODE_CLOSE_ONLY -> {
                    // 关闭按钮
                    binding.ivToolbarClose.setVisible(true)
                    // 工具条标题
                    binding.tvToolbarTitle.setVisible(false)
                    // 后退按钮
                    binding.ivToolbarBack.setVisible(false)
                }
                CLOSE_MODE_HIDDEN -> {
                    // 关闭按钮
                    binding.ivToolbarClose.setVisible(false)
                    // 工具条标题
                    binding.tvToolbarTitle.setVisible(false)
                    // 后退按钮
                    binding.ivToolbarBack.setVisible(false)
                }
            }
        }

        updateViewVisibility(true, false, false)

        webView?.setSupportCache(false)
        // If the URL extra is missing, an empty string is loaded.
        webView?.loadUrl(showUrl ?: "")
        // When the observed state reports true, the bridge flushes the callbacks it is holding.
        observeStateChange {
            if (it) {
                jsBridge?.flushPendingCallbacks()
            }
        }
    }

    /**
     * The bridge is created first because the WebView constructor needs it. The bridge then gets
     * the view back through setWebView. This activity is passed in as the load listener, which
     * routes requests to onRequest.
     */
    override fun initView() {
        // 创建浏览器
        jsBridge = DictJsBridge(this)

        webView = WelderexWebView(AppBaseApplication.application, jsBridge!!, this).apply {
            webChromeClient = FileChooserChromeClient()

            setOnLongClickListener {
                onWebLongClick(it)
            }
        }
        binding.webContainer.removeAllViews()
        binding.webContainer.addView(webView)
        // This cast expects webContainer to give its children FrameLayout.LayoutParams.
        webView?.layoutParams = (webView?.layoutParams as FrameLayout.LayoutParams).apply {
            this.width = FrameLayout.LayoutParams.MATCH_PARENT
            this.height = FrameLayout.LayoutParams.MATCH_PARENT
        }

        jsBridge?.setWebView(webView)

        // 重新加载
        binding.tvReload.setOnClickListener(this::onReloadClick)

        // 后退按钮
        binding.ivToolbarBack.setOnClickListener(this::onBackClick)
        // 关闭按钮
        binding.ivToolbarClose.setOnClickListener(this::onCloseClick)

        // 主题
        binding.toolbar.setThemeColor(Color.parseColor(WelderexAppEnvApi.themeColor))
    }

    /**
     * Both toolbar buttons finish the activity directly. Only the hardware back key goes through
     * handleBackPress.
     */
    private fun onBackClick(v: View?) {
        finish()
    }

    private fun onCloseClick(v: View?) {
        finish()
    }

    /**
     * Reloading re-runs all of initData rather than only calling reload on the WebView.
     */
    private fun onReloadClick(v: View?) {
        initData()
    }

    /**
     * Returning true consumes the long press, so the WebView's default long-press handling does
     * not run.
     */
    private fun onWebLongClick(v: View?): Boolean {

        return true
    }

    override fun onPageStarted(url: String?) {

    }

    override fun onPageFinished(url: String?) {

    }

    override fun onProgressChanged(progress: Int) {

    }

    override fun onScrollChanged(scrollX: Int, scrollY: Int, oldx: Int, oldy: Int) {

    }

    override fun onScaleChanged(oldScale: Float, newScale: Float) {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        WelderexLogApi.nLog(
            logTag() + "->onActivityResult() " +
                    "requestCode=$requestCode resultCode=$resultCode data=${data?.dataString}"
        )

        // Only data.dataString is read, so at most one Uri is returned to the page. Every path in
        // this branch leaves fileUploadCallback null, which lets onShowFileChooser accept the next
        // request.
        if (requestCode == REQUEST_FILE_CHOOSER) {
            if (fileUploadCallback == null) {
                WelderexLogApi.eLog(logTag() + "->onActivityResult() failed fileUploadCallback is null")
                return
            }

            if (resultCode == Activity.RESULT_OK && data != null) {
                val dataString = data.dataString

                val result = dataString?.let { arrayOf(Uri.parse(it)) }

                if (result != null) {
                    WelderexLogApi.nLog(logTag() + "->onActivityResult() onReceiveValue() data size=${result.size}")
                    fileUploadCallback?.onReceiveValue(result)
                } else {
                    WelderexLogApi.nLog(logTag() + "->onActivityResult() onReceiveValue() data is null")
                    fileUploadCallback?.onReceiveValue(null)
                    fileUploadCallback = null
                }
            } else {
                WelderexLogApi.nLog(logTag() + "->onActivityResult() onReceiveValue() data is null")

                fileUploadCallback?.onReceiveValue(null)
                fileUploadCallback = null
            }
            fileUploadCallback = null
        } else {
            // The QR result comes from the "extra_qr_code_content" extra. A missing or empty
            // result is ignored. Otherwise the JS callback held by the bridge is called with
            // {"code": content}.
            if (requestCode == REQUEST_QR_SCAN) {
                val qrCodeContent = data?.getStringExtra("extra_qr_code_content")
                WelderexLogApi.nLog(logTag() + "->onActivityResult() qrCodeContent=$qrCodeContent " +
                        "qrCodeSuccessCallback=${jsBridge?.qrCodeCallback}")
                if (qrCodeContent.isNullOrEmpty()) {
                    return
                }
                webView?.callJsMethod(jsBridge?.qrCodeCallback, JSONObject().apply {
                    put("code", qrCodeContent)
                })
            }
        }
    }

    /**
     * The field is cleared before the callback is answered, so a pending file request is finished
     * once with null. The WebView is then released, and AuthRequestAction is queued on the thread
     * API before the base class tears down.
     */
    override fun onDestroy() {
        val temp = fileUploadCallback
        fileUploadCallback = null
        temp?.onReceiveValue(null)

        webView?.release()

        WelderexAppThreadApi.executeTask(AuthRequestAction)

        super.onDestroy()
    }

    /**
     * Back is always consumed here, whether the page goes back in its history or the activity
     * handles it.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Requests are checked in this order: empty, then bridge requests (containing both "welderex"
     * and "php"), then the lwdky index page, then any other stored resource. Every case that is
     * not matched, plus a failure while building the index page, ends in the final null.
     */
    override fun onRequest(requestUrl: String?): InputStream? {
        WelderexLogApi.debug(logTag(), "onRequest() requestUrl=$requestUrl")

        if (requestUrl.isNullOrEmpty()) {
            return null
        }

        // 接口请求
        if (requestUrl.contains("welderex") && requestUrl.contains("php")) {
            return jsBridge?.interceptRequest(requestUrl, webNid)
        } else if (requestUrl.contains("lwdky") &&
            requestUrl.contains("/index.html")
        ) {
            // This flag is set before the lookup, so onResume reloads the page even if the
            // resource is missing. Nothing in this class clears it.
            reloadOnResume = true

            // 首页的占位符替换
            try {

                // Resources are looked up by the app's atypeId and the full request URL.
                val bs = AppResourceStore.findResource(WelderexAppEnvApi.atypeId.toString(), requestUrl)?.resValue

                if (bs != null) {
                    val content = String(bs, Charsets.UTF_8)

                    val envParam = JSONObject()
                    val loginUserInfo = WelderexAppAccountApi.getLoginUserInfo()

                    // User fields are added only when the user is logged in. The non-null
                    // assertion depends on isLogin returning true only for a non-null
                    // loginUserInfo.
                    if (WelderexAppAccountApi.isLogin(loginUserInfo)) {
                        envParam.put("uid", loginUserInfo!!.uid)
                        envParam.put("auth", loginUserInfo.auth)
                        envParam.put("headimg", loginUserInfo.iconUrl)
                        envParam.put("name", loginUserInfo.nickname)
                        // The mobile number falls back to mobile_binding when mobile is null.
                        envParam.put("mob", loginUserInfo.mobile ?: loginUserInfo.mobile_binding)
                        // 是否购买授权
                        envParam.put(
                            "vip",
                            JsonUtils.toJsonValue(
                                WelderexAppAuthApi.isAuthorize(
                                    WelderexAppEnvApi.appMembershipGrant,
                                    true
                                )
                            )
                        )

                        // 打卡营进度，以 _ 分隔
                        var todaytimes = 0
                        var dayMax = 0
                        val userCheckinCampProgress =
                            WelderexAppLearningApi.getUserCheckinCampProgress()
                        // The progress string has the form "today_max". For example, "3_10" gives
                        // todaytimes 3 and todaymax 10, and "x_10" gives 0 and 10. A string
                        // without "_" leaves both at 0.
                        if (!userCheckinCampProgress.isNullOrEmpty() &&
                            userCheckinCampProgress.contains("_")
                        ) {
                            val split = userCheckinCampProgress.split("_")
                            todaytimes = split.getOrNull(0)?.toIntOrNull() ?: 0
                            dayMax = split.getOrNull(1)?.toIntOrNull() ?: 0
                        }

                        envParam.put("todaytimes", todaytimes)
                        envParam.put("todaymax", dayMax)
                    }

                    // nid, cid, atype, dtype and ver are sent whether or not the user is logged
                    // in. atype and dtype carry the same value.
                    envParam.put("nid", webNid)
                    envParam.put("cid", WelderexAppEnvApi.clientId)
                    val atypeId = WelderexAppEnvApi.atypeId
                    envParam.put("atype", atypeId)
                    envParam.put("dtype", atypeId)
                    envParam.put("ver", WelderexAppEnvApi.getVersion())

                    WelderexLogApi.debug(logTag(), "##BASEOPTENVPARAM## keys=${envParam.names()}")

                    // 替换占位符
                    val envParamJson = envParam.toString()
                    // Unlike injectEnvParam, this path does no suffix or contains check before the
                    // replace.
                    val content2 =
                        content.replace(ENV_PARAM_PLACEHOLDER, envParamJson)
                            .toByteArray(Charsets.UTF_8)

                    return ByteArrayInputStream(content2)
                }
            } catch (e: Throwable) {
                WelderexLogApi.exception(logTag(), e)
            }
        } else {

            // 本地资源拦截
            val bs = AppResourceStore.findResource(WelderexAppEnvApi.atypeId.toString(), requestUrl)?.resValue
            if (bs != null) {
                // Stored resources go through injectEnvParam, so only HTML or slash-ending paths
                // get the login flag put in.
                return ByteArrayInputStream(injectEnvParam(requestUrl, bs))
            }
        }

        return null
    }

    override fun onResume() {
        super.onResume()

        // 重新加载页面
        if (reloadOnResume) {
            // This reloads showUrl on every resume after the index page has been served, including
            // the first resume after onCreate.
            webView?.loadUrl(showUrl ?: "")
        }
    }

    /**
     * 文件选择事件
     */
    inner class FileChooserChromeClient : WebChromeClient() {

        /**
         * The page title is used only when no title came in the intent, and an empty page title is
         * ignored.
         */
        override fun onReceivedTitle(view: WebView?, title: String) {
            super.onReceivedTitle(view, title)
            if (showTitle.isNullOrEmpty() && title.isNotEmpty()) {
                binding.tvToolbarTitle.text = title
            }
        }

        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            // Only one file request can be pending at a time. A second request is answered with
            // null right away and left unstored.
            if (fileUploadCallback != null) {
                filePathCallback.onReceiveValue(null)
                return true
            }

            fileUploadCallback = filePathCallback

            try {
                WelderexLogApi.nLog("onShowFileChooser() onActivityResult onShowFileChooser type==${fileChooserParams.acceptTypes.joinToString(",")}")

                val newIntent = fileChooserParams.createIntent()

                if (newIntent.type?.contains("/") == false) {
                    val acceptType = fileChooserParams.acceptTypes.joinToString(",")
                    if (acceptType.contains("doc")) {
                        newIntent.type = "application/msword"
                    } else if (acceptType.contains("video")) {
                        newIntent.type = "video/*"
                    } else {
                        newIntent.type = "application/*"
                    }
                }

                WelderexLogApi.nLog(logTag() + " onShowFileChooser() type=${newIntent.type}")
                AppLauncher.launchIntent(
                    this@AppWebPageActivity,
                    newIntent,
                    getString(AppResources.StringResIds.externalAppFiles),
                    REQUEST_FILE_CHOOSER,
                    FileChooserLaunchCallback(
                        activity = this@AppWebPageActivity,
                        callback = filePathCallback
                    )
                )
            } catch (e: Exception) {
                // A launch that throws drops the pending request and answers the page with null.
                WelderexLogApi.exception(logTag(), e)
                fileUploadCallback = null
                filePathCallback.onReceiveValue(null)
                return true
            }

            return true
        }

        /**
         * This runs with the outcome of the external launch. LAUNCHED leaves the request for
         * onActivityResult to answer. Any other result clears the request and answers null, but
         * only if the pending callback is still this same object, so a newer request is not
         * cancelled.
         */
        private inner class FileChooserLaunchCallback(
            private val activity: AppWebPageActivity,
            private val callback: ValueCallback<Array<Uri>>,
        ) : (AppExternalLaunchResult) -> Unit {

            override fun invoke(result: AppExternalLaunchResult) {
                if (result == AppExternalLaunchResult.LAUNCHED) {
                    return
                }
                if (activity.fileUploadCallback === callback) {
                    activity.fileUploadCallback = null
                    callback.onReceiveValue(null)
                }
            }
        }
    }
}
