/*
 * Opens one lesson and shows its content fragment, installing a lesson package first when one
 * exists but is not yet installed. initViews reads the intent extras through initData and sets up
 * the navbar. checkInstall then either shows the fragment at once or starts an HttpTask with the
 * activity as listener. Both the success and the error callback clear the task, close the loading
 * dialog and show the fragment. Back presses during loading and onDestroy cancel a running task.
 * Most of the fragment action callbacks are left empty here.
 */
package cn.telleto.android.digitize.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import cn.telleto.android.digitize.downloadnew.OffLineLessonInstall;
import cn.telleto.android.digitize.enumeration.HomeButtonStatus;
import cn.telleto.android.digitize.fragment.BaseMainFragment;
import cn.telleto.android.digitize.fragment.MainV5Fragment;
import cn.telleto.android.digitize.fragment.SubV5Fragment;
import cn.telleto.android.digitize.lesson.QuestionTool;
import cn.telleto.android.digitize.sw_scjscd_10033.R;

import welderex.hub.CikuDownloadManager;
import welderex.hub.DownloadManager2;
import welderex.hub.HttpResponse;
import welderex.hub.HttpResponseListener2;
import welderex.hub.HttpTask;
import welderex.hub.Logger;
import welderex.hub.StringUtils;
import welderex.hub.ViewInitializer;

/**
 * 子课程页面
 */
public class SubLessonActivity extends NavbarActivity implements ViewInitializer, BaseMainFragment.OnMainActionListener, HttpResponseListener2 {

    private static final String TAG = "SubLessonActivity";
    private String lessonId;
    private String mode;
    private BaseMainFragment contentFragment;
    /**
     * Falls back to 2 when the intent has no type extra; it is passed on to the fragment.
     */
    private int lessonType;
    private String lessonName;
    /**
     * Non-null only while the install request is running; the response, error, back key and
     * onDestroy paths all clear it.
     */
    private HttpTask installTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study);
        initViews();
        checkInstall();
    }

    private void checkInstall() {
        Logger.log(TAG, "check_isInstall");
        // Already installed, or no install package recorded, both lead straight to the content;
        // only the middle case waits for an install.
        if (QuestionTool.hasInstall(lessonId)) {
            Logger.log(TAG, "hasInstall");
            showFragment();
        } else if (!StringUtils.isEmpty(OffLineLessonInstall.getInstallPackage(lessonId))) {
            Logger.log(TAG, "正在安装免费包");
            showLoading(getString(R.string.question_loading));
            // The task receives the lesson id and name, and this activity gets its completion
            // callbacks.
            installTask = new HttpTask(32773, new Object[]{lessonId, lessonName}, this);
            installTask.startTask();
        } else {
            showFragment();
        }
    }

    private void showFragment() {
        contentFragment = createFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, contentFragment).commitAllowingStateLoss();
    }

    @Override
    public void onContentShown() {

    }

    @Override
    public void onContentReload() {

    }

    @Override
    public void onModeChanged(String mode) {

    }

    @Override
    public void refreshDownloadBadge() {
        // When there are no packages the badge is left as it was, not hidden.
        if (DownloadManager2.getPackageCount() > 0) {
            int downloadCount = CikuDownloadManager.getInstance().getTaskCount();
            if (downloadCount > 0) {
                setBadgeText(String.valueOf(downloadCount));
            } else {
                badgeView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void initData() {
        this.lessonName = getIntent().getStringExtra(MainV5Fragment.EXTRA_LESSON_NAME);
        this.lessonId = getIntent().getStringExtra(MainV5Fragment.EXTRA_LESSON_ID);
        this.mode = getIntent().getStringExtra(MainV5Fragment.EXTRA_LESSON_MODE);
        this.lessonType = getIntent().getIntExtra(MainV5Fragment.EXTRA_LESSON_TYPE, 2);
    }

    @Override
    public void initViews() {
        this.initData();
        // With a missing id or name the title and buttons stay unset, but onCreate still goes on
        // to checkInstall.
        if (StringUtils.isEmpty(this.lessonId) || StringUtils.isEmpty(this.lessonName)) {
            return;
        }
        this.setNavbarTitle(this.lessonName);
        // The download button is offered only when DownloadManager2 reports at least one package.
        if (DownloadManager2.getPackageCount() > 0) {
            setRightButtonText(R.string.lesson_to_download);
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(SubLessonActivity.this, LessonDownLoadActivity.class);
                    intent.putExtra("extra_parent_id", lessonId);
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
    }

    @Override
    public void onContentHidden() {

    }

    @Override
    public void initBaseView(View contentView) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshOnResume();
        refreshDownloadBadge();
    }

    @Override
    protected void onDestroy() {
        // Cancels an unfinished install so its callbacks do not run after the activity is gone.
        if (installTask != null) {
            installTask.cancelTask();
            installTask = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While loading is shown the back key is always consumed; the dialog closes only when a
        // task was running to cancel.
        if (keyCode == KeyEvent.KEYCODE_BACK && isLoadingShowing()) {
            if (installTask != null) {
                installTask.cancelTask();
                installTask = null;
                dismissLoading();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onHomeButtonStatusChanged(HomeButtonStatus status) {

    }

    private SubV5Fragment createFragment() {
        return SubV5Fragment.newInstance(lessonId, lessonType);
    }

    @Override
    public void OnHttpError(int requestId) {
        // Cleared first so the back key and onDestroy do not cancel a finished task.
        installTask = null;
        Logger.log(TAG, "失败");
        // On failure the dialog closes and the content shows without the package, as it does for a
        // lesson that has none.
        if (requestId == 32773) {
            dismissLoading();
            showFragment();
        }
    }

    @Override
    public void OnHttpResponse(int requestId, HttpResponse response) {
        installTask = null;
        if (requestId == 32773) {
            showFragment();
        }
        Logger.log(TAG, "安装成功");
        // The dialog is dismissed for any request id, while the fragment is shown only for the
        // install request.
        dismissLoading();
    }
}
