package cn.telleto.android.digitize.fragment;

import android.os.Bundle;

import cn.telleto.android.digitize.sw_scjscd_10033.R;

/**
 * Course home, version 6 (home type "6"): search box and dictionary features. The mode passed in
 * ("kc" for the courses) is reported to the host when the view is built.
 */
public class MainV6Fragment extends BaseMainFragment {

    public static MainV6Fragment newInstance(String mode) {
        MainV6Fragment fragment = new MainV6Fragment();
        Bundle args = new Bundle();
        args.putString(ARG_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_main_course;
    }
}
