/*
 * Starts an activity for an intent and reports the outcome as an AppExternalLaunchResult to an
 * optional callback. All three public entry points call launchExternal, which first moves itself
 * onto the main thread. It then returns UNAVAILABLE when NetworkState reports no network, and
 * FAILED when the intent resolves to no activity. A target in this app's package, started from an
 * Activity, is launched at once; any other target goes, with its app label, to AppLauncher, which
 * starts it through startActivityOrResult and reports back through notifyResult.
 */
package welderex.hub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;

import com.welderex.framework.repo.system.AppExternalLaunchResult;

import kotlin.Unit;

public final class ExternalAppLauncher2 {
    private ExternalAppLauncher2() {}

    /**
     * 启动外部应用结果回调。
     */
    public interface ResultCallback {
        void onResult(AppExternalLaunchResult result);
    }

    /**
     * Passes no callback, so the outcome is never reported to the caller.
     */
    public static void launch(final Context context, final Intent intent) {
        launchExternal(context, intent, null, null);
    }

    /**
     * 带结果回调的外部应用启动。
     */
    public static void launchWithCallback(final Context context,
                                          final Intent intent,
                                          final ResultCallback callback) {
        launchExternal(context, intent, null, callback);
    }

    /**
     * 带 requestCode 的外部应用启动（startActivityForResult）。
     */
    public static void launchForResult(final Activity activity,
                                       final Intent intent,
                                       final int requestCode,
                                       final ResultCallback callback) {
        launchExternal(activity, intent, requestCode, callback);
    }

    private static void launchExternal(final Context context,
                                       final Intent originalIntent,
                                       final Integer requestCode,
                                       final ResultCallback callback) {
        // Called off the main thread, it posts the same call to the main looper and returns at
        // once. Any callback then arrives later, on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper())
                    .post(() -> launchOnMainThread(context, originalIntent, requestCode, callback));
            return;
        }

        // The network check applies to targets inside this app as well.
        if (!NetworkState.isAvailable()) {
            invokeCallback(callback, AppExternalLaunchResult.UNAVAILABLE);
            return;
        }

        final ActivityInfo info;
        // This copy, made with Intent's copy constructor, is what gets resolved and started on
        // both paths.
        final Intent intent = new Intent(originalIntent);
        try {
            // A resolution error is handled like a missing target: FAILED is reported and no start
            // is attempted.
            info = intent.resolveActivityInfo(context.getPackageManager(), 0);
        } catch (RuntimeException e) {
            invokeCallback(callback, AppExternalLaunchResult.FAILED);
            return;
        }

        if (info == null) {
            invokeCallback(callback, AppExternalLaunchResult.FAILED);
            return;
        }

        // Targets inside this app are started directly, without confirmation
        final boolean inApp = context instanceof Activity
                && info.packageName.equals(context.getPackageName());
        // A plain Context aimed at this package does not count, so that launch goes through
        // AppLauncher like one for an outside app.
        if (inApp) {
            try {
                if (requestCode == null) {
                    context.startActivity(intent);
                } else {
                    ((Activity) context).startActivityForResult(intent, requestCode);
                }
                // LAUNCHED is reported as soon as the start call returns without an exception.
                invokeCallback(callback, AppExternalLaunchResult.LAUNCHED);
            } catch (RuntimeException e) {
                invokeCallback(callback, AppExternalLaunchResult.FAILED);
            }
            return;
        }

        // No app label for system resolver / chooser activities
        String label = "";
        if (!("android".equals(info.packageName)
                || info.name.endsWith("ResolverActivity")
                || info.name.endsWith("ChooserActivity"))) {
            try {
                // If loading the label throws, it stays empty and the launch still goes ahead.
                label = info.applicationInfo.loadLabel(context.getPackageManager()).toString();
            } catch (RuntimeException ignored) {
            }
        }

        // AppLauncher asks for confirmation, passes in the Activity used to start the intent and
        // reports the outcome through notifyResult.
        AppLauncher.INSTANCE.launchExternal(
                context,
                label,
                result -> {
                    return notifyResult(callback, result);
                },
                null,
                (Activity activity) -> {
                    return startActivityOrResult(requestCode, intent, activity);
                }
        );
    }

    private static void launchOnMainThread(Context context,
                                          Intent intent,
                                          Integer requestCode,
                                          ResultCallback callback) {
        launchExternal(context, intent, requestCode, callback);
    }

    /**
     * Returns Unit because the result lambda passed to AppLauncher returns this value.
     */
    private static Unit notifyResult(ResultCallback callback,
                                     AppExternalLaunchResult result) {
        invokeCallback(callback, result);
        return Unit.INSTANCE;
    }

    /**
     * Always returns TRUE. Exceptions from startActivity are left to AppLauncher, which reports
     * them as FAILED.
     */
    private static Boolean startActivityOrResult(Integer requestCode,
                                                 Intent intent,
                                                 Activity activity) {
        if (requestCode == null) {
            activity.startActivity(intent);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
        return Boolean.TRUE;
    }

    /**
     * With a null callback, every result is dropped silently.
     */
    private static void invokeCallback(ResultCallback callback,
                                       AppExternalLaunchResult result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
