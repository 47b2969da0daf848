/*
 * Goes from the account screen to the login page on a device with no carrier and checks the
 * fallback. The first child of layout_other_login is the OtherLoginView panel; its quick-login
 * button must be gone while the ordinary login button shows. Its mobile-login link must start
 * another login page with the switch-mobile flag set. The protocol is agreed to and any account
 * quit first, so the account screen's button opens the login page.
 */
package com.welderex.account

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import cn.telleto.android.digitize.activity.AccountManagerActivity
import com.welderex.account.ui.OtherLoginView
import com.welderex.account.ui.WelderexSignOnActivity
import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppEnvApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import standin.StandInServerRule
import welderex.hub.R

/** The one-key (carrier) login as the login page reaches it, on a device without a carrier. */
@RunWith(RobolectricTestRunner::class)
class OneKeyLoginTest {
    @get:Rule
    val rule = StandInServerRule()

    @Test
    fun withoutCarrierTheLoginPageOffersTheOrdinaryLogin() {
        WelderexAppEnvApi.doAgreeWelderexProtocol()
        WelderexAppAccountApi.quitCurrentAccount()
        val app = RuntimeEnvironment.getApplication()
        val manager = Robolectric.buildActivity(AccountManagerActivity::class.java, Intent(app, AccountManagerActivity::class.java)).setup().get()
        manager.findViewById<View>(cn.telleto.android.digitize.sw_scjscd_10033.R.id.account_login_button)!!.performClick()
        val page = Robolectric.buildActivity(WelderexSignOnActivity::class.java, shadowOf(manager).nextStartedActivity).setup().get()
        // Idling runs whatever work was queued on the main looper during startup, so the
        // visibilities read below are the settled ones.
        ShadowLooper.idleMainLooper()

        // The carrier SDK finds no carrier: the panel is there without its quick login.
        val panel = page.findViewById<ViewGroup>(R.id.layout_other_login)!!.getChildAt(0) as OtherLoginView
        assertEquals(View.GONE, panel.findViewById<View>(R.id.btn_quick_login)!!.visibility)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.btn_login)!!.visibility)

        // Its mobile-login link opens the ordinary login page in code mode.
        panel.findViewById<View>(R.id.tv_switch_mobile_login)!!.performClick()
        val next = shadowOf(page).nextStartedActivity
        assertEquals(WelderexSignOnActivity::class.java.name, next.component!!.className)
        // The flag is read with a false default, so a missing extra fails the check too.
        assertTrue(next.getBooleanExtra(WelderexSignOnActivity.ACTION_SWITCH_MOBILE_LOGIN, false))
    }
}
