/*
 * Runs each account job through the real screens under Robolectric against the rule's test server.
 * Helpers open each activity from the intent the previous screen started, type into and click
 * views by id, and poll with waitFor while request threads finish. Before each test the client id
 * is cleared, the protocol agreed to and any login quit, because the environment and account APIs
 * keep process-wide state. Results are checked both on the server's account records and on
 * WelderexAppAccountApi's logged-in user.
 */
package com.welderex.account

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import cn.telleto.android.digitize.activity.AccountManagerActivity
import cn.telleto.android.digitize.app.DigitizeApplication
import com.welderex.account.api.WelderexAccountModuleApi
import com.welderex.account.repo.network.api.AccountRequestApi
import com.welderex.account.ui.WelderexBindMobileActivity
import com.welderex.account.ui.WelderexForgetPasswordActivity
import com.welderex.account.ui.WelderexOtherLoginActivity
import com.welderex.account.ui.WelderexSignOnActivity
import com.welderex.account.ui.WelderexSignUpActivity
import com.welderex.account.ui.WelderexUnBindMobileActivity
import com.welderex.account.ui.SinaWeiboActivity
import com.welderex.account.ui.WXEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.welderex.framework.constant.AppBaseConstant
import com.welderex.framework.base.AppBaseApplication
import welderex.hub.StringPreferenceKey
import com.welderex.account.ui.WelderexUserCenterActivity
import com.welderex.account.ui.DialogSchoolFinder
import androidx.recyclerview.widget.RecyclerView
import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import standin.StandInServerRule
import welderex.hub.R

