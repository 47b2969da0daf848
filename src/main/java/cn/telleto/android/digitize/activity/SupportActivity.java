/*
 * Shows the support page: a WebView loading a remote support address, plus a link to download the
 * dictionary app. ButterKnife binds the views and routes clicks from the title bar, which closes
 * the screen, and from the download entry, which opens an external browser page. The download
 * address gets device parameters appended before it is handed to ExternalAppLauncher2.
 */
package cn.telleto.android.digitize.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.telleto.android.digitize.sw_scjscd_10033.R;

import welderex.hub.DictApiUrls;
import welderex.hub.ExternalAppLauncher2;

/**
 * 支持页面
 */
public class SupportActivity extends NavbarActivity {
    private static final String TAG = "SupportActivity";
    public static final String SUPPORT_URL = "file:///android_asset/txt/support.html";
    /**
     * Filled by ButterKnife.bind in initWebView; the field is null before that call.
     */
    @BindView(R.id.web_support)
    WebView webView;
    private WebSettings webSettings;
    @BindView(R.id.support_dict)
    TextView dictTextView;

    /**
     * ButterKnife routes clicks from both views here; the title bar closes the screen.
     */
    @OnClick({R.id.support_dict_app_download, R.id.title_view})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_view:
                finish();
                break;
            case R.id.support_dict_app_download:
                this.openDownloadPage();
                break;
        }
    }

    /**
     * 跳转web端下载词典应用页面
     */
    private void openDownloadPage() {
        String url = "https://api.wordbook.example/dclient/dl.php?dtype=dict&pf=n&rsrc=tj&iref=newdl-dict-tj-dl_click";
        // Device parameters are added to the address before it is parsed into a Uri.
        url = DictApiUrls.appendDeviceParams(url);
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets the viewer start as its own task outside this activity's stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ExternalAppLauncher2.launch(this, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        initWebView();
    }

    private void initWebView() {
        // Binding must come before the fields below are used, since they are null until then.
        ButterKnife.bind(this);
        this.setNavbarTitleRes(R.string.about_support);
        this.dictTextView = (TextView) findViewById(R.id.support_dict);
        this.dictTextView.setMovementMethod(LinkMovementMethod.getInstance());
        this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        this.webSettings = this.webView.getSettings();
        // JavaScript is turned on for the loaded page, and the default cache mode applies.
        this.webSettings.setJavaScriptEnabled(true);
        this.webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        this.webSettings.setBuiltInZoomControls(false);
        // The number is formatted into the address path, and the WebView loads the result over the
        // network.
        String supportUrl = String.format("https://about.vendor.example/app/%s/?type=support", 10033);
        this.webView.loadUrl(supportUrl);
    }
}
