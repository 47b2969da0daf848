/*
 * Asks the user to confirm before handing off to another app, then reports the outcome through an
 * AppExternalLaunchResult callback. Calls made off the main thread are reposted to the main
 * looper. The host Activity comes from the given context or, failing that, the last resumed
 * Activity. Only one request is held at a time, in pendingEntry, and the callback passed to
 * ExternalLaunchGuard clears it and dismisses its dialog. Lifecycle hooks drive it:
 * onActivityResumed shows a deferred dialog, and onActivityDestroyed and cancelPendingFor end a
 * request with CANCELLED.
 */
package welderex.hub

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.welderex.framework.api.WelderexAppUiApi
import com.welderex.framework.repo.system.AppExternalLaunchResult
import java.lang.ref.WeakReference
import java.util.WeakHashMap

object AppLauncher {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Last resumed Activity. It is held weakly so a destroyed Activity is not kept alive, and
     * onActivityDestroyed clears it.
     */
    private var activityRef = WeakReference<Activity>(null)
    /**
     * Activities registered but not yet resumed. Such an Activity may host a request while not
     * current, and its dialog then waits for onActivityResumed.
     */
    private val trackedActivities = WeakHashMap<Activity, Boolean>()
    /**
     * The single request in flight. While it is non-null, every new launchExternal call reports
     * BUSY.
     */
    private var pendingEntry: PendingEntry? = null

    // Unwraps context wrappers until an Activity is found.
    private fun findActivity(context: Context): Activity? {
        var currentContext: Context? = context
        while (currentContext != null) {
            when (currentContext) {
                is Activity -> return currentContext
                is ContextWrapper -> {
                    // A wrapper whose base is itself would loop forever, so the search stops
                    // there.
                    currentContext = if (currentContext.baseContext === currentContext) {
                        null
                    } else {
                        currentContext.baseContext
                    }
                }
                else -> return null
            }
        }
        return null
    }

    /**
     * Its dialog stays null until showAction creates one. onActivityResumed relies on that null to
     * show a deferred dialog only once.
     */
    private class PendingEntry(
        val host: Activity,
        val decision: ExternalLaunchGuard,
        val showAction: () -> Unit
    ) {
        var dialog: Dialog? = null
    }

