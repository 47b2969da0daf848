/*
 * Shows a web page chosen by the launching intent. initView builds the WelderexWebView, wires it
 * to a BaseJsBridge and registers this activity as the page's JavaScript interface. initData then
 * turns the page-type extra into a URL and loads it. Local resources reach the page through
 * onRequest, but only once the user has agreed to the protocol. On ink-screen devices each
 * finished page turns on paged reading: touches go to a GestureDetector, and each fling scrolls
 * the WebView by one page height minus a fixed overlap. Back steps through web history before
 * closing.
 */
package com.welderex.policy.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppRequestApi
import com.welderex.framework.api.WelderexAppUiApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.base.AppBaseViewBindingActivity
import com.welderex.framework.repo.extension.setViewVisible
import com.welderex.framework.repo.network.constant.AppUrlConstant
import com.welderex.log.api.WelderexLogApi
import com.welderex.policy.api.WelderexUserPolicyApi
import com.welderex.web.listener.OnWelderexWebLoadListener
import com.welderex.web.view.WelderexWebView
import welderex.hub.BaseJsBridge
import welderex.hub.R2
import welderex.hub.WebActivityBinding
import java.io.InputStream
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 网页展示Activity
 */
class AppWebShowActivity : AppBaseViewBindingActivity<WebActivityBinding>(),
    OnWelderexWebLoadListener, GestureDetector.OnGestureListener {
    companion object {
        const val extraKeyAppDomain = "extra_key_app_domain"
        const val extraKeyPage = "extra_key_page"
        /**
         * Page-type values read from extraKeyPage. Any other value, including the -1 default,
         * loads the bundled error page.
         */
        const val pageTypeFirst = 1000
        const val pageTypeSecond = 1001
        const val pageTypeThird = 1002
        const val pageTypeFourth = 1003
        const val pageTypeCustomUrl = 1004// 自定义URL
        const val extraPageUrl = "extra_page_url"
        const val extraKeyBuildInAssetsPath = "extra_key_build_in_assets_path"// 内置assets的html路径
        const val extraKeyPageBuildInHtmlData = "extra_key_page_build_in_html_data"// HTML文本数据
    }

    /**
     * Created in initView. Calls made before that go through ?. and do nothing.
     */
    private var webView: WelderexWebView? = null
    private var webBridge: BaseJsBridge? = null// web的js交互bridge
    /**
     * Kept so that reload can ignore calls while a previous reload is still inside its 800 ms
     * window, and so that onDestroy can cancel it.
     */
    private var reloadJob: Job? = null// reload协程
    private var currentUrl: String? = null// webView url
    private var buildInAssetsPath: String? = null// HTML内置assets的路径
    private var buildInHtmlData: String? = null// HTML文本数据

    private var gestureDetector: GestureDetector? = null// 手势
    /**
     * Set to the WebView when paging is set up. Cleared by measurePages when the content fits on
     * one page, which makes turnPage return at once.
     */
    private var scrollContainer: ViewGroup? = null// 网页内容默认滑动容器
    /**
     * Reset to 1 on every measurement. Page n scrolls to (pageHeight - pageOverlapHeight) * (n -
     * 1).
     */
    private var currentPage = 1// 当前第几页 从1开始
    private var contentHeight = 0// webView内容高度
    private var pageHeight = 0// webView滑动区域高度
    private var totalPages = 0// 网页内容分页总数
    /**
     * Measured in pixels. Each later page repeats this many pixels from the bottom of the previous
     * page.
     */
    private val pageOverlapHeight = 60// 内容分页高度重叠之高度

    /**
     * Read at most once. The first answer is cached for this activity's lifetime, so agreeing
     * later does not change onRequest's result here.
     */
    private val agreedProtocolLazy = lazy { WelderexAppEnvApi.isAgreeWelderexProtocol() }

    // 计算内容总共分页总数
    private fun calculatePages(iContentHeight: Int, iPageHeight: Int): Int {
        // Content or page height of zero or less counts as a single page.
        if (iContentHeight <= 0 || iPageHeight <= 0) {
            return 1
        }
        var totalPages = 0
        var canvasLeftHeight = iContentHeight
        // Worked example with content 2000 and page 800. Page 1 leaves 1200. Page 2 leaves 1200 -
        // 800 + 60 = 460. Page 3 stops, because 460 + 60 < 800, so the result is 3. The first page
        // subtracts no overlap.
        while (true) {
            totalPages++
            if (iContentHeight <= iPageHeight) break
            val tailHeight = if (canvasLeftHeight + pageOverlapHeight < iPageHeight) {
                break
            } else if (totalPages == 1) { //skip for first page
                canvasLeftHeight - iPageHeight
            } else {
                canvasLeftHeight - iPageHeight + pageOverlapHeight
            }
            canvasLeftHeight = tailHeight
            WelderexLogApi.error(
                logTag(),
                "getTotalPages() left pageHeight=${iPageHeight} canvasLeftHeight=${canvasLeftHeight} pages=${totalPages}"
            )
        }
        WelderexLogApi.error(
            logTag(),
            "getTotalPages() contentHeight=${iContentHeight + pageOverlapHeight} pageHeight=${iPageHeight} pages=${totalPages}"
        )
        return totalPages
    }

    /**
     * 处理返回,优先webView回退,再退出活动.
     */
    private fun handleBack() {
        // Goes back in web history only while the network is available. Otherwise the activity
        // closes even if history exists.
        if (webView?.canGoBack() == true && WelderexAppRequestApi.isNetworkAvailable(this)) {
            webView?.goBack()
        } else {
            finish()
        }
    }

    /**
     * 翻页
     * @param isStepForward true下一页 false上一页
     */
    private fun turnPage(isStepForward: Boolean) {
        // With no scroll container (paging off, or content fits one page) no page is turned.
        val currentScrollY = scrollContainer?.scrollY ?: return
        WelderexLogApi.error(
            logTag(),
            "onTurnPage() from isStepForward=$isStepForward currentPage=$currentPage totalPages=$totalPages contentHeight=$contentHeight pageHeight=$pageHeight scrollY=$currentScrollY"
        )
        if (pageHeight <= 0 || contentHeight <= 0 || totalPages <= 1) return
        val totalPages = this@AppWebShowActivity.totalPages
        if (isStepForward) {
            if (currentPage < totalPages) {
                ++currentPage
                // With pageHeight 800, going to page 3 scrolls to (800 - 60) * 2 = 1480.
                val to = (pageHeight - pageOverlapHeight) * (currentPage - 1)
                scrollContainer!!.scrollTo(0, to)
            }
        } else {
            // Going back also needs a positive scrollY, so nothing happens when the view is
            // already at the top.
            if (currentScrollY > 0 && currentPage > 1) {
                --currentPage
                val to = (pageHeight - pageOverlapHeight) * (currentPage - 1)
                scrollContainer!!.scrollTo(0, to)
            }
        }
        WelderexLogApi.error(
            logTag(),
            "onTurnPage() to isStepForward=$isStepForward currentPage=$currentPage totalPages=$totalPages contentHeight=$contentHeight pageHeight=$pageHeight scrollY=${scrollContainer!!.scrollY}"
        )
    }

    override fun getLayoutId(): Int = R2.layout.activity_app_web_show

    override fun initData() {
        setViewVisible(binding.llToolbar, true)
        setViewVisible(binding.ivClose, false)
        // Without an app-domain extra, the environment's atypeId is used as the domain for the
        // built-in URLs.
        val extraAppDomain =
            intent?.getStringExtra(extraKeyAppDomain) ?: WelderexAppEnvApi.atypeId.toString()
        val extraPageType = intent.getIntExtra(extraKeyPage, -1)
        buildInAssetsPath = intent.getStringExtra(extraKeyBuildInAssetsPath)
        buildInHtmlData = intent.getStringExtra(extraKeyPageBuildInHtmlData)
        // The intro page hides the toolbar and shows only the close icon. The privacy, terms and
        // help pages keep the toolbar.
        currentUrl = when (extraPageType) {
            pageTypeFirst -> {
                setViewVisible(binding.llToolbar, false)
                setViewVisible(binding.ivClose, true)
                AppUrlConstant.appIntroUrl(extraAppDomain)
            }

            pageTypeSecond -> AppUrlConstant.privacyUrl(extraAppDomain)
            pageTypeThird -> AppUrlConstant.termsUrl(extraAppDomain)
            pageTypeFourth -> AppUrlConstant.helpUrl(extraAppDomain)
            pageTypeCustomUrl -> {
                // Without a url the built-in page is loaded under its assets address (inline html
                // stands for the built-in index.html), where onRequest serves it.
                intent.getStringExtra(extraPageUrl).takeUnless { it.isNullOrEmpty() }
                    ?: "file:///android_asset/${buildInAssetsPath ?: "index.html"}"
            }

            else -> "file:///android_asset/html/welderex_error_html.html"
        }
        WelderexLogApi.uLog("${logTag()}->loadUrl() appId=$extraAppDomain pageType=$extraPageType url=$currentUrl")
        // webView is only set in initView. If this ran before it, nothing would load.
        webView?.loadUrl(currentUrl!!)
    }

    override fun initView() {
        binding.ivClose.setOnClickListener {
            onCloseClick(it)
        }
        binding.btnClose.setOnClickListener {
            onCloseClick(it)
        }
        // The bridge must exist before the WebView, which takes it in its constructor, and before
        // getJsName is used to register this activity.
        webBridge = BaseJsBridge(this)
        webView = WelderexWebView(
            AppBaseApplication.application,
            webBridge,
            this@AppWebShowActivity
        )
        webView!!.setOnLongClickListener {
            // 禁用长按事件
            true
        }
        webView!!.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                if (!title.isNullOrEmpty()) {
                    binding.tvTitle.text = title
                }
            }
        }
        // Exposes the @JavascriptInterface methods below (reload, viewBigImg, jumpCommonModule) to
        // page scripts under the bridge's JS name.
        webView!!.addJavascriptInterface(this@AppWebShowActivity, webBridge!!.getJsName())
        webBridge?.setWebView(webView)
        binding.flContainer.removeAllViews()
        binding.flContainer.addView(webView)
        // The layout params are cast to FrameLayout's type, which holds because the view has just
        // been added to a FrameLayout container.
        webView!!.layoutParams = (webView!!.layoutParams as FrameLayout.LayoutParams).apply {
            width = FrameLayout.LayoutParams.MATCH_PARENT
            height = FrameLayout.LayoutParams.MATCH_PARENT
        }
    }

    private fun onCloseClick(v: View?) {
        finish()
    }

    /**
     * HTML页面本地数据资源加载请求回调
     * @param url 请求地址
     * @return InputStream 本地数据,未同意协议时为null
     */
    override fun onRequest(url: String?): InputStream? {
        // 检查协议同意状态
        if (!isProtocolAgreed()) return null
        // 处理HTML请求
        return webBridge?.interceptRequest(currentUrl, url, buildInAssetsPath, buildInHtmlData)
    }

    override fun onPageStarted(url: String?) {
        setViewVisible(binding.llLoading, true)
    }

    override fun onPageFinished(url: String?) {
        setViewVisible(binding.llLoading, false)
        // Paging is set up again after every finished load, so content height is re-measured for
        // each new page.
        webBridge?.onPageLoaded()
        // 墨水屏设备启用滑动交互
        if (WelderexAppUiApi.isInkScreenDevice()) {
            setupGesture()
        }
    }

    override fun onProgressChanged(progress: Int) {}

    override fun onScaleChanged(oldScale: Float, newScale: Float) {}

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {}

    /**
     * JavaScript interface methods are called on the WebView's bridge thread, not the main thread,
     * so the load is done inside a coroutine.
     */
    @android.webkit.JavascriptInterface
    fun reload() {
        WelderexLogApi.error(logTag(), "reload()")
        // 已有任务在执行，直接返回
        if (reloadJob?.isActive == true) {
            return
        }
        // The job stays active for 800 ms after loadUrl. Further reload calls within that time are
        // dropped.
        reloadJob = launch {
            webView?.loadUrl(currentUrl ?: "")
            delay(800)
        }
    }

    /**
     * Expects JSON with a "name" array of image paths and a "showName" entry to open at. Parse
     * errors are logged, not thrown.
     */
    @android.webkit.JavascriptInterface
    fun viewBigImg(data: String?) {
        WelderexLogApi.error(logTag(), "viewBigImg() data=$data")
        if (data.isNullOrEmpty()) return
        try {
            val jsonObject = JSONObject(data)
            val nameArray = jsonObject.optJSONArray("name")
            val showName = jsonObject.optString("showName")
            var showPosition = 0
            val imageList = ArrayList<String>()
            // If either field is missing, the viewer opens with an empty list at position 0. With
            // duplicate names the last match wins: for ["a","b","a"] and "a" the position is 2.
            if (!showName.isNullOrEmpty() && nameArray != null) {
                nameArray.let {
                    for (i in 0 until it.length()) {
                        val path = it.getString(i)
                        if (showName == path) showPosition = i
                        imageList.add(path)
                    }
                }
            }
            val intent = Intent(this@AppWebShowActivity, WebImageShowActivity::class.java)
            intent.putStringArrayListExtra("extra_images", imageList)
            // These extra keys, spelling included, must match what WebImageShowActivity reads.
            intent.putExtra("extra_postion", showPosition)
            startActivity(intent)
        } catch (e: Exception) {
            WelderexLogApi.exception(logTag(), e)
        }
    }

    /**
     * 处理跳转通用模块协议
     * @param data JSON数据,type为help时显示联系我们对话框
     */
    @android.webkit.JavascriptInterface
    fun jumpCommonModule(data: String?) {
        WelderexLogApi.error(logTag(), "jumpCommonModule() data=$data")
        if (data.isNullOrEmpty()) {
            return
        }
        try {
            val json = JSONObject(data)
            val type = json.optString("type")
            // Only the "help" type is handled. Other types are ignored.
            if ("help" == type) {
                WelderexUserPolicyApi.showContactUsDialog(this)
            }
        } catch (e: Exception) {
            WelderexLogApi.exception(logTag(), e)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops a pending reload window. The bridge is released after the base class
        // has been destroyed.
        reloadJob?.cancel()
        webBridge?.release()
    }

    // 检查是否同意协议
    private fun isProtocolAgreed(): Boolean {
        return agreedProtocolLazy.value
    }

    /**
     * 测量页签数量
     * */
    private fun measurePages() {
        // measure(0, 0) uses an unspecified spec, so measuredHeight is the view's own wanted
        // height, while height is its laid-out on-screen height.
        currentPage = 1
        scrollContainer?.measure(0, 0)
        pageHeight = (scrollContainer!! as WebView).height
        // WebView 内容实际高度
        contentHeight = (scrollContainer!! as WebView).measuredHeight
        totalPages = calculatePages(contentHeight, pageHeight)
        WelderexLogApi.error(
            logTag(),
            "gestureView($scrollContainer) pageHeight($pageHeight) contentHeight(${(scrollContainer as? WebView)?.contentHeight}) contentHeight($contentHeight) totalPages($totalPages)"
        )
        // 内容不需要分页
        if (pageHeight <= 0 || contentHeight <= 0 || totalPages <= 1) {
            scrollContainer = null
        }
    }

    /**web触摸事件*/
    private fun onWebTouch(v: View, event: MotionEvent): Boolean {
        // Always returns true, so the WebView's own touch handling never runs. Scrolling happens
        // only through turnPage.
        gestureDetector?.onTouchEvent(event)
        return true
    }

    @SuppressLint("ClickableViewAccessibility")
    fun setupGesture() {
        // The detector is created once and reused. scrollContainer is reset to the WebView on each
        // call, and measurement is delayed 500 ms, then posted to the view's queue.
        launch {
            if (gestureDetector == null) {
                gestureDetector = GestureDetector(this@AppWebShowActivity, this@AppWebShowActivity)
                gestureDetector?.setIsLongpressEnabled(false)
            }
            scrollContainer = webView
            if (scrollContainer == null) return@launch
            scrollContainer?.setOnTouchListener { v, event -> onWebTouch(v, event) }
            delay(500)
            scrollContainer?.post { measurePages() }
        }
    }

    override fun onDown(e: MotionEvent): Boolean {
        WelderexLogApi.error(logTag(), "gesture->onDown()")
        // Returning false is harmless here: onWebTouch ignores the detector's result and always
        // consumes the event.
        scrollContainer?.isClickable = true
        return false
    }

    override fun onShowPress(e: MotionEvent) {
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        WelderexLogApi.error(logTag(), "gesture->onSingleTapUp()")
        return false
    }

    override fun onLongPress(e: MotionEvent) {
    }

    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float,
    ): Boolean {
        WelderexLogApi.error(logTag(), "gesture->onScroll()")
        return false
    }

    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent,
        velocityX: Float,
        velocityY: Float,
    ): Boolean {
        // Only the dominant axis counts, because the checks use strict comparisons. Down or right
        // goes to the previous page, up or left to the next; equal speeds do nothing. For example,
        // velocityY -1200 with velocityX 300 counts as an upward fling and turns to the next page.
        WelderexLogApi.error(logTag(), "gesture->onFling()")
        // 校验是否向下滑动
        if (velocityY > 0 && velocityY > abs(velocityX)
        ) {
            WelderexLogApi.error(logTag(), "onFling() 向下")
            turnPage(false)
        }
        // 校验是否向上滑动
        if (velocityY < 0 && abs(velocityY) > abs(velocityX)
        ) {
            WelderexLogApi.error(logTag(), "onFling() 向上")
            turnPage(true)
        }

        // 校验是否向右滑动
        if (velocityX > 0 && velocityX > abs(velocityY)
        ) {
            WelderexLogApi.error(logTag(), "onFling() 向右")
            turnPage(false)
        }
        // 校验是否向左滑动
        if (velocityX < 0 && abs(velocityX) > abs(velocityY)
        ) {
            WelderexLogApi.error(logTag(), "onFling() 向左")
            turnPage(true)
        }
        scrollContainer?.isClickable = true
        return true
    }

    // 拦截返回键
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is always consumed here and routed to handleBack, so history-or-finish is decided
        // there.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
