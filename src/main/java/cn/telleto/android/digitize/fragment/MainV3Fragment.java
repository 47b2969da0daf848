package cn.telleto.android.digitize.fragment;

import cn.telleto.android.digitize.sw_scjscd_10033.R;

/**
 * Dictionary home, version 3 (home type "3"): search box and the voice, camera and index
 * shortcuts.
 */
public class MainV3Fragment extends BaseMainFragment {

    public static MainV3Fragment newInstance() {
        return new MainV3Fragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_main_dict;
    }
}
