/*
 * Tests the home screen, MainActivity started with extra_for_home: the fragment picked from a
 * stored preference, back handling with the sliding menu open, the authorization dialog for one
 * install channel, and the route from the menu's account row to the account screen. Each test
 * builds its home through setup and then idles the main looper, so work posted at startup has
 * already run.
 */
package cn.telleto.android.digitize.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.telleto.android.digitize.exitsDuring
import cn.telleto.android.digitize.fragment.MainV5Fragment
import cn.telleto.android.digitize.slidingmenu.SlidingMenu
import cn.telleto.android.digitize.sw_scjscd_10033.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The controller is returned so that a test can drive later lifecycle steps and new intents.
     */
    private fun homeController(): ActivityController<MainActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("extra_for_home", true)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { ShadowLooper.idleMainLooper() }
    }

    private fun home(): MainActivity = homeController().get()

    /**
     * A depth-first search that returns the first SlidingMenu in the view tree, or null.
     */
    private fun View.slidingMenu(): SlidingMenu? = when (this) {
        is SlidingMenu -> this
        is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).slidingMenu() }
        else -> null
    }

    /**
     * The key goes straight to onKeyDown; the returned Boolean tells whether the activity consumed
     * it.
     */
    private fun back(activity: MainActivity) = activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))

    @Test
    fun theStoredHomeTypeChoosesTheHomeFragment() {
        // commit writes synchronously, so the preference is in place before the home reads it
        // during creation.
        RuntimeEnvironment.getApplication().getSharedPreferences("digitize_package_config", Context.MODE_PRIVATE)
            .edit().putString("home_type", "5").commit()
        val activity = home()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is MainV5Fragment)
    }

    @Test
    fun backClosesTheMenuFirstThenNeedsASecondPressToExit() {
        val activity = home()
        val menu = activity.window.decorView.slidingMenu()!!
        activity.onMenuToggleClick()
        assertTrue(menu.isMenuShowing)
        // The first back only closes the open menu.
        assertTrue(back(activity))
        assertFalse(menu.isMenuShowing)
        assertTrue(back(activity))
        // The second back shows exit_tip and keeps the app running.
        assertEquals(activity.getString(R.string.exit_tip), ShadowToast.getTextOfLatestToast())
        // The third back, with no clock advanced in between, makes the app call System.exit.
        assertTrue(exitsDuring { back(activity) })
    }

    @Test
    fun anUnactivatedEducationDeviceOnlyGetsTheAuthorizationDialog() {
        val app = RuntimeEnvironment.getApplication()
        // The channel is put in the package metadata before the home is built, so its startup
        // check sees the value cdsp.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString("UMENG_CHANNEL", "cdsp") }
        val activity = home()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.authorization_failed_tip),
            dialog.findViewById<TextView>(R.id.dialog_content_text)!!.text.toString())
        dialog.findViewById<View>(R.id.sureBtn)!!.performClick()
        // Confirming the authorization dialog finishes the home.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theMenusAccountRowReachesTheAccountScreenThroughTheHome() {
        val controller = homeController()
        val home = controller.get()
        home.onMenuToggleClick()
        home.findViewById<View>(R.id.menu_user_name)!!.performClick()
        val toHome = shadowOf(home).nextStartedActivity
        assertEquals(MainActivity::class.java.name, toHome.component!!.className)
        // The row starts MainActivity again without the home extra.
        assertFalse(toHome.hasExtra("extra_for_home"))
        // The home is singleTask: the intent comes back to it as a new intent.
        controller.newIntent(toHome)
        val toAccount = shadowOf(home).nextStartedActivity
        assertEquals(AccountManagerActivity::class.java.name, toAccount.component!!.className)
        // In the test's fresh app state the account screen offers the login button.
        val account = Robolectric.buildActivity(AccountManagerActivity::class.java, toAccount).setup().get()
        assertEquals(View.VISIBLE, account.findViewById<View>(R.id.account_login_button)!!.visibility)
    }
}
