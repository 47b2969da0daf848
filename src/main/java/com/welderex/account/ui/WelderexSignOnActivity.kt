/*
 * Two input forms share the page, and showCodeLogin shows one at a time while keeping isCodeLogin
 * in step. Each login button checks its fields, then hands a request lambda to loginWhenAllowed,
 * which waits for consent, checks the network, runs the request on IO and calls finishWithLogin on
 * state 1. The SMS-code request takes the same consent and network path but only reports the
 * sending. Sign-up, forgotten password and third-party logins open for result, and
 * onActivityResult either finishes with the login or refills the password form. The one-key
 * options panel is added later, when the carrier check answers.
 */
package com.welderex.account.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.welderex.account.repo.network.api.AccountRequestApi
import com.welderex.account.repo.system.AccountSession
import com.welderex.framework.api.WelderexAppRequestApi
import com.welderex.framework.api.WelderexAppUiApi
import com.welderex.framework.base.AppBaseActivity
import com.welderex.framework.repo.db.pojo.AppAccountInfo
import com.welderex.framework.repo.network.pojo.AppBaseRequestBean
import welderex.hub.InputValidator
import welderex.hub.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * 登录页: log in by account (mobile or e-mail) and password, or by mobile and SMS code; opens
 * sign-up, forgotten password and the third-party logins. Every request waits for the user's
 * consent to the agreements. After a login the next intent (extra "action_next_intent") is
 * started and the page closes with RESULT_OK.
 */
class WelderexSignOnActivity : AppBaseActivity() {

    companion object {
        const val EXTRA_PAGE_TITLE = "extra_page_title"
        const val EXTRA_ACCOUNT_ID = "extra_account_id"
        const val ACTION_NEXT_INTENT = "action_next_intent"
        /**
         * A true value opens the page in the SMS-code form instead of the password form.
         */
        const val ACTION_SWITCH_MOBILE_LOGIN = "action_switch_mobile_login"

        /**
         * Matched in onActivityResult to tell which opened page answered.
         */
        private const val REQUEST_SIGN_UP = 10002
        private const val REQUEST_FORGET_PASSWORD = 10003
        private const val REQUEST_OTHER_LOGIN = 10004
    }

    /**
     * Read once in initView; when null, finishWithLogin only closes the page. The same intent is
     * also handed to the options panel.
     */
    private var nextIntent: Intent? = null
    private var isCodeLogin = false
    /**
     * Stays null until the carrier check answers while the page is alive, and stays null for good
     * if it answers after the page closed.
     */
    private var otherLoginView: OtherLoginView? = null

    /**
     * Each field is looked up on first use and reused after that.
     */
    private val etAccount by lazy { requireViewById<EditText>(R.id.et_account) }
    private val etPassword by lazy { requireViewById<EditText>(R.id.et_password) }
    private val etMobile by lazy { requireViewById<EditText>(R.id.et_mobile) }
    private val etCode by lazy { requireViewById<EditText>(R.id.et_code) }
    private val tvGetCode by lazy { requireViewById<TextView>(R.id.tv_get_code) }

    override fun getLayoutId(): Int = R.layout.activity_welderex_sign_on

