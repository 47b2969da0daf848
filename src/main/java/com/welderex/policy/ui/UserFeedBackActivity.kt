/*
 * Feedback screen. initData shows an optional tip from the extra_message extra. submit trims the
 * input, rejects empty or whitespace-only text, disables the button and sends the text on the IO
 * dispatcher. On success it shows a toast and closes. On failure, including a thrown exception, it
 * re-enables the button and shows a toast so the user can retry.
 */
package com.welderex.policy.ui

import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.welderex.framework.api.WelderexAppRequestApi
import com.welderex.framework.base.AppBaseActivity
import com.welderex.log.api.WelderexLogApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import welderex.hub.R

/**
 * 意见反馈: 可选提示(extra_message), 输入内容后提交到反馈接口
 */
class UserFeedBackActivity : AppBaseActivity() {

    private lateinit var inputView: EditText
    private lateinit var submitView: View

    override fun getLayoutId(): Int = R.layout.activity_user_feedback

    override fun initView() {
        findViewById<View>(R.id.feedback_close)!!.setOnClickListener { finish() }
        inputView = findViewById(R.id.feedback_input)!!
        submitView = findViewById(R.id.feedback_submit)!!
        submitView.setOnClickListener { submit() }
    }

    override fun initData() {
        val tips = intent.getStringExtra("extra_message")
        if (!tips.isNullOrEmpty()) {
            findViewById<TextView>(R.id.feedback_tips)!!.apply {
                text = tips
                visibility = View.VISIBLE
            }
        }
    }

    private fun submit() {
        val content = inputView.text.toString().trim()
        if (content.isEmpty()) {
            Toast.makeText(this, R.string.feedback_empty, Toast.LENGTH_SHORT).show()
            return
        }
        // Disabling the button stops a second tap from sending a duplicate while the request runs.
        submitView.isEnabled = false
        launch {
            val success = withContext(Dispatchers.IO) {
                try {
                    // Exceptions turn into false, so a network error takes the same retry path as
                    // a failed reply.
                    WelderexAppRequestApi.feedback(content).isSuccess
                } catch (e: Exception) {
                    WelderexLogApi.exception(logTag(), e)
                    false
                }
            }
            // The screen may have closed during the request, and returning here avoids toasts and
            // button changes on a finishing activity.
            if (isFinishing) return@launch
            if (success) {
                Toast.makeText(this@UserFeedBackActivity, R.string.feedback_success, Toast.LENGTH_SHORT).show()
                finish()
            } else {
                submitView.isEnabled = true
                Toast.makeText(this@UserFeedBackActivity, R.string.feedback_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
