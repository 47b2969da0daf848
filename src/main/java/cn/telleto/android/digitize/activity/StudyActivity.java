/*
 * Hosts a study package screen whose content fragment depends on a mode passed in the intent.
 * Normal mode shows a StudyFragment built from the package id and its list of offline word banks.
 * Lesson mode shows a SubLessonFragment built from the id alone. The navbar shows the package name
 * and, in normal mode outside the educational free build, a download button that opens the lesson
 * download page for the package's first child. A local broadcast receiver is registered for the
 * activity's whole life. It refreshes the study fragment and the download badge as download events
 * arrive, and it is unregistered in onDestroy.
 */
package cn.telleto.android.digitize.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.telleto.android.digitize.dictionary.LocalDictSearch;
import cn.telleto.android.digitize.downloadnew.OffLineCiku;
import cn.telleto.android.digitize.fragment.StudyFragment;
import cn.telleto.android.digitize.fragment.SubLessonFragment;
import cn.telleto.android.digitize.sw_scjscd_10033.R;

import com.welderex.account.api.WelderexAccountModuleApi;
import com.welderex.framework.api.WelderexAppEnvApi;

import welderex.hub.CikuDownloadManager;
import welderex.hub.StringUtils;
import welderex.hub.StudyEntity;

import java.util.ArrayList;

public class StudyActivity extends NavbarActivity {

    private static final String TAG = "StudyActivity";
    public static final int REQUEST_CODE = 291;
    public static final String EXTRA_STUDY_ID = "extra_study_id";
    public static final String EXTRA_STUDY_NAME = "extra_study_name";
    public static final String EXTRA_STUDY_CIKU = "extra_study_ciku";
    /**
     * The extra holds one of the two EXTRA_MODE values below; a missing or empty value is treated
     * as normal.
     */
    public static final String EXTRA_STUDY_MODE = "extra_study_mode";

    public static final String EXTRA_MODE_NORMAL = "extra_mode_normal";
    public static final String EXTRA_MODE_LESSON = "extra_mode_lesson";


    private String studyId;
    private String studyName;
    private ArrayList<OffLineCiku> cikuList;
    private String studyMode;
    private StudyFragment studyFragment;
    private SubLessonFragment subLessonFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study);

        this.studyId = getIntent().getStringExtra(EXTRA_STUDY_ID);
        this.studyName = getIntent().getStringExtra(EXTRA_STUDY_NAME);
        // Unchecked cast of the serialized extra; the list is null when the extra was not
        // supplied.
        this.cikuList = (ArrayList<OffLineCiku>) getIntent().getSerializableExtra(EXTRA_STUDY_CIKU);
        this.studyMode = getIntent().getStringExtra(EXTRA_STUDY_MODE);

        if (StringUtils.isEmpty(studyMode)) {
            studyMode = EXTRA_MODE_NORMAL;
        }

        // A mode that matches neither value adds no fragment, which leaves both fragment fields
        // null.
        if (studyMode.equals(EXTRA_MODE_NORMAL)) {
            studyFragment = createStudyFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, studyFragment).commit();
        } else if (studyMode.equals(EXTRA_MODE_LESSON)) {
            subLessonFragment = createSubLessonFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, subLessonFragment).commit();
        }
        // Runs after the fragment transaction is queued; it only touches the navbar, not the
        // fragment.
        initViews();

        downloadReceiver = new DownloadReceiver();
        IntentFilter filter = new IntentFilter();
        // The filter needs both this action and data with the package scheme, so a broadcast
        // without such data does not reach the receiver.
        filter.addAction("cn.dict.android.pro.download_ciku");
        filter.addDataScheme("package");
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Nulling after unregistering means a second pass through here does not unregister again.
        if (downloadReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshOnResume();
    }

    private void initViews() {
        setNavbarTitle(this.studyName);

        // The download button appears only outside lesson mode and outside the educational free
        // build.
        if (!studyMode.equals(EXTRA_MODE_LESSON) && !WelderexAppEnvApi.Companion.isEducationalDevicesFreeApp()) {
            setRightButtonText(R.string.lesson_to_download);
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 跳转至课程下载，传入课程包id及其第一个子项的id
                    StudyEntity studyEntityById = LocalDictSearch.getInstance().searchStudyEntityById(studyId);
                    // Nothing happens when the package is not found locally or has no children to
                    // pass as the starting item.
                    if (studyEntityById == null || studyEntityById.getChildren() == null
                            || studyEntityById.getChildren().isEmpty()) {
                        return;
                    }
                    Intent intent = new Intent(StudyActivity.this, LessonDownLoadActivity.class);
                    intent.putExtra("extra_parent_id", studyId);
                    // The study entity was found above and has at least one child.
                    intent.putExtra("extra_id", studyEntityById.getChildren().get(0).getId());
                    startActivity(intent);
                }
            });
        }
        setTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        refreshBadge();
    }


    /**
     * Declared here but set in onCreate; it is non-null only between registration and onDestroy.
     */
    private DownloadReceiver downloadReceiver = null;

    private class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The value defaults to -1 when the extra is missing, which matches no case, so only
            // the badge is refreshed.
            int action = intent.getIntExtra("download_action_stat", -1);
            switch (action) {
                case 1:
                case 4:
                    // studyFragment is null in lesson mode, so these events then only refresh the
                    // badge.
                    if (studyFragment != null) {
                        studyFragment.refreshData();
                    }
                    break;
                case 11:
                    WelderexAccountModuleApi.Companion.checkAccountStatus(StudyActivity.this);
                    break;
            }
            // Runs after every broadcast, whatever the action value.
            refreshBadge();
        }
    }

    private void refreshBadge() {
        int downloadCount = CikuDownloadManager.getInstance().getTaskCount();
        // Example: three queued tasks show "3"; zero hides the badge instead of showing "0".
        if (downloadCount > 0) {
            setBadgeText(String.valueOf(downloadCount));
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }

    private StudyFragment createStudyFragment() {
        return StudyFragment.newInstance(studyId, cikuList);
    }

    private SubLessonFragment createSubLessonFragment() {
        return SubLessonFragment.newInstance(studyId);
    }


}
