/*
 * Gates an action behind a consent dialog and keeps consent check boxes in step with a
 * ConsentState that several activities can share. A controller registered for an activity is
 * stored as a tag on its decor view. getOrAttach picks that activity's state from its ViewModel,
 * from a session id carried in the intent, or from a fresh ConsentState, and records it in a
 * weakly held session map. The session id travels to new screens as an intent extra, and lifecycle
 * callbacks attach matching new activities and tear everything down when the host is destroyed.
 * Changes to the state flow back through a listener into the check boxes, and revoking consent
 * cancels any pending action.
 */
package com.welderex.account.ui

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppUiApi
import com.welderex.policy.api.WelderexUserPolicyApi
import welderex.hub.ConsentState
import welderex.hub.ConsentViewModel
import welderex.hub.PendingActionHolder
import welderex.hub.R
import java.lang.ref.WeakReference

/**
 * The consent field is a var because rebind can swap the state; the dialog, check boxes and gate
 * all belong to this controller alone.
 */
internal class ConsentController private constructor(private val activity: Activity, private var consent: ConsentState) {
    companion object ConsentControllerRegistry {
        private const val consentSessionKey = "com.welderex.account.CONSENT_SESSION"

        // Consent states shared between activities, keyed by session id.
        private val sessions = mutableMapOf<String, WeakReference<ConsentState>>()

        // Unwraps context wrappers until an activity is found.
        private fun findActivity(context: Context): Activity? {
            var current = context
            while (current is ContextWrapper && current !is Activity) {
                val base = current.baseContext
                // A wrapper whose base is itself would make the loop spin forever, so the walk
                // stops with null.
                if (base === current) {
                    return null
                }
                current = base
            }
            // A context that is neither a wrapper nor an activity, such as the application, yields
            // null.
            return current as? Activity
        }

        fun findActivityFromView(view: View): Activity? {
            // The root view's context is tried first, and the view's own context is the fallback
            // when that walk finds no activity.
            return findActivity(view.rootView.context) ?: findActivity(view.context)
        }

        private fun isAuthActivity(activity: Activity): Boolean {
            // Only for these activities will putSessionExtra create and register a controller on
            // demand.
            return activity is WelderexSignOnActivity ||
                    activity is WelderexOtherLoginActivity ||
                    activity is WelderexBindMobileActivity ||
                    activity is WelderexForgetPasswordActivity ||
                    activity is WelderexUnBindMobileActivity ||
                    activity is WelderexSignUpActivity ||
                    activity is WelderexBindEmailActivity
        }

        fun releaseFrom(activity: Activity) {
            // Only a controller registered through getOrAttach is found, so an activity without
            // one is left alone.
            val controller = activity.window.decorView.getTag(R.id.consentTag) as? ConsentController
            if (controller == null) {
                return
            }
            // This only stops the pending action and closes the dialog; listeners and lifecycle
            // callbacks stay in place, unlike in releaseAll.
            controller.gate.cancel()
            controller.dialog?.dismiss()
        }

        fun getOrCreate(activity: Activity): ConsentController {
            // A missing tag gives a new controller that is neither tagged, tracked in sessions nor
            // hooked to lifecycle callbacks, so each such call returns a different instance.
            return activity.window.decorView.getTag(R.id.consentTag) as? ConsentController ?: ConsentController(
                activity,
                ConsentState()
            )
        }

        fun getOrAttach(activity: Activity): ConsentController {
            (activity.window.decorView.getTag(R.id.consentTag) as? ConsentController)?.let { return it }
            // Entries whose state has been garbage-collected are pruned before any lookup.
            sessions.entries.removeAll { (_, ref) -> ref.get() == null }
            val vm = (activity as? ViewModelStoreOwner)
                ?.let { ViewModelProvider(it).get(ConsentViewModel::class.java) }
            val fromIntent = activity.intent.getStringExtra(consentSessionKey)
                ?.let { sessions[it]?.get() }
            // ViewModel state wins, so an activity recreated after rotation keeps its state even
            // if the intent names another session. Next comes the intent's session, then a fresh
            // state.
            val cs = vm?.state() ?: fromIntent ?: ConsentState()
            // The chosen state is written back to the ViewModel, the session map and the intent so
            // all three agree on one id.
            vm?.store(cs)
            sessions[cs.sessionId()] = WeakReference(cs)
            activity.intent.putExtra(consentSessionKey, cs.sessionId())
            val controller = ConsentController(activity, cs)
            activity.window.decorView.setTag(R.id.consentTag, controller)
            // These callbacks unregister themselves in onActivityDestroyed of this activity.
            activity.application.registerActivityLifecycleCallbacks(SessionLifecycleCallbacks(activity, controller))
            return controller
        }

        fun putSessionExtra(activity: Activity, intent: Intent): Intent {
            val controller = (activity.window.decorView.getTag(R.id.consentTag) as? ConsentController)
                ?: if (isAuthActivity(activity)) getOrAttach(activity) else {
                    // A non-auth activity without a controller leaves the intent unchanged.
                    return intent
                }
            intent.putExtra(consentSessionKey, controller.consent.sessionId())
            return intent
        }

        fun restoreSession(activity: Activity, intent: Intent) {
            val controller = getOrAttach(activity)
            // An unknown or already collected session id gives a fresh ConsentState, which
            // replaces the activity's current state.
            val origin = intent.getStringExtra(consentSessionKey)?.let { sessions[it]?.get() }
            val importedSession = origin ?: ConsentState()
            controller.rebind(importedSession)
            (activity as? ViewModelStoreOwner)?.let {
                // The ViewModel is updated so a later recreation keeps the imported state instead
                // of the old one.
                ViewModelProvider(it).get(ConsentViewModel::class.java).store(controller.consent)
            }
            sessions[controller.consent.sessionId()] = WeakReference(controller.consent)
            intent.putExtra(consentSessionKey, controller.consent.sessionId())
        }

        private class SessionLifecycleCallbacks(
            private val activity: Activity, private val controller: ConsentController
        ) : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(owner: Activity, savedInstanceState: Bundle?) {
                // A newly created activity launched with this session id gets its own registered
                // controller sharing the same state, which in turn registers its own callbacks.
                if (owner != activity &&
                    owner.intent.getStringExtra(consentSessionKey) == controller.consent.sessionId()
                ) {
                    getOrAttach(owner)
                }
            }

            override fun onActivityDestroyed(owner: Activity) {
                if (owner != activity) {
                    return
                }
                // The controller is released before the tag is cleared and before this callback
                // unregisters itself.
                controller.releaseAll()
                owner.window.decorView.setTag(R.id.consentTag, null)
                owner.application.unregisterActivityLifecycleCallbacks(this)
            }

            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        }
    }

    private var dialog: Dialog? = null
    private val checkBoxes = mutableSetOf<CompoundButton>()
    /**
     * The gate is built over the current state and is replaced whenever rebind swaps the state.
     */
    private var gate = PendingActionHolder(consent)
    /**
     * Holds the function returned by consent.listen for the current state. It is invoked before
     * the state is swapped or the controller released, and rebuilt for a new state.
     */
    private var syncCallback: () -> Unit = createSyncCallback()

    // Suppresses check-change handling while check boxes are updated programmatically.
    private var syncing = false

    private fun onCheckChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (syncing) {
            return
        }
        // Any user toggle, checking included, cancels the pending action and closes the dialog
        // before the state changes. The state listener then re-syncs every box.
        gate.cancel()
        dialog?.dismiss()
        consent.update(isChecked)
    }

    private fun releaseAll() {
        // The state callback goes first so state changes no longer reach the boxes while they are
        // being detached.
        syncCallback()
        checkBoxes.forEach { it.setOnCheckedChangeListener(null) }
        checkBoxes.clear()
        gate.close()
        dialog?.dismiss()
        dialog = null
    }

    private fun guardUnfinished(gate: PendingActionHolder, token: Long): (() -> Unit)? {
        // On a finishing or destroyed activity the token is cancelled without returning its cancel
        // callback, so onCancel never runs against a dead screen.
        if (activity.isFinishing || activity.isDestroyed) {
            gate.cancel(token)
            return null
        }
        return gate.takeCancelAction(token)
    }

    private fun rebind(newConsent: ConsentState) {
        // The old gate is closed even when the state stays the same, so a pending action never
        // carries over.
        gate.close()
        dialog?.dismiss()
        dialog = null
        // Rebinding to the same instance keeps the existing listener rather than subscribing
        // twice.
        if (consent !== newConsent) {
            syncCallback()
            consent = newConsent
            syncCallback = createSyncCallback()
        }
        gate = PendingActionHolder(consent)
        syncCheckBoxes()
    }

    private fun onDialogDismissed(gate: PendingActionHolder, token: Long, dialog: Dialog, dialogInterface: DialogInterface?) {
        val onCancel = guardUnfinished(gate, token)
        // The identity check stops a late dismissal of an older dialog from clearing a newer one.
        if (this.dialog === dialog) {
            this.dialog = null
        }
        onCancel?.invoke()
    }

    private fun appendClickableLink(builder: SpannableStringBuilder, text: String, onClick: () -> Unit) {
        // start is captured before appending so the span covers exactly the link text.
        val start = builder.length
        builder.append(text)
        builder.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }

            override fun onClick(widget: View) {
                onClick()
            }
        }, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    private fun syncCheckBoxes() {
        syncing = true
        // try/finally resets the flag even if a setter throws, or user toggles would be ignored
        // from then on.
        try {
            checkBoxes.forEach { it.isChecked = consent.isGiven() }
        } finally {
            syncing = false
        }
    }

    fun bindCheckBox(view: CompoundButton?) {
        // The set's add result rejects a box already bound, so it is not synced or given a
        // listener twice.
        if (view == null || !checkBoxes.add(view)) {
            return
        }
        // Saved-state restoration is turned off so it cannot overwrite the checked state taken
        // from ConsentState; the box is synced before its listener is attached.
        view.isSaveEnabled = false
        syncCheckBoxes()
        view.setOnCheckedChangeListener { buttonView, isChecked -> onCheckChanged(buttonView, isChecked) }
    }

    fun unbindCheckBox(view: CompoundButton?) {
        if (view == null || !checkBoxes.remove(view)) {
            return
        }
        view.setOnCheckedChangeListener(null)
    }

    fun isConsentGiven(): Boolean {
        return consent.isGiven()
    }

    fun hostActivity(): Activity {
        return activity
    }

    fun attachTo(view: View): ConsentController {
        val hostActivity = findActivityFromView(view) ?: activity
        // An unregistered host gets this controller's session id in its intent so getOrAttach
        // adopts the same state, unless its ViewModel already holds one.
        if (hostActivity.window.decorView.getTag(R.id.consentTag) == null) {
            hostActivity.intent.putExtra(consentSessionKey, consent.sessionId())
            sessions[consent.sessionId()] = WeakReference(consent)
        }
        return getOrAttach(hostActivity)
    }

    fun showDialog(action: () -> Unit) {
        showConsentDialog(null, action)
    }

    fun showConsentDialog(onCancel: (() -> Unit)?, action: () -> Unit) {
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }
        val gate = this.gate
        // When the gate refuses the submission, no dialog is shown.
        if (!gate.submit(action, onCancel)) {
            return
        }
        // The token marks this request so later dialog callbacks only act on it, not on a newer
        // submission.
        val token = checkNotNull(gate.pendingId).toLong()
        val content = SpannableStringBuilder()
        content.append(activity.getString(R.string.consent_message))
        appendClickableLink(content, activity.getString(R.string.copy_right_user_protocol)) {
            WelderexUserPolicyApi.showUserServicesAgreement(
                activity,
                WelderexAppEnvApi.atypeId.toString()
            )
        }
        content.append(activity.getString(R.string.copy_right_and))
        appendClickableLink(content, activity.getString(R.string.copy_right_secret_protocol)) {
            WelderexUserPolicyApi.showUserPrivacyPolicy(activity, WelderexAppEnvApi.atypeId.toString())
        }
        content.append(activity.getString(R.string.consent_tail))
        try {
            val newDialog = WelderexAppUiApi.showWelderexCommonDialog(
                activity, null,
                content.toString(), activity.getString(R.string.consent_agree), { dialogInterface ->
                    if (activity.isFinishing || activity.isDestroyed) {
                        // Agreeing on a dead activity only dismisses; the dismiss listener then
                        // cancels through guardUnfinished.
                        dialogInterface?.dismiss()
                        return@showWelderexCommonDialog
                    }
                    // The action is claimed before dismissing, because dismissal runs
                    // onDialogDismissed, which also consults the gate for this token.
                    val confirmAction = gate.takeAction(token)
                    dialogInterface?.dismiss()
                    confirmAction?.invoke()
                }, activity.getString(R.string.consent_disagree)
            ) { dialogInterface ->
                val cancelAction = guardUnfinished(gate, token)
                dialogInterface?.dismiss()
                cancelAction?.invoke()
            } ?: run {
                // When no dialog is returned, the request is settled through the cancel path at
                // once.
                guardUnfinished(gate, token)?.invoke()
                return
            }
            dialog = newDialog
            // The dialog received plain text, so the message view gets the spannable back, and
            // LinkMovementMethod makes the two links clickable.
            newDialog.findViewById<TextView>(android.R.id.message)?.apply {
                text = content
                setLinkTextColor(ContextCompat.getColorStateList(activity, R.color.consent_link))
                movementMethod = LinkMovementMethod.getInstance()
            }
            newDialog.setCanceledOnTouchOutside(false)
            // The listener keeps this request's gate and token, so a rebind that installs a new
            // gate does not redirect it.
            newDialog.setOnDismissListener {
                onDialogDismissed(gate, token, newDialog, it)
            }
        } catch (_: WindowManager.BadTokenException) {
            // A BadTokenException from adding the window is treated as a cancel of this request.
            val cancelAction = guardUnfinished(gate, token)
            dialog = null
            cancelAction?.invoke()
        }
    }

    private fun createSyncCallback(): () -> Unit = consent.listen {
        // Revoked consent cancels the pending action and closes the dialog, and every change
        // re-syncs the boxes.
        if (!it) {
            gate.cancel()
            dialog?.dismiss()
        }
        syncCheckBoxes()
    }
}
