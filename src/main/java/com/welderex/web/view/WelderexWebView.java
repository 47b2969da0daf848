/*
 * Wraps the platform WebView with fixed settings, an optional JavaScript bridge, a
 * progress-forwarding chrome client and a WelderexWebClient, and gates loading behind a one-way
 * released flag. The constructors or initAttr supply the bridge and the listener, and init then
 * applies the settings and installs the clients. Each load overload records lastKnownUrl, hands an
 * error page to the client and logs a sanitized URL. release may be called from any thread; it
 * moves to the main thread and tears the view down once. handleRenderProcessGone runs the same
 * teardown in its renderer-gone mode and then tells the host listener.
 */
package com.welderex.web.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.welderex.log.api.WelderexLogApi;
import com.welderex.web.js.WelderexBaseInterface;
import com.welderex.web.listener.OnWelderexWebLoadListener;

import welderex.hub.WelderexWebClient;
import welderex.hub.JsInvoker;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class WelderexWebView extends WebView {

    private static final String TAG = WelderexWebView.class.getSimpleName();

    /**
     * Goes from false to true exactly once, in releaseInternal, and is never reset; init,
     * canExecute and isReleased all read it.
     */
    private final AtomicBoolean released = new AtomicBoolean(false);
    /**
     * Bound to the main looper so release can re-post itself there when called from another
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * -1 means the IME options the WebView writes are left alone; any value of zero or more
     * replaces them in onCreateInputConnection.
     */
    public int imeOptions = -1;
    /**
     * Only used to build log text, through getUrlForLog, so a null or stale value changes logs but
     * never loading.
     */
    private String lastKnownUrl;
    /**
     * Kept so the same name can be passed to removeJavascriptInterface in release or initAttr.
     */
    private String registeredJsName;
    private WelderexWebClient httpClient;
    private WelderexBaseInterface baseInterface;
    private OnWelderexWebLoadListener requestListener;
    private OnRenderProcessGoneListener onRenderProcessGoneListener;

    /**
     * web 渲染进程退出回调。
     *
     * <p>{@link #handleRenderProcessGone(RenderProcessGoneDetail)} 触发时会通过此回调通知宿主。</p>
     * <p>回调发生时 WebView 已经完成内部 release。</p>
     */
    public interface OnRenderProcessGoneListener {
        void onRenderProcessGone(WelderexWebView webView,
                                 boolean didCrash,
                                 int rendererPriorityAtExit,
                                 String lastKnownUrl);
    }

    /**
     * Reads requestListener on each callback, so progress stops reaching the listener once release
     * has nulled the field.
     */
    private final WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (requestListener != null) {
                requestListener.onProgressChanged(newProgress);
            }
        }
    };

    /**
     * Field initializers run after super(context) returns, so released, mainHandler and
     * webChromeClient are ready when init runs; the bridge and listener must be assigned before
     * init for it to register them.
     */
    public WelderexWebView(Context context, WelderexBaseInterface baseInterface, OnWelderexWebLoadListener requestListener) {
        super(context);
        this.requestListener = requestListener;
        this.baseInterface = baseInterface;
        init();
    }

    /**
     * Inflation constructor: baseInterface and requestListener are still null here, so init logs a
     * warning and the client is built with a null listener until initAttr is called.
     */
    public WelderexWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WelderexWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void init() {
        // Only true when initAttr is called on an already released view, since a new instance
        // always starts unreleased.
        if (released.get()) {
            WelderexLogApi.INSTANCE.wLog("[web-lifecycle] init ignored after release, id=" + System.identityHashCode(this));
            return;
        }
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setGeolocationEnabled(false);

        // 允许 file 访问，但禁止 file 源跨源访问
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        // 宽页面/概览模式
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        // 提高渲染优先级，文字缩放固定为 100%
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setTextZoom(100);

        // With a null bridge no interface is registered and registeredJsName keeps its previous
        // value, which initAttr has already cleared.
        WelderexBaseInterface baseInterface = this.baseInterface;
        if (baseInterface != null) {
            registeredJsName = baseInterface.getJsName();
            addJavascriptInterface(this.baseInterface, registeredJsName);
        } else {
            WelderexLogApi.INSTANCE.wLog("WelderexBaseInterface isEmpty!:");
        }
        setWebChromeClient(webChromeClient);
        // A new client is built on every init call and holds the listener current at that moment,
        // so a later initAttr replaces the client rather than updating the old one.
        httpClient = new WelderexWebClient(requestListener);
        setWebViewClient(httpClient);
        logWebViewDiagnostics("init");
    }

    private void logWebViewDiagnostics(String event) {
        WelderexLogApi.INSTANCE.dLog("[web-diagnostics] event=" + event
                + ", id=" + System.identityHashCode(this)
                + ", sdk=" + Build.VERSION.SDK_INT
                + ", webViewPackage=" + getWebViewPackageInfo());
    }

    private String getWebViewPackageInfo() {
        // WebView.getCurrentWebViewPackage exists only from API 26 (O), so older devices report
        // "unavailable" instead of calling it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return "unavailable";
        }
        try {
            PackageInfo webViewPackage = WebView.getCurrentWebViewPackage();
            if (webViewPackage == null) {
                return "null";
            }
            // Produces text such as "pkg/1.2" from the package name and version name.
            return webViewPackage.packageName + "/" + webViewPackage.versionName;
        } catch (Exception e) {
            return "error:" + e.getClass().getSimpleName();
        }
    }

    /**
     * Shared guard for every load method and reload; returns false and logs the action name once
     * the view is released.
     */
    private boolean canExecute(String action) {
        if (released.get()) {
            WelderexLogApi.INSTANCE.wLog("[web-lifecycle] skip " + action + " after release, id=" + System.identityHashCode(this));
            return false;
        }
        return true;
    }

    /**
     * 释放 WebView 持有的 callback、JS bridge 与页面资源。
     *
     * <p>该方法可从非 UI 线程调用，WebView 真正清理会切到主线程执行。</p>
     */
    public void release() {
        // Off the main thread the call re-posts itself, and the posted run enters this method
        // again, now on the main looper, so releaseInternal runs only on the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    release();
                }
            });
            return;
        }
        releaseInternal(false);
    }

    /**
     * 释放资源的核心实现。
     *
     * @param rendererGone 是否因 web 渲染进程退出而触发释放。
     */
    private void releaseInternal(boolean rendererGone) {
        // compareAndSet lets only the first caller through; a second release or a renderer-gone
        // event after release just logs and returns.
        if (!released.compareAndSet(false, true)) {
            WelderexLogApi.INSTANCE.dLog("[web-lifecycle] release ignored: already released, id=" + System.identityHashCode(this));
            return;
        }
        // The URL is read before teardown so the log still shows the page that was open.
        String url = getUrlForLog();
        WelderexLogApi.INSTANCE.dLog("[web-lifecycle] release start, id=" + System.identityHashCode(this)
                + ", rendererGone=" + rendererGone
                + ", url=" + url);
        // When the renderer is gone these view-level calls are skipped; only detaching from the
        // parent and destroy run in that case.
        if (!rendererGone) {
            try {
                stopLoading();
                // Removes the bridge under the exact name it was added with, taken from getJsName
                // during init.
                if (!TextUtils.isEmpty(registeredJsName)) {
                    removeJavascriptInterface(registeredJsName);
                }
                clearHistory();
                removeAllViews();
                setWebChromeClient(null);
                setWebViewClient(null);
            } catch (Exception e) {
                WelderexLogApi.INSTANCE.exception(TAG, e, "release cleanup");
            }
        }
        try {
            // Detaching before destroy keeps the destroyed view out of the parent's hierarchy; a
            // failure here is logged and destroy still runs.
            if (getParent() instanceof ViewGroup) {
                ((ViewGroup) getParent()).removeView(this);
            }
        } catch (Exception e) {
            WelderexLogApi.INSTANCE.exception(TAG, e, "release removeFromParent");
        }
        try {
            destroy();
        } catch (Exception e) {
            WelderexLogApi.INSTANCE.exception(TAG, e, "release destroy");
        } finally {
            requestListener = null;
            baseInterface = null;
            httpClient = null;
            registeredJsName = null;
            onRenderProcessGoneListener = null;
        }
        WelderexLogApi.INSTANCE.dLog("[web-lifecycle] release complete, id=" + System.identityHashCode(this));
    }

    /**
     * 生成用于日志的 URL。
     *
     * <p>这里只移除 query/fragment，不改协议、host、path。</p>
     */
    private static String sanitizeUrl(String url) {
        // Null and empty input both log as "empty".
        if (TextUtils.isEmpty(url)) {
            return "empty";
        }
        // A javascript: URL is logged as a fixed marker so the script body never reaches the log.
        if (url.startsWith("javascript:")) {
            return "javascript:[redacted]";
        }
        try {
            Uri uri = Uri.parse(url);
            Uri.Builder builder = uri.buildUpon()
                    .clearQuery()
                    .fragment(null);
            return builder.build().toString();
        } catch (Exception ignored) {
            return "invalid-url";
        }
    }

    /**
     * 调用 web 页面 JS 方法。
     *
     * @param methodName JS 方法名。
     */
    public void callJsMethod(String methodName) {
        if (TextUtils.isEmpty(methodName)) {
            return;
        }
        // An empty method name returns early in this and every overload below; this overload
        // always passes a null parameter.
        JsInvoker.callJs(this, methodName, null);
    }

    /**
     * 调用 web 页面 JS 方法。
     *
     * @param methodName JS 方法名。
     * @param param 字符串参数。
     */
    public void callJsMethod(String methodName, String param) {
        if (TextUtils.isEmpty(methodName)) {
            return;
        }
        JsInvoker.callJs(this, methodName, param);
    }

    /**
     * 调用 web 页面 JS 方法。
     *
     * @param methodName JS 方法名。
     * @param jsonObject 需要传给 JS 的参数对象。
     */
    public void callJsMethod(String methodName, JSONObject jsonObject) {
        if (TextUtils.isEmpty(methodName)) {
            return;
        }
        // A null or empty JSONObject is sent as a null parameter, the same as the one-argument
        // overload; otherwise its toString text is passed.
        String param = jsonObject == null || jsonObject.length() <= 0 ? null : jsonObject.toString();
        JsInvoker.callJs(this, methodName, param);
    }

    /**
     * 调用 web 页面 JS 方法。
     *
     * @param methodName JS 方法名。
     * @param params Map 参数，转换为 JSON 字符串传给 JS。
     */
    public void callJsMethod(String methodName, Map<String, String> params) {
        if (TextUtils.isEmpty(methodName)) {
            return;
        }
        // A map such as {a=1} is converted to the JSON text {"a":"1"}; a null or empty map becomes
        // a null parameter.
        String param = params == null || params.isEmpty() ? null : new JSONObject(params).toString();
        JsInvoker.callJs(this, methodName, param);
    }

    /**
     * 处理 web 渲染进程退出。
     *
     * <p>这里不做页面重载。</p>
     */
    @TargetApi(Build.VERSION_CODES.O)
    public boolean handleRenderProcessGone(RenderProcessGoneDetail detail) {
        // A null detail is treated as no crash with priority -1.
        boolean crashed = detail != null && detail.didCrash();
        int priority = detail == null ? -1 : detail.rendererPriorityAtExit();
        String url = getUrlForLog();
        // The listener is read before releaseInternal, because releaseInternal sets
        // onRenderProcessGoneListener to null and the host would otherwise never be told.
        OnRenderProcessGoneListener listener = onRenderProcessGoneListener;
        WelderexLogApi.INSTANCE.eLog("[web-renderer] renderer gone, id=" + System.identityHashCode(this)
                + ", didCrash=" + crashed
                + ", priority=" + priority
                + ", url=" + url
                + ", webViewPackage=" + getWebViewPackageInfo());
        // Runs the renderer-gone teardown, so by the time the listener is called the view is
        // already released and detached.
        releaseInternal(true);
        if (listener != null) {
            try {
                // Listener exceptions are caught and logged so the method still returns its
                // result.
                listener.onRenderProcessGone(this, crashed, priority, url);
            } catch (Exception e) {
                WelderexLogApi.INSTANCE.exception(TAG, e, "onRenderProcessGoneListener");
            }
        }
        // Returns true in every case, including a null detail.
        return true;
    }

    /**
     * 已废弃的初始化方法。
     */
    @Deprecated
    public void initAttr(WelderexBaseInterface baseInterface, OnWelderexWebLoadListener requestListener) {
        // Removes the bridge registered by an earlier init before a new one is added, so the old
        // name is not left bound to the page.
        if (!TextUtils.isEmpty(registeredJsName)) {
            removeJavascriptInterface(registeredJsName);
            registeredJsName = null;
        }
        this.requestListener = requestListener;
        this.baseInterface = baseInterface;
        init();
    }

    /**
     * 注册渲染进程退出监听。
     *
     * @param listener 传入 null 表示移除已注册监听。
     */
    public void setOnRenderProcessGoneListener(OnRenderProcessGoneListener listener) {
        this.onRenderProcessGoneListener = listener;
    }

    public void loadData(String url, String errorfile, String mineTypr, String encode) {
        if (!canExecute("loadData")) {
            return;
        }
        // The client can be null here only before init has built it, in which case the error page
        // is simply not set.
        if (httpClient != null) {
            httpClient.setErrorHtmlUrl(errorfile);
        }
        // Stores "data:" plus the MIME type, for example "data:text/html", because the data itself
        // is not a URL and only its length is logged.
        lastKnownUrl = "data:" + mineTypr;
        super.loadData(url, mineTypr, encode);
        WelderexLogApi.INSTANCE.dLog("[web-load] loadData, id=" + System.identityHashCode(this)
                + ", dataLength=" + (url == null ? 0 : url.length())
                + ", mimeType=" + mineTypr
                + ", encoding=" + encode);
    }

    public void loadDataWithBaseURL(String baseUrl, String data, String errorfile, String mineTypr, String encode, String s) {
        if (!canExecute("loadDataWithBaseURL")) {
            return;
        }
        if (httpClient != null) {
            httpClient.setErrorHtmlUrl(errorfile);
        }
        // The base URL stands in as the page address for later lifecycle logs.
        lastKnownUrl = baseUrl;
        super.loadDataWithBaseURL(baseUrl, data, mineTypr, encode, s);
        WelderexLogApi.INSTANCE.dLog("[web-load] loadDataWithBaseURL, id=" + System.identityHashCode(this)
                + ", baseUrl=" + sanitizeUrl(baseUrl)
                + ", dataLength=" + (data == null ? 0 : data.length())
                + ", mimeType=" + mineTypr
                + ", encoding=" + encode);
    }

    @Override
    public void loadUrl(String url) {
        if (!canExecute("loadUrl")) {
            return;
        }
        // An empty URL is ignored without loading and without changing lastKnownUrl.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (httpClient != null) {
            // This overload resets the client's error page to null, while the other load overloads
            // pass their errorfile argument.
            httpClient.setErrorHtmlUrl(null);
        }
        // Recorded before super.loadUrl so later logs name the requested page even if loading
        // fails.
        lastKnownUrl = url;
        super.loadUrl(url);
        WelderexLogApi.INSTANCE.dLog("[web-load] loadUrl, id=" + System.identityHashCode(this)
                + ", url=" + sanitizeUrl(url));
    }

    public void loadUrl(String url, String errorfile) {
        if (!canExecute("loadUrlWithErrorPage")) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (httpClient != null) {
            httpClient.setErrorHtmlUrl(errorfile);
        }
        lastKnownUrl = url;
        super.loadUrl(url);
        WelderexLogApi.INSTANCE.dLog("[web-load] loadUrlWithErrorPage, id=" + System.identityHashCode(this)
                + ", url=" + sanitizeUrl(url));
    }

    public void loadUrl(String url, String errorFile, Map<String, String> httpheaer) {
        if (!canExecute("loadUrlWithHeaders")) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (httpClient != null) {
            httpClient.setErrorHtmlUrl(errorFile);
        }
        lastKnownUrl = url;
        // The headers map is passed unchanged to the platform loadUrl, and only the sanitized URL
        // is logged.
        super.loadUrl(url, httpheaer);
        WelderexLogApi.INSTANCE.dLog("[web-load] loadUrlWithHeaders, id=" + System.identityHashCode(this)
                + ", url=" + sanitizeUrl(url));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Forwards scroll offsets to the listener; after release the listener is null and nothing
        // is sent.
        if (requestListener != null) {
            requestListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    @Override
    public void reload() {
        if (!canExecute("reload")) {
            return;
        }
        super.reload();
        // Logs the last recorded URL, which a reload does not change.
        WelderexLogApi.INSTANCE.dLog("[web-load] reload, id=" + System.identityHashCode(this)
                + ", url=" + getUrlForLog());
    }

    public WelderexWebClient getHttpClient() {
        return httpClient;
    }

    public void setSupportCache(boolean isSupport) {
        WebSettings webSettings = getSettings();
        // true restores the LOAD_DEFAULT mode that init sets; false switches to LOAD_NO_CACHE.
        if (isSupport) {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
    }

    /**
     * 设置是否支持 WebView 缩放。
     */
    public void setSupportZoom(boolean isZoom) {
        WebSettings webSettings = getSettings();
        // Zoom support and the built-in zoom controls are switched together, and the default text
        // encoding is set to UTF-8 on every call.
        webSettings.setSupportZoom(isZoom);
        webSettings.setBuiltInZoomControls(isZoom);
        webSettings.setDefaultTextEncodingName("UTF-8");
    }

    public int getWebWidth() {
        return super.getWidth();
    }

    public int getWebHeight() {
        return super.getHeight();
    }

    public View getWebView() {
        return this;
    }

    public int getWebScrollX() {
        return super.getScrollX();
    }

    public int getWebScrollY() {
        return super.getScrollY();
    }

    /**
     * 设置输入法选项，负数表示不覆盖。
     */
    public void setImeOptions(int imeOptions) {
        this.imeOptions = imeOptions;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection initial = super.onCreateInputConnection(outAttrs);
        // Applied after the super call so the value the WebView just wrote into outAttrs is
        // replaced; the InputConnection itself is returned unchanged.
        if (imeOptions >= 0) {
            outAttrs.imeOptions = imeOptions;
        }
        return initial;
    }

    /**
     * 记录最近一次加载或恢复的 URL，用于生命周期日志。
     */
    public void updateLastKnownUrl(String url) {
        // Empty input is ignored, so an earlier URL stays in place for logging.
        if (!TextUtils.isEmpty(url)) {
            this.lastKnownUrl = url;
        }
    }

    public boolean isReleased() {
        return released.get();
    }

    private String getUrlForLog() {
        return sanitizeUrl(lastKnownUrl);
    }
}
