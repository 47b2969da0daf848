/*
 * Shows a policy document in a WebView, but the activity reads every page and subresource itself:
 * from app assets, from app files, or over the network through UriResourceFetcher. A resource is
 * read only when the LocalUriPolicy built from the launch extra matches its URI. navigate fetches
 * a page on a single background thread, inserts a Content-Security-Policy meta tag into its HTML,
 * and hands the result to loadDataWithBaseURL on the UI thread. The WebViewClient sends
 * subresource requests through loadResource and turns link clicks into navigate calls. The
 * activity keeps its own history list and index, which Back and Retry use and which survive
 * recreation, while a load generation counter and the destroyed flag discard stale results.
 */
package com.welderex.policy.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import welderex.hub.LocalUriPolicy
import welderex.hub.PolicyHost
import welderex.hub.R
import welderex.hub.UriResourceFetcher

import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URI
import java.nio.charset.Charset
import java.util.Locale
import java.util.concurrent.Executors

class UserPolicyWebActivity : Activity(), PolicyHost {

  companion object {
    const val SOURCE_EXTRA = "policy_source"
    const val TITLE_EXTRA = "policy_title"
    const val HOST_ORIENTATION_EXTRA = "policy_host_orientation"
    private const val HISTORY_KEY = "policy_history"
    private const val HISTORY_INDEX_KEY = "policy_history_index"
    /**
     * Inserted into every page that navigate loads. It blocks scripts, connections, frames,
     * plugins, form submissions and base changes, and allows only same-origin or data: resources
     * plus inline styles.
     */
    private const val SECURITY_META_TAG =
      "<meta http-equiv=\"Content-Security-Policy\" content=" +
        "\"default-src 'self' data:; script-src 'none'; connect-src 'none'; " +
        "frame-src 'none'; object-src 'none'; form-action 'none'; " +
        "base-uri 'none'; style-src 'self' 'unsafe-inline';\">"
  }

  private lateinit var webView: WebView
  private lateinit var loadingView: View
  private lateinit var errorView: View
  private var source: LocalUriPolicy? = null
  private val httpClient = UriResourceFetcher()
  private val executor = Executors.newSingleThreadExecutor()
  /**
   * Visited URLs in order. Entries after historyIndex form the forward branch, which the next
   * recorded navigation drops.
   */
  private val history = ArrayList<String>()
  /**
   * Stays -1 until the first recorded navigation, so Retry finds no entry before then.
   */
  private var historyIndex = -1
  /**
   * Bumped by each navigate and by onDestroy; a background load applies its result only if the
   * value still equals the one it captured.
   */
  private var loadGeneration = 0
  /**
   * Written on the UI thread and read from WebView interception callbacks, which may run on other
   * threads.
   */
  @Volatile private var baseUri: URI? = null
  /**
   * Set when a secured page is handed to the WebView, so that onPageFinished clears the WebView's
   * own back stack and Back falls through to the activity's history.
   */
  private var pageSecured = false
  @Volatile private var destroyed = false

  private fun showErrorState() {
    loadingView.visibility = View.GONE
    webView.visibility = View.INVISIBLE
    errorView.visibility = View.VISIBLE
  }

  @SuppressLint("SetJavaScriptEnabled")
  private fun configureWebView() {
    webView.settings.apply {
      javaScriptEnabled = false
      javaScriptCanOpenWindowsAutomatically = false
      domStorageEnabled = false
      databaseEnabled = false
      setGeolocationEnabled(false)
      allowFileAccess = false
      allowContentAccess = false
      setAllowFileAccessFromFileURLs(false)
      setAllowUniversalAccessFromFileURLs(false)
      mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
      cacheMode = WebSettings.LOAD_NO_CACHE
      userAgentString = "PolicyReader"
      setSupportMultipleWindows(false)
    }
    CookieManager.getInstance().apply {
      setAcceptThirdPartyCookies(webView, false)
    }
    webView.webChromeClient = WebChromeClient()
    webView.webViewClient = object : WebViewClient() {
      // Any failure becomes an empty 403, so the WebView never fetches a URL by itself. Causes
      // include a policy mismatch, an I/O error or a malformed URI.
      private fun buildResponse(url: String): WebResourceResponse {
        return try {
          val resource = loadResource(URI(url))
          WebResourceResponse(
            resource.mime,
            resource.charset,
            HttpURLConnection.HTTP_OK,
            "OK",
            mapOf("Cache-Control" to "no-store"),
            ByteArrayInputStream(resource.bytes),
          )
        } catch (exception: Exception) {
          blockedResponse()
        }
      }

      // Only the data URL recognised by isSecuredDataUrl passes through untouched. Any other GET
      // is served by buildResponse, and every other method is blocked.
      override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        if (request.method == "GET" && request.isForMainFrame && isSecuredDataUrl(request.url.toString())) {
          return null
        }
        return if (request.method == "GET") {
          buildResponse(request.url.toString())
        } else {
          blockedResponse()
        }
      }

      override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        return interceptNavigation(Uri.parse(url))
      }

