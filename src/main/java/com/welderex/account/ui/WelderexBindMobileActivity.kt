/*
 * Lets the user bind a mobile number by requesting an SMS or voice verification code and then
 * submitting the number with that code. initView reads the openId, account name, icon, account
 * type and an optional follow-up Intent from the launching Intent. onClick validates the input and
 * passes code requests and the final submission to ConsentController.showDialog as callbacks.
 * Network calls run on Dispatchers.IO and their results update views on Main, and accountType
 * decides which AccountRequestApi calls are made. The code button's isClickable flag and one
 * reused 60-second CountDownTimer keep a new code request from starting while one is running or
 * cooling down.
 */
package com.welderex.account.ui

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.welderex.account.repo.network.api.AccountRequestApi
import com.welderex.account.repo.system.AccountSession
import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppRequestApi
import com.welderex.framework.api.WelderexAppUiApi
import com.welderex.framework.base.AppBaseActivity
import com.welderex.framework.base.AppBaseViewBindingActivity
import com.welderex.log.api.WelderexLogApi
import com.welderex.policy.api.WelderexUserPolicyApi
import welderex.hub.ActivityWelderexBindMobileBinding
import welderex.hub.InputValidator
import welderex.hub.PreferenceDelegate
import welderex.hub.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 绑定新手机号页面
 */
internal class WelderexBindMobileActivity : AppBaseViewBindingActivity<ActivityWelderexBindMobileBinding>(), View.OnClickListener {

