package cn.telleto.android.digitize.fragment;

import cn.telleto.android.digitize.sw_scjscd_10033.R;

/**
 * Dictionary home, version 1 (home type "1"): search box and the voice, camera and index
 * shortcuts.
 */
public class MainV1Fragment extends BaseMainFragment {

    public static MainV1Fragment newInstance() {
        return new MainV1Fragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_main_dict;
    }
}
