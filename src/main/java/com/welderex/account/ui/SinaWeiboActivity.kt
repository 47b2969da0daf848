/*
 * An activity that runs Weibo OAuth sign-in as soon as it is initialized, fetches the signed-in
 * user's profile and hands the result to the callback held by AccountSession. initData checks the
 * lazily obtained SDK API and starts signIn. The SDK's authorize flow starts activities through
 * startActivityForResult, which this class intercepts so that any start leaving the app goes
 * through an AppLauncher prompt first. The SDK result comes back through onActivityResult, which
 * forwards it to the listener registered in signIn. That listener ends in cancel, error or
 * completion, and each of these branches finishes the activity.
 */
package com.welderex.account.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.TextUtils
import com.welderex.account.repo.system.AccountSession
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppRequestApi
import com.welderex.framework.api.WelderexAppUiApi
import com.welderex.framework.base.AppBaseActivity
import com.welderex.framework.repo.system.AppExternalLaunchResult
import com.welderex.log.api.WelderexLogApi
import com.sina.weibo.sdk.auth.Oauth2AccessToken
import com.sina.weibo.sdk.auth.WbAuthListener
import com.sina.weibo.sdk.common.UiError
import com.sina.weibo.sdk.openapi.IWBAPI
import welderex.hub.AppLauncher
import welderex.hub.R
import welderex.hub.SocialSdkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class SinaWeiboActivity : AppBaseActivity() {
    companion object {
        private val className by lazy { SinaWeiboActivity::class.java.simpleName }

    }

    /**
     * The two placeholders are filled in order, token first and uid second: token "abc" with uid
     * "123" gives ...access_token=abc&uid=123.
     */
    private val formatUrl = "https://api.weibo.com/2/users/show.json?access_token=%s&uid=%s"

    override fun getLayoutId(): Int {
        // On pads the orientation follows the sensor; otherwise the activity keeps whatever
        // orientation it is given elsewhere.
        if (WelderexAppEnvApi.isSupportPad) {
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }
        return R.layout.activity_sina_weibo
    }

    override fun initData() {

        // With no SDK API the activity closes before authorizing, which is what lets signIn cast
        // the value without a null check.
        if (weiboApiList == null) {
            WelderexLogApi.nLog("signInWithSinaWeibo init failed()")
            WelderexAppUiApi.showToast(R.string.weibo_init_failed)
            this.finish()
            return
        }

        signIn()
    }

    override fun initView() {
    }

    /**
     * Resolved once on first access, so a null result stays null for the life of the activity.
     */
    private val weiboApiList: IWBAPI? by lazy { SocialSdkManager.getInstance().getWbApi() }


    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)//微博的回调
        // Passing the result to the SDK is what fires the WbAuthListener callbacks set up in
        // signIn.
        weiboApiList?.authorizeCallback(this, requestCode, resultCode, data)
    }

    /**
     * Every start-for-result passes through here, including those the Weibo SDK makes during
     * authorize.
     */
    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        // 判断intent是否要离开当前APP
        //  getPackage()和resolveActivity()都可以获得
        //    一个是通过传递的intent获取，一个是查询手机内部，将系统可以处理此intent的包名返回。
        val targetPkg: String? = intent.component?.packageName
            ?: intent.`package`
            ?: intent.resolveActivity(packageManager)?.packageName
        // The target package is taken from the component, then the explicit package, then whatever
        // the system resolves. Only a non-null match with this app's package counts as internal; a
        // target that resolves to nothing is handled as external.
        if (targetPkg?.equals(packageName) == true) {
            // 如果目标与本应用，则正常执行父函数
            super.startActivityForResult(intent, requestCode, options)
            return
        }

        // 目标为外部应用，经提示后启动
        val _intent = Intent(intent)
        // The launch lambda only runs after the prompt, so it works from these copies rather than
        // from the caller's objects.
        val _options: Bundle? = options?.let { Bundle(it) }
        val tipContent = getString(R.string.external_app_weibo)
        AppLauncher.launchExternal(
            this@SinaWeiboActivity,
            tipContent,
            {
                // Only LAUNCHED and BUSY keep the activity open; any other outcome finishes it.
                if (it != AppExternalLaunchResult.LAUNCHED && it != AppExternalLaunchResult.BUSY) {
                    this@SinaWeiboActivity.finish()
                }
            },
            launch = {
                super.startActivityForResult(_intent, requestCode, _options)
                true
            }
        )
    }


    private fun signIn() {
        (weiboApiList as IWBAPI).authorize(this, object : WbAuthListener {
            override fun onCancel() {
                WelderexLogApi.nLog("signInWithSinaWeibo cancel()")
                WelderexAppUiApi.showToast(R.string.login_cancelled)
                this@SinaWeiboActivity.finish()
            }

            override fun onComplete(token: Oauth2AccessToken?) {
                val accessToken = token?.accessToken
                // A missing uid becomes an empty string, which is then used both in the profile
                // URL and as the fallback id.
                val openId = token?.uid ?: ""

                if (token == null || accessToken.isNullOrEmpty()) {
                    WelderexLogApi.eLog("signInWithSinaWeibo failed: accessToken is null")
                    WelderexAppUiApi.showToast("signInWithSinaWeibo failed accessToken is null")
                    this@SinaWeiboActivity.finish()
                    return
                }
                launch(Dispatchers.Main) {
                    WelderexLogApi.nLog("signInWithSinaWeibo auth onSuccess()：isSessionValid=${token.isSessionValid()}")
                    if (token.isSessionValid()) {
                        // RESULT_OK is set before the profile is fetched, so the caller sees
                        // success even when the profile comes back empty.
                        this@SinaWeiboActivity.setResult(Activity.RESULT_OK)
                        WelderexAppUiApi.showToast(R.string.auth_success)
                        // The request runs on the IO dispatcher, and its result is used back on
                        // the main dispatcher.
                        val userData = withContext(Dispatchers.IO) {
                            WelderexAppRequestApi.request(
                                String.format(
                                    formatUrl,
                                    accessToken,
                                    openId
                                ), false, false
                            )
                        }
                        // With no profile data the callback receives only the Weibo uid.
                        if (userData.isNullOrEmpty()) {
                            //用户信息为空
                            AccountSession.getAuthCallback()?.invoke(
                                openId,
                                null,
                                null,
                                null
                            )
                            this@SinaWeiboActivity.finish()
                        } else {
                            WelderexLogApi.error(
                                getLogTag(),
                                "userInfo: " + userData
                            )
                            var nickname: String?
                            var avatarUrl: String?
                            var userId: String?
                            if (!TextUtils.isEmpty(userData)) {
                                try {
                                    val jsonObject = JSONObject(userData)
                                    nickname = jsonObject.optString("name")
                                    avatarUrl = jsonObject.optString("profile_image_url")
                                    // idstr is preferred; if it is missing or empty the uid is
                                    // used instead. For example, {"name":"a"} yields userId =
                                    // openId.
                                    userId = jsonObject.optString("idstr").ifEmpty { openId }
                                    AccountSession.getAuthCallback()?.invoke(
                                        userId, null, nickname, avatarUrl
                                    )

                                } catch (e: JSONException) {
                                    // Unparseable profile data still reports the uid, with the
                                    // other fields left null.
                                    WelderexLogApi.exception(getLogTag(), e)
                                    AccountSession.getAuthCallback()?.invoke(
                                        openId, null, null, null
                                    )
                                }
                                this@SinaWeiboActivity.finish()
                            }
                        }
                    } else {
                        // An invalid session finishes the activity with no result set and no
                        // callback.
                        this@SinaWeiboActivity.finish()
                    }
                }
            }

            override fun onError(e: UiError?) {
                WelderexLogApi.nLog("signInWithSinaWeibo onFailure() errorMessage=${e?.errorMessage}")
                // The toast shows whatever message the SDK supplied.
                WelderexAppUiApi.showToast(e?.errorMessage)
                this@SinaWeiboActivity.finish()
            }
        })
    }
}
