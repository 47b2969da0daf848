package cn.telleto.android.digitize.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.telleto.android.digitize.sw_scjscd_10033.R;

import com.welderex.ciku.search.SearchStatus;
import com.welderex.ciku.search.SearchType;

import welderex.hub.LexiconSearch;
import welderex.hub.SearchItem;
import welderex.hub.SearchResult;
import welderex.hub.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 字母索引. Lists the words of the dictionary named by extra_type (an abc search type, see
 * DictConfig) that start with the chosen letter; a word opens in the word detail screen.
 */
public class WordIndexActivity extends BaseActivity {

    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private String type;
    private TextView emptyView;
    private ArrayAdapter<String> wordAdapter;
    /**
     * The letter last asked for; an older search that ends later is dropped.
     */
    private String currentLetter;

    @Override
    public int getLayoutId() {
        return R.layout.activity_word_index;
    }

    @Override
    public void initView() {
        emptyView = findViewById(R.id.word_index_empty);

        final List<String> letters = new ArrayList<>();
        for (int i = 0; i < LETTERS.length(); i++) {
            letters.add(String.valueOf(LETTERS.charAt(i)));
        }
        GridView letterGrid = findViewById(R.id.word_index_letters);
        letterGrid.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, letters));
        letterGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                searchLetter(letters.get(position));
            }
        });

        wordAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView wordList = findViewById(R.id.word_index_list);
        wordList.setAdapter(wordAdapter);
        wordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openWordDetailNoBar(wordAdapter.getItem(position), false);
            }
        });
    }

    @Override
    public void initData() {
        // An empty type (no supported types) is passed on to the search as it is.
        type = getIntent().getStringExtra("extra_type");
        searchLetter(String.valueOf(LETTERS.charAt(0)));
    }

    /**
     * The prefix search runs on a new thread; the list is filled on the main thread.
     */
    private void searchLetter(final String letter) {
        currentLetter = letter;
        wordAdapter.clear();
        emptyView.setText(R.string.word_index_loading);
        emptyView.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                final SearchResult result = LexiconSearch.INSTANCE.search(SearchType.EN_PREFIX, letter, type, null);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing() && !isDestroyed() && letter.equals(currentLetter)) {
                            showWords(letter, result);
                        }
                    }
                });
            }
        }).start();
    }

    private void showWords(String letter, SearchResult result) {
        List<String> words = new ArrayList<>();
        for (SearchItem item : result.getItems()) {
            if (!StringUtils.isEmpty(item.getText())) {
                words.add(item.getText());
            }
        }
        wordAdapter.addAll(words);

        if (!words.isEmpty()) {
            emptyView.setVisibility(View.GONE);
        } else if (result.getStatus() == SearchStatus.OK || result.getStatus() == SearchStatus.TRUNCATED) {
            emptyView.setText(getString(R.string.word_index_no_words, letter));
        } else {
            emptyView.setText(R.string.word_index_unavailable);
        }
    }
}
