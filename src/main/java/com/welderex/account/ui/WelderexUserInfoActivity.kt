/*
 * Shows the current login user read from WelderexAppAccountApi, and re-reads it on every refresh.
 * The bind, unbind and e-mail pages all open under one request code. A RESULT_OK from any of them
 * sets this page's own result and refreshes the fields without closing. Logout clears the account
 * and closes at once.
 */
package com.welderex.account.ui

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.base.AppBaseActivity
import welderex.hub.R

/**
 * 账号信息: the logged-in account's mobile and e-mail, with binding or changing the mobile, binding
 * an e-mail and logging out. It closes with RESULT_OK once the account changed (a bind or a
 * logout), which the user center passes on.
 */
class WelderexUserInfoActivity : AppBaseActivity() {

    companion object {
        private const val REQUEST_CHANGE_ACCOUNT = 10001
    }

    override fun getLayoutId(): Int = R.layout.activity_welderex_user_info

    override fun initView() {
        requireViewById<View>(R.id.tv_bind_mobile).setOnClickListener {
            val mobile = WelderexAppAccountApi.loginUserInfo?.mobile
            // No mobile means the bind page; otherwise the unbind page gets the old mobile to
            // show.
            val intent = if (mobile.isNullOrEmpty()) {
                Intent(this, WelderexBindMobileActivity::class.java)
            } else {
                Intent(this, WelderexUnBindMobileActivity::class.java)
                    .putExtra(WelderexUnBindMobileActivity.EXTRA_OLD_MOBILE, mobile)
            }
            startActivityForResult(ConsentController.putSessionExtra(this, intent), REQUEST_CHANGE_ACCOUNT)
        }
        requireViewById<View>(R.id.tv_bind_email).setOnClickListener {
            startActivityForResult(
                ConsentController.putSessionExtra(this, Intent(this, WelderexBindEmailActivity::class.java)),
                REQUEST_CHANGE_ACCOUNT
            )
        }
        requireViewById<View>(R.id.tv_logout).setOnClickListener {
            // Deletes every saved account row, so loginUserInfo is null afterwards.
            WelderexAppAccountApi.quitCurrentAccount()
            setResult(RESULT_OK)
            finish()
        }
    }

    override fun initData() {
        showAccount()
    }

    private fun showAccount() {
        val info = WelderexAppAccountApi.loginUserInfo
        requireViewById<TextView>(R.id.tv_mobile).text = info?.mobile.orEmpty()
        requireViewById<TextView>(R.id.tv_email).text = info?.email.orEmpty()
        // The label follows the same empty check as the click handler, so it names the page that a
        // tap opens.
        requireViewById<TextView>(R.id.tv_bind_mobile).setText(
            if (info?.mobile.isNullOrEmpty()) R.string.bind_mobile else R.string.unbind_mobile
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result is set without finishing, so it reaches the opener whenever the user leaves
        // this page.
        if (requestCode == REQUEST_CHANGE_ACCOUNT && resultCode == RESULT_OK) {
            setResult(RESULT_OK)
            showAccount()
        }
    }
}
