/*
 * Opens the app's policy, feedback, help and web pages, and shows its contact and consent dialogs,
 * through static companion functions that need no instance. Most entry points return early on a
 * null Activity, then build an explicit Intent with string-keyed extras and start the target
 * screen. The policy URL pages all go through showNativeWebPage, and the two paid-service
 * agreement pages go through showWebPage. The consent flow reads and writes the agreed flag in
 * WelderexAppEnvApi and reports the outcome through OnWelderexPolicyAuthListener.
 */
package com.welderex.policy.api

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Process

import androidx.fragment.app.FragmentActivity

import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppFeedbackApi
import com.welderex.framework.repo.network.api.AppUrlHelper
import com.welderex.framework.repo.network.constant.AppUrlConstant
import com.welderex.log.api.WelderexLogApi
import com.welderex.policy.listener.OnWelderexAccountCancellationListener
import com.welderex.policy.listener.OnWelderexPolicyAuthListener
import com.welderex.policy.ui.AppWebShowActivity
import com.welderex.policy.ui.ContactCustomerServiceDialog
import com.welderex.policy.ui.ContactUsDialog
import com.welderex.policy.ui.HelpAndFeedbackActivity
import com.welderex.policy.ui.UserAccountCancellationActivity
import com.welderex.policy.ui.UserFeedBackActivity
import com.welderex.policy.ui.UserPolicyAgreeDialog
import com.welderex.policy.ui.UserPolicyWebActivity

import welderex.hub.R

import kotlin.system.exitProcess

class WelderexUserPolicyApi {

