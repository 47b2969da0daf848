/*
 * Walks from the home menu to SupportActivity, checks its title and the page its web view loads,
 * then follows the dictionary download button through the launcher's confirmation dialog to a VIEW
 * intent, and finally closes the page through its title. Robolectric records started activities
 * instead of launching them, so each step builds the next screen from the recorded intent.
 */
package cn.telleto.android.digitize.activity

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.widget.TextView
import android.app.AlertDialog
import cn.telleto.android.digitize.sw_scjscd_10033.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import welderex.hub.AppLauncher

@RunWith(RobolectricTestRunner::class)
class SupportActivityTest {
    @Test
    fun theMenuOpensTheSupportPageWhichOffersTheDictionaryDownload() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("extra_for_home", true)
        val home = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        // The support entry sits in the menu, so the menu is opened before it is clicked.
        home.onMenuToggleClick()
        home.findViewById<View>(R.id.menu_support)!!.performClick()
        val started = shadowOf(home).nextStartedActivity
        assertEquals(SupportActivity::class.java.name, started.component!!.className)

        val page = Robolectric.buildActivity(SupportActivity::class.java, started).setup().get()
        assertEquals(page.getString(R.string.about_support), page.findViewById<TextView>(R.id.title_view)!!.text.toString())
        assertEquals("https://about.vendor.example/app/10033/?type=support",
            shadowOf(page.findViewById<android.webkit.WebView>(R.id.web_support)).lastLoadedUrl)

        // A browser is there; the launcher asks before leaving the app.
        val browser = ComponentName("test.browser", "test.browser.View")
        // Registers an activity with a VIEW filter for the https scheme, so the download link
        // resolves to an app.
        shadowOf(page.packageManager).addActivityIfNotPresent(browser)
        shadowOf(page.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        page.findViewById<View>(R.id.support_dict_app_download)!!.performClick()
        // Idling lets the launcher show its dialog before the test fetches it.
        ShadowLooper.idleMainLooper()
        (AppLauncher.getCurrentDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // The positive button starts the VIEW intent from the page.
        val view = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        val uri: Uri = view.data!!
        // Only the host and two query parameters are checked, so the order of parameters in the
        // address does not matter.
        assertEquals("api.wordbook.example", uri.host)
        assertEquals("dict", uri.getQueryParameter("dtype"))
        assertEquals(android.os.Build.MODEL, uri.getQueryParameter("mod"))

        // Tapping the title finishes the page.
        page.findViewById<View>(R.id.title_view)!!.performClick()
        assertTrue(page.isFinishing)
    }
}
