/*
 * Hosts a promotion or coupon/red-packet web page inside a WelderexWebView that talks to a
 * PromotionJsBridge. initView builds the web view and toolbar handlers. initData reads the intent
 * extras, sets up the toolbar by action and close mode, and through setupActionTitle starts
 * loadPageData. loadPageData fetches page resources and personal data off the main thread, then
 * loads a fixed local URL whose resource requests are served through onRequest. When the page
 * finishes loading, the personal data is pushed to the page through the bridge. File-chooser and
 * QR results return through onActivityResult, and the pending chooser callback is shared state
 * that each path answers and clears.
 */
package com.welderex.framework.repo.operation.widget

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppRequestApi
import com.welderex.framework.api.WelderexAppThreadApi
import com.welderex.framework.api.WelderexAppUiApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.base.AppBaseViewBindingActivity
import com.welderex.framework.repo.extension.setVisible
import com.welderex.framework.repo.system.AppExternalLaunchResult
import com.welderex.log.api.WelderexLogApi
import com.welderex.web.listener.OnWelderexWebLoadListener
import com.welderex.web.view.WelderexWebView
import welderex.hub.AppLauncher
import welderex.hub.AppPromotionPageBinding
import welderex.hub.AppResources
import welderex.hub.PricePageResourceStore
import welderex.hub.PromotionJsBridge
import welderex.hub.PromotionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.InputStream

/**
 * 推广页面：
 * 1. 通过 getIntent() 接收外部传递而来的 bundle 数据
 * 2. 基于传递的数据凭证向服务器请求更新 Activity 当前界面业务数据
 * 3. 根据关闭模式与业务类型初始化界面，并加载 WebView 页面
 */
