package com.welderex.web.listener

import java.io.InputStream

/**
 * WelderexWebView 加载回调
 */
interface OnWelderexWebLoadListener {
    /**
     * 页面资源请求
     * @param url 请求地址
     * @return 本地数据, null 时由 WebView 自行加载
     */
    fun onRequest(url: String?): InputStream?

    fun onPageStarted(url: String?)

    fun onPageFinished(url: String?)

    fun onProgressChanged(progress: Int)

    fun onScaleChanged(oldScale: Float, newScale: Float)

    fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int)
}
