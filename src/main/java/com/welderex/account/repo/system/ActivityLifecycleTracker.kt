/*
 * Follows, through application-wide activity lifecycle callbacks, the activity that actions should
 * run against. It uses the source activity until a LoginAuthActivity is created while a host is
 * set, or until findActivity resolves one from a view; from then on it uses currentRef. Actions
 * given to runWhenReady wait in a queue until that activity resumes, and runWhenAttached first
 * waits for the main thread and for the view's window. When the tracked activity is destroyed
 * outside a configuration change, the callbacks are unregistered and onDestroyed fires; release
 * does the same teardown and finishes the host, but never calls onDestroyed. Weak references keep
 * the tracker from holding activities alive.
 */
package com.welderex.account.repo.system

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import com.welderex.account.ui.AuthLaunchBridgeActivity
import com.welderex.account.ui.ConsentController
import com.mobile.auth.gatewayauth.LoginAuthActivity
import java.lang.ref.WeakReference

class ActivityLifecycleTracker(
    source: Activity,
    private val onDestroyed: () -> Unit,
) {
    private val sourceRef = WeakReference(source)
    private var currentRef = WeakReference<Activity?>(null)
    /**
     * Once set to true, this is never reset, so getCurrentActivity reads currentRef instead of the
     * source for the rest of the tracker's life.
     */
    private var useCurrent = false
    private var hostRef = WeakReference<AuthLaunchBridgeActivity?>(null)
    private var released = false
    private var resumed = false
    private val pendingActions = mutableListOf<(Activity) -> Unit>()
    private var application: Application? = source.application
    private var lifecycleCallbacks: Application.ActivityLifecycleCallbacks?

    init {
        val callbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // Only LoginAuthActivity instances created after setHost, while that host is still
                // reachable, are adopted; other activities in the app are ignored.
                if (!released && activity is LoginAuthActivity && hostRef.get() != null) {
                    updateCurrentActivity(activity)
                }
            }

            override fun onActivityStarted(activity: Activity) = Unit

            override fun onActivityResumed(activity: Activity) {
                if (currentRef.get() !== activity) return
                resumed = true
                // The queue is copied and cleared before running, so an action that queues another
                // one leaves it for the next resume instead of changing the list being iterated;
                // every action is also skipped if release ran in between.
                pendingActions.toList().also { pendingActions.clear() }.forEach { action ->
                    if (!released) action.invoke(activity)
                }
            }

            override fun onActivityPaused(activity: Activity) {
                if (currentRef.get() === activity) resumed = false
            }

            override fun onActivityStopped(activity: Activity) = Unit

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

            override fun onActivityDestroyed(activity: Activity) {
                if (currentRef.get() !== activity) return
                resumed = false
                currentRef.clear()
                // On a configuration change the callbacks stay registered, so the recreated
                // LoginAuthActivity is adopted again in onActivityCreated as long as a host is
                // set.
                if (!activity.isChangingConfigurations) {
                    unregisterLifecycle()
                    onDestroyed()
                }
            }
        }
        lifecycleCallbacks = callbacks
        application?.registerActivityLifecycleCallbacks(callbacks)
    }

    private fun updateCurrentActivity(activity: Activity) {
        if (currentRef.get() !== activity) {
            useCurrent = true
            // A newly adopted activity has not been seen resumed yet, so runWhenReady queues
            // actions until its onActivityResumed.
            resumed = false
            currentRef = WeakReference(activity)
        }
    }

    private fun unregisterLifecycle() {
        lifecycleCallbacks?.let { application?.unregisterActivityLifecycleCallbacks(it) }
        lifecycleCallbacks = null
        application = null
    }

    fun findActivity(view: View): Activity? =
        ViewActivityFinder.findActivity(view)?.let { activity ->
            if (released) {
                // After release, an activity found from a view is finished rather than tracked.
                activity.finish()
                null
            } else {
                updateCurrentActivity(activity)
                activity
            }
        }

    fun release() {
        released = true
        pendingActions.clear()
        unregisterLifecycle()
        // Unlike the destroy callback, this teardown does not invoke onDestroyed.
        hostRef.get()?.finish()
        hostRef.clear()
        sourceRef.clear()
        currentRef.clear()
    }

    // Runs the action now if the tracked activity is resumed, otherwise on its next resume.
    fun runWhenReady(action: (Activity) -> Unit) {
        if (released) return
        val current = getCurrentActivity()
        if (useCurrent && resumed && current != null) action.invoke(current)
        else pendingActions.add(action)
    }

    fun runWhenAttached(view: View, action: (Activity) -> Unit) {
        // View attach state and its listeners belong to the main thread, so calls from other
        // threads are re-posted there and then take the same path.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post { runWhenAttached(view, action) }
            return
        }
        if (released) return
        if (!view.isAttachedToWindow) {
            view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    // The listener removes itself so a single attach runs the action only once.
                    v.removeOnAttachStateChangeListener(this)
                    runWhenAttached(v, action)
                }

                override fun onViewDetachedFromWindow(v: View) = Unit
            })
        } else {
            // Without useCurrent, the activity is resolved from the view, and findActivity also
            // switches tracking to it; if no live activity is found, the action is silently
            // dropped.
            val activity = (if (useCurrent) getCurrentActivity() else findActivity(view)) ?: return
            action.invoke(activity)
        }
    }

    fun setHost(host: AuthLaunchBridgeActivity) {
        hostRef = WeakReference(host)
    }

    fun getCurrentActivity(): Activity? {
        // A finishing or destroyed activity is reported as null, so callers only ever receive a
        // live one.
        return (if (useCurrent) currentRef.get() else sourceRef.get())
            ?.takeUnless { it.isFinishing || it.isDestroyed }
    }

    /**
     * Active once tracking has switched to currentRef or a host has been set, even after release.
     */
    fun isActive(): Boolean = useCurrent || hostRef.get() != null

    fun isHosting(host: AuthLaunchBridgeActivity): Boolean =
        !released && hostRef.get() === host

    companion object ViewActivityFinder {
        // Walks up the view's parents and returns the outermost live activity found.
        fun findActivity(view: View): Activity? {
            var activity: Activity? = null
            var view: View? = view
            while (view != null) {
                ConsentController.findActivityFromView(view)
                    ?.takeUnless { it.isFinishing || it.isDestroyed }
                    ?.let { activity = it }
                view = view.parent as? View
            }
            return activity
        }
    }
}
