package cn.telleto.android.digitize.fragment;

import cn.telleto.android.digitize.sw_scjscd_10033.R;

/**
 * Course home, the designed version (home type "99"): search box and dictionary features. The mode passed in
 * ("kc" for the courses) is reported to the host when the view is built.
 */
public class MainDesignFragment extends BaseMainFragment {

    public static MainDesignFragment newInstance(String mode) {
        return withMode(new MainDesignFragment(), mode);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_main_course;
    }
}
