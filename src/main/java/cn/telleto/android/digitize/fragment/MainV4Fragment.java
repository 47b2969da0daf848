package cn.telleto.android.digitize.fragment;

import cn.telleto.android.digitize.sw_scjscd_10033.R;

/**
 * Dictionary home, version 4 (home type "4"): search box and the voice, camera and index
 * shortcuts.
 */
public class MainV4Fragment extends BaseMainFragment {

    public static MainV4Fragment newInstance() {
        return new MainV4Fragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_main_dict;
    }
}
