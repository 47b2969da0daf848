/*
 * An email sign-up screen that checks input, registers the account on a background thread, then
 * signs in with the same credentials and closes. initView wires every listener. Both the email
 * existence check and registration pass through ConsentController.getOrAttach: the check is
 * skipped until consent is given, and registration runs only from the consent dialog's callback.
 * Each request runs on Dispatchers.IO inside a coroutine launched on Main, and a state of 1 counts
 * as success. The clear-button watcher is added in initView and removed in onDestroy.
 */
package com.welderex.account.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.EditText
import android.widget.ImageView
import com.welderex.account.repo.network.api.AccountRequestApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppRequestApi
import com.welderex.framework.api.WelderexAppUiApi
import com.welderex.framework.base.AppBaseActivity
import com.welderex.framework.base.AppBaseViewBindingActivity
import com.welderex.policy.api.WelderexUserPolicyApi
import welderex.hub.ActivityWelderexSignUpBinding
import welderex.hub.InputValidator
import welderex.hub.PreferenceDelegate
import welderex.hub.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

// 邮箱注册页
public class WelderexSignUpActivity : AppBaseViewBindingActivity<ActivityWelderexSignUpBinding>(), View.OnClickListener {

    /**
     * Read from the launching intent in initView. When it is null, a successful sign-up only sets
     * RESULT_OK and finishes.
     */
    private var nextIntent: Intent? = null // 注册后要执行的下一个 Intent