    override fun initView() {
        nextIntent = intent.getParcelableExtra(ACTION_NEXT_INTENT)
        intent.getStringExtra(EXTRA_PAGE_TITLE)?.let { requireViewById<TextView>(R.id.tv_title).text = it }
        intent.getStringExtra(EXTRA_ACCOUNT_ID)?.let { etAccount.setText(it) }
        // The extra defaults to false, so the password form shows unless the caller asks for the
        // code form.
        showCodeLogin(intent.getBooleanExtra(ACTION_SWITCH_MOBILE_LOGIN, false))

        ConsentController.getOrAttach(this).bindCheckBox(requireViewById<CompoundButton>(R.id.cb_agreement))
        requireViewById<View>(R.id.btn_login).setOnClickListener { onPasswordLogin() }
        requireViewById<View>(R.id.btn_code_login).setOnClickListener { onCodeLogin() }
        tvGetCode.setOnClickListener { onGetCode() }
        // Each tap flips the current mode, e.g. password form to code form and back.
        requireViewById<View>(R.id.tv_switch_mode).setOnClickListener { showCodeLogin(!isCodeLogin) }
        requireViewById<View>(R.id.tv_sign_up).setOnClickListener {
            openForResult(WelderexSignUpActivity::class.java, REQUEST_SIGN_UP)
        }
        requireViewById<View>(R.id.tv_forget_password).setOnClickListener {
            openForResult(WelderexForgetPasswordActivity::class.java, REQUEST_FORGET_PASSWORD)
        }
        requireViewById<View>(R.id.tv_login_wechat).setOnClickListener { openOtherLogin("wechat") }
        requireViewById<View>(R.id.tv_login_qq).setOnClickListener { openOtherLogin("qq") }
        requireViewById<View>(R.id.tv_login_weibo).setOnClickListener { openOtherLogin("weibo") }
        // The login-options panel; its quick (one-key) login is offered only where the carrier SDK finds a carrier.
        AccountSession.checkOneKeyEnvironment(this) { available ->
            if (isFinishing || isDestroyed) return@checkOneKeyEnvironment
            // The panel gets the same title, account and next intent as this page, plus two extras
            // passed through as read. Its last flag is !isCodeLogin at the moment the check
            // answered, so later mode switches do not reach it. Its actions go through the same
            // consent dialog as this page's requests.
            otherLoginView = OtherLoginView(
                available, this, intent.getStringExtra(EXTRA_PAGE_TITLE), intent.getStringExtra(EXTRA_ACCOUNT_ID), nextIntent,
                intent.getStringExtra("action_flashmob"), intent.getStringExtra("action_flashticket"), !isCodeLogin,
            ) { action -> ConsentController.getOrAttach(this).showDialog(action) }
            requireViewById<ViewGroup>(R.id.layout_other_login).addView(otherLoginView)
        }
    }

    override fun onDestroy() {
        // Safe-call because the panel may never have been built.
        otherLoginView?.release()
        super.onDestroy()
    }

    override fun initData() {
    }

    /**
     * Keeps the flag, both layouts and the switch label consistent: true hides the password
     * layout, shows the code layout and labels the switch for password login.
     */
    private fun showCodeLogin(codeLogin: Boolean) {
        isCodeLogin = codeLogin
        requireViewById<View>(R.id.layout_password_login).visibility = if (codeLogin) View.GONE else View.VISIBLE
        requireViewById<View>(R.id.layout_code_login).visibility = if (codeLogin) View.VISIBLE else View.GONE
        requireViewById<TextView>(R.id.tv_switch_mode).setText(
            if (codeLogin) R.string.switch_to_password_login else R.string.switch_to_code_login
        )
    }

    private fun openForResult(page: Class<out Activity>, requestCode: Int) {
        // Every page opened for result carries ConsentController's session extra.
        startActivityForResult(ConsentController.putSessionExtra(this, Intent(this, page)), requestCode)
    }

    private fun openOtherLogin(channel: String) {
        val intent = Intent(this, WelderexOtherLoginActivity::class.java)
            .putExtra(WelderexOtherLoginActivity.EXTRA_CHANNEL, channel)
        // Nothing starts until consent is given; the answer returns under REQUEST_OTHER_LOGIN.
        ConsentController.getOrAttach(this).showDialog {
            startActivityForResult(ConsentController.putSessionExtra(this, intent), REQUEST_OTHER_LOGIN)
        }
    }

