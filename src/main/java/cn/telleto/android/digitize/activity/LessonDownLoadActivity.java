/*
 * Builds the download screen on the title bar base: onCreate sets the study layout, titles it and
 * places a SubLessonFragment for the parent id, and onResume refreshes the account and shows the
 * running or waiting download count in the badge.
 */
package cn.telleto.android.digitize.activity;

import android.os.Bundle;
import android.view.View;

import cn.telleto.android.digitize.fragment.SubLessonFragment;
import cn.telleto.android.digitize.sw_scjscd_10033.R;

import welderex.hub.CikuDownloadManager;

/**
 * Download page of a lesson package: the lessons under extra_parent_id (extra_id is the first of
 * them) and, in the badge, how many downloads run or wait.
 */
public class LessonDownLoadActivity extends NavbarActivity {

    public static final String EXTRA_PARENT_ID = "extra_parent_id";
    public static final String EXTRA_ID = "extra_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come first: it runs NavbarActivity.onContentChanged, which finds the
        // title view that setNavbarTitle and setTitleClickListener write to.
        setContentView(R.layout.activity_study);
        setNavbarTitle(getString(R.string.lesson_to_download));
        setTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, SubLessonFragment.newInstance(getIntent().getStringExtra(EXTRA_PARENT_ID)))
                .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshOnResume();
        // The count is read on each resume, so downloads started or ended on another screen show
        // here; at zero the badge is hidden, since setBadgeText always makes it visible.
        int count = CikuDownloadManager.getInstance().getTaskCount();
        if (count > 0) {
            setBadgeText(String.valueOf(count));
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }
}
