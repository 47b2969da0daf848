package cn.telleto.android.digitize.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import cn.telleto.android.digitize.dictionary.BaseWord;
import cn.telleto.android.digitize.dictionary.LocalDictSearch;
import cn.telleto.android.digitize.dictionary.WordStroke;
import cn.telleto.android.digitize.sw_scjscd_10033.R;
import cn.telleto.android.webview.DictWebView;

import org.json.JSONArray;
import org.json.JSONObject;

import welderex.hub.JsonUtils;
import welderex.hub.StringUtils;

/**
 * 词详情. Opened by the BaseActivity open* methods. With extra_mode false it shows the entry that
 * the local dictionary finds for the key: extra_auto_uwid, else extra_search_text, else
 * extra_lesson_key. The entry is a page in DictWebView, whose "telleto" bridge serves the page's
 * calls: a related word opens its own detail screen (detailJump), a search from the page shows
 * that word here. In lesson mode (extra_lesson_mode) the title is the lesson name, which the
 * caller passes in extra_lesson_key. extra_show_search_title adds a search box for the next word.
 * With extra_mode true it is the word list named in extra_bundle's extra_title.
 */
public class WordDetailActivity extends NavbarActivity implements DictWebView.WebViewCallback {

    private EditText searchEdit;
    private TextView titleView;
    private TextView contentView;
    private DictWebView dictWebView;

    @Override
    public int getLayoutId() {
        return R.layout.activity_word_detail;
    }

    @Override
    public void initView() {
        searchEdit = findViewById(R.id.word_detail_search);
        titleView = findViewById(R.id.word_detail_title);
        contentView = findViewById(R.id.word_detail_text);

        dictWebView = new DictWebView(this);
        dictWebView.initWebView((WebView) findViewById(R.id.word_detail_web));
        dictWebView.setListener(this);

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideInputMethod(searchEdit);
                    showWord(searchEdit.getText().toString().trim(), null);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * The player is made in BaseActivity.onCreate, after initView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dictWebView.setAudio(getAudioPlayer());
    }

    @Override
    protected void onDestroy() {
        dictWebView.destroy();
        super.onDestroy();
    }

    @Override
    public void initData() {
        if (getIntent().getBooleanExtra("extra_mode", false)) {
            showWordList(getIntent().getBundleExtra("extra_bundle"));
            return;
        }

        String key = getIntent().getStringExtra("extra_auto_uwid");
        if (StringUtils.isEmpty(key)) {
            key = getIntent().getStringExtra("extra_search_text");
        }
        if (StringUtils.isEmpty(key)) {
            key = getIntent().getStringExtra("extra_lesson_key");
        }

        if (getIntent().getBooleanExtra("extra_show_search_title", false)) {
            searchEdit.setVisibility(View.VISIBLE);
            searchEdit.setText(key);
            moveCursorToEnd(searchEdit);
        }

        String title = null;
        if (getIntent().getBooleanExtra("extra_lesson_mode", false)) {
            title = getIntent().getStringExtra("extra_lesson_key");
        }
        showWord(key, title);
    }

    /**
     * The title shows only when given. A found entry shows as a page; an empty key shows the
     * not-found text, a key the dictionary lacks shows it with the key.
     */
    private void showWord(String key, String title) {
        showTitle(title);
        BaseWord word = StringUtils.isEmpty(key) ? null : LocalDictSearch.getInstance().searchByKey(key);
        if (word != null) {
            contentView.setVisibility(View.GONE);
            dictWebView.showWordHtml(entryHtml(word));
            return;
        }
        dictWebView.setWebViewVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
        if (StringUtils.isEmpty(key)) {
            contentView.setText(R.string.home_no_word);
        } else {
            contentView.setText(getString(R.string.word_detail_not_found, key));
        }
    }

    /**
     * The entry's page: headword, phonetic, part of speech and meanings, and the related words,
     * each of which asks the bridge to open it.
     */
    private String entryHtml(BaseWord word) {
        JSONObject entry = JsonUtils.INSTANCE.toJsonObject(word.getInsideJsonData());
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"></head><body>");
        html.append("<h2>").append(TextUtils.htmlEncode(entry.optString("word"))).append("</h2>");
        if (!StringUtils.isEmpty(entry.optString("phonetic"))) {
            html.append("<p>/").append(TextUtils.htmlEncode(entry.optString("phonetic"))).append("/</p>");
        }
        html.append("<p><i>").append(TextUtils.htmlEncode(entry.optString("pos"))).append("</i> ")
                .append(TextUtils.htmlEncode(entry.optString("meaning"))).append("</p>");
        JSONArray related = entry.optJSONArray("related");
        if (related != null && related.length() > 0) {
            html.append("<p>").append(TextUtils.htmlEncode(getString(R.string.word_detail_related)));
            for (int i = 0; i < related.length(); i++) {
                String uwid = JSONObject.quote(related.optString(i));
                html.append(" <a href=\"javascript:void(0)\" onclick=\"")
                        .append(TextUtils.htmlEncode("telleto.detailJump(JSON.stringify({uwid:" + uwid + "}))"))
                        .append("\">").append(TextUtils.htmlEncode(related.optString(i))).append("</a>");
            }
            html.append("</p>");
        }
        return html.append("</body></html>").toString();
    }

    private void showTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(StringUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    /**
     * The installed dictionary carries no word lists (LocalDictSearch has no study trees), so the
     * list shows its title only, with the empty-list text.
     */
    private void showWordList(Bundle bundle) {
        showTitle(bundle == null ? null : bundle.getString("extra_title"));
        dictWebView.setWebViewVisibility(View.GONE);
        contentView.setText(R.string.word_list_empty);
    }

    /**
     * A search from the page shows the word here.
     */
    @Override
    public void search(String text, boolean fromInput) {
        showWord(text, null);
    }

    @Override
    public void query(String query) {
        showWord(query, null);
    }

    // The entry pages ask for none of the following.

    @Override
    public void sendSoundAuth(String jsonObject) {
    }

    @Override
    public void addScb2(String uwid) {
    }

    @Override
    public void showStroke(WordStroke word) {
    }

    @Override
    public void onSearchResult(String condition, boolean isJump) {
    }

    @Override
    public void onLoadComplete() {
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onBack() {
    }

    @Override
    public void onClose() {
    }
}
