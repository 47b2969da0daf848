/*
 * Runs a two-stage password reset screen: the user first enters an account and a verification
 * code, then a new password entered twice. A code request, the account check and the final submit
 * each go through a ConsentController dialog whose callback starts the network work. Each call
 * runs on an IO coroutine and is awaited on the main thread, where a state of 1 counts as success.
 * The account check stores a reset token, and the confirm button uses that token to pick its
 * stage. While a code request or the 60-second resend countdown runs, the get-code label is made
 * non-clickable.
 */
package com.welderex.account.ui

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.welderex.account.repo.network.api.AccountRequestApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppKeyboardApi
import com.welderex.framework.api.WelderexAppRequestApi
import com.welderex.framework.api.WelderexAppUiApi
import com.welderex.framework.base.AppBaseActivity
import com.welderex.framework.base.AppBaseViewBindingActivity
import com.welderex.log.api.WelderexLogApi
import welderex.hub.ActivityForgetPasswordBinding
import welderex.hub.InputValidator
import welderex.hub.PreferenceDelegate
import welderex.hub.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class WelderexForgetPasswordActivity : AppBaseViewBindingActivity<ActivityForgetPasswordBinding>(),
    View.OnClickListener {

    /**
     * Null or empty until verifyAccount succeeds. btn_confirm uses it to choose between the
     * verification stage and the password stage, and its value is sent with the new password.
     */
    private var resetToken: String? = null
    /**
     * Created once by startCountdown and reused by later calls. onDestroy cancels it so that no
     * tick touches the views after the screen is gone.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * When true, the account field takes free text with the account hint. Otherwise it keeps the
     * input type from the layout.
     */
    private var isSupportEmailAccount: Boolean by PreferenceDelegate("0016", false)

    companion object {}

    /**
     * Wires every clickable view to onClick, applies the preference-driven logo and account field
     * settings, and focuses the account field.
     */
    override fun initView() {
        binding.verifyAccountView.etAccount.addTextChangedListener(clearButtonWatcher)
        binding.verifyAccountView.ivClear.setOnClickListener(this)
        binding.verifyAccountView.tvGetCode.setOnClickListener(this)
        binding.verifyAccountView.voiceCodeView.tvVoiceCode.setOnClickListener(this)
        binding.updatePwdView.ivShowNewPwd.setOnClickListener(this)
        binding.updatePwdView.ivShowNewPwdConfirm.setOnClickListener(this)
        binding.tvNoCode.setOnClickListener(this)
        binding.btnConfirm.setOnClickListener(this)

        // A local delegated preference. A value of 0 (the default) hides nothing and leaves the
        // logo as it is; only a positive resource id is shown.
        val iconId: Int by PreferenceDelegate("0024", 0)
        if (iconId > 0) {
            // logoView is nullable in the binding, so each step uses safe calls and does nothing
            // when the view is absent.
            binding.logoView?.ivLogo?.visibility = View.VISIBLE
            binding.logoView?.ivLogo?.setImageResource(iconId)
        }
        binding.titleBar.ivBack.setOnClickListener {
            finish()
        }
        binding.titleBar.tvTitle.text = getString(R.string.forget_password_title)
        if (isSupportEmailAccount) {
            binding.verifyAccountView.etAccount.hint = getString(R.string.account_input_hint)
            binding.verifyAccountView.etAccount.inputType = InputType.TYPE_CLASS_TEXT
        }
        binding.verifyAccountView.etAccount.requestFocus()
    }

    override fun initData() {
    }

    /**
     * Dispatches by view id. The two code buttons and btn_confirm validate input before they open
     * a dialog; the other cases only change views locally.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.iv_clear -> {
                binding.verifyAccountView.etAccount.setText("")
            }
            R.id.tv_get_code -> {
                WelderexAppKeyboardApi.hideKeyboard(currentFocus)
                val accountInput = binding.verifyAccountView.etAccount.text?.toString() ?: ""
                // SMS requests use validateSmsAccount with false, while voice requests use
                // validateAccount. The two buttons therefore accept input by different rules.
                if (InputValidator.validateSmsAccount(this, accountInput, false)) {
                    showRequestCodeDialog(accountInput, false)
                }
            }

            R.id.tv_voice_code -> {
                WelderexAppKeyboardApi.hideKeyboard(currentFocus)
                val accountInput = binding.verifyAccountView.etAccount.text?.toString() ?: ""
                if (InputValidator.validateAccount(this, accountInput)) {
                    showRequestCodeDialog(accountInput, true)
                }
            }

            R.id.iv_show_new_pwd -> {
                togglePasswordVisibility(binding.updatePwdView.ivShowNewPwd, binding.updatePwdView.etNewPwd)
            }

            R.id.iv_show_new_pwd_confirm -> {
                togglePasswordVisibility(binding.updatePwdView.ivShowNewPwdConfirm, binding.updatePwdView.etNewPwdConfirm)
            }

            R.id.tv_no_code -> {
                // Expands the "no code" hint in place and highlights it. requestVerifyCode puts
                // back the short text and the normal color on the next request.
                binding.tvNoCode.text = getString(R.string.code_not_received_detail)
                binding.tvNoCode.setTextColor(WelderexAppUiApi.getCompatColor(R.color.tip_highlight))
            }

            R.id.btn_confirm -> {
                val account = binding.verifyAccountView.etAccount.text?.toString() ?: ""
                val accountCode = binding.verifyAccountView.etCode.text?.toString() ?: ""
                val newPassword = binding.updatePwdView.etNewPwd.text?.toString() ?: ""
                val newPasswordAnother = binding.updatePwdView.etNewPwdConfirm.text?.toString() ?: ""
                // The stage is decided only by the token. With no token, account and code are
                // checked; with a token, only the two passwords are checked.
                if (resetToken.isNullOrEmpty()) {
                    if (InputValidator.validateAccount(this, account) && InputValidator
                            .isValidCode(this, accountCode)
                    ) {
                        showVerifyAccountDialog(account, accountCode)
                    }
                } else {
                    if (InputValidator
                            .validatePasswords(this, newPassword, newPasswordAnother)
                    ) {
                        // Passes the account and code as well, because resetPwdByMobile takes them
                        // together with the token.
                        showSubmitDialog(account, accountCode, resetToken, newPassword)
                    } else {
                        // The keyboard is hidden only when the password check fails. On success
                        // the dialog is shown with the keyboard left as it is.
                        WelderexAppKeyboardApi.hideKeyboard(currentFocus)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        themeStyle = AppBaseActivity.ThemeStyle.STYLE_LIGHT_THEME
        if (WelderexAppEnvApi.isSupportPad) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }
    }

    /**
     * A property initializer, so it exists from construction, before initView attaches it and
     * before onDestroy removes it. It shows the clear icon only while the account field has text.
     */
    private val clearButtonWatcher = object : TextWatcher {
        override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
            binding.verifyAccountView.ivClear.visibility =
                if (sequence.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

        override fun afterTextChanged(editable: Editable?) {

        }
    }


    /**
     * 构造请求验证码的函数
     */
    private fun requestVerifyCode(account: String, isVoice: Boolean) {
        // The get-code label's clickable flag acts as the in-flight lock. It is false during a
        // request and during the countdown, so both SMS and voice requests return here until it is
        // restored.
        if (!binding.verifyAccountView.tvGetCode.isClickable) {
            return
        }
        // 判断网络是否可用
        if (!WelderexAppRequestApi.isNetworkAvailable(this)) {
            WelderexAppUiApi.showSnackbar(window, getString(R.string.network_error))
            return
        }
        // Locked before the coroutine starts, so a second tap is rejected even before the request
        // is sent.
        binding.verifyAccountView.tvGetCode.isClickable = false
        launch(Dispatchers.Main) {
            if (!isVoice) {
                binding.verifyAccountView.tvGetCode.text = getString(R.string.code_sending)
            }
            // Resets the hints left by any earlier attempt, including the expanded "no code" text,
            // before the new request.
            binding.tvCodeSentTip.visibility = View.GONE
            binding.tvNoCode.visibility = View.GONE
            binding.tvNoCode.text = getString(R.string.code_not_received)
            binding.tvNoCode.setTextColor(
                WelderexAppUiApi.getCompatColor(R.color.tip_normal)
            )
            showLoadingDialogById(if (isVoice) R.string.loading_voice_code else R.string.loading_sms_code, true)
            val proceed =
                async(Dispatchers.IO) {
                    // The same call serves SMS and voice requests. isVoice is not sent, and only
                    // changes the loading text and the views updated afterwards. The second
                    // argument tells the server whether the account looks like an email.
                    AccountRequestApi.getForgetPwdVcode(account, InputValidator.isEmail(account))
                }.await()
            // On success the label stays locked; startCountdown keeps it locked until its
            // onFinish.
            if (proceed.state == 1) {
                hideLoadingDialog()
                val isEmail = InputValidator.isEmail(account)
                WelderexAppUiApi.showSnackbar(
                    window,
                    if (isEmail)
                        getString(R.string.code_sent_email, account) else getString(R.string.code_sent_phone, account)
                )
                if (isVoice) {
                    binding.verifyAccountView.voiceCodeView.tvVoiceSent.visibility = View.VISIBLE
                    binding.verifyAccountView.voiceCodeView.tvVoiceTip.visibility = View.GONE
                    binding.verifyAccountView.voiceCodeView.tvVoiceCode.visibility = View.GONE
                } else {
                    binding.verifyAccountView.tvGetCode.text = getString(R.string.get_verify_code)
                }
                // The phone tip stays visible under the form; an email account gets only the
                // snackbar.
                if (!isEmail) {
                    binding.tvCodeSentTip.text = getString(R.string.code_sent_phone, account)
                    binding.tvCodeSentTip.visibility = View.VISIBLE
                }
                startCountdown()
                WelderexLogApi.uLog(if (isVoice) "bind mob get voice code onsuccess." else "bind mob get sms code onsuccess.")
            } else {
                hideLoadingDialog()
                WelderexAppUiApi.showSnackbar(
                    window,
                    if (proceed.msg.isNullOrEmpty()) getString(R.string.network_error) else proceed.msg
                )
                // Unlocks at once on failure, so the user can retry without waiting for a
                // countdown.
                binding.verifyAccountView.tvGetCode.isClickable = true
                if (isVoice) {
                    binding.verifyAccountView.voiceCodeView.tvVoiceSent.visibility = View.GONE
                    binding.verifyAccountView.voiceCodeView.tvVoiceTip.visibility = View.VISIBLE
                    binding.verifyAccountView.voiceCodeView.tvVoiceCode.visibility = View.VISIBLE
                } else {
                    binding.verifyAccountView.tvGetCode.text = getString(R.string.get_verify_code)
                }
                WelderexLogApi.uLog(if (isVoice) "bind mob get voice code ${proceed.msg}." else "bind mob get sms code ${proceed.msg}.")
                // After a failure, email accounts get the voice code block and phone accounts get
                // the "no code" hint. onFinish in startCountdown makes the same split.
                if (InputValidator.isEmail(account)) {
                    binding.verifyAccountView.voiceCodeView.llVoiceCode.visibility = View.VISIBLE
                } else {
                    binding.tvNoCode.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onDestroy() {
        // Detaches the watcher and stops the timer before the base class tears down.
        binding.verifyAccountView.etAccount.removeTextChangedListener(clearButtonWatcher)
        countDownTimer?.cancel()
        super.onDestroy()
    }

    /**
     * 显示新密码页面
     */
    private fun showNewPasswordView() {
        // Replaces the verification form with the password form in place. The activity stays the
        // same, so the account and code fields keep their text for the submit.
        binding.verifyAccountView.llVerifyAccount.visibility = View.GONE
        binding.updatePwdView.llUpdatePwd.visibility = View.VISIBLE
        binding.btnConfirm.setText(R.string.submit)
        binding.updatePwdView.etNewPwd.requestFocus()
    }

    private fun startCountdown() {
        // An existing timer is cancelled and restarted; otherwise one is created
        countDownTimer?.cancel() ?: object : CountDownTimer(60 * 1000L, 1000L) {
            override fun onTick(millis: Long) {
                // Whole seconds by integer division: 42,500 ms left shows 42.
                binding.verifyAccountView.tvGetCode.text = getString(R.string.resend_countdown, millis / 1000)
            }

            override fun onFinish() {
                // Unlocks the code request, which startCountdown's caller left locked. The account
                // is read again here, so the email or phone choice follows the field's current
                // text, not the account that was sent.
                binding.verifyAccountView.tvGetCode.isClickable = true
                binding.verifyAccountView.tvGetCode.text = getString(R.string.get_verify_code)
                val accountInput = binding.verifyAccountView.etAccount.text?.toString() ?: ""
                if (InputValidator.isEmail(accountInput)) {
                    binding.verifyAccountView.voiceCodeView.llVoiceCode.visibility = View.VISIBLE
                    binding.verifyAccountView.voiceCodeView.tvVoiceSent.visibility = View.GONE
                    binding.verifyAccountView.voiceCodeView.tvVoiceTip.visibility = View.VISIBLE
                    binding.verifyAccountView.voiceCodeView.tvVoiceCode.visibility = View.VISIBLE
                } else {
                    binding.verifyAccountView.voiceCodeView.llVoiceCode.visibility = View.GONE
                    binding.tvNoCode.visibility = View.VISIBLE
                }
            }
        }.also {
            countDownTimer = it
        }
        countDownTimer?.start()
    }

    /**
     * 切换显示密码或者隐藏密码
     */
    private fun togglePasswordVisibility(imageView: ImageView, editText: EditText?) {
        // The icon's selected flag holds the visibility state. Each tap flips it and sets the
        // matching input type, so the icon and the field stay in step.
        val isSelected = imageView.isSelected
        if (!isSelected) {
            imageView.isSelected = true
            imageView.setImageResource(R.drawable.ic_password_visible)
            editText?.inputType =
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or InputType.TYPE_CLASS_TEXT
        } else {
            imageView.isSelected = false
            imageView.setImageResource(R.drawable.ic_password_hidden)
            editText?.inputType =
                InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
        }
        val inputText = editText?.text.toString()
        // Changing inputType can move the cursor, so it is put back after the last character when
        // there is text.
        if (inputText.isNotEmpty()) {
            editText?.setSelection(inputText.length)
        }
    }

    /**
     * 验证账号
     */
    private fun verifyAccount(account: String, code: String) {
        if (!WelderexAppRequestApi.isNetworkAvailable(this)) {
            WelderexAppUiApi.showSnackbar(window, getString(R.string.network_error))
            return
        }
        launch(Dispatchers.Main) {
            showLoadingDialogById(R.string.loading_verify_account, true)
            val proceed = async(Dispatchers.IO) {
                // Trades the account and code for a reset token. Nothing is stored unless state is
                // 1.
                AccountRequestApi.resetPwdGetToken(account, code)
            }.await()
            if (proceed.state == 1) {
                hideLoadingDialog()
                // On success the token is stored and the password view is shown. If the token
                // comes back null or empty, btn_confirm stays in the verification stage.
                resetToken = proceed.token
                showNewPasswordView()
            } else {
                hideLoadingDialog()
                // Unlike requestVerifyCode, there is no fallback text here, so the server message
                // is shown as it arrives.
                WelderexAppUiApi.showSnackbar(window, proceed.msg)
            }
        }
    }

    /**
     * 提交修改后的密码
     */
    private fun submitNewPassword(account: String, code: String, token: String?, password: String) {
        if (!WelderexAppRequestApi.isNetworkAvailable(this)) {
            WelderexAppUiApi.showSnackbar(window, getString(R.string.network_error))
            return
        }
        launch(Dispatchers.Main) {
            showLoadingDialogById(R.string.loading_reset_password, true)
            val proceed = async(Dispatchers.IO) {
                AccountRequestApi.resetPwdByMobile(
                    account,
                    password,
                    token,
                    code
                )
            }.await()
            if (proceed.state == 1) {
                hideLoadingDialog()
                WelderexAppUiApi
                    .showToast(getString(R.string.reset_password_success))
                // The result carries the account under extra_show_account, so the caller receives
                // it together with RESULT_OK before this screen finishes.
                val intent = Intent()
                intent.putExtra("extra_show_account", account)
                setResult(RESULT_OK, intent)
                finish()
            } else {
                hideLoadingDialog()
                WelderexAppUiApi.showSnackbar(window, proceed.msg)
            }
        }
    }

    private fun showRequestCodeDialog(account: String, isVoice: Boolean) {
        // Every network action is routed through ConsentController.showDialog. The lambda holds
        // the real work, so the request starts from the dialog's callback and not from the click
        // itself.
        ConsentController.getOrAttach(this).showDialog { 
            requestVerifyCode(account, isVoice)
        }
    }

    private fun showVerifyAccountDialog(account: String, accountCode: String) {
        ConsentController.getOrAttach(this).showDialog { 
            verifyAccount(account, accountCode)
        }
    }

    /**
     * The token is passed in as the value read at click time, not read again from the field when
     * the dialog callback runs.
     */
    private fun showSubmitDialog(
        account: String,
        accountCode: String,
        resetToken: String?,
        newPassword: String,
    ) {
        ConsentController.getOrAttach(this).showDialog {
            submitNewPassword(account, accountCode, resetToken, newPassword)
        }
    }
}
