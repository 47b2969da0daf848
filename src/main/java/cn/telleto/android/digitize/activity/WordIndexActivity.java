package cn.telleto.android.digitize.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.telleto.android.digitize.dictionary.LocalDictSearch;
import cn.telleto.android.digitize.sw_scjscd_10033.R;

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
        // An empty type (no supported types) is passed on to the search as it is, which finds no
        // dictionary of that type.
        type = getIntent().getStringExtra("extra_type");
        searchLetter(String.valueOf(LETTERS.charAt(0)));
    }

    /**
     * The words of the shipped dictionary of this type that start with letter.
     */
    private void searchLetter(String letter) {
        wordAdapter.clear();
        List<String> words = LocalDictSearch.getInstance().searchByPrefix(type, letter);
        if (words == null) {
            emptyView.setText(R.string.word_index_unavailable);
            emptyView.setVisibility(View.VISIBLE);
        } else if (words.isEmpty()) {
            emptyView.setText(getString(R.string.word_index_no_words, letter));
            emptyView.setVisibility(View.VISIBLE);
        } else {
            wordAdapter.addAll(words);
            emptyView.setVisibility(View.GONE);
        }
    }
}
