/*
 * Reads the typed address, checks it with InputValidator, and only then waits for the consent
 * dialog before bindEmail runs. bindEmail stops at a snackbar when offline; otherwise it shows a
 * loading dialog, sends the bind request on the IO dispatcher and awaits it on Main, so the result
 * handling touches views on the main thread.
 */
package com.welderex.account.ui

import android.view.View
import android.widget.EditText
import com.welderex.account.repo.network.api.AccountRequestApi
import com.welderex.framework.api.WelderexAppRequestApi
import com.welderex.framework.api.WelderexAppUiApi
import com.welderex.framework.base.AppBaseActivity
import welderex.hub.InputValidator
import welderex.hub.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * 绑定邮箱: binds an e-mail address to the logged-in account, after the user's consent; closes
 * with RESULT_OK once bound.
 */
class WelderexBindEmailActivity : AppBaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_welderex_bind_email

    override fun initView() {
        requireViewById<View>(R.id.btn_confirm).setOnClickListener {
            // A null or blank field becomes an empty string, which the validator then judges.
            val email = requireViewById<EditText>(R.id.et_email).text?.toString()?.trim().orEmpty()
            if (InputValidator.isValidEmail(this, email)) {
                ConsentController.getOrAttach(this).showDialog { bindEmail(email) }
            }
        }
    }

    override fun initData() {
    }

    private fun bindEmail(email: String) {
        if (!WelderexAppRequestApi.isNetworkAvailable(this)) {
            WelderexAppUiApi.showSnackbar(window, R.string.network_unavailable)
            return
        }
        launch(Dispatchers.Main) {
            showLoadingDialogById(R.string.binding_email, true)
            val result = async(Dispatchers.IO) { AccountRequestApi.bindUserEmail(email) }.await()
            hideLoadingDialog()
            // Only state 1 counts as bound; any other state leaves the page open and shows the
            // server's msg.
            if (result.state == 1) {
                setResult(RESULT_OK)
                finish()
            } else {
                WelderexAppUiApi.showSnackbar(window, result.msg)
            }
        }
    }
}