    fun launchExternal(
        fragmentOrActivityContext: Context?,
        target: String,
        onResult: (AppExternalLaunchResult) -> Unit = {},
        message: String? = null,
        launch: (Activity) -> Boolean
    ): Boolean {
        // Off the main thread this returns true before anything is checked, so the real outcome
        // arrives only through onResult.
        val mainThread = Looper.myLooper() == Looper.getMainLooper()
        if (!mainThread) {
            handler.post {
                relaunchOnMain(fragmentOrActivityContext, target, onResult, message, launch)
            }
            return true
        }

        val host = fragmentOrActivityContext?.let { findActivity(it) }
            ?: activityRef.get()
        if (host == null || host.isFinishing || host.isDestroyed) {
            onResult(AppExternalLaunchResult.UNAVAILABLE)
            return false
        }
        if (pendingEntry != null) {
            onResult(AppExternalLaunchResult.BUSY)
            return false
        }

        val hasManagedLifecycle = trackedActivities.containsKey(host)
        // An Activity that resumed once and is no longer current has left trackedActivities, so it
        // gets UNAVAILABLE.
        if (!isCurrentActivity(host) && !hasManagedLifecycle) {
            onResult(AppExternalLaunchResult.UNAVAILABLE)
            return false
        }

        // The decision callbacks refer to the entry that is created right after them.
        lateinit var entry: PendingEntry
        // The callback clears pendingEntry only if it still holds this entry, so a late callback
        // never drops a newer request.
        val decision = ExternalLaunchGuard(
            { result ->
                if (pendingEntry === entry) pendingEntry = null
                entry.dialog?.dismiss()
                onResult(result)
            }
        )

        entry = PendingEntry(
            host = host,
            decision = decision,
            showAction = {
                if (!isCurrentActivity(host)) {
                    // The host may have stopped being current between deferral and showing.
                    decision.finish(AppExternalLaunchResult.UNAVAILABLE)
                } else {
                    try {
                        val launchMessage = message?.takeIf { it.isNotBlank() }
                        // A non-blank caller message comes first, then a blank line, then the
                        // formatted launch text naming target. A blank or null message is dropped.
                        val dialogMessage = listOfNotNull(
                            launchMessage,
                            host.getString(AppResources.StringResIds.launchMessage, target)
                        ).joinToString("\n\n")
                        val dialog = WelderexAppUiApi.showWelderexCommonDialog(
                            context = host,
                            title = null,
                            message = dialogMessage,
                            positiveButtonText = host.getString(AppResources.StringResIds.confirmButton),
                            onPositiveClick = {
                                decision.tryLaunch(
                                    { isCurrentActivity(host) },
                                    {
                                        // pendingEntry is cleared before dismiss(), so when the
                                        // dismiss listener calls finish, the pendingEntry check in
                                        // the guard callback no longer matches this entry.
                                        if (pendingEntry === entry) pendingEntry = null
                                        entry.dialog?.dismiss()
                                        launch(host)
                                    }
                                )
                            },
                            negativeButtonText = host.getString(AppResources.StringResIds.cancelButton),
                            onNegativeClick = {
                                decision.finish(AppExternalLaunchResult.CANCELLED)
                            }
                        )
                        // Any dismissal not preceded by a button action, such as pressing back, is
                        // reported as CANCELLED.
                        dialog?.setOnDismissListener {
                            decision.finish(AppExternalLaunchResult.CANCELLED)
                        }
                        if (dialog == null) {
                            decision.finish(AppExternalLaunchResult.FAILED)
                        }
                        // Setting the dialog marks the entry as shown, so onActivityResumed will
                        // not show it again.
                        entry.dialog = dialog
                    } catch (_: Exception) {
                        decision.finish(AppExternalLaunchResult.FAILED)
                    }
                }
            }
        )
        // The entry is stored before showAction runs, so a finish called inside showAction sees it
        // as pending and clears it.
        pendingEntry = entry
        // Otherwise the dialog is shown once the host activity resumes.
        if (isCurrentActivity(host)) {
            entry.showAction()
        }
        return true
    }

    fun launchIntent(
        fragmentOrActivityContext: Context?,
        intent: Intent,
        target: String,
        requestCode: Int? = null,
        onResult: (AppExternalLaunchResult) -> Unit = {}
    ): Boolean {
        // A copy is taken, so later changes the caller makes to intent do not reach a reposted
        // launch.
        val launchIntent = Intent(intent)
        fun relaunchIntent() {
            handler.post {
                relaunchIntentOnMain(fragmentOrActivityContext, launchIntent, target, requestCode, onResult)
            }
        }

        val mainThread = Looper.myLooper() == Looper.getMainLooper()
        if (!mainThread) {
            relaunchIntent()
            return true
        }

        val host = fragmentOrActivityContext?.let { findActivity(it) }
            ?: activityRef.get()
        val resolvedTargetActivity = host?.let {
            // If resolution throws, the result is treated as unresolved, which means no label
            // lookup and no same-package shortcut.
            runCatching { launchIntent.resolveActivityInfo(it.packageManager, 0) }
                .getOrNull()
        }
        val targetPackage = resolvedTargetActivity?.packageName
        val resolvedClassName = resolvedTargetActivity?.name.orEmpty()
        // Only another app's activity (not the system resolver or chooser) gets its own label.
        val shouldConfirm = resolvedTargetActivity != null &&
            targetPackage != "android" &&
            targetPackage != host?.packageName &&
            !resolvedClassName.contains("ResolverActivity") &&
            !resolvedClassName.contains("ChooserActivity")
        val targetPackageActivity = if (shouldConfirm) resolvedTargetActivity else null
        // The label is used only for another app's activity. For example, a resolved label "Maps"
        // replaces target, while a blank or failed label falls back to target. host is non-null
        // here because resolution needs it.
        val launchTarget = targetPackageActivity
            ?.let {
                runCatching {
                    it.applicationInfo.loadLabel(host!!.packageManager).toString()
                }.getOrNull()
                    ?.takeIf { it.isNotBlank() }
                    ?: target
            }
            ?: target
        // Uses startActivityForResult when a requestCode is given. Exceptions propagate to whoever
        // calls this lambda.
        val launch: (Activity) -> Boolean = {
            if (requestCode == null) {
                it.startActivity(launchIntent)
            } else {
                it.startActivityForResult(launchIntent, requestCode)
            }
            true
        }

        // Intents into this app are started directly without confirmation.
        if (host != null && isCurrentActivity(host) && targetPackage == host.packageName) {
            // A same-package launch that throws is reported as FAILED, but the method still
            // returns true.
            val result = try {
                launch(host)
                AppExternalLaunchResult.LAUNCHED
            } catch (_: Exception) {
                AppExternalLaunchResult.FAILED
            }
            onResult(result)
            return true
        }

        // Unresolved intents also end up here, with target as the label. No message is passed, so
        // only the standard launch text is shown.
        return launchExternal(
            fragmentOrActivityContext = fragmentOrActivityContext,
            target = launchTarget,
            onResult = onResult,
            launch = launch
        )
    }