    private val clearButtonWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        // Shows the clear button only while the field has text. Typing a first character makes it
        // visible, and clearing the field through ivClearEmail hides it again.
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            binding.emailRegisteredView.ivClearEmail.visibility = if (s.isNullOrEmpty()) GONE else VISIBLE
        }
        override fun afterTextChanged(s: Editable?) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        themeStyle = AppBaseActivity.ThemeStyle.STYLE_LIGHT_THEME
        // Only pads may follow the sensor; other devices keep the orientation declared for the
        // activity.
        if (WelderexAppEnvApi.isSupportPad) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }
    }

    override fun initData() {}

    override fun initView() {
        nextIntent = intent?.getParcelableExtra("action_next_intent")
        binding.emailRegisteredView.inputUserEmail.addTextChangedListener(clearButtonWatcher)
        binding.emailRegisteredView.inputUserEmail.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) return@setOnFocusChangeListener
            if (binding.emailRegisteredView.inputUserPwd.hasFocus()) {
                val email = binding.emailRegisteredView.inputUserEmail.text?.toString() ?: ""
                // Invalid addresses never reach the network.
                if (InputValidator.isValidEmail(this@WelderexSignUpActivity, email)) {
                    checkEmailExists(email)
                }
            }
        }
        binding.emailRegisteredView.ivClearEmail.setOnClickListener(this)
        binding.emailRegisteredView.ivShowPwd.setOnClickListener(this)
        binding.emailRegisteredView.ivShowPwdConfirm.setOnClickListener(this)
        binding.btnSignUp.setOnClickListener(this)
        // Reads preference key "0024" with a default of 0. The icon is shown only for a positive
        // resource id.
        val iconId: Int by PreferenceDelegate("0024", 0)
        if (iconId > 0) {
            binding.iconLayout?.ivIcon?.visibility = VISIBLE
            binding.iconLayout?.ivIcon?.setImageResource(iconId)
        }
        binding.titleBar.btnBack.setOnClickListener { closeActivity() }
        binding.policyLayout?.tvServiceAgreement?.setOnClickListener { showServiceAgreement() }
        binding.policyLayout?.tvPrivacyPolicy?.setOnClickListener { showPrivacyPolicy() }
        val consentController = ConsentController.getOrAttach(this)
        // getOrAttach is called again in checkEmailExists and registerWhenAllowed, so the consent
        // state bound here is what those methods consult.
        consentController.bindCheckBox(binding.policyLayout?.consentView)
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            val screenWidthPx = WelderexAppUiApi.getScreenWidth(this, false)
            // Pushes the title right by a third of the screen plus 48dp. For example, on a
            // 1800px-wide screen at density 3 this gives 600 + 144 = 744px.
            val dynamicMargin = (screenWidthPx / 3) + WelderexAppUiApi.dip2px(48f)
            binding.titleBar.tvTitle.setPadding(dynamicMargin, 0, 0, 0)
        }
        binding.emailRegisteredView.inputUserEmail.requestFocus()
    }

    private fun checkEmailExists(email: String) {
        // 未取得同意前不检查邮箱
        val dialog = ConsentController.getOrAttach(this)
        // Without consent the check ends silently, with no message to the user.
        if (!dialog.isConsentGiven()) {
            return
        }
        launch(Dispatchers.Main) {
            val state = async(Dispatchers.IO) {
                AccountRequestApi.occupied(email, "email")
            }.await()
            // A state of 1 shows nothing; any other state shows the server message in a snackbar.
            if (state.state != 1) {
                WelderexAppUiApi.showSnackbar(window, state.msg)
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivShowPwd -> {
                togglePasswordVisibility(binding.emailRegisteredView.ivShowPwd, binding.emailRegisteredView.inputUserPwd)
            }
            R.id.ivShowPwdConfirm -> {
                togglePasswordVisibility(binding.emailRegisteredView.ivShowPwdConfirm, binding.emailRegisteredView.inputUserPwdConfirm)
            }
            R.id.btnSignUp -> {
                val email = binding.emailRegisteredView.inputUserEmail.text?.toString().orEmpty()
                val password = binding.emailRegisteredView.inputUserPwd.text?.toString().orEmpty()
                val confirmPassword = binding.emailRegisteredView.inputUserPwdConfirm.text?.toString().orEmpty()
                // The && chain stops at the first failing validator, so email is checked before
                // password, and password before its confirmation.
                if (InputValidator.isValidEmail(this, email) &&
                    InputValidator.isValidPassword(this, password, true) &&
                    InputValidator.isPasswordConfirmed(this, password, confirmPassword)
                ) {
                    registerWhenAllowed(email, password)
                }
            }
            R.id.ivClearEmail -> {
                binding.emailRegisteredView.inputUserEmail.setText("")
            }
        }
    }

    private fun closeActivity() = finish()

    private fun showServiceAgreement() {
        WelderexUserPolicyApi.showUserServicesAgreement(this, WelderexAppEnvApi.atypeId.toString())
    }

    private fun showPrivacyPolicy() {
        WelderexUserPolicyApi.showUserPrivacyPolicy(this, WelderexAppEnvApi.atypeId.toString())
    }

    private fun togglePasswordVisibility(button: ImageView, editText: EditText) {
        // The button's selected flag records whether the password is currently shown, so each tap
        // flips it.
        val isPasswordVisible = !button.isSelected
        if (isPasswordVisible) {
            // Show password
            button.isSelected = true
            button.setImageResource(R.drawable.ic_pwd_visible)
            editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        } else {
            // Hide password
            button.isSelected = false
            button.setImageResource(R.drawable.ic_pwd_invisible)
            editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val text = editText.text.toString()
        // Putting the cursor back at the end keeps typing natural after the inputType change.
        if (text.isNotEmpty()) {
            editText.setSelection(text.length)
        }
    }

    private fun registerWhenAllowed(email: String, password: String) {
        val consentController = ConsentController.getOrAttach(this)
        // Registration happens only inside the dialog callback, never directly from the button.
        consentController.showDialog {
            registerAccount(email, password)
        }
    }

    private fun registerAccount(email: String, password: String) {
        // Without a network, no loading dialog is shown and no request is made.
        if (!WelderexAppRequestApi.isNetworkAvailable(this)) {
            WelderexAppUiApi.showSnackbar(window, getString(R.string.network_unavailable))
            return
        }
        launch(Dispatchers.Main) {
            showLoadingDialogById(R.string.signing_up, true)
            val result = async(Dispatchers.IO) {
                AccountRequestApi.emailRegister(email, password)
            }.await()
            // A failed registration stops here and does not attempt sign-in.
            if (result.state != 1) {
                hideLoadingDialog()
                WelderexAppUiApi.showSnackbar(window, result.msg)
                return@launch
            }
            hideLoadingDialog()
            // A second loading dialog covers the automatic sign-in with the just-registered
            // credentials.
            showLoadingDialogById(R.string.signing_in, true)

            val account = async(Dispatchers.IO) {
                AccountRequestApi.loginByPassword(null, email, password, null)
            }.await()
            // Each branch hides the loading dialog before either navigating away or showing the
            // error.
            if (account.state == 1) {
                hideLoadingDialog()
                finishWithNextIntent()
            } else {
                hideLoadingDialog()
                WelderexAppUiApi.showSnackbar(window, account.msg)
            }
        }
    }

    private fun finishWithNextIntent() {
        // Stores 1 under preference key "0019" before moving on.
        PreferenceDelegate.put("0019", 1)
        nextIntent?.let { startActivity(it) }
        // RESULT_OK is set whether or not a next intent was supplied.
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onDestroy() {
        // Detaches the watcher added in initView before the base class tears down.
        binding.emailRegisteredView.inputUserEmail.removeTextChangedListener(clearButtonWatcher)
        super.onDestroy()
    }
}
