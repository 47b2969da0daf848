/*
 * Lets the user unbind a mobile number by requesting an SMS or voice verification code, submitting
 * it, and then opening the bind screen. A click goes to onClick, which validates the input. It
 * then runs sendVerifyCode or unbindMobile only inside the callback passed to ConsentController's
 * showDialog. Each network request runs on the IO dispatcher, and its result is handled back on
 * Main, where state 1 means success. The send button's isClickable flag and the 60-second
 * countDownTimer together limit how often codes can be requested, and finish always reports
 * RESULT_OK to the caller.
 */
package com.welderex.account.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import com.welderex.account.repo.network.api.AccountRequestApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppRequestApi
import com.welderex.framework.api.WelderexAppUiApi
import com.welderex.framework.base.AppBaseActivity
import com.welderex.framework.base.AppBaseViewBindingActivity
import com.welderex.log.api.WelderexLogApi
import welderex.hub.ActivityUnbindMobileBinding
import welderex.hub.InputValidator
import welderex.hub.PreferenceDelegate
import welderex.hub.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * 发送验证码限频 60s
 */
class WelderexUnBindMobileActivity : AppBaseViewBindingActivity<ActivityUnbindMobileBinding>(),
    View.OnClickListener {

    /**
     * Taken from EXTRA_OLD_MOBILE in initView. When it is non-empty, it prefills the mobile field
     * and locks it.
     */
    private var oldMobile: String? = null

    /**
     * Created lazily on the first successful send and reused after that. onDestroy cancels it.
     */
    private var countDownTimer: CountDownTimer? = null

    companion object {

        const val EXTRA_OLD_MOBILE = "extra_old_mobile"

        /**
         * Request code for the bind screen. onActivityResult does not compare against it, so any
         * returning result is handled the same way.
         */
        private const val REQUEST_CODE_BIND_MOBILE = 10001
    }

    override fun initData() {
    }

    override fun initView() {
        oldMobile = intent.getStringExtra(EXTRA_OLD_MOBILE)
        if (!oldMobile.isNullOrEmpty()) {
            // The field is disabled after prefilling so the number sent to the server is the one
            // the caller passed in.
            binding.content.mobileEdit.setText(oldMobile)
            binding.content.mobileEdit.isEnabled = false
        }
        binding.content.codeEdit.requestFocus()
        binding.content.sendCodeButton.setOnClickListener(this)
        binding.content.voiceGroup.voiceLink.setOnClickListener(this)
        binding.footer.submitButton.setOnClickListener(this)

        binding.backButton.setOnClickListener(this)
        // Reads an Int preference with a default of 0. Only a positive value is treated as an
        // image resource id, so 0 leaves the icon view unchanged.
        val iconId by PreferenceDelegate<Int>("0024", 0)
        if (iconId > 0) {
            binding.iconLayout?.iconImage?.visibility = View.VISIBLE
            binding.iconLayout?.iconImage?.setImageResource(iconId)
        }
        binding.footer.submitButton.text = getString(R.string.unbind_mobile)
        binding.footer.closeButton.setOnClickListener { finish() }
    }

    /**
     * Every exit, including the back button, the close button and the return from the bind screen,
     * reports RESULT_OK whether or not an unbind happened.
     */
    override fun finish() {
        setResult(Activity.RESULT_OK)
        super.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result from the started activity finishes this screen, whatever the request or
        // result code.
        finish()
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onClick(v: View?) {
        // A null view gives a null id, which matches no branch, so the click is ignored.
        when (v?.id) {
            R.id.back_button -> finish()

            R.id.clear_mobile -> {
                binding.content.mobileEdit.setText("")
            }

            // 获取短信验证码
            R.id.get_sms_code -> {
                binding.content.codeEdit.requestFocus()
                // Null text becomes an empty string, and the validator then decides whether that
                // is acceptable.
                val mobile = binding.content.mobileEdit.text?.toString() ?: ""
                if (InputValidator.isValidMobile(this, mobile)) {
                    verifyThenSendCode(mobile, false)
                }
            }

            // 获取语音验证码
            R.id.get_voice_code -> {
                binding.content.codeEdit.requestFocus()
                val mobile = binding.content.mobileEdit.text?.toString() ?: ""
                if (InputValidator.isValidMobile(this, mobile)) {
                    verifyThenSendCode(mobile, true)
                }
            }

            R.id.confirm_unbind -> {
                val mobile = binding.content.mobileEdit.text?.toString() ?: ""
                val code = binding.content.codeEdit.text?.toString() ?: ""
                // The && short-circuits, so the code is only validated once the mobile number
                // passes.
                if (InputValidator.isValidMobile(this, mobile) && InputValidator.isValidCode(
                        this, code
                    )
                ) {
                    binding.content.codeEdit.clearFocus()
                    checkAndUnbind(mobile, code)
                }
            }
        }
    }

    private fun checkAndUnbind(mobile: String, code: String) {
        // The unbind request is deferred into the showDialog callback, so nothing is sent unless
        // that callback runs.
        ConsentController.getOrAttach(this).showDialog { unbindMobile(mobile, code) }
    }

    private fun verifyThenSendCode(mobile: String, isVoiceCode: Boolean) {
        ConsentController.getOrAttach(this).showDialog {
            sendVerifyCode(mobile, isVoiceCode)
        }
    }

    /**
     * 解绑手机号
     */
    private fun unbindMobile(mobile: String, verifyCode: String) {
        // The network check happens before any loading dialog is shown. An offline tap only shows
        // a snackbar.
        if (!WelderexAppRequestApi.isNetworkAvailable(this)) {
            WelderexAppUiApi.showSnackbar(window, getString(R.string.network_unavailable))
            return
        }
        // The coroutine runs on Main so it can touch views. The blocking request moves to IO via
        // async and is awaited before the result is checked.
        launch(Dispatchers.Main) {
            showLoadingDialogById(R.string.unbinding, true)
            val result = async(Dispatchers.IO) {
                AccountRequestApi.unBindMobile(mobile, verifyCode)
            }.await()
            // Both branches hide the loading dialog. Only state 1 continues to the bind screen,
            // and any other state shows the server's msg.
            if (result.state == 1) {
                hideLoadingDialog()
                // After a successful unbind, the bind screen opens behind the consent gate. This
                // activity finishes once that screen returns.
                startActivityForResult(
                    ConsentController.putSessionExtra(
                        this@WelderexUnBindMobileActivity,
                        Intent(this@WelderexUnBindMobileActivity, WelderexBindMobileActivity::class.java)
                    ), REQUEST_CODE_BIND_MOBILE
                )
            } else {
                hideLoadingDialog()
                WelderexAppUiApi.showSnackbar(window, result.msg)
            }
        }
    }

    /**
     * 发送短信或语音验证码
     */
    private fun sendVerifyCode(mobile: String, isVoiceCode: Boolean) {
        // isClickable acts as the send gate. It stays false from the start of a request until the
        // countdown finishes or the request fails, and voice requests check this same button.
        if (!binding.content.sendCodeButton.isClickable) {
            return
        }
        if (!WelderexAppRequestApi.isNetworkAvailable(this@WelderexUnBindMobileActivity)) {
            WelderexAppUiApi.showSnackbar(window, getString(R.string.network_unavailable))
            return
        }
        // This is cleared before the coroutine starts, so repeated taps during an in-flight
        // request return early.
        binding.content.sendCodeButton.isClickable = false
        launch(Dispatchers.Main) {
            if (!isVoiceCode) {
                // Only SMS requests change the button label, because voice requests are started
                // from the separate voice link.
                binding.content.sendCodeButton.text = getString(R.string.sending)
            }
            showLoadingDialogById(R.string.getting_code, true)
            val result = async(Dispatchers.IO) {
                AccountRequestApi.getUnBindMobileVcode(mobile, true)
            }.await()
            // On success, the button stays unclickable and startCountdown takes over re-enabling
            // it.
            if (result.state == 1) {
                hideLoadingDialog()
                WelderexAppUiApi.showSnackbar(window, getString(R.string.code_sent, mobile))
                if (!isVoiceCode) {
                    binding.content.sendCodeButton.text = getString(R.string.get_code)
                } else {
                    // 发送语音验证码
                    binding.content.voiceGroup.smsHint.visibility = View.VISIBLE
                    binding.content.voiceGroup.voiceTip.visibility = View.GONE
                    binding.content.voiceGroup.voiceLink.visibility = View.GONE
                }
                startCountdown()
                if (isVoiceCode) {
                    WelderexLogApi.uLog("unbind mob get voice code onsuccess.")
                } else {
                    WelderexLogApi.uLog("bind mob get sms code onsuccess.")
                }
            } else {
                hideLoadingDialog()
                WelderexAppUiApi.showSnackbar(window, result.msg)
                // On failure, no countdown runs, so the gate is reopened right away to allow a
                // retry.
                binding.content.sendCodeButton.isClickable = true
                if (!isVoiceCode) {
                    binding.content.sendCodeButton.text = getString(R.string.get_code)
                } else {
                    binding.content.voiceGroup.smsHint.visibility = View.GONE
                    binding.content.voiceGroup.voiceTip.visibility = View.VISIBLE
                    binding.content.voiceGroup.voiceLink.visibility = View.VISIBLE
                }
                if (isVoiceCode) {
                    WelderexLogApi.uLog("unbind mob get voice code ${result.msg}.")
                } else {
                    WelderexLogApi.uLog("bind mob get sms code ${result.msg}.")
                }
            }
        }
    }

    private fun startCountdown() {
        // A timer that already exists is cancelled and then restarted below, so each successful
        // send begins a full 60 seconds again. Otherwise the timer is created once.
        if (countDownTimer != null) {
            countDownTimer?.cancel()
        } else {
            countDownTimer = object : CountDownTimer(60000, 1000) {
                /**
                 * 定时过程
                 * @param millisUntilFinished Long：剩余的毫秒数
                 */
                override fun onTick(millisUntilFinished: Long) {
                    // Integer division truncates the remaining time. For example, 45300 ms shows
                    // as 45 seconds.
                    binding.content.sendCodeButton.text =
                        getString(R.string.resend_countdown, millisUntilFinished / 1000)
                }

                // Reopens the send gate and restores the voice option, also making voiceButton
                // visible.
                override fun onFinish() {
                    binding.content.sendCodeButton.isClickable = true
                    binding.content.sendCodeButton.text = getString(R.string.get_code)
                    binding.content.voiceGroup.smsHint.visibility = View.GONE
                    binding.content.voiceGroup.voiceTip.visibility = View.VISIBLE
                    binding.content.voiceGroup.voiceLink.visibility = View.VISIBLE
                    binding.content.voiceGroup.voiceButton.visibility = View.VISIBLE
                }
            }
        }
        countDownTimer?.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The light theme and pad orientation are applied after super.onCreate has run.
        themeStyle = AppBaseActivity.ThemeStyle.STYLE_LIGHT_THEME
        if (WelderexAppEnvApi.isSupportPad) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }
    }

    override fun onDestroy() {
        // Cancelling the timer here stops onTick and onFinish from touching the binding after the
        // activity is destroyed.
        countDownTimer?.cancel()
        super.onDestroy()
    }
}
