package cn.telleto.android.digitize.activity;

import android.Manifest;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import cn.telleto.android.digitize.dictionary.LocalDictSearch;
import cn.telleto.android.digitize.sw_scjscd_10033.R;

import com.welderex.framework.api.WelderexAppPermissionApi;

import welderex.hub.AppDialogManager;
import welderex.hub.DictConfig;
import welderex.hub.StringUtils;
import welderex.hub.UserSettings;

import kotlin.Unit;

import java.util.List;

/**
 * 词典功能. The dictionary functions for the homes that show none of their own (the course homes):
 * word search, the alphabetical index and the camera lookup, each working as on the dictionary home.
 */
public class DictFeatureActivity extends BaseActivity {

    private EditText searchEdit;

    @Override
    public int getLayoutId() {
        return R.layout.activity_dict_feature;
    }

    @Override
    public void initView() {
        searchEdit = findViewById(R.id.dict_feature_search_edit);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchInput();
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.dict_feature_search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput();
            }
        });
        findViewById(R.id.dict_feature_index).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWordIndex();
            }
        });
        findViewById(R.id.dict_feature_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same request code as the home's camera button.
                WelderexAppPermissionApi.Companion.doSomethingWithCheckPermissionInActivity(
                        DictFeatureActivity.this,
                        Manifest.permission.CAMERA,
                        1003,
                        () -> openCamera(),
                        null
                );
            }
        });
    }

    /**
     * As the home's search: an empty key opens the detail screen without a lookup, a key the local
     * dictionary lacks shows a toast.
     */
    private void searchInput() {
        String key = searchEdit.getText().toString().trim();
        if (!StringUtils.isEmpty(key) && LocalDictSearch.getInstance().searchByKey(key) == null) {
            AppDialogManager.getInstance().showToast(this, R.string.home_no_word, 1000);
            return;
        }
        openWordDetailNoBar(key, false);
    }

    /**
     * As the home's index button: the saved type, else the first supported one, which is then
     * saved.
     */
    private void openWordIndex() {
        String type = UserSettings.getInstance().getAbcSearchType();
        if (StringUtils.isEmpty(type)) {
            List<String> supportedAbcSearchTypeList = DictConfig.getSupportedAbcSearchTypes();
            if (!StringUtils.isListEmpty(supportedAbcSearchTypeList)) {
                type = supportedAbcSearchTypeList.get(0);
                UserSettings.getInstance().setAbcSearchType(type);
            }
        }
        Intent intent = new Intent();
        intent.setClass(this, WordIndexActivity.class);
        intent.putExtra("extra_type", type);
        startActivity(intent);
    }

    private Unit openCamera() {
        Intent intent = new Intent();
        intent.setClass(this, CameraTessActivity.class);
        startActivity(intent);
        return Unit.INSTANCE;
    }

    @Override
    public void initData() {
    }
}
