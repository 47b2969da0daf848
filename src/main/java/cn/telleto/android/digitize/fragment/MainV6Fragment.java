package cn.telleto.android.digitize.fragment;

import cn.telleto.android.digitize.sw_scjscd_10033.R;

/**
 * Course home, version 6 (home type "6"): search box and dictionary features. The mode passed in
 * ("kc" for the courses) is reported to the host when the view is built.
 */
public class MainV6Fragment extends BaseMainFragment {

    public static MainV6Fragment newInstance(String mode) {
        return withMode(new MainV6Fragment(), mode);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_main_course;
    }
}
