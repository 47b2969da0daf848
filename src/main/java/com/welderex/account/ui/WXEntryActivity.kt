/*
 * Receives WeChat SDK callbacks for the app: initView hands the launching intent to the SDK, which
 * calls back onReq for requests coming from WeChat or onResp for results of login, share and mini
 * program launches. onReq turns the message's extInfo into an in-app deep link, or falls back to
 * the launcher, and then finishes. onResp runs on the main dispatcher, exchanges a login code for
 * a token on IO, broadcasts the outcome, shows at most one toast and then finishes. The WeChat API
 * comes lazily from WxApiProvider and may be null.
 */
package com.welderex.account.ui

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import com.welderex.account.repo.network.api.AccountRequestApi
import com.welderex.account.repo.network.pojo.AccountWeiXinLoginEvent
import com.welderex.account.repo.system.AccountSession
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppUiApi
import com.welderex.framework.base.AppBaseActivity
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.constant.AppBaseConstant
import com.welderex.log.api.WelderexLogApi
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.LaunchFromWX
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import welderex.hub.PreferenceDelegate
import welderex.hub.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class WXEntryActivity: AppBaseActivity(), IWXAPIEventHandler {

    /**
     * Resolved on first access; when it is null, the handleIntent calls are skipped.
     */
    private val wxApi by lazy(WxApiProvider)

    /**
     * 仅当本页是任务根时，拉起本包的 launcher 首页。
     */
    private fun returnToHomeIfRoot() {
        // Only a task root is sent to the launcher, so that the user does not land on an empty
        // task after finish.
        if (!isTaskRoot) return
        packageManager.getLaunchIntentForPackage(packageName)
            ?.let { startActivity(it) }
    }

    private fun handleExtInfo(extInfo: String?) {
        // Null and whitespace-only extInfo both become empty here and go to the launcher fallback.
        val shortLink = extInfo?.trim().orEmpty()
        if (shortLink.isEmpty()) {
            returnToHomeIfRoot()
            return
        }

        // 只接受本 app scheme 的 extInfo，在本包内按 VIEW 路由；无法路由则回首页。
        val expectedScheme = "hd" + WelderexAppEnvApi.atypeName.replace("_", "")
        if (!shortLink.startsWith("$expectedScheme://", ignoreCase = true)) {
            WelderexLogApi.wLog("[wx] onReq extInfo 不是本 app 的 scheme(期望 $expectedScheme://)，回首页: $shortLink")
            returnToHomeIfRoot()
            return
        }
        // A parse failure becomes null instead of an exception and takes the launcher fallback.
        val parsed = runCatching { Uri.parse(shortLink) }.getOrNull()
        // setPackage restricts resolution to this app's own activities.
        val intent = parsed?.let { Intent(Intent.ACTION_VIEW, it).setPackage(packageName) }
        // Checking resolution first avoids the ActivityNotFoundException that startActivity would
        // throw when nothing in the package handles the link.
        if (intent == null || intent.resolveActivity(packageManager) == null) {
            WelderexLogApi.wLog("[wx] onReq extInfo 无法路由，回首页: $shortLink")
            returnToHomeIfRoot()
            return
        }
        startActivity(intent)
    }

    override fun getLayoutId(): Int {
        // Set before the layout is used, so tablets follow the sensor instead of the manifest
        // orientation.
        if (WelderexAppEnvApi.isSupportPad) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        return R.layout.activity_wx_entry
    }

    override fun initData() {

    }

    override fun initView() {
        try {
            // When the SDK handles the intent, onReq or onResp finishes the activity. Otherwise
            // the activity finishes here, but an exception only logs and leaves it open.
            if (wxApi?.handleIntent(intent, this) == true) {
                return
            }
            finish()
        } catch (error: Exception) {
            WelderexLogApi.exception(getLogTag(), error)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Replacing the stored intent makes later getIntent calls see the new callback, not the
        // first one.
        setIntent(intent)
        wxApi?.handleIntent(intent, this)
    }

    // 微信发送请求到第三方应用时，会回调到该方法
    override fun onReq(baseReq: BaseReq) {
        try {
            // Only these two request types carry extInfo. Any other request yields null and falls
            // back to the launcher.
            val extInfo = when (baseReq) {
                is ShowMessageFromWX.Req -> baseReq.message?.messageExt
                is LaunchFromWX.Req -> baseReq.messageExt
                else -> null
            }
            WelderexLogApi.nLog("[wx] onReq type=${baseReq.type} extInfo=$extInfo")
            handleExtInfo(extInfo)
        } catch (error: Exception) {
            WelderexLogApi.exception(getLogTag(), error)
        } finally {
            // The activity finishes whether routing succeeded, fell back or threw.
            finish()
        }
    }

    // 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
    override fun onResp(resp: BaseResp?) {
        if (resp == null) {
            return
        }

        // The toast and finish wait in this coroutine until any token request has been awaited.
        launch(Dispatchers.Main) {
            // Collected across the branches and shown once, after them.
            var toastMessage: String? = null
            when(resp.type) {
                ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM -> {
                    try {
                        // The safe cast and orEmpty mean a missing or empty extMsg sends no
                        // broadcast.
                        val extMsg = (resp as? WXLaunchMiniProgram.Resp)?.extMsg.orEmpty()
                        if (extMsg.isNotEmpty()) {
                            val intent = Intent(AppBaseConstant.miniProgramEventAction)
                            intent.putExtra("mini_pro_resp_event", extMsg)
                            AppBaseApplication.application.sendBroadcast(intent)
                        }
                    } catch (error: Exception) {
                        WelderexLogApi.exception(getLogTag(), error)
                    }
                }
                // 微信授权结果事件
                ConstantsAPI.COMMAND_SENDAUTH -> {
                    when(resp.errCode) {
                        BaseResp.ErrCode.ERR_OK -> {
                            WelderexLogApi.nLog("wx onResp ERR_OK cancle.")
                            val code = (resp as SendAuth.Resp).code
                            WelderexLogApi.error(getLogTag(), "code received: ${!code.isNullOrEmpty()}")
                            // The network call runs on IO while this main-thread coroutine
                            // suspends at await.
                            val wsBean = async(Dispatchers.IO) {
                                AccountRequestApi.getWxAccessToken(AccountSession.appId, AccountSession.appSecret, code)
                            }.await()
                            // Only a state of 1 broadcasts a login event; any other state is only
                            // logged, so listeners receive nothing.
                            if (wsBean.state == 1) {
                                WelderexLogApi.nLog("wx onResp COMMAND_SENDAUTH ERROR_CODE_SUCCESS ERROR_CODE_SUCCESS.")
                                val lognInfo = AccountWeiXinLoginEvent(
                                    wsBean.unionid,
                                    wsBean.access_token
                                )
                                val intent = Intent(AppBaseConstant.wxEventAction)
                                intent.setPackage(AppBaseApplication.application.packageName)
                                intent.putExtra("wx_login_event", lognInfo)
                                // The openid is stored before the broadcast, so receivers can read
                                // it; a null openid is stored as an empty string.
                                PreferenceDelegate.put(
                                    "0063",
                                    wsBean.openid.orEmpty()
                                )
                                AppBaseApplication.application.sendBroadcast(intent)
                            } else {
                                WelderexLogApi.nLog("wx onResp COMMAND_SENDAUTH ERROR_CODE_SUCCESS accessToken failed.")
                            }
                        }
                        BaseResp.ErrCode.ERR_USER_CANCEL -> {
                            WelderexLogApi.nLog("wx onResp COMMAND_SENDAUTH ERR_USER_CANCEL.")
                            // A broadcast without the login extra tells listeners that the login
                            // ended without a token. Error codes not listed here send nothing.
                            val intent = Intent(AppBaseConstant.wxEventAction)
                            AppBaseApplication.application.sendBroadcast(intent)
                        }
                        BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                            WelderexLogApi.nLog("wx onResp COMMAND_SENDAUTH ERR_AUTH_DENIED.")
                            toastMessage = getString(R.string.wx_auth_denied)
                            val intent = Intent(AppBaseConstant.wxEventAction)
                            AppBaseApplication.application.sendBroadcast(intent)
                        }
                    }
                }
                ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX -> {
                    when (resp.errCode) {
                        BaseResp.ErrCode.ERR_OK -> {
                            // Only a successful share adds the share flag to the broadcast; cancel
                            // and deny only set a toast.
                            toastMessage = getString(R.string.wx_share_success)
                            val intent = Intent(AppBaseConstant.wxEventAction).apply {
                                putExtra("wx_share_event", true)
                            }
                            AppBaseApplication.application.sendBroadcast(intent)
                        }
                        BaseResp.ErrCode.ERR_USER_CANCEL -> {
                            toastMessage = getString(R.string.wx_share_cancel)
                        }
                        BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                            toastMessage = getString(R.string.wx_share_denied)
                        }

                    }
                }
            }
            // A null or empty message skips the toast.
            if (toastMessage.isNullOrEmpty().not()) {
                WelderexAppUiApi.showToast(toastMessage)
            }
            // Reached on every resp type, including ones no branch matches.
            finish()
        }
    }

}
