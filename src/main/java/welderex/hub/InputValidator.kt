package welderex.hub

import android.app.Activity
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppUiApi

/**
 * Checks of what the account screens read from their fields. The checks taking an activity show
 * why an input is refused in a snackbar on it.
 */
object InputValidator {
    private val MOBILE = Regex("^1\\d{10}$")
    private val EMAIL = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")
    private const val PASSWORD_MIN = 6
    private const val PASSWORD_MAX = 20

    /** An 11-digit mainland mobile number. */
    fun isMobileNumber(mobile: String): Boolean = MOBILE.matches(mobile.trim())

    fun isEmail(email: String): Boolean = EMAIL.matches(email.trim())

    fun isValidMobile(activity: Activity, mobile: String): Boolean = when {
        mobile.isBlank() -> refuse(activity, R.string.hint_input_mobile)
        !isMobileNumber(mobile) -> refuse(activity, R.string.invalid_mobile)
        else -> true
    }

    fun isValidCode(activity: Activity, code: String): Boolean =
        if (code.isBlank()) refuse(activity, R.string.hint_input_code) else true

    fun isValidEmail(activity: Activity, email: String): Boolean = when {
        email.isBlank() -> refuse(activity, R.string.hint_input_email)
        !isEmail(email) -> refuse(activity, R.string.invalid_email)
        else -> true
    }

    /** With [checkLength], a password must be 6 to 20 characters long. */
    fun isValidPassword(activity: Activity, password: String, checkLength: Boolean): Boolean = when {
        password.isEmpty() -> refuse(activity, R.string.hint_input_password)
        checkLength && password.length !in PASSWORD_MIN..PASSWORD_MAX -> refuse(activity, R.string.invalid_password)
        else -> true
    }

    fun isPasswordConfirmed(activity: Activity, password: String, confirm: String): Boolean =
        if (password != confirm) refuse(activity, R.string.password_not_same) else true

    /** A new password and its confirmation. */
    fun validatePasswords(activity: Activity, password: String, confirm: String): Boolean =
        isValidPassword(activity, password, true) && isPasswordConfirmed(activity, password, confirm)

    /** A mobile number, or an e-mail address where the app takes e-mail accounts. */
    fun validateAccount(activity: Activity, account: String): Boolean = when {
        account.isBlank() -> refuse(activity, if (WelderexAppEnvApi.isSupportEmailAccount) R.string.account_input_hint else R.string.hint_input_mobile)
        WelderexAppEnvApi.isSupportEmailAccount && isEmail(account) -> true
        else -> isValidMobile(activity, account)
    }

    /** An account an SMS code can go to: a mobile number, or with [mobileOnly] false any account. */
    fun validateSmsAccount(activity: Activity, account: String, mobileOnly: Boolean): Boolean =
        if (mobileOnly) isValidMobile(activity, account) else validateAccount(activity, account)

    private fun refuse(activity: Activity, messageId: Int): Boolean {
        WelderexAppUiApi.showSnackbar(activity.window, messageId)
        return false
    }
}
