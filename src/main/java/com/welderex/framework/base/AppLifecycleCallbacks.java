/*
 * Application-wide activity lifecycle hook. It forwards events to AppLauncher, keeps the
 * application's activity stack keyed by local class name, and logs each step unless the activity
 * implements LogExcludedActivity. After framework initialization, creating an activity whose
 * simple name contains main, home or word (ignoring case) runs a risk check, as does any creation
 * RiskDetector asks for. On resume it cancels the delayed AppCloseWorker task and may run a stored
 * callback. currentActivity and resumeCallback are plain fields set from outside.
 */
package com.welderex.framework.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.welderex.framework.api.WelderexAppThreadApi;
import com.welderex.framework.repo.worker.AppCloseWorker;
import com.welderex.log.api.WelderexLogApi;

import welderex.hub.AppLauncher;
import welderex.hub.LogExcludedActivity;
import welderex.hub.RiskDetector;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AppLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * Compared against the resumed activity in onActivityResumed. Within this class only
     * setCurrentActivity changes it; the resume event updates the application's record, not this
     * field.
     */
    @Nullable
    private Activity currentActivity = null;

    /**
     * Runs on resume only after framework initialization and only when currentActivity is that
     * same activity. It is not cleared after running, so it fires on every matching resume.
     */
    @Nullable
    private Function0<Unit> resumeCallback = null;

    @Override
    public void onActivityCreated(@NotNull Activity activity, @Nullable Bundle savedInstanceState) {
        AppLauncher.INSTANCE.registerActivity(activity);

        // 记录页面创建
        String simpleName = activity.getClass().getSimpleName();
        Map<String, Activity> activityStack = AppBaseApplication.Companion.getApplication().getActivityStack();
        String localClassName = activity.getLocalClassName();
        // Keyed by local class name, so a second instance of the same class replaces the first
        // entry, and destroying either instance removes the shared key.
        activityStack.put(localClassName, activity);

        // 例外 Activity 不输出生命周期日志
        if (activity instanceof LogExcludedActivity) return;

        // Reached only for activities that are not LogExcludedActivity, so those skip both this
        // log and the risk check below, though they are still registered and stacked above.
        WelderexLogApi.INSTANCE.nLog("[LIFECYCLE]=" + simpleName + " --> onActivityCreated()");

        // 框架初始化后，在主页面或需要时检测运行环境
        if (AppBaseApplication.Companion.getAppFrameworkInitialized()) {
            // Case-insensitive substring match: for example, HomeActivity or WordListActivity
            // counts as a root page.
            boolean isRootActivity = StringsKt.contains(simpleName, "main", true)
                    || StringsKt.contains(simpleName, "home", true)
                    || StringsKt.contains(simpleName, "word", true);

            if (isRootActivity || RiskDetector.INSTANCE.shouldRunCheck()) {
                WelderexLogApi.INSTANCE.nLog("[PD] detectRuntimeEnvironment() in " + simpleName);
                RiskDetector.INSTANCE.detectRisk(false);
            }
        }
    }

    @Override
    public void onActivityStarted(@NotNull Activity activity) {
        if (activity instanceof LogExcludedActivity) return;
        WelderexLogApi.INSTANCE.nLog("[LIFECYCLE]=" + activity.getClass().getSimpleName() + " --> onActivityStarted()");
    }

    @Override
    public void onActivityResumed(@NotNull Activity activity) {
        // AppLauncher is told first, and the application's current activity is updated before the
        // exclusion check, so excluded activities still become current.
        AppLauncher.INSTANCE.onActivityResumed(activity);

        // 记录当前 Activity
        AppBaseApplication.Companion.getApplication().setCurrentActivity(activity);

        if (activity instanceof LogExcludedActivity) return;

        WelderexLogApi.INSTANCE.nLog("[LIFECYCLE]=" + activity.getClass().getSimpleName() + " --> onActivityResumed()");

        if (!AppBaseApplication.Companion.getAppFrameworkInitialized()) return;

        // Each resume after initialization cancels any delayed unique task queued for
        // AppCloseWorker.
        WelderexAppThreadApi.Companion.cancelDelayUniqueTask(AppCloseWorker.class);

        Function0<Unit> resume = resumeCallback;
        if (resume != null) {
            if (Intrinsics.areEqual(currentActivity, activity)) {
                resume.invoke();
            }
        }
    }

    @Override
    public void onActivityPaused(@NotNull Activity activity) {
        AppLauncher.INSTANCE.onActivityDestroyed(activity);

        if (activity instanceof LogExcludedActivity) return;
        WelderexLogApi.INSTANCE.nLog("[LIFECYCLE]=" + activity.getClass().getSimpleName() + " --> onActivityPaused()");
    }

    @Override
    public void onActivityStopped(@NotNull Activity activity) {
        // Pending AppLauncher work for the activity is cancelled on stop and again on destroy.
        AppLauncher.INSTANCE.cancelPendingFor(activity);

        if (activity instanceof LogExcludedActivity) return;
        WelderexLogApi.INSTANCE.nLog("[LIFECYCLE]=" + activity.getClass().getSimpleName() + " --> onActivityStopped() isChangingConfigurations=" + activity.isChangingConfigurations());
    }

    @Override
    public void onActivitySaveInstanceState(@NotNull Activity activity, @NotNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NotNull Activity activity) {
        AppLauncher.INSTANCE.cancelPendingFor(activity);

        // Removes by local class name, the same key used in onActivityCreated.
        AppBaseApplication.Companion.getApplication().getActivityStack().remove(activity.getLocalClassName());

        if (activity instanceof LogExcludedActivity) return;
        WelderexLogApi.INSTANCE.nLog("[LIFECYCLE]=" + activity.getClass().getSimpleName() + " --> onActivityDestroyed()");
    }

    @Nullable
    public final Activity getCurrentActivity() {
        return currentActivity;
    }

    @Nullable
    public final Function0<Unit> getResumeCallback() {
        return resumeCallback;
    }

    public final void setCurrentActivity(@Nullable Activity activity) {
        currentActivity = activity;
    }

    public final void setResumeCallback(@Nullable Function0<Unit> callback) {
        resumeCallback = callback;
    }

}
