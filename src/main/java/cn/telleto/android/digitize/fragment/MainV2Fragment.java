package cn.telleto.android.digitize.fragment;

import cn.telleto.android.digitize.sw_scjscd_10033.R;

/**
 * Dictionary home, version 2 (home type "2"): search box and the voice, camera and index
 * shortcuts.
 */
public class MainV2Fragment extends BaseMainFragment {

    public static MainV2Fragment newInstance() {
        return new MainV2Fragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_main_dict;
    }
}
