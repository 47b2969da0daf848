/*
 * WebViewClient that lets a listener supply the bytes for each request, wrapped in a 200 response
 * with a MIME type chosen from the URL's file extension and with cache and CORS headers. Page
 * start, page finish and scale changes are forwarded to the same listener; start and finish also
 * record the URL on a WelderexWebView. Main-frame load failures log the URL with its query removed
 * and may redirect to a configured error page, and the SSL handler is cancelled on certificate
 * errors. Renderer loss is delegated to WelderexWebView, or handled by detaching and destroying a
 * plain WebView.
 */
package welderex.hub;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welderex.log.api.WelderexLogApi;
import com.welderex.web.listener.OnWelderexWebLoadListener;
import com.welderex.web.view.WelderexWebView;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class WelderexWebClient extends WebViewClient {
    private static final String TAG = WelderexWebClient.class.getSimpleName();
    private static final String CHARSET_UTF8 = "UTF-8";

    private final OnWelderexWebLoadListener requestListener;
    /**
     * Page loaded after a main-frame failure. It is used only when its scheme is http, https, file
     * or about.
     */
    private String errorHtmlUrl;

    /**
     * Extension-to-MIME table that is consulted before the platform MimeTypeMap, so these entries
     * take precedence.
     */
    private static final Map<String, String> MIME_TYPES = new HashMap<String, String>() {{
        put("html", "text/html");
        put("htm", "text/html");
        put("css", "text/css");
        put("js", "application/javascript");
        put("json", "application/json");
        put("png", "image/png");
        put("jpg", "image/jpeg");
        put("jpeg", "image/jpeg");
        put("webp","image/webp");
        put("gif", "image/gif");
        put("svg", "image/svg+xml");
        put("ttf", "font/ttf");
        put("otf", "font/otf");
        put("woff", "font/woff");
        put("woff2", "font/woff2");
        put("mp3", "audio/mpeg");
        put("wav", "audio/wav");
        put("ogg", "audio/ogg");
        put("mp4", "video/mp4");
        put("webm", "video/webm");
        put("xml", "text/xml");
        put("txt", "text/plain");
        put("pdf", "application/pdf");

    }};

    public WelderexWebClient(final OnWelderexWebLoadListener listener) {
        this.requestListener = listener;
    }

    /**
     * Resolution order: a null URL gives octet-stream, a missing extension gives text/html, then
     * the local table, then MimeTypeMap, and finally text/html. Example: a path ending in
     * /style.css maps to text/css from the table.
     */
    private String getMimeType(String url) {
        if (url == null) {
            return "application/octet-stream";
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension == null || extension.isEmpty()) {
            WelderexLogApi.INSTANCE.eLog("url=" + sanitizeUrl(url) + " extension is null mimeType: " + "text/html");
            return "text/html";
        }
        // Lowercasing lets an extension such as PNG match the png entry.
        extension = extension.toLowerCase();
        if(MIME_TYPES.containsKey(extension)){
            String mimeType = MIME_TYPES.get(extension);
            WelderexLogApi.INSTANCE.dLog("url=" + sanitizeUrl(url) + " mmap mimeType: " + mimeType);
            return MIME_TYPES.get(extension);
        }
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType != null) {
            WelderexLogApi.INSTANCE.dLog("url=" + sanitizeUrl(url) + " extension mimeType=" + mimeType);
            return mimeType;
        }
        WelderexLogApi.INSTANCE.eLog("url=" + sanitizeUrl(url) + " not match. mimeType=text/html");

        return "text/html";
    }

    /**
     * Returns null, leaving loading to the WebView, when there is no listener, when the URL is
     * empty or contains favicon.ico, or when onRequest throws a RuntimeException. Otherwise the
     * listener's stream is wrapped even if it is null, and callers check getData.
     */
    private WebResourceResponse interceptRequest(String url, WebResourceRequest request) {
        if (requestListener == null) {
            WelderexLogApi.INSTANCE.error(TAG, "WelderexWebView.OnWelderexWebLoadListener is null!");
            return null;
        }

        if (!TextUtils.isEmpty(url) && !url.contains("favicon.ico")) {
            final InputStream stream;
            try {
                stream = requestListener.onRequest(url);
            } catch (RuntimeException exception) {
                WelderexLogApi.INSTANCE.exception(TAG, exception, "request intercept failed: " + sanitizeUrl(url));
                return null;
            }
            return buildResponse(getMimeType(url), stream, url, request);
        }

        return null;
    }

    /**
     * URLs ending in mp3 or wav get no-cache; all others may be cached for 3600 seconds. Each
     * response allows any origin and reports UTF-8 and status 200.
     */
    private WebResourceResponse buildResponse(String mimeType, InputStream inputStream, String url, WebResourceRequest request) {
        Map<String, String> headers = new HashMap<>();
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (!TextUtils.isEmpty(extension) && (extension.endsWith("mp3") || extension.endsWith("wav"))) {
            headers.put("Cache-Control", "no-cache");
        } else {
            headers.put("Cache-Control", "max-age=3600");
        }
        headers.put("Access-Control-Allow-Origin", "*");
        return new WebResourceResponse(
            mimeType,
            CHARSET_UTF8,
            200,
            "OK",
            headers,
            inputStream
        );
    }

    /**
     * An empty URL returns false. A string without a scheme parses to a null scheme, which matches
     * none of the four accepted schemes.
     */
    private static boolean isHttpUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        final String scheme = Uri.parse(url).getScheme();
        return "https".equalsIgnoreCase(scheme)
            || "http".equalsIgnoreCase(scheme)
            || "file".equalsIgnoreCase(scheme)
            || "about".equalsIgnoreCase(scheme);
    }

    /**
     * Returns true only when the error page was loaded. A failure of the error page itself is
     * excluded, which keeps it from reloading itself in a loop.
     */
    private boolean reloadErrorPage(WebView view, String failingUrl) {
        if (view == null || TextUtils.isEmpty(failingUrl) || failingUrl.contains("favicon.ico")
            || !isHttpUrl(errorHtmlUrl) || TextUtils.equals(failingUrl, errorHtmlUrl)) {
            return false;
        }
        view.loadUrl(errorHtmlUrl);
        return true;
    }

    /**
     * Drops the query and fragment so logs omit parameters; for example, a URL ending in /p?a=1#x
     * is logged ending in /p.
     */
    private static String sanitizeUrl(String rawUrl) {
        if (TextUtils.isEmpty(rawUrl)) {
            return "empty";
        }
        try {
            return Uri.parse(rawUrl)
                .buildUpon()
                .clearQuery()
                .fragment(null)
                .build()
                .toString();
        } catch (Exception ignored) {
            return "invalid-url";
        }
    }

    public void setErrorHtmlUrl(String errorHtmlUrl) {
        this.errorHtmlUrl = errorHtmlUrl;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // Returning false lets the WebView load every URL itself.
        return false;
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        super.onPageFinished(view, url);
        if (view instanceof WelderexWebView) {
            ((WelderexWebView) view).updateLastKnownUrl(url);
        }
        if (requestListener == null) {
            WelderexLogApi.INSTANCE.error(TAG, "WelderexWebView.OnWelderexWebLoadListener is null!");
        } else {
            requestListener.onPageFinished(url);
        }
    }

    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (view instanceof WelderexWebView) {
            ((WelderexWebView) view).updateLastKnownUrl(url);
        }
        if (requestListener == null) {
            WelderexLogApi.INSTANCE.error(TAG, "WelderexWebView.OnWelderexWebLoadListener is null!");
        } else {
            requestListener.onPageStarted(url);
        }
    }


    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
        // Sub-resource failures are ignored; only main-frame errors are logged or redirected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && request != null && !request.isForMainFrame()) {
            return;
        }
        // Without request or error details, the default handling is used.
        if (error == null || request == null) {
            super.onReceivedError(view, request, error);
            return;
        }
        String failingUrl = request.getUrl().toString();
        WelderexLogApi.INSTANCE.eLog("[web-error] main frame failed, url=" + sanitizeUrl(failingUrl)
            + ", errorCode=" + error.getErrorCode());
        reloadErrorPage(view, failingUrl);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Cancelling stops the load instead of proceeding despite the certificate error.
        if (handler != null) {
            handler.cancel();
        }
        String failingUrl = error == null ? null : error.getUrl();
        WelderexLogApi.INSTANCE.eLog("[web-security] SSL error cancelled, url=" + sanitizeUrl(failingUrl));
    }

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // WelderexWebView handles its own renderer loss. A plain WebView is detached and destroyed
        // here.
        if (view instanceof WelderexWebView) {
            // Its result is returned as this callback's answer to whether renderer loss was
            // handled.
            return ((WelderexWebView) view).handleRenderProcessGone(detail);
        }
        // detail may be null, so the logged crash flag and priority default to false and -1.
        final boolean didCrash = detail != null && detail.didCrash();
        final int priority = detail == null ? -1 : detail.rendererPriorityAtExit();
        WelderexLogApi.INSTANCE.eLog("[web-renderer] renderer gone for plain WebView, id="
            + System.identityHashCode(view) + ", didCrash=" + didCrash + ", priority=" + priority
            + ", url=unavailable");
        // With its renderer gone, the view is removed from its parent and destroyed. Cleanup
        // errors are only logged, and returning true reports the loss as handled.
        try {
            if (view != null && view.getParent() instanceof android.view.ViewGroup) {
                ((android.view.ViewGroup) view.getParent()).removeView(view);
            }
            if (view != null) {
                view.destroy();
            }
        } catch (Exception exception) {
            WelderexLogApi.INSTANCE.exception(TAG, exception, "plain WebView renderer cleanup");
        }
        return true;
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        super.onScaleChanged(view, oldScale, newScale);
        if (requestListener == null) {
            WelderexLogApi.INSTANCE.error(TAG, "WelderexWebView.OnWelderexWebLoadListener is null!");
        } else {
            requestListener.onScaleChanged(oldScale, newScale);
        }
    }

    // handle request
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        final WebResourceResponse response = interceptRequest(
            webResourceRequest.getUrl().toString(), webResourceRequest
        );
        // A response with a null stream falls through to the default handling, so the WebView
        // fetches the URL itself.
        if (response != null && response.getData() != null) {
            return response;
        }
        return super.shouldInterceptRequest(webView, webResourceRequest);
    }

    // handle request
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
        // This overload has no request object, so null is passed; buildResponse does not use it.
        final WebResourceResponse response = interceptRequest(url, null);

        if (response != null && response.getData() != null) {
            return response;
        }
        return super.shouldInterceptRequest(webView, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        WelderexLogApi.INSTANCE.eLog("[web-error] main frame failed, url=" + sanitizeUrl(failingUrl)
            + ", errorCode=" + errorCode);
        // When the error page was loaded, the default error handling is skipped.
        if (reloadErrorPage(view, failingUrl)) {
            return;
        }
        super.onReceivedError(view, errorCode, description, failingUrl);
    }
}
