package cn.telleto.android.digitize.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import cn.telleto.android.digitize.dictionary.LocalDictSearch;
import cn.telleto.android.digitize.sw_scjscd_10033.R;

import welderex.hub.SearchItem;
import welderex.hub.StringUtils;

/**
 * 词详情. Opened by the BaseActivity open* methods. With extra_mode false it shows the word that
 * the local dictionary finds for the key: extra_auto_uwid, else extra_search_text, else
 * extra_lesson_key. In lesson mode (extra_lesson_mode) the title is the lesson name, which the
 * caller passes in extra_lesson_key. extra_show_search_title adds a search box for the next word.
 * With extra_mode true it is the word list named in extra_bundle's extra_title.
 */
public class WordDetailActivity extends BaseActivity {

    private EditText searchEdit;
    private TextView titleView;
    private TextView contentView;

    @Override
    public int getLayoutId() {
        return R.layout.activity_word_detail;
    }

    @Override
    public void initView() {
        searchEdit = findViewById(R.id.word_detail_search);
        titleView = findViewById(R.id.word_detail_title);
        contentView = findViewById(R.id.word_detail_text);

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
     * The title shows only when given. An empty key shows the not-found text; a key the
     * dictionary lacks shows it with the key.
     */
    private void showWord(String key, String title) {
        showTitle(title);
        SearchItem item = StringUtils.isEmpty(key) ? null : LocalDictSearch.getInstance().searchByKey(key);
        if (item != null && !StringUtils.isEmpty(item.getText())) {
            contentView.setText(item.getText());
        } else if (StringUtils.isEmpty(key)) {
            contentView.setText(R.string.home_no_word);
        } else {
            contentView.setText(getString(R.string.word_detail_not_found, key));
        }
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
        contentView.setText(R.string.word_list_empty);
    }
}
