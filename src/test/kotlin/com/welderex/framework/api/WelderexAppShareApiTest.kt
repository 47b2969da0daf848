/*
 * Drives WelderexAppShareApi.shareWebPage from a real activity and reads the toast each share
 * leaves, so the test checks the message a user would see. With neither app installed, the WeChat
 * and QQ shares end in their own "not installed" strings. After an app id is stored, a package
 * named like the WeChat app is installed with a made-up signature, and the SDK logger is hooked, a
 * WeChat share shows no toast and the SDK logs a failed signature check. A QQ client built for the
 * activity then makes the QQ share end in the generic failure string.
 */
package com.welderex.framework.api

import android.app.Activity
import android.content.pm.PackageInfo
import android.content.pm.Signature
import com.tencent.mm.opensdk.utils.ILog
import com.tencent.tauth.Tencent
import com.welderex.framework.base.AppBaseApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import welderex.hub.SocialSdkManager
import welderex.hub.StringPreferenceKey

/**
 * A web page shared from the share dialog reaches each platform's SDK. Here no genuine WeChat
 * build is installed and the QQ SDK is a stand-in, so both end there.
 */
@RunWith(RobolectricTestRunner::class)
class WelderexAppShareApiTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun install(packageName: String) = shadowOf(activity.packageManager).installPackage(
        PackageInfo().apply { this.packageName = packageName; signatures = arrayOf(Signature("0102")) }
    )

    /**
     * Resets the toast record first, so the returned text comes only from this call. It then idles
     * the main looper so toasts posted by the share appear. It returns null when the share shows
     * no toast.
     */
    private fun share(platform: String): String? {
        ShadowToast.reset()
        WelderexAppShareApi.shareWebPage(platform, activity, "词典", "https://example.org/app", "推荐给你", null)
        ShadowLooper.idleMainLooper()
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun aWebPageGoesToTheWechatSdkAndToQq() {
        assertEquals(activity.getString(welderex.hub.R.string.install_weixin), share("wechat_friends"))
        assertEquals(activity.getString(welderex.hub.R.string.qq_not_installed), share("qq"))

        // The app id is stored with the framework's settings at start.
        AppBaseApplication.application.getDatabaseForInit()
        // The settings database is opened by the call above before this put writes to it; the
        // arguments are passed exactly as the framework reads them.
        StringPreferenceKey.put(1, "1000", "wx0123456789abcdef")
        install("com.tencent.mm")
        val sdkErrors = mutableListOf<String>()
        // Only error-level messages are kept, and the assertion below prints the whole list, so a
        // failure shows what the SDK actually logged.
        SocialSdkManager.getInstance().wxApi()!!.setLogImpl(object : ILog {
            override fun v(tag: String?, msg: String?) {}
            override fun d(tag: String?, msg: String?) {}
            override fun i(tag: String?, msg: String?) {}
            override fun w(tag: String?, msg: String?) {}
            override fun e(tag: String?, msg: String?) { sdkErrors += msg.orEmpty() }
        })
        // A null here means the share showed no toast, so the failure is visible only in the SDK
        // log, and no activity is started for it.
        assertNull(share("wechat_friends"))
        assertTrue(sdkErrors.toString(), sdkErrors.any { it.startsWith("sendReq failed for wechat app signature check failed") })
        assertNull(shadowOf(activity).nextStartedActivity)

        install("com.tencent.mobileqq")
        // Replaces the manager's QQ client with one created for this activity after the QQ package
        // exists, so the share gets past the install check and fails later.
        SocialSdkManager.getInstance().qqShareClient = Tencent.createInstance("1100000000", activity)
        assertEquals(activity.getString(welderex.hub.R.string.share_failed), share("qq"))
    }
}
