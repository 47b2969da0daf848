/*
 * Shows and edits the review reminder settings with the same flow as the lesson reminder screen,
 * but it reads and writes the review keys in UserSettings. The on/off flag is loaded once in
 * onCreate and toggled by the switch. Each toggle saves the flag and redraws the time row, which
 * is hidden while reminders are off. The time row opens a SettingNumDialog. A confirmed time is
 * saved, NotifyScheduler is called and the row is redrawn.
 */
package cn.telleto.android.digitize.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.telleto.android.digitize.setting.SlipButton;
import cn.telleto.android.digitize.sw_scjscd_10033.R;
import cn.telleto.android.digitize.view.SettingNumDialog;

import welderex.hub.AppDialogManager;
import welderex.hub.NotifyScheduler;
import welderex.hub.UserSettings;

/**
 * 复习提醒设置
 */
public class SettingReviewNotifyActivity extends NavbarActivity {

    private SlipButton notifySwitch;
    private View timeView;
    private TextView timeTextView;
    private SettingNumDialog numDialog;
    private ReviewNotifyClickListener clickListener;
    /**
     * Mirror of the stored review flag; it decides whether the time row is visible.
     */
    private boolean enabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_review_notify);
        // Created before initViews so initNavbar registers a non-null title listener.
        clickListener = new ReviewNotifyClickListener();
        this.enabled = UserSettings.getInstance().isReviewNotifyEnabled();
        initViews();
        // Attached after initViews, which is where timeView is looked up; earlier it would still
        // be null.
        timeView.setOnClickListener(clickListener);
        numDialog = new SettingNumDialog(SettingReviewNotifyActivity.this, R.style.MyDialog);
        numDialog.setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onDestroy() {
        // Dismissing a showing dialog here keeps its window from outliving the activity.
        if (null != numDialog && numDialog.isShowing()) {
            numDialog.dismiss();
        }
        numDialog = null;
        super.onDestroy();
    }

    private void initViews() {
        this.initNavbar();
        this.notifySwitch = (SlipButton) findViewById(R.id.open_notify);
        this.timeView = findViewById(R.id.notify_time_view);
        this.timeTextView = (TextView) findViewById(R.id.notify_time_text_view);
        this.notifySwitch.setChecked(this.enabled);
        this.notifySwitch.setOnChangedListener(new SlipButton.OnChangedListener() {
            @Override
            public void OnChanged(boolean CheckState) {
                // The flag is toggled instead of reading CheckState; this relies on the switch
                // having been set from the same flag.
                enabled = !enabled;
                UserSettings.getInstance().setReviewNotifyEnabled(enabled);
                refreshTimeView();
            }

        });
        // Brings the row in line with the stored flag and time on first display.
        refreshTimeView();
    }

    private void initNavbar() {
        this.setTitleClickListener(this.clickListener);
        this.setNavbarTitleRes(R.string.setting_notify_study);
    }

    private void showTimeDialog() {
        numDialog.show();
        String time = UserSettings.getInstance().getReviewNotifyTime();
        numDialog.setTime(time);
        // Each opening installs a fresh listener, replacing the one from the previous opening.
        numDialog.setOnNumSetListener(new SettingNumDialog.OnNumSetListener() {
            @Override
            public void onError() {
                AppDialogManager.getInstance().showToast(getApplicationContext(), R.string.erro_setting, 1000);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onConfirm(String time) {
                // Save first, then schedule, so the scheduler is called with the new time already
                // stored.
                UserSettings.getInstance().setReviewNotifyTime(time);
                NotifyScheduler.schedule(SettingReviewNotifyActivity.this);
                refreshTimeView();
            }

        });
    }

    private void refreshTimeView() {
        String dateStr = UserSettings.getInstance().getReviewNotifyTime();
        this.timeTextView.setText(dateStr);
        // Only visibility follows the flag; the text is set either way.
        if (this.enabled) {
            this.timeView.setVisibility(View.VISIBLE);
        } else {
            this.timeView.setVisibility(View.GONE);
        }
    }

    class ReviewNotifyClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.title_view:
                    finish();
                    break;
                case R.id.notify_time_view:
                    showTimeDialog();
                    break;
            }
        }
    }
}