    /** The account goes to the server as an e-mail address or as a mobile number. */
    private fun onPasswordLogin() {
        val account = etAccount.text?.toString()?.trim().orEmpty()
        val password = etPassword.text?.toString().orEmpty()
        // The account is checked first, so an invalid account stops before the password is looked
        // at.
        if (!InputValidator.validateAccount(this, account) || !InputValidator.isValidPassword(this, password, false)) {
            return
        }
        // Decided once, outside the lambda: an e-mail address goes as the second argument with the
        // first null, and anything else goes as the mobile in the first argument with the e-mail
        // null.
        val isEmail = InputValidator.isEmail(account)
        loginWhenAllowed {
            AccountRequestApi.loginByPassword(if (isEmail) null else account, if (isEmail) account else null, password, null)
        }
    }

    private fun onCodeLogin() {
        val mobile = etMobile.text?.toString()?.trim().orEmpty()
        val code = etCode.text?.toString()?.trim().orEmpty()
        if (!InputValidator.isValidMobile(this, mobile) || !InputValidator.isValidCode(this, code)) {
            return
        }
        loginWhenAllowed {
            // The mobile is sent as the account and the SMS code in the second argument, with the
            // mobile account type.
            AccountRequestApi.loginByAccount(mobile, code, null, AppAccountInfo.ACCOUNT_TYPE_MOBILE)
        }
    }

    private fun onGetCode() {
        val mobile = etMobile.text?.toString()?.trim().orEmpty()
        if (!InputValidator.isValidMobile(this, mobile)) {
            return
        }
        // Requesting a code also needs consent and a network. On state 1 the snackbar names the
        // number and focus moves to the code field, otherwise the server's msg shows.
        ConsentController.getOrAttach(this).showDialog {
            if (!WelderexAppRequestApi.isNetworkAvailable(this)) {
                WelderexAppUiApi.showSnackbar(window, R.string.network_unavailable)
                return@showDialog
            }
            launch(Dispatchers.Main) {
                showLoadingDialogById(R.string.requesting_sms_code, true)
                val result = async(Dispatchers.IO) { AccountRequestApi.getMobileLoginVcode(mobile, false) }.await()
                hideLoadingDialog()
                if (result.state == 1) {
                    WelderexAppUiApi.showSnackbar(window, getString(R.string.verify_code_sent_to, mobile))
                    etCode.requestFocus()
                } else {
                    WelderexAppUiApi.showSnackbar(window, result.msg)
                }
            }
        }
    }

    /**
     * Shared by both login forms. The login lambda runs on the IO dispatcher, so it must not touch
     * views; everything after await runs back on Main.
     */
    private fun loginWhenAllowed(login: () -> AppBaseRequestBean) {
        ConsentController.getOrAttach(this).showDialog {
            if (!WelderexAppRequestApi.isNetworkAvailable(this)) {
                WelderexAppUiApi.showSnackbar(window, R.string.network_unavailable)
                return@showDialog
            }
            launch(Dispatchers.Main) {
                showLoadingDialogById(R.string.signing_in, true)
                val result = async(Dispatchers.IO) { login() }.await()
                hideLoadingDialog()
                // Only state 1 counts as logged in; any other state keeps the page and shows the
                // server's msg.
                if (result.state == 1) {
                    finishWithLogin()
                } else {
                    WelderexAppUiApi.showSnackbar(window, result.msg)
                }
            }
        }
    }

    private fun finishWithLogin() {
        // The next intent is started before closing, so the caller's flow goes on, while RESULT_OK
        // tells the opener the login happened.
        nextIntent?.let { startActivity(it) }
        setResult(RESULT_OK)
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed answers from any opened page are ignored.
        if (resultCode != RESULT_OK) return
        when (requestCode) {
            // Sign-up and the third-party logins log in themselves.
            REQUEST_SIGN_UP, REQUEST_OTHER_LOGIN -> finishWithLogin()
            // After a password reset the password form returns, the account is prefilled from
            // "extra_show_account" when given, and the password is cleared and focused.
            REQUEST_FORGET_PASSWORD -> {
                showCodeLogin(false)
                data?.getStringExtra("extra_show_account")?.let { etAccount.setText(it) }
                etPassword.setText("")
                etPassword.requestFocus()
            }
        }
    }
}