internal class AppPromotionPageActivity : AppBaseViewBindingActivity<AppPromotionPageBinding>(),
    OnWelderexWebLoadListener {

    companion object {
        // 请求 file 时的 request code
        const val REQUEST_FILE_CHOOSER = 1001
        const val REQUEST_QR_CODE = 1002

        // 外部传递至此界面的业务数据
        const val EXTRA_ACTION = "extra_action"
        /**
         * The notice id travels as a string extra and initData parses it to an Int; a null or
         * empty extra becomes 0.
         */
        const val EXTRA_NOTICE_ID = "extra_notice_id"
        const val EXTRA_ORI_PRICE = "extra_ori_price"
        /**
         * Read with getStringArrayListExtra and passed unchanged to the bridge when personal data
         * is submitted.
         */
        const val EXTRA_GRANTS = "extra_grants"
        const val EXTRA_COUPONS_DATA = "extra_coupons_data"
        const val EXTRA_SHOW_TITLE = "extra_show_title"
        const val DEFAULT_FLAG = 1
        /**
         * A missing extra falls back to CLOSE_MODE_NORMAL. A value matching none of the constants
         * below, like "2", hits no branch in initData's when, so the toolbar keeps its layout
         * defaults.
         */
        const val EXTRA_CLOSE_MODE = "extra_close_mode"

        // 关闭模式 0:后退+标题 1:后退(另一图标)+标题 2:不调整工具栏 3:仅标题 4:仅关闭 5:全隐藏
        const val CLOSE_MODE_NORMAL = "0"
        const val CLOSE_MODE_BACK_ONLY = "1"
        const val CLOSE_MODE_TITLE_BACK = "2"
        const val CLOSE_MODE_BACK_HIDDEN = "3"
        const val CLOSE_MODE_CLOSE_ONLY = "4"
        const val CLOSE_MODE_HIDDEN_ALL = "5"
    }

    // 从外部传递至此的推广业务信息：推广 nid，专属对应领取动作，会显示的业务标题，端外价
    private var noticeId = 0
    private var actionType: String? = null
    private var showTitle: String? = null
    private var originalPrice: String? = null
    //关闭模式，0:后退+标题 1:后退(另一图标)+标题 2:不调整工具栏 3:仅标题 4:仅关闭 5:全隐藏
    private var closeMode: String = CLOSE_MODE_NORMAL
    /**
     * Together with couponsData and originalPrice, these are only forwarded to
     * bridge.submitPersonalData in onPageFinished.
     */
    private var grants: List<String>? = null

    private var couponsData: String? = null

    // WebView 交互 Bridge
    private var webView: WelderexWebView? = null
    private var bridge: PromotionJsBridge? = null

    // 页面加载完成后提交给网页的个人数据
    private var personalData: JSONObject? = null

    /**
     * Holds the single pending web file-chooser request. It is non-null from onShowFileChooser
     * until the request is answered in onActivityResult, in the launch-failure callback, or in
     * onDestroy.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null

    override fun initView() {

        bridge = PromotionJsBridge(this)
        // webView 容器初始化：清空容器后加入 webView，并铺满容器
        webView = WelderexWebView(
            AppBaseApplication.application,
            bridge!!, this
        )
        // The chrome client keeps the toolbar title in step with the page and routes file inputs
        // to an external picker.
        webView!!.webChromeClient = FileChromeClient()
        // Returning true consumes every long press, so the WebView's default long-press handling
        // never runs.
        webView!!.setOnLongClickListener { true }
        // Clearing first keeps exactly one web view in the container if initView runs again.
        binding.webContainer.removeAllViews()
        binding.webContainer.addView(webView)
        // The cast assumes webContainer is a FrameLayout, because addView gave the child that
        // container's layout params type.
        val webLayoutParamsDefine = webView!!.layoutParams as FrameLayout.LayoutParams
        webLayoutParamsDefine.width = ViewGroup.LayoutParams.MATCH_PARENT
        webLayoutParamsDefine.height = ViewGroup.LayoutParams.MATCH_PARENT
        webView!!.layoutParams = webLayoutParamsDefine
        // The bridge needs the view reference before any JavaScript call or resource request goes
        // through it.
        bridge?.setWebView(webView)
        // A coupon_get page claims its coupon on the first resume (see onResume).
        needsRefresh = intent?.getStringExtra(EXTRA_ACTION) == "coupon_get"

        // 界面视图初始化
        with(binding) {
            tvReload.setOnClickListener {
                // Reload reruns the whole initData, which re-reads the extras and restarts the
                // page load.
                initData()
            }
            ivToolbarBack.setOnClickListener {
                finish()
            }
            ivToolbarClose.setOnClickListener {
                finish()
            }
            // Color.parseColor throws IllegalArgumentException when the theme color string is not
            // a recognised color.
            toolbar.setThemeColor(Color.parseColor(WelderexAppEnvApi.getThemeColor()))
        }
    }

    inner class FileChromeClient: WebChromeClient() {
        override fun onReceivedTitle(webView: WebView, title: String) {
            super.onReceivedTitle(webView, title)
            // Empty titles are ignored, so the title chosen in initData or setupActionTitle stays
            // until the page supplies a real one.
            if (title.isNotEmpty()) {
                binding.tvToolbarTitle.text = title
            }
        }

        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            // Only one chooser may be open at a time. A second request gets null right away, and
            // returning true tells the WebView the request was handled.
            if (fileUploadCallback != null) {
                filePathCallback.onReceiveValue(null)
                return true
            }
            fileUploadCallback = filePathCallback
            try {
                // 选择器类型不含 "/" 时，按接受类型统一为通用类型
                val type = fileChooserParams.acceptTypes
                WelderexLogApi.nLog("onShowFileChooser() onActivityResult onShowFileChooser type==" + type.joinToString(","))
                val intent = fileChooserParams.createIntent()
                if (intent.type?.contains("/") == false) {
                    val fileType = fileChooserParams.acceptTypes.joinToString(",")
                    intent.type = if (fileType.contains("doc")) {
                        "application/msword"
                    } else {
                        if (fileType.contains("video")) {
                            "video/*"
                        } else {
                            "application/*"
                        }
                    }
                }
                WelderexLogApi.nLog("${logTag()} onShowFileChooser() type=${intent.type}")
                AppLauncher.launchIntent(
                    this@AppPromotionPageActivity,
                    intent,
                    this@AppPromotionPageActivity.getString(AppResources.StringResIds.external_app_files),
                    REQUEST_FILE_CHOOSER
                ) {
                    // The identity check makes sure a failed launch clears only its own callback
                    // and never a newer one that replaced it.
                    if (it != AppExternalLaunchResult.LAUNCHED && fileUploadCallback === filePathCallback) {
                        fileUploadCallback = null
                        filePathCallback.onReceiveValue(null)
                    }
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(logTag(), e)
                // The callback is released before it is answered, so the next onShowFileChooser is
                // not rejected as a duplicate.
                fileUploadCallback = null
                filePathCallback.onReceiveValue(null)
                return true
            }
            return true
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        WelderexLogApi.nLog("${logTag()}->onActivityResult() requestCode=$requestCode resultCode=$resultCode data=${data?.dataString}")
        // 文件选择结果回调
        if (requestCode == REQUEST_FILE_CHOOSER) {
            // A result arriving with no pending callback, for example after onDestroy already
            // answered it, is only logged.
            if (fileUploadCallback == null) {
                WelderexLogApi.eLog("${logTag()}->onActivityResult() failed fileUploadCallback is null")
                return
            }
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Several picked files arrive in clipData; a single pick may arrive in dataString only.
                val clip = data.clipData
                val result = if (clip != null && clip.itemCount > 0) {
                    Array(clip.itemCount) { clip.getItemAt(it).uri }
                } else {
                    // If clipData is missing and dataString is null too, result stays null and the
                    // fallback below answers with null.
                    data.dataString?.let { arrayOf(Uri.parse(it)) }
                }
                var hasDataCallback = false
                if (result != null) {
                    WelderexLogApi.nLog("${logTag()}->onActivityResult() onReceiveValue() data size=${result.size}")
                    fileUploadCallback?.let {
                        it.onReceiveValue(result)
                        hasDataCallback = true
                    }
                }
                // On every path the callback is answered exactly once, with the URIs or with null,
                // and then released.
                if (!hasDataCallback) {
                    WelderexLogApi.nLog("${logTag()}->onActivityResult() onReceiveValue() data is null")
                    fileUploadCallback?.onReceiveValue(null)
                    fileUploadCallback = null
                }
            } else {
                WelderexLogApi.nLog("${logTag()}->onActivityResult() onReceiveValue() data is null")
                fileUploadCallback?.onReceiveValue(null)
                fileUploadCallback = null
            }
            // This also releases the callback on the success path, where the branch above answered
            // it without clearing the field.
            fileUploadCallback = null
        } else if (requestCode == REQUEST_QR_CODE) {
            // 二维码结果回调
            val qrCodeContent = data?.getStringExtra("extra_qr_code_content")
            WelderexLogApi.nLog("${logTag()}->onActivityResult() qrCodeContent=$qrCodeContent qrCodeSuccessCallback=${bridge?.getQrCodeCallback()}")
            // A cancelled scan or empty content sends nothing to the page.
            if (qrCodeContent.isNullOrEmpty()) {
                return
            }
            // The JavaScript function name comes from the bridge, and the page receives {"code":
            // content}.
            webView?.callJsMethod(bridge?.getQrCodeCallback(), JSONObject().apply {
                put("code", qrCodeContent)
            })
        }
    }

    override fun initData() {
        // 1.获取当前宣传通告信息
        val intentData = intent
        if (intentData != null) {
            // 获取该宣传通告的 nid，客户端类型，会显示的业务标题，端外价
            val nidStr = intentData.getStringExtra(EXTRA_NOTICE_ID)
            // A non-empty value must be a decimal integer, because toInt throws on anything else.
            noticeId = if (nidStr.isNullOrEmpty()) {
                0
            } else {
                nidStr.toInt()
            }
            actionType = intentData.getStringExtra(EXTRA_ACTION)
            originalPrice = intentData.getStringExtra(EXTRA_ORI_PRICE)
            grants = intentData.getStringArrayListExtra(EXTRA_GRANTS)
            couponsData = intentData.getStringExtra(EXTRA_COUPONS_DATA)

            // When the extra is absent, the default title resource is used, so showTitle is never
            // null after this runs with an intent.
            showTitle = intentData.getStringExtra(EXTRA_SHOW_TITLE) ?: getString(AppResources.StringResIds.default_show_title)
            closeMode = intentData.getStringExtra(EXTRA_CLOSE_MODE) ?: CLOSE_MODE_NORMAL
            WelderexLogApi.nLog("${logTag()}->nid=$nidStr action=$actionType spotPrice=$originalPrice showTitle=$showTitle closeMode=$closeMode ")
        }
        // The bridge gets the id from the intent before the list actions below overwrite noticeId
        // with 1. Later uses of noticeId, such as the url_prefix lookup and onRequest, therefore
        // see 1 for those actions.
        bridge?.setNoticeId(noticeId.toString())
        binding.tvToolbarTitle.text = showTitle

        // Action-specific titles replace showTitle here. setupActionTitle may replace the title
        // again for notice_data.
        when (intent.getStringExtra(EXTRA_ACTION)) {
            "coupon_get" -> { //优惠卷领取
                binding.tvToolbarTitle.text = getString(AppResources.StringResIds.hongbao_title)
            }
            "coupon_list" -> { //优惠卷列表
                noticeId = 1
                binding.tvToolbarTitle.text = getString(AppResources.StringResIds.coupon_title)
                binding.ivEmptyIcon.setImageResource(AppResources.DrawableResIds.empty_coupon_icon)
            }
            "hongbao_list" -> { //红包列表
                noticeId = 1
                binding.tvToolbarTitle.text = getString(AppResources.StringResIds.hongbao_title)
                binding.ivEmptyIcon.setImageResource(AppResources.DrawableResIds.empty_hongbao_icon)
            }
            "coupon_hongbao_list" -> { //优惠卷和红包
                noticeId = 1
                binding.tvToolbarTitle.text = getString(AppResources.StringResIds.hongbao_coupon_title)
            }
        }
        when(closeMode){
            // Modes 0 and 1 differ only in the back icon. Both show the title and hide the close
            // button.
            CLOSE_MODE_NORMAL -> {
                binding.ivToolbarClose.setVisible(false)
                binding.tvToolbarTitle.setVisible(true)
                binding.ivToolbarBack.setVisible(true)
                binding.ivToolbarBack.setImageResource(AppResources.DrawableResIds.toolbar_back)
            }
            CLOSE_MODE_BACK_ONLY -> {
                binding.ivToolbarClose.setVisible(false)
                binding.tvToolbarTitle.setVisible(true)
                binding.ivToolbarBack.setVisible(true)
                binding.ivToolbarBack.setImageResource(AppResources.DrawableResIds.toolbar_back_alt)
            }
            // Mode "3" keeps only the title visible.
            CLOSE_MODE_BACK_HIDDEN -> {
                binding.ivToolbarClose.setVisible(false)
                binding.tvToolbarTitle.setVisible(true)
                binding.ivToolbarBack.setVisible(false)
            }
            CLOSE_MODE_CLOSE_ONLY -> {
                binding.ivToolbarClose.setVisible(true)
                binding.tvToolbarTitle.setVisible(false)
                binding.ivToolbarBack.setVisible(false)
            }
            CLOSE_MODE_HIDDEN_ALL -> {
                binding.ivToolbarClose.setVisible(false)
                binding.tvToolbarTitle.setVisible(false)
                binding.ivToolbarBack.setVisible(false)
            }
        }
        // 2.设置标题并加载页面数据
        setupActionTitle()

        // 3. 尝试更新宣传页数据
        observeStateChange {
            if (it){
                // When the observed state reports true, the bridge reloads the page currently
                // shown.
                bridge?.reloadPage()
            }
        }
    }

    private fun handleBackPress(): Boolean {
        //列表页面已加载时，返回操作交给网页处理
        if(!actionType.isNullOrEmpty() && (actionType == "coupon_list" || actionType == "hongbao_list")){
            // A GONE reload button means the load did not fail, so the page is assumed able to
            // handle its own back action.
            if(binding.tvReload.getVisibility() == View.GONE && webView != null){
                bridge?.callJs("clickBackButton")
                return true
            }
        }
        return false
    }

    /**
     * 根据业务类型设置界面标题，并加载页面数据
     */
    private fun setupActionTitle() {
        // Any other action, including "coupon_get", starts no page load from here.
        when (actionType) {
            "notice_data" -> { // 广告展示
                // The promotion is looked up by the numeric notice id. When it is missing or has
                // no title, showTitle is used and the gap is logged.
                val promotionInfo = PromotionManager.getPromotionInfo(noticeId.toString())
                // 设置当前界面标题
                if (promotionInfo != null) {
                    if (!promotionInfo.title.isNullOrEmpty()) {
                        binding.tvToolbarTitle.text = promotionInfo.title.toString()
                    } else {
                        binding.tvToolbarTitle.text = showTitle
                        WelderexLogApi.wLog("${logTag()}->promotion nid=$noticeId no title!")
                    }
                } else {
                    binding.tvToolbarTitle.text = showTitle
                    WelderexLogApi.eLog("${logTag()}->promotion nid=$noticeId does not exist!")
                }

                // "npages" asks for the resources of every known promotion, while the list actions
                // use "hongbaopages".
                loadPageData("npages")
            }
            "coupon_list", "hongbao_list" -> { // 红包列表
                loadPageData("hongbaopages")
            }
            "coupon_hongbao_list" -> { // 红包券联合展示
                loadPageData("hongbaopages")
            }
        }
    }

    /**
     * 更新界面加载状态视图
     * @param showWebView 是否显示 WebView
     * @param showReload 是否显示重新加载按钮
     * @param showEmpty 是否显示空数据图标
     * @param showLoading 是否显示加载中视图
     */
    private fun setLoadingState(showWebView: Boolean, showReload: Boolean, showEmpty : Boolean, showLoading : Boolean) {
        // Every call sets all four views, so callers always describe the complete state and no
        // earlier state is left showing.
        webView?.setVisible(showWebView)
        binding.llLoading.setVisible(showLoading)
        binding.tvReload.setVisible(showReload)
        binding.ivEmptyIcon.setVisible(showEmpty)
        if(showEmpty){
            // The empty icon is re-chosen here because initData sets it only for coupon_list and
            // hongbao_list.
            when (actionType) {
                "coupon_list", "coupon_hongbao_list" -> { //优惠列表
                    binding.ivEmptyIcon.setImageResource(AppResources.DrawableResIds.empty_coupon_icon)
                }
                "hongbao_list" -> { //红包列表
                    binding.ivEmptyIcon.setImageResource(AppResources.DrawableResIds.empty_hongbao_icon)
                }
            }
        }
    }

    /**
     * 重新刷新页面，并尝试获取对应的个人数据
     */
    private fun loadPageData(refreshType: String) {
        // Only notice_data matches personal data by its nid. Every other action sends 0. Example:
        // notice_data with nid 42 sends "42", and coupon_list sends "0".
        val matchKey = if (actionType == "notice_data") noticeId else 0
        // The coroutine starts on the activity's scope, so the view updates around the IO blocks
        // run on its dispatcher.
        launch {
            setLoadingState(showWebView = false, showReload = false, showEmpty = false, showLoading = true)
            val promotionPersonalData = withContext(Dispatchers.IO) {
                // 刷新页面资源后，获取当前页面对应的个人数据
                val npages: MutableList<String>? = if (refreshType == "npages") {
                    mutableListOf<String>().apply {
                        PromotionManager.getPromotionList()?.forEach { promotion ->
                            add(promotion.nid.toString())
                        }
                    }
                } else if (refreshType == "hongbaopages") {
                    mutableListOf("1")
                } else {
                    null
                }
                // The resource refresh runs before the personal-data request. Only the
                // personal-data response is kept; the refresh call's return value is not used.
                WelderexAppRequestApi.getPricePageResource(refreshType, npages)
                WelderexAppRequestApi.getPromotionPersonalData(actionType.toString(), matchKey.toString())
            }
            // Only state 1 counts as success. A null response or any other state shows the reload
            // button.
            if (promotionPersonalData == null || promotionPersonalData.state != 1) {
                setLoadingState(showWebView = false, showReload = true, showEmpty = false, showLoading = false)
                return@launch
            }
            // 重新填入个人数据（需要页面刷新后填入）
            personalData = promotionPersonalData.clientData
            // List pages with no client data show the empty icon instead of a blank page.
            // notice_data pages go on loading even with null data.
            if (refreshType == "hongbaopages" && personalData == null) {
                setLoadingState(showWebView = false, showReload = false, showEmpty = true, showLoading = false)
                return@launch
            }
            // 重新配置当前广告 UI 路径，开始加载 WebView 页面
            val urlPrefix = withContext(Dispatchers.IO) {
                // The URL prefix is read from the store under the current noticeId, so list
                // actions look it up under "1".
                PricePageResourceStore.getResourceText(noticeId.toString(), "url_prefix")
            }
            bridge?.setUrlPrefix(urlPrefix)
            setLoadingState(showWebView = true, showReload = false, showEmpty = false, showLoading = false)
            // webview 数据填充在页面加载完毕
            webView?.loadUrl("https://localhost/ad_detail.html")
        }
    }

    /**
     * 页面加载完成后向网页提交个人数据
     */
    override fun onPageFinished(url: String?) {
        launch {
            // Submission needs data from a completed loadPageData. Without it, nothing is sent and
            // the loading view set by onPageStarted stays.
            if (personalData != null) {
                withContext(Dispatchers.IO) {
                    bridge?.submitPersonalData(actionType, personalData!!, originalPrice, grants, couponsData, noticeId.toString())
                }
                setLoadingState(showWebView = true, showReload = false, showEmpty = false, showLoading = false)
            }
        }
    }

    override fun onPageStarted(url: String?) {
        // The web view stays visible, but the loading view covers it until onPageFinished submits
        // the data.
        setLoadingState(showWebView = true, showReload = false, showEmpty = false, showLoading = true)
    }

    override fun onProgressChanged(newProgress: Int) {
    }

    override fun onScaleChanged(oldScale: Float, newScale: Float) {
    }

    override fun onScrollChanged(left: Int, top: Int, oldLeft: Int, oldTop: Int) {

    }

    override fun onRequest(url: String?): InputStream? {
        // Each web resource request is answered by the bridge using the current page URL and
        // notice id. A null stream, including when the bridge is null, is returned unchanged to
        // the web layer.
        return bridge?.loadResource(url, bridge?.getWebUrl(), this.noticeId.toString())
    }


    override fun onPause() {
        super.onPause()
        // Pausing the web view along with the activity stops its page activity while the activity
        // is not in front.
        webView?.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView?.onResume()
        if (needsRefresh) {
            // The flag is cleared before the request starts, so later resumes do not claim the
            // coupon again.
            needsRefresh = false
            requestCouponGet()
        }
    }

    /**
     * 重新请求领取优惠券，成功后刷新界面
     */
    private var needsRefresh : Boolean = false
    private fun  requestCouponGet(){
        launch {
            val promotionPersonalData = withContext(Dispatchers.IO){
                // The claim is matched by the notice id parsed from the intent in initData.
                WelderexAppRequestApi.getPromotionPersonalData("coupon_get", noticeId.toString())
            }
            if (promotionPersonalData != null && promotionPersonalData.state == 1) {
                // On success, initData rebuilds the toolbar and reloads the page so it shows the
                // claimed coupon.
                initData()
                val loginUserInfo = WelderexAppAccountApi.getLoginUserInfo()
                WelderexAppUiApi.showToast(getString(AppResources.StringResIds.coupon_get_success, loginUserInfo?.username))
            }else{
                WelderexAppUiApi.showToast(getString(AppResources.StringResIds.coupon_get_failed))
            }
        }
    }

    override fun onDestroy() {
        // The callback is taken and the field cleared before answering, so no other path can
        // answer the same callback after this.
        val callback = fileUploadCallback
        fileUploadCallback = null
        callback?.onReceiveValue(null)
        // The bridge is released before super.onDestroy, so nothing is left with the JavaScript
        // side after teardown starts.
        bridge?.release()

        // 退出界面时在后台重新请求鉴权
        WelderexAppThreadApi.executeTask {
            // The auth request runs as a background task and is not tied to this activity's
            // lifetime.
            WelderexAppRequestApi.auth()
        }
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        //监听返回键
        if (keyCode == KeyEvent.KEYCODE_BACK && bridge != null) {
            val back = handleBackPress()
            // The back key goes to the page first. When handleBackPress declines, the default
            // handling runs, which normally finishes the activity.
            return back || super.onKeyDown(keyCode,event)

        }
        return super.onKeyDown(keyCode, event)
    }

}
