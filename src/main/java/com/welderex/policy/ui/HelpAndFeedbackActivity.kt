/*
 * Help screen whose layout supplies four views that initView wires up. Close finishes the screen,
 * and the others open the common questions for the current atypeId, the feedback page, or the
 * customer-service dialog.
 */
package com.welderex.policy.ui

import android.view.View
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.base.AppBaseActivity
import com.welderex.policy.api.WelderexUserPolicyApi
import welderex.hub.R

/**
 * 帮助与反馈: 常见问题, 意见反馈, 联系客服
 */
class HelpAndFeedbackActivity : AppBaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_help_and_feedback

    override fun initView() {
        // The !! calls make a missing id in the layout crash at startup instead of silently
        // leaving a button unwired.
        findViewById<View>(R.id.help_close)!!.setOnClickListener { finish() }
        findViewById<View>(R.id.help_common_question)!!.setOnClickListener {
            WelderexUserPolicyApi.showUserCommonQuestion(this, WelderexAppEnvApi.atypeId.toString())
        }
        findViewById<View>(R.id.help_feedback)!!.setOnClickListener {
            WelderexUserPolicyApi.showFeedbackPage(this)
        }
        findViewById<View>(R.id.help_contact_customer_service)!!.setOnClickListener {
            WelderexUserPolicyApi.showContactCustomerServiceDialog(this)
        }
    }

    override fun initData() {}
}