    companion object {

        /**
         * Every read yields an empty string; the atypeId value read first plays no part in the
         * result.
         */
        val appICP: String
            get() {
                WelderexAppEnvApi.atypeId
                return ""
            }

        /**
         * 显示应用关于界面
         */
        fun showAppAboutPage(context: Activity?) {
            // A null context only logs an error, so callers get no signal beyond the log.
            if (context == null) {
                WelderexLogApi.eLog("showAppAboutPage() failed context is null!")
                return
            }

            val intent = Intent(context, AppWebShowActivity::class.java)
            // The integer under extra_key_page selects which page AppWebShowActivity shows; this
            // object also sends 1003 and 1004 under the same key.
            intent.putExtra("extra_key_page", 1000)
            context.startActivity(intent)
        }

        /**
         * Returns silently, with no log, when the context is null, finishing or destroyed, or when
         * the source is blank, so no activity is started from a host that is going away. A null
         * title is still put as an extra.
         */
        fun showNativeWebPage(context: Activity?, source: String, title: String? = null) {
            if (context == null) {
                return
            }
            if (context.isFinishing) {
                return
            }
            if (context.isDestroyed) {
                return
            }
            // Blank covers whitespace too, so a source of "  " is rejected just like an empty one.
            if (source.isBlank()) {
                return
            }

            val intent = Intent(
                context,
                UserPolicyWebActivity::class.java
            )
            intent.putExtra("policy_source", source)
            intent.putExtra("policy_title", title)
            // The host orientation is forwarded only on API 22 and below; newer versions put no
            // orientation extra at all.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                val hostOrientation = when (context.requestedOrientation) {
                    // BEHIND and LOCKED name no fixed orientation, so they are resolved from the
                    // current configuration: a landscape configuration gives
                    // SCREEN_ORIENTATION_LANDSCAPE, and anything else gives PORTRAIT. Every other
                    // requested value, such as SENSOR, passes through unchanged.
                    ActivityInfo.SCREEN_ORIENTATION_BEHIND,
                    ActivityInfo.SCREEN_ORIENTATION_LOCKED -> {
                        when (context.resources.configuration.orientation) {
                            Configuration.ORIENTATION_LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        }
                    }
                    else -> context.requestedOrientation
                }
                intent.putExtra(
                    "policy_host_orientation",
                    hostOrientation
                )
            }
            context.startActivity(intent)
        }

        /**
         * The null check is needed here because context.getString is called before delegating. The
         * page URL comes from AppUrlConstant for the given atypeId, and the title is a localized
         * string.
         */
        fun showPersonalInfoCollectionList(context: Activity?, atypeId: String) {
            if (context == null) {
                return
            }
            showNativeWebPage(
                context, AppUrlConstant.personalListUrl(atypeId), context.getString(
                    R.string.protocol_app_sdk_info_catalogue_title_13
                )
            )
        }

        /**
         * Same pattern as the personal info list, with the third-party sharing URL and its own
         * title string.
         */
        fun showThirdPartyInfoSharingList(context: Activity?, atypeId: String) {
            if (context == null) {
                return
            }
            showNativeWebPage(
                context, AppUrlConstant.thirdPartyUrl(atypeId), context.getString(
                    R.string.protocol_app_sdk_info_catalogue_title_12
                )
            )
        }

        /**
         * Same pattern, with the privacy policy URL.
         */
        fun showUserPrivacyPolicy(context: Activity?, atypeId: String) {
            if (context == null) {
                return
            }
            showNativeWebPage(
                context, AppUrlConstant.privacyUrl(atypeId), context.getString(
                    R.string.protocol_app_sdk_info_catalogue_title_9
                )
            )
        }

        /**
         * Same pattern, with the privacy policy summary URL.
         */
        fun showUserPrivacyPolicySummary(context: Activity?, atypeId: String) {
            if (context == null) {
                return
            }
            showNativeWebPage(
                context, AppUrlConstant.privacySimpleUrl(atypeId), context.getString(
                    R.string.protocol_app_sdk_info_catalogue_title_10
                )
            )
        }

        /**
         * Same pattern, with the terms URL.
         */
        fun showUserServicesAgreement(context: Activity?, atypeId: String) {
            if (context == null) {
                return
            }
            showNativeWebPage(
                context, AppUrlConstant.termsUrl(
                    atypeId
                ), context.getString(R.string.protocol_app_sdk_info_catalogue_title_11)
            )
        }

        /**
         * Holds the listener from the most recent showAppAccountCancellationPage call. Each call
         * with a non-null context overwrites it, even with null, and the value stays in this
         * companion field after that call returns.
         */
        var onWelderexAccountCancellationListener: OnWelderexAccountCancellationListener? = null
        fun showAppAccountCancellationPage(context: Activity?, listener: OnWelderexAccountCancellationListener?) {
            // A null context returns before the assignment, so the previously stored listener
            // stays in place.
            if (context == null) {
                WelderexLogApi.eLog("showAppAccountCancellationPage() failed context is null!")
                return
            }

            // Assigned before startActivity, so the field already holds this listener when the new
            // screen is launched.
            onWelderexAccountCancellationListener = listener

            val intent = Intent(context, UserAccountCancellationActivity::class.java)
            context.startActivity(intent)
        }

        /**
         * 打开用户意见和反馈页
         * @param context 上下文
         * @param feedbackTips 反馈提示
         */
        fun showFeedbackPage(context: Activity?, feedbackTips: String? = null) {
            if (context == null) {
                WelderexLogApi.eLog("showFeedbackPage() failed context is null!")
                return
            }

            val intent = Intent(context, UserFeedBackActivity::class.java)
            // Only a non-null, non-empty tip is attached; for null or "" the extra_message extra
            // is left absent rather than set empty.
            feedbackTips?.takeIf { it.isNotEmpty() }?.run {
                intent.putExtra("extra_message", feedbackTips)
            }
            context.startActivity(intent)
        }

        /**
         * 打开帮助与反馈页
         * @param context 上下文
         * @param domain 应用名称
         */
        fun showUserHelpAndFeedbackPage(context: Activity?, domain: String?) {
            if (context == null) {
                WelderexLogApi.eLog("showUserHelpAndFeedbackPage() failed context is null!")
                return
            }

            val intent = Intent(context, HelpAndFeedbackActivity::class.java)
            context.startActivity(intent)
        }

        /**
         * 打开用户常见问题页
         * @param context 上下文
         * @param domain 应用名称
         */
        fun showUserCommonQuestion(context: Activity?, domain: String?) {
            if (context == null) {
                WelderexLogApi.eLog("showUserCommonQuestion() failed context is null!")
                return
            }

            // The domain is passed as given, so a null domain results in a null extra.
            val intent = Intent(context, AppWebShowActivity::class.java)
            intent.putExtra("extra_key_app_domain", domain)
            intent.putExtra("extra_key_page", 1003)
            context.startActivity(intent)
        }

        /**
         * Delegates directly to WelderexAppFeedbackApi with no caching here.
         */
        fun getNewFeedbackCount(): Int {
            return WelderexAppFeedbackApi.getNewMessageCount()
        }

        /**
         * 展示客服界面
         */
        fun showContactCustomerServiceDialog(activity: FragmentActivity?): ContactCustomerServiceDialog? {
            if (activity == null) {
                WelderexLogApi.eLog("showContactCustomerServiceDialog() failed activity=null!")
                return null
            }

            // Each call creates a new dialog tagged with its simple class name and returns it so
            // the caller can dismiss it; nothing here checks whether one with that tag is already
            // showing.
            return ContactCustomerServiceDialog.newInstance().apply {
                show(activity.supportFragmentManager, ContactCustomerServiceDialog::class.java.simpleName)
            }
        }

        /**
         * 展示联系我们对话框
         */
        fun showContactUsDialog(context: FragmentActivity?): ContactUsDialog? {
            if (context == null) {
                WelderexLogApi.eLog("showContactUsDialog() failed activity=null!")
                return null
            }

            // Same as the customer service dialog: a new instance every call, tagged with its
            // simple class name.
            return ContactUsDialog.newInstance().apply {
                show(context.supportFragmentManager, ContactUsDialog::class.java.simpleName)
            }
        }

        /**
         * 用户确认协议
         */
        fun showUserPolicyTermsConfirmDialog(
            activity: FragmentActivity,
            atypeId: String,
            userServicesAggregateAgreementUrl: String?,
            listener: OnWelderexPolicyAuthListener?
        ) {
            // There are three outcomes. If already agreed, onAgreeProtocol(false) is called and no
            // UI is shown. On educational devices, agreement is recorded and onAgreeProtocol(true)
            // is called with no dialog. Otherwise the dialog decides. The boolean therefore tells
            // whether agreement was given during this call.
            if (!WelderexAppEnvApi.isAgreeWelderexProtocol()) {
                if (WelderexAppEnvApi.isEducationalDevices()) {
                    WelderexAppEnvApi.doAgreeWelderexProtocol()
                    WelderexLogApi.nLog("showUserPolicyTermsConfirmDialog isEducationalDevices->onAgreeClick()")
                    listener?.onAgreeProtocol(true)
                } else {
                    val dialog = UserPolicyAgreeDialog.newInstance(userServicesAggregateAgreementUrl)

                    dialog.setAgreeDialogCallback(object : UserPolicyAgreeDialog.AgreeDialogCallback {
                        override fun onAgreeClick() {
                            // Agreement is stored before the dialog is dismissed and before the
                            // listener runs, so isAgreeWelderexProtocol already returns true
                            // inside onAgreeProtocol.
                            WelderexAppEnvApi.doAgreeWelderexProtocol()
                            WelderexLogApi.nLog("UserPolicyTermsConfirmDialog->onAgreeClick()")
                            dialog.dismiss()
                            listener?.onAgreeProtocol(true)
                        }

                        override fun onDisagreeClick() {
                            WelderexLogApi.nLog("UserPolicyTermsConfirmDialog->onDisagreeClick()")
                            // With no listener, or when onRejectProtocol returns false, the
                            // activity is finished and the process ends. Only a true return keeps
                            // the app running; then the dialog is just dismissed, nothing is
                            // recorded, and the next call shows the dialog again.
                            if (listener == null || !listener.onRejectProtocol()) {
                                activity.finish()
                                Process.killProcess(Process.myPid())
                                exitProcess(0)
                            } else {
                                dialog.dismiss()
                            }
                        }

                        // Links open the agreement pages on the same activity with the caller's
                        // atypeId; the dialog is not dismissed.
                        override fun onShowUserAgreement() {
                            showUserServicesAgreement(activity, atypeId)
                        }

                        override fun onShowUserPrivacyPolicy() {
                            showUserPrivacyPolicy(activity, atypeId)
                        }
                    })
                    // The callback is attached before show, so clicks are handled as soon as the
                    // dialog is visible.
                    dialog.show(activity.supportFragmentManager, UserPolicyAgreeDialog::class.java.simpleName)
                }
            } else {
                listener?.onAgreeProtocol(false)
            }
        }

        /**
         * 显示Web界面
         * @param context 上下文
         * @param url web页url
         * @param buildInAssetsFilePath 内置资源目录下的文件路径
         * @param appName 应用名称
         */
        fun showWebPage(
            context: Activity?,
            url: String?,
            buildInAssetsFilePath: String?,
            appName: String?
        ) {
            // Needs a context and at least one of url or asset path. For example, url null with
            // path "a.html" passes, while both null or empty returns after logging.
            if (context == null || (url.isNullOrEmpty() && buildInAssetsFilePath.isNullOrEmpty())) {
                WelderexLogApi.eLog("showWebPage() failed context is null or url=${url} or buildInAssetsFilePath=${buildInAssetsFilePath} is null!")
                return
            }

            WelderexLogApi.uLog("showWebPage() context=${context.javaClass.simpleName} url=${url}!")

            val intent = Intent(context, AppWebShowActivity::class.java)
            intent.putExtra("extra_key_app_domain", appName)
            intent.putExtra("extra_key_page", 1004)
            // The url extra is put even when null or empty, in which case the asset path is what
            // gets used.
            intent.putExtra("extra_page_url", url)
            // The asset path extra is added only when non-empty, so it is absent rather than
            // blank.
            if (!buildInAssetsFilePath.isNullOrEmpty()) {
                intent.putExtra("extra_key_build_in_assets_path", buildInAssetsFilePath)
            }
            context.startActivity(intent)
        }

        /**
         * 显示Web界面
         * @param context 上下文
         * @param url web页url
         * @param buildInIndexHtmlData 内置 index.html 文件内容
         * @param appName 应用名称
         */
        fun showWebPageWithData(
            context: Activity?,
            url: String?,
            buildInIndexHtmlData: String,
            appName: String?
        ) {
            // Here the HTML data is non-null, and an empty string counts as absent, so an empty
            // url together with empty data returns after logging.
            if (context == null || (url.isNullOrEmpty() && buildInIndexHtmlData.isEmpty())) {
                WelderexLogApi.eLog("showWebPage() failed context is null or url=${url} or buildInIndexHtmlData=${buildInIndexHtmlData} is null!")
                return
            }

            WelderexLogApi.uLog("showWebPage() context=${context.javaClass.simpleName} url=${url}!")

            val intent = Intent(context, AppWebShowActivity::class.java)
            intent.putExtra("extra_key_app_domain", appName)
            intent.putExtra("extra_key_page", 1004)
            intent.putExtra("extra_page_url", url)
            // The HTML content travels inside the Intent extra itself, and only when non-empty.
            if (buildInIndexHtmlData.isNotEmpty()) {
                intent.putExtra("extra_key_page_build_in_html_data", buildInIndexHtmlData)
            }
            context.startActivity(intent)
        }

        /**
         * 显示会员服务协议
         * @param context 上下文
         */
        fun showMemberServicesAgreement(context: Activity?) {
            // atypeId is read and logged before the null check, so the debug line appears even
            // when the call then fails.
            val atypeId = WelderexAppEnvApi.atypeId
            WelderexLogApi.dLog("showMemberServicesAgreement() context=$context atypeId=$atypeId")
            if (context == null) {
                WelderexLogApi.eLog("showMemberServicesAgreement() failed context is null!")
                return
            }

            // The URL is built by AppUrlHelper.buildStatUrl from atypeId, the "about." and
            // "autopay_service_terms?" fragments and clientId. No asset path is given, so
            // showWebPage opens nothing if that URL is empty. The app name extra is atypeId as a
            // string.
            showWebPage(
                context,
                AppUrlHelper.buildStatUrl(atypeId, "about.", "autopay_service_terms?", WelderexAppEnvApi.clientId),
                null,
                atypeId.toString()
            )
        }

        /**
         * 显示应用自动续费协议
         * @param context 上下文
         */
        fun showAutoRenewalAgreement(context: Activity?) {
            // As in the member agreement, atypeId is logged before the context is checked.
            val atypeId = WelderexAppEnvApi.atypeId
            WelderexLogApi.dLog("showAutoRenewalAgreement() context=$context atypeId=$atypeId")
            if (context == null) {
                WelderexLogApi.eLog("showAutoRenewalAgreement() failed context is null!")
                return
            }

            // Same route as the member agreement, with the "autopay_agreement?" fragment instead.
            showWebPage(
                context,
                AppUrlHelper.buildStatUrl(atypeId, "about.", "autopay_agreement?", WelderexAppEnvApi.clientId),
                null,
                atypeId.toString()
            )
        }

    }
}
