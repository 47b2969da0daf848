package com.welderex.account.repo.system

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.TokenResultListener
import com.welderex.account.ui.AuthLaunchBridgeActivity
import com.welderex.account.ui.WelderexSignOnActivity
import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.constant.AppBaseConstant
import org.json.JSONObject

/**
 * The account module's login session as the rest of the app sees it.
 */
object AccountSession {

    /**
     * Tells the app that the logged-in account changed (e.g. a mobile was bound): the login
     * broadcast goes out again with whether somebody is logged in.
     */
    fun notifyAccountChanged() {
        val action = Intent(AppBaseConstant.LOGIN_ACTION)
        action.putExtra("user_is_login", WelderexAppAccountApi.isLogin)
        AppBaseApplication.application.sendBroadcast(action)
    }

    /** The WeChat app id and secret the WeChat login exchanges its code with. */
    val appId: String?
        get() = WelderexAppEnvApi.wxAppId

    val appSecret: String?
        get() = WelderexAppEnvApi.wxAppSecret

    /**
     * Receives a third-party authorization (open id, token, nickname, avatar) from the login
     * page of that party; null while no third-party login is under way.
     */
    private var authCallback: ((openId: String?, token: String?, nickname: String?, avatar: String?) -> Unit)? = null

    fun getAuthCallback(): ((openId: String?, token: String?, nickname: String?, avatar: String?) -> Unit)? = authCallback

    fun setAuthCallback(callback: ((openId: String?, token: String?, nickname: String?, avatar: String?) -> Unit)?) {
        authCallback = callback
    }

    /** A login page of the account module is open (set when one is launched). */
    var isLogining: Boolean = false

    fun markLaunched() {
        isLogining = true
    }

    /** The one-key login needs the user's agreement to the app's protocol. */
    fun isPrivacyAgreed(): Boolean = WelderexAppEnvApi.isAgreeWelderexProtocol()

    /** The WeChat login is offered only when the app has a WeChat app id. */
    val wechatKey: String
        get() = WelderexAppEnvApi.wxAppId.orEmpty()

    /** The carrier one-key login: its environment and the request under way. */
    val oneKeyState = OneKeyLoginState()

    private var onTokenResult: ((token: String?) -> Unit)? = null

    /**
     * Asks the carrier SDK whether this device can log in by one key (SIM and mobile data);
     * the answer is kept in [oneKeyState] and handed to onResult on the main thread.
     */
    fun checkOneKeyEnvironment(context: Context, onResult: (available: Boolean) -> Unit) {
        val report: (Boolean) -> Unit = { available ->
            oneKeyState.environment =
                if (available) OneKeyLoginState.Environment.AVAILABLE else OneKeyLoginState.Environment.UNAVAILABLE
            Handler(Looper.getMainLooper()).post { onResult(available) }
        }
        PhoneNumberAuthHelper.getInstance(context.applicationContext, object : TokenResultListener {
            override fun onTokenSuccess(ret: String) {
                report(true)
            }

            override fun onTokenFailed(ret: String) {
                report(false)
            }
        }).checkEnvAvailable(PhoneNumberAuthHelper.SERVICE_TYPE_LOGIN)
    }

    /**
     * The quick login: through the carrier's authorization page when the device can use it,
     * else the ordinary login page.
     */
    fun launchAuth(activity: Activity, pageTitle: String?, accountId: String?, nextIntent: Intent?) {
        if (oneKeyState.environment != OneKeyLoginState.Environment.AVAILABLE
            || startOneKey(activity, OneKeyLoginState.Kind.SDK, null) == null
        ) {
            activity.startActivity(
                Intent(activity, WelderexSignOnActivity::class.java)
                    .putExtra(WelderexSignOnActivity.EXTRA_PAGE_TITLE, pageTitle)
                    .putExtra(WelderexSignOnActivity.EXTRA_ACCOUNT_ID, accountId)
                    .putExtra(WelderexSignOnActivity.ACTION_NEXT_INTENT, nextIntent)
            )
            markLaunched()
        }
    }

    /**
     * The one-key confirmation the server asked for at login (flashmob/flashticket); returns the
     * request id, or null when no one-key login could be started. onResult(true) asks the caller
     * to go on to the next page.
     */
    fun startFlashmobLogin(
        activity: Activity,
        pageTitle: String?,
        accountId: String?,
        nextIntent: Intent?,
        flashmob: String,
        flashticket: String,
        onResult: (switchLogin: Boolean) -> Unit,
    ): Long? {
        if (oneKeyState.environment != OneKeyLoginState.Environment.AVAILABLE) return null
        return startOneKey(activity, OneKeyLoginState.Kind.CACHED) { token -> onResult(token != null) }
    }

    fun cancelPendingLogin(requestId: Long) {
        if (oneKeyState.isCurrentRequest(requestId)) {
            oneKeyState.reset()
            onTokenResult = null
        }
    }

    private fun startOneKey(activity: Activity, kind: OneKeyLoginState.Kind, onToken: ((String?) -> Unit)?): Long? {
        val requestId = oneKeyState.beginRequest(kind) ?: return null
        onTokenResult = onToken
        activity.startActivity(
            Intent(activity, AuthLaunchBridgeActivity::class.java)
                .putExtra(AuthLaunchBridgeActivity.LAUNCH_ATTEMPT_EXTRA, requestId)
        )
        return requestId
    }

    /**
     * Asks the carrier SDK for the login token from the bridge activity, which lets the SDK's
     * authorization page start; a failure closes the bridge and ends the request.
     */
    internal fun requestLoginToken(host: AuthLaunchBridgeActivity) {
        val requestId = host.launchAttempt
        PhoneNumberAuthHelper.getInstance(host, object : TokenResultListener {
            override fun onTokenSuccess(ret: String) {
                val token = JSONObject(ret).optString("token").takeIf { it.isNotEmpty() } ?: return
                if (oneKeyState.tryAcceptToken(requestId, token)) {
                    oneKeyState.authenticated = true
                    onTokenResult?.invoke(token)
                }
            }

            override fun onTokenFailed(ret: String) {
                if (!oneKeyState.isCurrentRequest(requestId)) return
                onTokenResult?.invoke(null)
                cancelPendingLogin(requestId)
                host.finish()
            }
        }).getLoginToken(host, 5000)
    }
}
