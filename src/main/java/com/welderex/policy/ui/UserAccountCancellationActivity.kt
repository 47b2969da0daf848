/*
 * Account-cancellation screen on which the submit button follows the confirmation checkbox. A
 * submit hands control to the registered listener, or shows an unavailable message when none is
 * set. In both cases the screen then closes.
 */
package com.welderex.policy.ui

import android.view.View
import android.widget.CheckBox
import android.widget.Toast
import com.welderex.framework.base.AppBaseActivity
import com.welderex.policy.api.WelderexUserPolicyApi
import welderex.hub.R

/**
 * 注销账号: 展示注销须知, 勾选确认后交由 [WelderexUserPolicyApi.onWelderexAccountCancellationListener] 执行注销
 */
class UserAccountCancellationActivity : AppBaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_user_account_cancellation

    override fun initView() {
        findViewById<View>(R.id.cancellation_close)!!.setOnClickListener { finish() }
        val submit = findViewById<View>(R.id.cancellation_submit)!!
        findViewById<CheckBox>(R.id.cancellation_confirm_check)!!.setOnCheckedChangeListener { _, checked ->
            submit.isEnabled = checked
        }
        submit.setOnClickListener {
            val listener = WelderexUserPolicyApi.onWelderexAccountCancellationListener
            if (listener == null) {
                Toast.makeText(this, R.string.account_cancellation_unavailable, Toast.LENGTH_SHORT).show()
            } else {
                listener.onConfirmAccountCancellation()
            }
            // The screen finishes right after the hand-off, so the listener cannot rely on this
            // activity staying open.
            finish()
        }
    }

    override fun initData() {}
}
