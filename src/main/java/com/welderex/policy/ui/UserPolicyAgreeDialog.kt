/*
 * Shows a dialog that cannot be cancelled, with agree, disagree and two link buttons whose clicks
 * go to an AgreeDialogCallback set by the host. Hosts create it with newInstance, which stores an
 * optional URL in the arguments. When that URL is non-empty, onViewCreated hides the message view
 * and loads the URL into the embedded WebView instead. The callback is held only in a field, never
 * in the arguments, so onStart dismisses any instance that starts without one. onDestroyView
 * destroys the WebView and clears the reference.
 */
package com.welderex.policy.ui

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import androidx.fragment.app.DialogFragment
import welderex.hub.R

/**
 * 用户协议与隐私政策确认框: 同意/不同意按钮, 用户协议与隐私政策链接; 传入 url 时在框内展示该页面
 */
class UserPolicyAgreeDialog : DialogFragment() {

    /**
     * Receives the four button clicks; each listener calls it through a safe call, so clicks do
     * nothing while no callback is set.
     */
    interface AgreeDialogCallback {
        fun onAgreeClick()

        fun onDisagreeClick()

        fun onShowUserAgreement()

        fun onShowUserPrivacyPolicy()
    }

    companion object {
        private const val ARG_URL = "arg_url"

        /**
         * A null or empty url leaves the dialog showing its built-in message view and keeps the
         * WebView hidden.
         */
        fun newInstance(url: String?): UserPolicyAgreeDialog {
            return UserPolicyAgreeDialog().apply {
                arguments = Bundle().apply { putString(ARG_URL, url) }
            }
        }
    }

    private var agreeDialogCallback: AgreeDialogCallback? = null
    private var webView: WebView? = null

    /**
     * Must be called before the dialog starts, because onStart dismisses an instance that has no
     * callback.
     */
    fun setAgreeDialogCallback(callback: AgreeDialogCallback) {
        agreeDialogCallback = callback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 必须明确选择同意或不同意
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Removes the title bar so the inflated layout fills the dialog window.
        return super.onCreateDialog(savedInstanceState).apply { requestWindowFeature(Window.FEATURE_NO_TITLE) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_user_policy_agree, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.policy_agree_agree)!!.setOnClickListener { agreeDialogCallback?.onAgreeClick() }
        view.findViewById<View>(R.id.policy_agree_disagree)!!.setOnClickListener { agreeDialogCallback?.onDisagreeClick() }
        view.findViewById<View>(R.id.policy_agree_user_agreement)!!.setOnClickListener { agreeDialogCallback?.onShowUserAgreement() }
        view.findViewById<View>(R.id.policy_agree_privacy_policy)!!.setOnClickListener { agreeDialogCallback?.onShowUserPrivacyPolicy() }
        val url = arguments?.getString(ARG_URL)
        if (!url.isNullOrEmpty()) {
            view.findViewById<View>(R.id.policy_agree_message)!!.visibility = View.GONE
            webView = view.findViewById<WebView>(R.id.policy_agree_web)!!.apply {
                visibility = View.VISIBLE
                loadUrl(url)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // 重建后的对话框没有回调, 由宿主重新弹出
        if (agreeDialogCallback == null) {
            dismissAllowingStateLoss()
            return
        }
        // Width is 85 percent of the screen, e.g. a 1080 px wide screen gives 918 px; the height
        // follows the content.
        dialog?.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.85f).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    override fun onDestroyView() {
        // The WebView is destroyed along with the view hierarchy, and the field is nulled so the
        // fragment does not hold a destroyed view until it goes away itself.
        webView?.destroy()
        webView = null
        super.onDestroyView()
    }
}