/** The account jobs through the screens the app opens, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    @get:Rule
    val rule = StandInServerRule()
    /**
     * A getter, so every use reads the server of the current test's rule.
     */
    private val server get() = rule.server

    @Before
    fun freshInstall() {
        // An empty client id makes the next request fetch a fresh one, as the request API tests
        // show; the agreement comes after because requests are not sent before it.
        WelderexAppEnvApi.setClientId("")
        WelderexAppEnvApi.doAgreeWelderexProtocol()
        WelderexAppAccountApi.quitCurrentAccount()
    }

    /**
     * setup() takes the activity through create, start and resume, so the returned activity has
     * its views laid out and its listeners attached.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent).setup().get()

    /** The login page as the account screen's login button opens it. */
    private fun signOn(): WelderexSignOnActivity {
        val manager = open(AccountManagerActivity::class.java, Intent(RuntimeEnvironment.getApplication(), AccountManagerActivity::class.java))
        manager.findViewById<View>(cn.telleto.android.digitize.sw_scjscd_10033.R.id.account_login_button)!!.performClick()
        // nextStartedActivity removes the intent from the shadow's queue, so each started intent
        // can be taken only once.
        val intent = shadowOf(manager).nextStartedActivity
        assertEquals(WelderexSignOnActivity::class.java.name, intent.component!!.className)
        return open(WelderexSignOnActivity::class.java, intent)
    }

    /** The page [from] opened last, with [from]'s intent to it. */
    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        // Pages started for a result are queued apart from plain starts, so the result queue is
        // tried first and the plain queue is the fallback; either way the intent is consumed.
        val intent = shadowOf(from).nextStartedActivityForResult?.intent ?: shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return open(type, intent)
    }

    private fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id)!!.setText(text)

    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id)!!.performClick()

    /** Runs the main looper while the request threads work, until [done] holds. */
    private fun waitFor(done: () -> Boolean) {
        // 400 passes of about 10 ms give roughly four seconds plus looper time; the condition is
        // checked after each idle so results posted from worker threads are seen.
        repeat(400) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(10)
        }
        // A last check after the loop fails with the timeout message instead of the test going on
        // with the condition unmet.
        assertTrue("timed out", done())
    }

    /**
     * Each test ticks this box before acting on the login page.
     */
    private fun agree(activity: Activity) = activity.findViewById<CheckBox>(R.id.cb_agreement)!!.setChecked(true)

    private fun toastSoon(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun signingUpByEmailLogsTheNewAccountIn() {
        val page = signOn()
        agree(page)
        click(page, R.id.tv_sign_up)
        val signUp = next(page, WelderexSignUpActivity::class.java)
        type(signUp, R.id.input_user_email, "reader@example.com")
        type(signUp, R.id.input_user_pwd, "secret12")
        type(signUp, R.id.input_user_pwd_confirm, "secret12")
        click(signUp, R.id.btnSignUp)
        waitFor { signUp.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).resultCode)
        // The server's record is looked up by the e-mail, and its uid must be the one the app
        // stored for the logged-in user.
        val account = server.accounts.accountOf("reader@example.com")!!
        assertEquals(account.uid, WelderexAppAccountApi.loginUserInfo?.uid)
        assertEquals("reader@example.com", WelderexAppAccountApi.loginUserInfo?.username)
    }

    @Test
    fun aWrongPasswordShowsTheServersErrorAndTheRightOneLogsIn() {
        // addAccount takes mobile, e-mail and password in that order, as every call in this class
        // uses it.
        val account = server.accounts.addAccount("13800000001", null, "secret12")
        val page = signOn()
        agree(page)
        type(page, R.id.et_account, "13800000001")
        type(page, R.id.et_password, "wrong-one")
        click(page, R.id.btn_login)
        // The expected toast is the message text from the server's reply, matched exactly.
        toastSoon("密码错误")
        assertFalse(WelderexAppAccountApi.isLogin)

        // The same page is reused: after the failed login it is still open, so the password is
        // simply retyped.
        type(page, R.id.et_password, "secret12")
        click(page, R.id.btn_login)
        waitFor { page.isFinishing }
        val user = WelderexAppAccountApi.loginUserInfo!!
        assertEquals(account.uid, user.uid)
        assertEquals(account.auth, user.auth)
        assertEquals("13800000001", user.username)
        // The plain password is not what the server keeps or compares.
        assertEquals("1", user.haspwd)
    }

    @Test
    fun aMobileCodeLogsInAndMakesAnAccountForANewNumber() {
        val page = signOn()
        agree(page)
        // Switching mode reveals the mobile and code fields on this same page rather than starting
        // another activity.
        click(page, R.id.tv_switch_mode)
        type(page, R.id.et_mobile, "13900000002")
        click(page, R.id.tv_get_code)
        // The code is read from the server's record, which holds one only once the get-code
        // request has arrived.
        waitFor { server.accounts.codeFor("13900000002") != null }
        type(page, R.id.et_code, server.accounts.codeFor("13900000002")!!)
        click(page, R.id.btn_code_login)
        waitFor { page.isFinishing }
        // The number had no account before, so this also checks that the server created one for
        // it.
        assertEquals(server.accounts.accountOf("13900000002")!!.uid, WelderexAppAccountApi.loginUserInfo?.uid)
        assertEquals("13900000002", WelderexAppAccountApi.loginUserInfo?.mobile)
    }

    @Test
    fun aForgottenPasswordIsResetThroughACodeAndTheNewOneLogsIn() {
        server.accounts.addAccount("13800000003", null, "old-pass1")
        val page = signOn()
        agree(page)
        click(page, R.id.tv_forget_password)
        val reset = next(page, WelderexForgetPasswordActivity::class.java)
        type(reset, R.id.et_account, "13800000003")
        click(reset, R.id.tv_get_code)
        waitFor { server.accounts.codeFor("13800000003") != null }
        type(reset, R.id.et_code, server.accounts.codeFor("13800000003")!!)
        click(reset, R.id.btn_confirm)
        // The same confirm button is tapped twice: first it checks the code and reveals the
        // new-password section, then it submits the new password.
        waitFor { reset.findViewById<View>(R.id.ll_update_pwd)!!.visibility == View.VISIBLE }
        type(reset, R.id.et_new_pwd, "new-pass1")
        type(reset, R.id.et_new_pwd_confirm, "new-pass1")
        click(reset, R.id.btn_confirm)
        waitFor { reset.isFinishing }
        // The page hands the account back in its result under extra_show_account.
        assertEquals("13800000003", shadowOf(reset).resultIntent.getStringExtra("extra_show_account"))

        // State 1 is a successful login in these calls and 0 a refused one, so the old password
        // must now fail and the new one work.
        assertEquals(0, AccountRequestApi.loginByPassword("13800000003", null, "old-pass1", null).state)
        assertEquals(1, AccountRequestApi.loginByPassword("13800000003", null, "new-pass1", null).state)
    }

    @Test
    fun aMobileIsBoundThenChangedAfterTheOldOneIsChecked() {
        server.accounts.addAccount(null, "owner@example.com", "secret12")
        // Logging in through the request API skips the login screens; the bind page then acts for
        // that user.
        assertEquals(1, AccountRequestApi.loginByPassword(null, "owner@example.com", "secret12", null).state)
        val app = RuntimeEnvironment.getApplication()

        val bind = open(WelderexBindMobileActivity::class.java, Intent(app, WelderexBindMobileActivity::class.java))
        // This page has its own agreement box, cb_agree, not the login page's cb_agreement.
        bind.findViewById<CheckBox>(R.id.cb_agree)!!.isChecked = true
        type(bind, R.id.et_phone, "13700000004")
        click(bind, R.id.tv_get_code)
        waitFor { server.accounts.codeFor("13700000004") != null }
        type(bind, R.id.et_code, server.accounts.codeFor("13700000004")!!)
        click(bind, R.id.btn_confirm)
        waitFor { bind.isFinishing }
        // The new mobile must be on both the server's record and the app's stored user.
        assertEquals("13700000004", server.accounts.accountOf("owner@example.com")!!.mobile)
        assertEquals("13700000004", WelderexAppAccountApi.loginUserInfo?.mobile)

        val unbind = open(WelderexUnBindMobileActivity::class.java,
            Intent(app, WelderexUnBindMobileActivity::class.java).putExtra(WelderexUnBindMobileActivity.EXTRA_OLD_MOBILE, "13700000004"))
        click(unbind, R.id.get_sms_code)
        // Nothing is sent before the agreement is accepted in its dialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { server.accounts.codeFor("13700000004") != null }
        type(unbind, R.id.code_edit, server.accounts.codeFor("13700000004")!!)
        click(unbind, R.id.confirm_unbind)
        // Unbinding ends by starting the bind page for a result; peek leaves that intent queued
        // for the line that takes it below.
        waitFor { shadowOf(unbind).peekNextStartedActivityForResult() != null }
        assertNull(server.accounts.accountOf("owner@example.com")!!.mobile)
        val bindNew = shadowOf(unbind).nextStartedActivityForResult
        assertEquals(WelderexBindMobileActivity::class.java.name, bindNew.intent.component!!.className)
        // The change-mobile page waits for the bind page and closes once it returns.
        assertFalse(unbind.isFinishing)
        // Even a cancelled result with no data closes the change-mobile page.
        shadowOf(unbind).receiveResult(bindNew.intent, Activity.RESULT_CANCELED, null)
        assertTrue(unbind.isFinishing)
    }

    @Test
    fun thirdPartyLoginsWithoutTheirAppsAreRefused() {
        val page = signOn()
        agree(page)
        // Each pair is a button id and the app name that the refusal toast must mention; the test
        // device has neither app installed.
        for ((id, name) in listOf(R.id.tv_login_wechat to "微信", R.id.tv_login_qq to "QQ")) {
            click(page, id)
            val other = next(page, WelderexOtherLoginActivity::class.java)
            // The in-between login page has already finished once it is set up, as the missing app
            // leaves it nothing to do.
            assertTrue(other.isFinishing)
            // The expected text is formatted from the same string resource with the name, so a
            // change to the wording does not break the test.
            toastSoon(page.getString(R.string.login_app_not_installed, name))
        }
    }

    @Test
    fun anEndedSessionLogsTheUserOutAndAsksToLogInAgain() {
        val account = server.accounts.addAccount("13800000005", null, "secret12")
        assertEquals(1, AccountRequestApi.loginByPassword("13800000005", null, "secret12", null).state)
        val manager = open(AccountManagerActivity::class.java, Intent(RuntimeEnvironment.getApplication(), AccountManagerActivity::class.java))

        // A live session is renewed and stays.
        WelderexAccountModuleApi.checkAccountStatus(manager)
        // The renewed session must keep the same auth the server issued at login.
        waitFor { WelderexAppAccountApi.loginUserInfo?.auth == account.auth }
        assertTrue(WelderexAppAccountApi.isLogin)

        // Expiring the uid's sessions on the server makes the next status check find the session
        // ended.
        server.accounts.expireSessions(account.uid)
        WelderexAccountModuleApi.checkAccountStatus(manager)
        // Both conditions are polled together, so the test waits for the logout and the dialog
        // alike.
        waitFor { !WelderexAppAccountApi.isLogin && ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // The dialog's positive button makes the account screen start the login page.
        assertEquals(WelderexSignOnActivity::class.java.name, shadowOf(manager).nextStartedActivity.component!!.className)
    }

    @Test
    fun loggingOutLeavesNobodyLoggedIn() {
        server.accounts.addAccount("13800000006", null, "secret12")
        assertEquals(1, AccountRequestApi.loginByPassword("13800000006", null, "secret12", null).state)
        assertNotNull(WelderexAppAccountApi.loginUserInfo)
        // Quitting clears the current user, while the last user's details stay readable through
        // lastLoginUserInfo.
        WelderexAppAccountApi.quitCurrentAccount()
        val manager = open(AccountManagerActivity::class.java, Intent(RuntimeEnvironment.getApplication(), AccountManagerActivity::class.java))
        assertEquals(manager.getString(cn.telleto.android.digitize.sw_scjscd_10033.R.string.account_not_login),
            manager.findViewById<android.widget.TextView>(cn.telleto.android.digitize.sw_scjscd_10033.R.id.account_user_text)!!.text.toString())
        assertEquals("13800000006", WelderexAppAccountApi.lastLoginUserInfo?.mobile)
    }

    @Test
    fun aWeiboLoginWithoutTheAppsWeiboKeyReportsThatTheSdkCouldNotStart() {
        val page = signOn()
        agree(page)
        click(page, R.id.tv_login_weibo)
        val other = next(page, WelderexOtherLoginActivity::class.java)
        // The Weibo page is one step further than the WeChat and QQ ones, started by the
        // other-login page, and it finishes itself when its SDK cannot start.
        val weibo = next(other, SinaWeiboActivity::class.java)
        assertTrue(weibo.isFinishing)
        toastSoon(weibo.getString(R.string.weibo_init_failed))
        assertFalse(WelderexAppAccountApi.isLogin)
    }

    /** The user center, opened from the account page, once its refresh of the profile has ended. */
    private fun userCenter(): WelderexUserCenterActivity {
        val manager = open(AccountManagerActivity::class.java, Intent(RuntimeEnvironment.getApplication(), AccountManagerActivity::class.java))
        // With a user logged in, tapping the user text starts the user center.
        manager.findViewById<View>(cn.telleto.android.digitize.sw_scjscd_10033.R.id.account_user_text)!!.performClick()
        val center = next(manager, WelderexUserCenterActivity::class.java)
        // The refresh's loading dialog stands over the page until the profile is back.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing != true }
        return center
    }

    @Test
    fun theUserCenterShowsTheProfileAndSavesAnEditedAttribute() {
        val account = server.accounts.addAccount("13800000007", null, "secret12")
        // The profile fields are set on the server record before the login, so the app gets them
        // only from the server's replies.
        account.info["nickname"] = "小明"
        account.info["gender"] = "女"
        account.info["birth"] = "2012"
        account.info["grade"] = "5"
        assertEquals(1, AccountRequestApi.loginByPassword("13800000007", null, "secret12", null).state)
        val center = userCenter()
        val gender = center.findViewById<TextView>(R.id.genderTv)!!
        assertEquals("女", gender.text.toString())
        assertEquals("小明", center.findViewById<TextView>(R.id.nicknameTv)!!.text.toString())
        assertEquals("2012", center.findViewById<TextView>(R.id.ageTv)!!.text.toString())

        gender.performClick()
        // Item 0 of the gender picker is chosen; the checks below expect its text on the page, on
        // the server and in the stored user.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        waitFor { gender.text.toString() == "男" }
        assertEquals("男", account.info["gender"])
        assertEquals("男", WelderexAppAccountApi.loginUserInfo?.gender)

        // The education stage is saved apart from the grade.
        val gradeShown = center.findViewById<TextView>(R.id.gradeTv)!!.text.toString()
        click(center, R.id.educationLayout)
        pick("初中")
        waitFor { center.findViewById<TextView>(R.id.educationTv)!!.text.toString() == "初中" }
        assertEquals("初中", account.info["education"])
        assertEquals("5", account.info["grade"])
        // The grade row must still show what it showed before, so saving the stage does not
        // rewrite it.
        assertEquals(gradeShown, center.findViewById<TextView>(R.id.gradeTv)!!.text.toString())
    }

    /** Picks [item] in the picker on screen. */
    private fun pick(item: String) {
        // The latest alert dialog is taken on each call, so successive picks act on the picker
        // each previous pick opened.
        val picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        picker.clickOnItem(picker.items.indexOf(item))
    }

    @Test
    fun anAreaThenASchoolChosenInTheUserCenterAreSavedOnTheServer() {
        val account = server.accounts.addAccount("13800000009", null, "secret12")
        assertEquals(1, AccountRequestApi.loginByPassword("13800000009", null, "secret12", null).state)
        val center = userCenter()
        val area = center.findViewById<View>(R.id.districtLayout)!!
        // The picker has the areas once the school list the app ships is read.
        waitFor { area.performClick(); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.isNotEmpty() }
        // Each pick opens the next level's picker: province, then city, then district.
        pick("广东省")
        pick("广州市")
        pick("天河区")
        waitFor { center.findViewById<TextView>(R.id.addressTv)!!.text.toString() == "广东省广州市天河区" }
        assertEquals(View.VISIBLE, area.visibility)
        // The three levels are stored on the server under separate keys, not as the joined text
        // the page shows.
        assertEquals(listOf("广东省", "广州市", "天河区"), listOf("province", "city", "district").map { account.info[it] })

        // The school row offers the schools of the chosen district (it is laid out for primary
        // school only, setting "0026", which nothing in the app sets; its tap is the same).
        click(center, R.id.addrLayout)
        ShadowLooper.idleMainLooper()
        // single() fails the test if the tap added no finder fragment or more than one.
        val finder = center.supportFragmentManager.fragments.filterIsInstance<DialogSchoolFinder>().single()
        val schools = finder.requireView().findViewById<RecyclerView>(R.id.rv_schools)!!
        // The list fills in the background; the district chosen above has exactly one school in
        // the data the app ships.
        waitFor { schools.childCount > 0 }
        assertEquals(1, schools.childCount)
        schools.getChildAt(0).performClick()
        waitFor { center.findViewById<TextView>(R.id.schoolTv)!!.text.toString() == "天河区第一小学" }
        assertEquals("天河区第一小学", account.info["school"])
    }

    /**
     * Passed both into the reflective call and as the sdkVersion extra, so the two values always
     * agree.
     */
    private val WECHAT_SDK_VERSION = 0x27000D00

    /** WeChat's answer to the login's authorization request, as WeChat hands it to the app's entry. */
    private fun fromWechat(resp: SendAuth.Resp): Intent {
        val app = RuntimeEnvironment.getApplication()
        val content = "weixin://sendresp?appid=wx-standin"
        // The byte array this reflective call returns for the same content, version and package
        // that go into the extras is attached as the checksum extra.
        val checksum = Class.forName("com.tencent.mm.opensdk.channel.a.a")
            .getMethod("a", String::class.java, Int::class.javaPrimitiveType, String::class.java)
            .invoke(null, content, WECHAT_SDK_VERSION, "com.tencent.mm") as ByteArray
        // toBundle writes the response's fields, errCode among them, into the bundle that becomes
        // the intent's extras.
        val extras = Bundle().also { resp.toBundle(it) }
        return Intent().setClassName(app, "${app.packageName}.wxapi.WXEntryActivity").putExtras(extras)
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", WECHAT_SDK_VERSION)
            .putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", checksum)
    }

    @Test
    fun aWechatLoginTheUserDeniesIsReportedToTheApp() {
        // The WeChat app id is stored with the framework's settings at start.
        AppBaseApplication.application.getDatabaseForInit()
        // The stored app id is the same one the message content carries in its appid parameter.
        StringPreferenceKey.put(1, "1000", "wx-standin")
        val app = RuntimeEnvironment.getApplication()
        val intent = fromWechat(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_AUTH_DENIED })
        val resolved = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        // targetActivity is set when the manifest entry is an alias, so either way the resolved
        // entry must be WXEntryActivity.
        assertEquals(WXEntryActivity::class.java.name, resolved.targetActivity ?: resolved.name)
        val events = mutableListOf<Intent>()
        // The app's broadcasts stay in the process.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                events += intent
            }
        }, IntentFilter(AppBaseConstant.wxEventAction))
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup().get()
        toastSoon(app.getString(R.string.wx_auth_denied))
        assertTrue(entry.isFinishing)
        // The login waiting for WeChat hears that it ended without a login.
        assertEquals(1, events.size)
        // Exactly one broadcast arrives, and it has no wx_login_event extra.
        assertFalse(events[0].hasExtra("wx_login_event"))
    }

    @Test
    fun theAppStartRefreshesTheLoggedInAccountFromTheServer() {
        val account = server.accounts.addAccount("13800000008", null, "secret12")
        assertEquals(1, AccountRequestApi.loginByPassword("13800000008", null, "secret12", null).state)
        account.info["nickname"] = "新昵称"
        // WorkManager runs its work in the app's own process only.
        val app = RuntimeEnvironment.getApplication()
        // Both the shadow's process name and the applicationInfo's are set to the package name, so
        // whichever one the app reads matches.
        ShadowApplication.setProcessName(app.packageName)
        app.applicationInfo.processName = app.packageName
        // loadInitialData runs what the app's start runs; the nickname changed on the server after
        // the login can reach the app only through this refresh.
        DigitizeApplication.getInstance().loadInitialData()
        waitFor { WelderexAppAccountApi.loginUserInfo?.nickname == "新昵称" }
    }
}
