package cn.telleto.android.digitize.fragment;

import cn.telleto.android.digitize.sw_scjscd_10033.R;

/**
 * Course home, version 5 (home type "5"): search box and dictionary features. The mode passed in
 * ("kc" for the courses) is reported to the host when the view is built.
 */
public class MainV5Fragment extends BaseMainFragment {

    // Extras of the question and lesson screens opened from the course home.
    public static final String EXTRA_TEXT = "extra_text";
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_ID = "extra_id";
    public static final String EXTRA_TYPE = "extra_type";
    public static final String EXTRA_LESSON_NAME = "extra_lesson_name";
    public static final String EXTRA_LESSON_ID = "extra_lesson_id";
    public static final String EXTRA_LESSON_MODE = "extra_lesson_mode";
    public static final String EXTRA_LESSON_TYPE = "extra_lesson_type";

    public static MainV5Fragment newInstance(String mode) {
        return withMode(new MainV5Fragment(), mode);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_main_course;
    }
}
