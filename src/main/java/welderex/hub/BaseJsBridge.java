/*
 * Base for the JavaScript bridges of web pages. It holds the host activity and, once setWebView is
 * called, the WebView, which it uses to call page functions. interceptRequest answers WebView
 * requests from bundled content: it serves the page itself from htmlData or the asset at
 * assetsPath, and sibling resources from that asset's directory. release frees the WebView and
 * drops both references, after which the JavaScript calls and toasts do nothing.
 */
package welderex.hub;

import android.text.TextUtils;
import android.widget.Toast;

import com.welderex.framework.base.AppDispatcherActivity;
import com.welderex.log.api.WelderexLogApi;
import com.welderex.web.js.WelderexBaseInterface;
import com.welderex.web.view.WelderexWebView;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * JsBridge 基类: 持有宿主页面与 WebView, 调用页面 JS, 并以内置 assets 页面或 HTML 文本响应页面请求.
 */
public class BaseJsBridge extends WelderexBaseInterface {
    /**
     * Built from the runtime class, so each subclass logs under its own name.
     */
    protected final String TAG = getClass().getSimpleName();

    private AppDispatcherActivity activity;
    private WelderexWebView webView;

    public BaseJsBridge(AppDispatcherActivity activity) {
        this.activity = activity;
    }

    public AppDispatcherActivity getHostActivity() {
        return activity;
    }

    public WelderexWebView getWebView() {
        return webView;
    }

    public void setWebView(WelderexWebView webView) {
        this.webView = webView;
    }

    /**
     * 页面加载完成, 子类按需处理
     */
    public void onPageLoaded() {
    }

    /**
     * 调用页面回调方法 name(data)
     */
    public void callJsCallback(String name, JSONObject data) {
        // The field is read once into a local, so a release that clears it between the check and
        // the call cannot leave a null.
        WelderexWebView view = webView;
        if (view != null) {
            view.callJsMethod(name, data);
        }
    }

    /**
     * 调用页面无参方法 name()
     */
    public void callJsFunction(String name) {
        WelderexWebView view = webView;
        if (view != null) {
            view.callJsMethod(name);
        }
    }

    public void showNativeToast(final String message) {
        final AppDispatcherActivity host = activity;
        if (host == null || TextUtils.isEmpty(message)) {
            return;
        }
        // The toast is posted to the UI thread, so this method works from any calling thread.
        host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(host, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 页面请求拦截.
     * 请求当前页面本身时返回 htmlData 或 assetsPath 指向的内置页面; 请求当前页面目录下的资源时返回
     * 内置页面目录下相同相对路径的 assets 文件. 其余请求或文件不存在时返回 null, 由 WebView 自行加载.
     *
     * @param currentUrl 当前页面地址
     * @param url        请求地址
     * @param assetsPath 内置页面在 assets 下的路径
     * @param htmlData   内置页面 HTML 文本
     */
    public InputStream interceptRequest(String currentUrl, String url, String assetsPath, String htmlData) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(currentUrl)) {
            return null;
        }
        String target = stripFragment(url);
        // Fragments are ignored on both sides, so index.html#top counts as the page index.html. A
        // different query string makes it a resource request instead.
        boolean isPage = target.equals(stripFragment(currentUrl));
        // Inline htmlData takes precedence over the asset for the page itself; sibling resources
        // still come from assets.
        if (isPage && !TextUtils.isEmpty(htmlData)) {
            return new ByteArrayInputStream(htmlData.getBytes(StandardCharsets.UTF_8));
        }
        if (TextUtils.isEmpty(assetsPath)) {
            return null;
        }
        String assetFile = null;
        if (isPage) {
            assetFile = assetsPath;
        } else {
            String pageDir = stripQuery(stripFragment(currentUrl));
            pageDir = pageDir.substring(0, pageDir.lastIndexOf('/') + 1);
            String path = stripQuery(target);
            if (!pageDir.isEmpty() && path.startsWith(pageDir)) {
                String relative = path.substring(pageDir.length());
                // Relative paths containing .. are refused, so the asset stays inside the page's
                // asset directory.
                if (!relative.isEmpty() && !relative.contains("..")) {
                    assetFile = assetsPath.substring(0, assetsPath.lastIndexOf('/') + 1) + relative;
                }
            }
        }
        AppDispatcherActivity host = activity;
        if (assetFile == null || host == null) {
            return null;
        }
        try {
            return host.getAssets().open(assetFile);
        } catch (IOException e) {
            // A missing asset is only logged; returning null lets the WebView load the URL itself.
            WelderexLogApi.INSTANCE.debug(TAG, "interceptRequest() no asset " + assetFile);
            return null;
        }
    }

    private static String stripFragment(String url) {
        int index = url.indexOf('#');
        return index < 0 ? url : url.substring(0, index);
    }

    private static String stripQuery(String url) {
        int index = url.indexOf('?');
        return index < 0 ? url : url.substring(0, index);
    }

    /**
     * 释放 WebView, 子类可改写
     */
    public void releaseWebView() {
        WelderexWebView view = webView;
        if (view != null) {
            view.release();
        }
    }

    /**
     * 释放 WebView 并解除对宿主页面的引用
     */
    public void release() {
        // The WebView is released before its field is cleared, because releaseWebView reads that
        // field.
        releaseWebView();
        webView = null;
        activity = null;
    }
}
