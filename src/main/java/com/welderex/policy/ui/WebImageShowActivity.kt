/*
 * Shows a list of image URLs full screen, one at a time; each image is wrapped in a small HTML
 * page that the WebView loads, and pinch zoom comes from the WebView's built-in controls. initView
 * wires the WebView and a fling detector. initData then reads the URL list and the start index
 * from the intent and shows the first image. showImage is the one path that changes position, the
 * counter text and the page.
 */
package com.welderex.policy.ui

import android.graphics.Color
import android.text.TextUtils
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.welderex.framework.base.AppBaseActivity
import welderex.hub.R
import kotlin.math.abs

/**
 * 网页图片大图浏览: extra_images 图片地址列表, extra_postion 初始位置; 左右滑动切换, 双指缩放
 */
class WebImageShowActivity : AppBaseActivity() {

    private var webView: WebView? = null
    private lateinit var indexView: TextView
    private var images: List<String> = emptyList()
    private var position = 0

    override fun getLayoutId(): Int = R.layout.activity_web_image_show

    override fun initView() {
        findViewById<View>(R.id.web_image_close)!!.setOnClickListener { finish() }
        indexView = findViewById(R.id.web_image_index)!!
        val view = findViewById<WebView>(R.id.web_image_webview)!!
        view.setBackgroundColor(Color.BLACK)
        view.settings.apply {
            builtInZoomControls = true
            displayZoomControls = false
            loadWithOverviewMode = true
        }
        // Only mostly-horizontal flings count: a left fling (negative velocityX) moves to the next
        // image and a right fling to the previous one; showImage ignores indices past either end.
        val detector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                if (abs(velocityX) <= abs(velocityY)) return false
                showImage(if (velocityX < 0) position + 1 else position - 1)
                return true
            }
        })
        // Returning false passes every touch on to the WebView, so zoom and scrolling keep working
        // while the detector watches for flings.
        view.setOnTouchListener { _, event ->
            detector.onTouchEvent(event)
            false
        }
        webView = view
    }

    override fun initData() {
        images = intent.getStringArrayListExtra("extra_images") ?: emptyList()
        if (images.isEmpty()) {
            finish()
            return
        }
        // Clamping keeps a bad start index in range, e.g. 7 with three images becomes 2.
        showImage(intent.getIntExtra("extra_postion", 0).coerceIn(0, images.lastIndex))
    }

    private fun showImage(index: Int) {
        if (index !in images.indices) return
        position = index
        // The counter is one-based, e.g. index 0 of 3 images shows 1/3.
        indexView.text = "${index + 1}/${images.size}"
        // The URL is HTML-escaped so quotes or angle brackets in it cannot end the src attribute
        // early.
        val html = "<html><head><meta name=\"viewport\" content=\"width=device-width\"></head>" +
            "<body style=\"margin:0;background:#000;display:flex;align-items:center;justify-content:center;min-height:100vh\">" +
            "<img style=\"max-width:100%\" src=\"" + TextUtils.htmlEncode(images[index]) + "\"></body></html>"
        webView?.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    override fun onDestroy() {
        webView?.destroy()
        webView = null
        super.onDestroy()
    }
}