      // The older String overload applies the same rule without method or frame checks.
      override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
        return if (isSecuredDataUrl(url)) null else buildResponse(url)
      }

      // Only top-level GETs may navigate; subframe and non-GET navigations are cancelled by
      // returning true.
      override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        return if (request.isForMainFrame && request.method == "GET") {
          interceptNavigation(request.url)
        } else {
          true
        }
      }

      override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        loadingView.visibility = View.VISIBLE
      }

      override fun onPageFinished(view: WebView, url: String?) {
        loadingView.visibility = View.GONE
        if (pageSecured) {
          view.clearHistory()
          pageSecured = false
        }
      }

      // Any certificate error cancels the request instead of proceeding.
      @SuppressLint("WebViewClientOnReceivedSslError")
      override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        handler.cancel()
      }
    }
  }

  /**
   * With record true, the URL is appended after the forward branch is cut. For example, [a, b, c]
   * at index 0 followed by navigate(d) gives [a, d] at index 1. With record false, the current
   * index is reused, as Retry, Back and state restore need.
   */
  private fun navigate(url: String, record: Boolean) {
    val policy = source ?: return
    val target = URI(url)
    // A mismatched URL or a destroyed activity returns before history or the views change.
    if (!policy.matches(target) || destroyed) {
      return
    }
    if (record) {
      while (history.size > historyIndex + 1) {
        history.removeAt(history.lastIndex)
      }
      history.add(url)
      historyIndex = history.lastIndex
    }
    val generation = ++loadGeneration
    loadingView.visibility = View.VISIBLE
    errorView.visibility = View.GONE
    webView.visibility = View.INVISIBLE
    webView.stopLoading()
    executor.execute {
      try {
        val resource = loadResource(target)
        // Only HTML or XHTML may be a top-level page; any other type throws and ends in the error
        // state.
        if (resource.mime != "text/html" && resource.mime != "application/xhtml+xml") {
          check(false)
        }
        // An unknown charset name throws here and is handled like any failed load.
        val encodedHtml = String(resource.bytes, Charset.forName(resource.charset))
        // The security policy tag goes right after the opening <head>, or in front of the page without one
        val headEnd = Regex("<head(?:\\s[^>]*)?>", RegexOption.IGNORE_CASE).find(encodedHtml)
        // The optional-attributes group matches <head> or <head lang=x> but not <header>. For
        // "<html><head lang=x><title>", the tag lands right after <head lang=x>.
        val securedHtml = if (headEnd == null) {
          SECURITY_META_TAG + encodedHtml
        } else {
          encodedHtml.substring(0, headEnd.range.last + 1) +
            SECURITY_META_TAG +
            encodedHtml.substring(headEnd.range.last + 1)
        }
        runOnUiThread {
          // A newer load or destruction makes this result stale
          if (destroyed || loadGeneration != generation) {
            return@runOnUiThread
          }
          // The current entry takes the URI the loaded resource reports, so restore and Retry use
          // that URI.
          history[historyIndex] = resource.uri.toString()
          baseUri = resource.uri
          pageSecured = true
          webView.visibility = View.VISIBLE
          // The HTML is already decoded, so it is passed as UTF-8. The base URL makes relative
          // links resolve against the page and pass back through the interceptors.
          webView.loadDataWithBaseURL(
            resource.uri.toString(),
            securedHtml,
            "text/html",
            "UTF-8",
            null,
          )
        }
      } catch (exception: Exception) {
        runOnUiThread {
          if (!destroyed && loadGeneration == generation) {
            showErrorState()
          }
        }
      }
    }
  }

  /**
   * True only while the activity is alive, after a page has set baseUri, and for this exact data
   * URL.
   */
  private fun isSecuredDataUrl(url: String): Boolean {
    return !destroyed &&
      baseUri != null &&
      url == "data:text/html;charset=utf-8;base64,"
  }

  private fun blockedResponse(): WebResourceResponse {
    return WebResourceResponse(
      "text/plain",
      "UTF-8",
      HttpURLConnection.HTTP_FORBIDDEN,
      "Blocked",
      emptyMap(),
      ByteArrayInputStream(ByteArray(0)),
    )
  }

  private fun interceptNavigation(uri: Uri): Boolean {
    return try {
      val target = URI(uri.toString())
      val policy = source
      if (policy != null && policy.matches(target)) {
        // Anchors within the current page are left to the WebView
        if (target.fragment != null &&
            target.toString().substringBefore('#') == baseUri?.toString()?.substringBefore('#')
        ) {
          return false
        }
        navigate(target.toString(), true)
      }
      true
    } catch (exception: Exception) {
      true
    }
  }

  /**
   * Pads the root by the system bars and the display cutout so content stays clear of them.
   */
  private fun applyInsets(view: View, insets: WindowInsets): WindowInsets {
    val bars = insets.getInsets(
      WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout(),
    )
    view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
    return insets
  }

  /**
   * Runs on the executor and WebView callback threads and throws on a destroyed activity or a
   * non-matching URI. Remote URIs go to the fetcher, which checks each candidate URI against the
   * policy. Local URIs try the asset path first, then the resolved file.
   */
  private fun loadResource(uri: URI): UriResourceFetcher.Resource {
    val policy = source ?: error("Missing source")
    check(!destroyed && policy.matches(uri))
    if (!policy.isPolicyLocal) {
      return httpClient.fetch(uri) { candidate -> policy.matches(candidate) }
    }
    val assetPath = policy.getAssetPath(uri)
    val stream = assetPath?.let { assets.open(it) } ?: run {
      val file = policy.resolveFile(uri)
        ?: error("Invalid local path")
      file.inputStream()
    }
    val bytes = stream.use { UriResourceFetcher.readAllBytes(it) }
    // The MIME type comes from the lowercased extension, so "logo.JPG" gives jpg and then
    // image/jpeg; local text is always reported as UTF-8.
    val extension = uri.path.substringAfterLast('.').lowercase(Locale.ROOT)
    val mime = when (extension) {
      "html", "htm" -> "text/html"
      "css" -> "text/css"
      "svg" -> "image/svg+xml"
      "png", "jpg", "jpeg", "gif", "webp" -> "image/${extension.replace("jpg", "jpeg")}"
      "woff", "woff2" -> "font/$extension"
      "ttf" -> "font/ttf"
      "otf" -> "font/otf"
      "ico" -> "image/x-icon"
      else -> "application/octet-stream"
    }
    return UriResourceFetcher.Resource(uri, bytes, mime, "UTF-8")
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // On API 22 and below, the host's orientation is applied before super.onCreate, with
    // SCREEN_ORIENTATION_BEHIND as the default.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 &&
      intent.hasExtra(HOST_ORIENTATION_EXTRA)
    ) {
      requestedOrientation = intent.getIntExtra(
        HOST_ORIENTATION_EXTRA,
        ActivityInfo.SCREEN_ORIENTATION_BEHIND,
      )
    }
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_policy_reader)

    val root = findViewById<View>(R.id.policy_reader_root)!!
    // Applies a light status bar and inset padding only when both the device and the target SDK
    // are at least API 35.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM &&
      applicationInfo.targetSdkVersion >= Build.VERSION_CODES.VANILLA_ICE_CREAM
    ) {
      window.insetsController?.setSystemBarsAppearance(
        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
      )
      root.setOnApplyWindowInsetsListener(::applyInsets)
      root.requestApplyInsets()
    }
    findViewById<TextView>(R.id.policy_reader_title)!!.text =
      intent.getStringExtra(TITLE_EXTRA) ?: getString(R.string.policy_reader_title)
    findViewById<View>(R.id.policy_reader_close)!!.setOnClickListener { finish() }
    loadingView = findViewById(R.id.policy_reader_loading)!!
    errorView = findViewById(R.id.policy_reader_error)!!
    // Retry reloads the current entry without adding to history.
    findViewById<View>(R.id.policy_reader_retry)!!.setOnClickListener {
      history.getOrNull(historyIndex)?.let { url -> navigate(url, false) }
    }
    webView = findViewById(R.id.policy_reader_webview)!!
    configureWebView()

    // Any failure in reading the extra, building the policy or starting the first load shows the
    // error state.
    try {
      val sourceValue = intent.getStringExtra(SOURCE_EXTRA) ?: error("Missing source")
      val policy = LocalUriPolicy(
        sourceValue,
        filesDir,
      )
      source = policy
      val savedHistory = savedInstanceState?.getStringArrayList(HISTORY_KEY)
      // A saved history is reused only if every entry still matches the policy; otherwise loading
      // starts again from the policy's base URI.
      if (savedHistory.isNullOrEmpty() || !savedHistory.all { entry -> policy.matches(URI(entry)) }) {
        navigate(policy.baseUri.toString(), true)
      } else {
        history += savedHistory
        // The index is clamped into range: a saved 7 with three entries gives 2, and -1 gives 0.
        historyIndex = savedInstanceState!!.getInt(HISTORY_INDEX_KEY)
          .coerceAtLeast(0)
          .coerceAtMost(history.lastIndex)
        navigate(history[historyIndex], false)
      }
    } catch (exception: Exception) {
      showErrorState()
    }
  }

  @Deprecated("Platform back callback is required for API 21 hosts")
  override fun onBackPressed() {
    // WebView history covers in-page anchor jumps, the activity's own list comes next, and finish
    // runs last.
    if (webView.canGoBack()) {
      webView.goBack()
    } else if (historyIndex > 0) {
      historyIndex--
      navigate(history[historyIndex], false)
    } else {
      finish()
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    // The whole list is saved, forward entries included, so Back positions survive recreation.
    outState.putStringArrayList(HISTORY_KEY, history)
    outState.putInt(HISTORY_INDEX_KEY, historyIndex)
    super.onSaveInstanceState(outState)
  }

  override fun onDestroy() {
    // Setting the flag and bumping the generation make pending UI-thread callbacks drop their
    // results before the executor is interrupted.
    destroyed = true
    loadGeneration++
    executor.shutdownNow()
    // The fetcher is closed on its own thread, off the UI thread.
    Thread(
      httpClient::close,
      "policy-http-close",
    ).start()
    webView.stopLoading()
    webView.destroy()
    super.onDestroy()
  }
}