    /**
     * Only onTextChanged does work here: it shows the clear button while the field holds text and
     * recolours the get-code label. The watcher is registered in initView and removed in
     * onDestroy.
     */
    private val phoneTextWatcher = object :TextWatcher{
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            binding.layoutInput.ivClearPhone.visibility = if (s == null || s.isEmpty())
                View.GONE
            else
                View.VISIBLE
            // Colour is only a hint. The number is validated again with isValidMobile when the button
            // is tapped. Anything not exactly 11 characters long stays disabled-coloured.
            binding.layoutInput.tvGetCode.setTextColor(if (s != null && s.length == 11 && InputValidator.isMobileNumber(s.toString())) WelderexAppUiApi.getCompatColor(R.color.verify_code_enabled) else WelderexAppUiApi.getCompatColor(R.color.verify_code_disabled))
        }
        override fun afterTextChanged(s: Editable?) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is set after super.onCreate. When WelderexAppEnvApi.isSupportPad is true,
        // rotation follows the device sensor.
        themeStyle = AppBaseActivity.ThemeStyle.STYLE_LIGHT_THEME
        if (WelderexAppEnvApi.isSupportPad) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }
    }

    override fun initView() {
        // The extras are read before any click listener is set below, so the handlers always see
        // these fields filled. A missing account type defaults to 4, which selects the bind-mobile
        // requests in bindAccount and requestVerifyCode.
        openId = intent.getStringExtra(EXTRA_OPENID)
        accountName = intent.getStringExtra(EXTRA_ACCOUNT_NAME)
        accountIcon = intent.getStringExtra(EXTRA_ACCOUNT_ICON)
        accountType = intent.getIntExtra(EXTRA_ACCOUNT_TYPE, 4)
        nextIntent = intent.getParcelableExtra(ACTION_NEXT_INTENT)

        binding.layoutInput.etPhone.requestFocus()
        // An empty or missing openId picks the new-mobile hint and the submit label. With an
        // openId, the bind-mobile wording is used for both.
        binding.layoutInput.etPhone.hint =
            getString(if (openId.isNullOrEmpty()) R.string.hint_input_new_mobile else R.string.hint_input_mobile)
        binding.layoutInput.etPhone.addTextChangedListener(phoneTextWatcher)

        binding.layoutTitle.tvTitle.text = getString(R.string.bind_mobile)
        binding.btnConfirm.setText(if (openId.isNullOrEmpty()) R.string.submit else R.string.bind_mobile)
        binding.layoutInput.ivClearPhone.setOnClickListener(this)
        binding.layoutInput.tvGetCode.setOnClickListener(this)
        binding.layoutInput.layoutVoice.tvGetVoiceCode.setOnClickListener(this)
        binding.btnConfirm.setOnClickListener(this)
        // iconId is read through PreferenceDelegate with a default of 0. The icon is shown only
        // for a positive id, and the nullable layoutIcon binding is reached with safe calls.
        val iconId by PreferenceDelegate("0024", 0)
        if (iconId > 0) {
            binding.layoutIcon?.ivIcon?.visibility = View.VISIBLE
            binding.layoutIcon?.ivIcon?.setImageResource(iconId)
        }

        binding.layoutTitle.ivBack.setOnClickListener { finish() }


        binding.layoutPolicy.tvServicesAgreement.setOnClickListener {
            WelderexUserPolicyApi.showUserServicesAgreement(this, WelderexAppEnvApi.atypeId.toString())
        }
        binding.layoutPolicy.tvPrivacyPolicy.setOnClickListener {
            WelderexUserPolicyApi.showUserPrivacyPolicy(this, WelderexAppEnvApi.atypeId.toString())
        }
        // getOrAttach is called again in bindAccountWhenAllowed and requestVerifyCodeWhenAllowed,
        // which route their requests through showDialog.
        ConsentController.getOrAttach(this)
            .bindCheckBox(binding.layoutPolicy.cbAgree)
    }

    override fun initData() {
    }

    /**
     * Only the ids registered in initView are handled; any other id, or a null view, does nothing.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.iv_clear_phone -> {
                binding.layoutInput.etPhone.setText("")
            }
            // Focus moves to the code field before validation, so it moves even when the phone
            // number is rejected.
            R.id.tv_get_code -> {
                binding.layoutInput.etCode.requestFocus()
                val phone = binding.layoutInput.etPhone.text?.toString() ?: ""
                if (!InputValidator.isValidMobile(this, phone)) {
                    return
                }
                requestVerifyCodeWhenAllowed(phone, false)
            }
            R.id.tv_get_voice_code -> {
                binding.layoutInput.etCode.requestFocus()
                val phone = binding.layoutInput.etPhone.text?.toString() ?: ""
                if (!InputValidator.isValidMobile(this, phone)) {
                    return
                }
                requestVerifyCodeWhenAllowed(phone, true)
            }
            // Both phone and code must pass validation. Focus is cleared from both fields only
            // after that succeeds.
            R.id.btn_confirm -> {
                val phone = binding.layoutInput.etPhone.text?.toString() ?: ""
                val code = binding.layoutInput.etCode.text?.toString() ?: ""
                if (!InputValidator.isValidMobile(this, phone) || !InputValidator.isValidCode(
                        this,
                        code
                    )
                ) {
                    return
                }
                binding.layoutInput.etPhone.clearFocus()
                binding.layoutInput.etCode.clearFocus()
                bindAccountWhenAllowed(phone, code)
            }
        }
    }

    private var openId: String? = null
    private var accountName: String? = null
    private var accountIcon: String? = null
    private var accountType = 0
    private var countDownTimer: CountDownTimer? = null
    private var nextIntent: Intent? = null

    /**
     * The request itself is placed in the showDialog callback instead of being called directly.
     */
    private fun bindAccountWhenAllowed(phone: String, code: String) {
        ConsentController.getOrAttach(this)
            .showDialog {
                bindAccount(phone, code)
            }
    }

    private fun requestVerifyCodeWhenAllowed(phone: String, isVoice: Boolean) {
        ConsentController.getOrAttach(this)
            .showDialog {
                requestVerifyCode(phone, isVoice)
            }
    }

    private fun bindAccount(phone: String, code: String) {
        if (!WelderexAppRequestApi.isNetworkAvailable(this)) {
            WelderexAppUiApi.showSnackbar(this.window, getString(R.string.network_unavailable))
            return
        }
        // The request runs on IO and its result is awaited on Main, so views are only touched on
        // the main thread. A state of 1 counts as success; a null result takes the failure branch.
        launch(Dispatchers.Main) {
            showLoadingDialogById(R.string.binding_mobile, true)
            val result = async(Dispatchers.IO) {
                if (accountType == 4) {
                    AccountRequestApi.bindUserMobile(phone, code)
                } else {
                    AccountRequestApi.loginByAccount(phone, code, openId, accountType)
                }
            }.await()
            if (result?.state == 1) {
                if (accountType == 4) {
                    finishWithSuccess()
                } else {
                    // For other account types the loading dialog stays up while saveAccountAndBind
                    // runs, and finishWithSuccess hides it.
                    saveAccountAndBind(accountName, accountIcon)
                }
            } else {
                hideLoadingDialog()
                WelderexAppUiApi.showSnackbar(this@WelderexBindMobileActivity.window, result?.msg)
            }
        }
    }

    /**
     * 请求短信or语音验证码
     * @param phone 手机号
     * @param isVoiceRequest 是否获取语音验证码
     */
    private fun requestVerifyCode(phone: String, isVoiceRequest: Boolean) {
        // tvGetCode.isClickable works as a lock shared by SMS and voice requests. It is cleared
        // before the request and restored on failure. On success it stays cleared until the
        // countdown's onFinish.
        if (!binding.layoutInput.tvGetCode.isClickable) {
            return
        }
        if (!WelderexAppRequestApi.isNetworkAvailable(this)) {
            WelderexAppUiApi.showSnackbar(this.window, getString(R.string.network_unavailable))
            return
        }
        binding.layoutInput.tvGetCode.isClickable = false
        launch(Dispatchers.Main) {
            if (!isVoiceRequest) {
                binding.layoutInput.tvGetCode.text = getString(R.string.getting_verify_code)
            }
            showLoadingDialogById(if(isVoiceRequest) R.string.requesting_voice_code else R.string.requesting_sms_code, true)
            val result = async(Dispatchers.IO) {
                // accountType 4 uses getBindMobileVcode; every other type uses getMobileLoginVcode
                // with isVoiceRequest.
                if (accountType == 4) {
                    AccountRequestApi.getBindMobileVcode(phone, false)
                } else {
                    AccountRequestApi.getMobileLoginVcode(phone, isVoiceRequest)
                }
            }.await()
            when (result?.state) {
                1 -> {
                    hideLoadingDialog()
                    WelderexAppUiApi.showSnackbar(this@WelderexBindMobileActivity.window, getString(R.string.verify_code_sent_to, phone))
                    // After a voice code is sent, the prompt and button are hidden and the sent
                    // note is shown. The countdown's onFinish brings the prompt and button back.
                    if (isVoiceRequest) {
                        binding.layoutInput.layoutVoice.tvVoiceSent.visibility = View.VISIBLE
                        binding.layoutInput.layoutVoice.tvVoicePrompt.visibility = View.GONE
                        binding.layoutInput.layoutVoice.tvGetVoiceCode.visibility = View.GONE
                    } else {
                        binding.layoutInput.tvGetCode.text = getString(R.string.get_verify_code)
                    }
                    startCountDown()
                    WelderexLogApi.uLog(if (isVoiceRequest) "bind mob get voice code onsuccess." else "bind mob get sms code onsuccess.")
                }
                else -> {
                    hideLoadingDialog()
                    WelderexAppUiApi.showSnackbar(this@WelderexBindMobileActivity.window, result?.msg)
                    binding.layoutInput.tvGetCode.isClickable = true
                    if (isVoiceRequest) {
                        binding.layoutInput.layoutVoice.tvVoiceSent.visibility = View.GONE
                        binding.layoutInput.layoutVoice.tvVoicePrompt.visibility = View.VISIBLE
                        binding.layoutInput.layoutVoice.tvGetVoiceCode.visibility = View.VISIBLE
                    } else {
                        binding.layoutInput.tvGetCode.text = getString(R.string.get_verify_code)
                    }
                    WelderexLogApi.uLog((if (isVoiceRequest) "bind mob get voice code " else "bind mob get sms code ") + "${result?.msg}.")
                }
            }
        }
    }

    /**
     * 发送验证码后倒计时
     */
    private fun startCountDown() {
        // The timer is created once and reused: an existing one is cancelled and then restarted
        // from 60 seconds. Ticks are 1 s apart and the label shows whole seconds left, so 42,700
        // ms remaining shows 42.
        countDownTimer.also {
            if (it != null) {
                it.cancel()
            } else {
                countDownTimer = object : CountDownTimer(60 * 1000L, 1000L) {
                    override fun onTick(millisUntilFinished: Long) {
                        binding.layoutInput.tvGetCode.text =
                            getString(R.string.verify_code_countdown, millisUntilFinished / 1000)
                    }

                    // Restores the state that requestVerifyCode left after a successful send,
                    // making both the SMS and voice code controls usable again.
                    override fun onFinish() {
                        binding.layoutInput.tvGetCode.isClickable = true
                        binding.layoutInput.tvGetCode.text = getString(R.string.get_verify_code)
                        binding.layoutInput.layoutVoice.tvVoiceLabel.visibility = View.VISIBLE
                        binding.layoutInput.layoutVoice.tvVoiceSent.visibility = View.GONE
                        binding.layoutInput.layoutVoice.tvVoicePrompt.visibility = View.VISIBLE
                        binding.layoutInput.layoutVoice.tvGetVoiceCode.visibility = View.VISIBLE
                    }
                }
            }
        }
        countDownTimer?.start()
    }

    private fun saveAccountAndBind(
        nickname: String?,
        icon: String?
    ) {
        // Whatever loginUserInfo returned, changed or not, is passed to saveUserInfo below.
        WelderexAppAccountApi.loginUserInfo.also {
            //只有在用户第三方账号没有写昵称和头像信息时才使用第三方昵称和头像信息
            if (!nickname.isNullOrEmpty() && it?.nickname.isNullOrEmpty()) {
                it?.nickname = nickname
            }
            if (!icon.isNullOrEmpty() && it?.iconUrl.isNullOrEmpty())
                it?.iconUrl = icon
        }
            .also { WelderexAppAccountApi.saveUserInfo(it) }
        // The server update is sent with nickname and icon as given, not with the merged local
        // values. updateLoginUserInfo follows in the same IO block, and finishing waits for both
        // calls.
        launch(Dispatchers.Main) {
            withContext(Dispatchers.IO) {
                AccountRequestApi.updateUserInfo(null, nickname, icon, null, null, null, null, null, null, null, null)
                AccountRequestApi.updateLoginUserInfo()
            }
            finishWithSuccess()
        }

    }

    /**
     * setResult comes before finish so the caller receives RESULT_OK. The follow-up Intent from
     * ACTION_NEXT_INTENT, when present, is started before this activity closes.
     */
    private fun finishWithSuccess() {
        hideLoadingDialog()
        WelderexAppUiApi.showToast(getString(R.string.bind_mobile_success))
        setResult(RESULT_OK)
        AccountSession.notifyAccountChanged()
        nextIntent?.also {
            startActivity(it)
        }
        finish()
    }

    /**
     * Cancelling the timer stops onTick and onFinish from writing to the binding after the
     * activity is destroyed.
     */
    override fun onDestroy() {
        binding.layoutInput.etPhone.removeTextChangedListener(phoneTextWatcher)
        countDownTimer?.cancel()
        super.onDestroy()
    }


    /**
     * Keys for the extras read in initView: ACTION_NEXT_INTENT holds a Parcelable Intent,
     * EXTRA_ACCOUNT_TYPE an Int, and the rest are strings.
     */
    companion object {
        const val EXTRA_OPENID = "extra_openid"
        const val EXTRA_ACCOUNT_TYPE = "extra_account_type"
        const val EXTRA_ACCOUNT_NAME = "extra_account_name"
        const val EXTRA_ACCOUNT_ICON = "extra_account_icon"
        const val ACTION_NEXT_INTENT = "action_next_intent"
    }
}
