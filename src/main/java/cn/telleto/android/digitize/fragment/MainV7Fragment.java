package cn.telleto.android.digitize.fragment;

import cn.telleto.android.digitize.sw_scjscd_10033.R;

/**
 * Course home, version 7 (home type "7"): search box and dictionary features. The mode passed in
 * ("kc" for the courses) is reported to the host when the view is built.
 */
public class MainV7Fragment extends BaseMainFragment {

    public static MainV7Fragment newInstance(String mode) {
        return withMode(new MainV7Fragment(), mode);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_main_course;
    }
}
