/*
 * Runs reminders on each broadcast, but only while NetworkState reports a network. Each reminder
 * type is gated twice: by a ChannelInfo capability check and by the user's notification setting in
 * UserSettings. A system notification is posted only when ActivityTracker reports no top activity;
 * otherwise nothing is shown. Before it counts due items, the review path updates its timing state
 * in UserSettings.
 */
package cn.telleto.android.digitize.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import cn.telleto.android.digitize.app.DigitizeApplication;

import com.welderex.framework.api.WelderexAppAccountApi;

import welderex.hub.ActivityTracker;
import welderex.hub.ChannelInfo;
import welderex.hub.Logger;
import welderex.hub.MemoDao;
import welderex.hub.NetworkState;
import welderex.hub.ReminderNotifier;
import welderex.hub.StringUtils;
import welderex.hub.UserSettings;

public class RemindReceiver extends BroadcastReceiver {
    private static final String TAG = RemindReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if(!NetworkState.isAvailable()){
            return;
        }

        Logger.debug(TAG, "onReceive");

        if (ChannelInfo.supportsReviewPlan()) {
            Logger.debug(TAG, "开始提醒复习计划");
            showReviewReminder();
        }

        if (ChannelInfo.supportsCourse()) {
            Logger.debug(TAG, "开始提醒课程学习");
            showCourseReminder();
        }
    }

    private void showCourseReminder() {
        if (UserSettings.getInstance().isLessonNotifyEnabled()) {
            Activity activity = ActivityTracker.getInstance().getTopActivity();
            if (activity == null) {
                ReminderNotifier.showCourseNotification(DigitizeApplication.getInstance().getApplicationContext());
            }
        }
    }

    private void showReviewReminder() {
        if (UserSettings.getInstance().isReviewNotifyEnabled()) {
            final UserSettings settings = UserSettings.getInstance();
            // Records the time since boot at each review check; unlike currentTimeMillis, it does
            // not move when the wall clock is changed.
            settings.setLastElapsedTime(SystemClock.elapsedRealtime());

            long now = System.currentTimeMillis();
            // A next-review time already in the past is moved up to now, so it never lags behind
            // the current time; a future time is kept.
            if (settings.getNextReviewTime() < now) {
                settings.setNextReviewTime(now);
            }

            // The count is for the logged-in user and the default dictionary; zero or less posts
            // nothing.
            int needReviewConut = MemoDao.countDueReviews(WelderexAppAccountApi.Companion.getCurrentLoginUserUid(), StringUtils.getDefaultDictCode());
            if (needReviewConut > 0) {
                Activity activity = ActivityTracker.getInstance().getTopActivity();
                if (activity == null) {
                    ReminderNotifier.showReviewNotification(needReviewConut, DigitizeApplication.getInstance().getApplicationContext());
                }
            }
        }
    }
}