    private fun relaunchOnMain(
        fragmentOrActivityContext: Context?,
        target: String,
        onResult: (AppExternalLaunchResult) -> Unit,
        message: String?,
        launch: (Activity) -> Boolean
    ) {
        launchExternal(fragmentOrActivityContext, target, onResult, message, launch)
    }

    private fun relaunchIntentOnMain(
        fragmentOrActivityContext: Context?,
        launchIntent: Intent,
        target: String,
        requestCode: Int?,
        onResult: (AppExternalLaunchResult) -> Unit
    ) {
        launchIntent(fragmentOrActivityContext, launchIntent, target, requestCode, onResult)
    }

    /**
     * Current means the same instance as the last resumed Activity, and one that is not finishing
     * or destroyed.
     */
    private fun isCurrentActivity(activity: Activity): Boolean {
        return activityRef.get() === activity &&
            !activity.isFinishing &&
            !activity.isDestroyed
    }

    /**
     * Null when no request is pending or its dialog has not been shown yet.
     */
    fun getCurrentDialog(): Dialog? {
        return pendingEntry?.dialog
    }

    fun isActivityCurrent(activity: Activity): Boolean {
        return isCurrentActivity(activity)
    }

    /**
     * Lets an Activity host a request before it first resumes.
     */
    fun registerActivity(activity: Activity) {
        trackedActivities[activity] = true
    }

    /**
     * A resumed Activity becomes current and leaves the tracked set. A request waiting on it is
     * shown now, but only if its dialog does not exist yet.
     */
    fun onActivityResumed(activity: Activity) {
        trackedActivities.remove(activity)
        activityRef = WeakReference(activity)
        val entry = pendingEntry
        if (entry != null && entry.host === activity && entry.dialog == null) {
            entry.showAction()
        }
    }

    fun onActivityDestroyed(activity: Activity) {
        trackedActivities.remove(activity)
        // The reference is cleared only if it still points at this Activity, so a newer current
        // Activity is kept.
        if (activityRef.get() === activity) {
            activityRef.clear()
        }
        cancelPendingFor(activity)
    }

    /**
     * Ends the pending request with CANCELLED only when this Activity is its host. Otherwise it
     * only removes the Activity from tracking.
     */
    fun cancelPendingFor(activity: Activity) {
        trackedActivities.remove(activity)
        val entry = pendingEntry ?: return
        if (entry.host !== activity) {
            return
        }
        entry.decision.finish(AppExternalLaunchResult.CANCELLED)
    }
}
