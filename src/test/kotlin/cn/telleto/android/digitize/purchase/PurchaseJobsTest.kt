/*
 * Exercises purchase, promotion and web pages, several prompts and device activation against the
 * rule's server, which serves price pages, offers, orders, payment and activation. Before each
 * test the agreement is recorded and the application's initial data is loaded. Screens are built
 * with start(), and home() opens MainActivity as the home screen. Requests finish on other
 * threads, so waitFor() idles the main looper between checks. Opening another app goes through
 * AppLauncher's confirmation dialog: installViewer() registers a target and confirmLaunch()
 * accepts the dialog. upgradePages() drains Robolectric's record of started activities to count
 * upgrade pages.
 */
package cn.telleto.android.digitize.purchase

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import cn.telleto.android.digitize.activity.MainActivity
import cn.telleto.android.digitize.activity.ProductTradeActivity
import cn.telleto.android.digitize.app.DigitizeApplication
import cn.telleto.android.digitize.recommend.RecommendDialog
import cn.telleto.android.digitize.survey.ui.DialogMarketSupport
import cn.telleto.android.digitize.sw_scjscd_10033.R
import cn.telleto.android.digitize.view.FontImageView
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppLaunchApi
import com.welderex.framework.api.WelderexAppRequestApi
import com.welderex.framework.ui.activity.AppWebPageActivity
import com.welderex.policy.ui.UserFeedBackActivity
import com.welderex.web.listener.OnWelderexWebLoadListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import standin.PurchaseApi
import standin.StandInServerRule
import welderex.hub.AppLauncher
import welderex.hub.AppResourceStore
import welderex.hub.DictJsBridge
import welderex.hub.PromotionJsBridge
import welderex.hub.RecommendInfo
import welderex.hub.UpgradePageLauncher

/**
 * Price page, orders, grants, promotion and web pages, market and recommendation prompts and device
 * activation, against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class PurchaseJobsTest {
    /**
     * A new rule per test, so registered pages, offers, orders and activations do not carry over
     * between tests.
     */
    @get:Rule
    val rule = StandInServerRule()
    private val server get() = rule.server
    private val app get() = RuntimeEnvironment.getApplication()

    /** An agreed install; the launch stores the app's own grant. */
    @Before
    fun agreed() {
        WelderexAppEnvApi.setClientId("")
        WelderexAppEnvApi.doAgreeWelderexProtocol()
        DigitizeApplication.getInstance().loadInitialData()
    }

    /** Requests run off the main thread; their results come back through the main looper. */
    private fun waitFor(condition: () -> Boolean) {
        // Up to 400 rounds of 25 ms, about ten seconds. The looper is idled before each check so
        // posted results are seen, and a condition that is already true returns without sleeping.
        repeat(400) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    /**
     * setClass adds the component to the given intent and returns it, so callers pass only their
     * extras; setup() brings the activity to resumed.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent = Intent()) =
        Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get()

    private fun home() = start(MainActivity::class.java, Intent().putExtra("extra_for_home", true))

    /** Installs an app that opens VIEW intents of [scheme]; opening one asks for confirmation first. */
    private fun installViewer(scheme: String) {
        // The package and class names come from the scheme, so viewers for different schemes do
        // not collide, and a repeated scheme is not added twice.
        val component = ComponentName("test.viewer.$scheme", "test.viewer.$scheme.View")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme(scheme)
        })
    }

    private fun confirmLaunch() {
        // Idles first so the dialog exists; the cast fails if no AlertDialog is current. It idles
        // again after the click so the resulting start is recorded.
        ShadowLooper.idleMainLooper()
        (AppLauncher.getCurrentDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** The upgrade pages started since the last call. */
    private fun upgradePages(activity: Activity) = generateSequence { shadowOf(activity).nextStartedActivity }
        .filter { it.component?.className == ProductTradeActivity::class.java.name }.toList()

    private fun status(activity: Activity) = activity.findViewById<TextView>(R.id.trade_status)!!

    /**
     * Takes child 0 of web_container; the cast fails if that child is not a WebView.
     */
    private fun webView(activity: Activity) = activity.findViewById<FrameLayout>(R.id.web_container)!!.getChildAt(0) as WebView

    @Test
    fun thePurchasePageShowsThePricePageTheServerServes() {
        // The price page is registered under the gtype id as a string, the key this app's page is
        // served under.
        val dtype = WelderexAppEnvApi.gtypeId.toString()
        server.purchase.pages[dtype] = PurchaseApi.Page("<html>membership</html>", "https://pages.test/pay/")
        val activity = start(ProductTradeActivity::class.java)
        val page = shadowOf(activity.findViewById<WebView>(R.id.trade_page)!!)
        // Waits until loadDataWithBaseURL has been called; the HTML and base address must then
        // match what was registered, and the status text stays hidden.
        waitFor { page.lastLoadDataWithBaseURL != null }
        val loaded = page.lastLoadDataWithBaseURL
        assertEquals("<html>membership</html>", loaded.data)
        assertEquals("https://pages.test/pay/", loaded.baseUrl)
        assertEquals(View.GONE, status(activity).visibility)
    }

    @Test
    fun aSoundOpensTheUpgradePageWhoseOrderOpensItOnlyOncePaid() {
        val sound = "https://audio.test/word.mp3"
        // Gives the media player a source 1000 ms long with no preparation delay, so playSound can
        // prepare it under Robolectric.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), ShadowMediaPlayer.MediaInfo(1000, 0))
        val home = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("extra_for_home", true)).setup()
        // With no paid order, playing a sound starts exactly one upgrade page, whose source extra
        // is 2.
        home.get().playSound(null, sound)
        val upgrade = upgradePages(home.get()).single()
        assertEquals(2, upgrade.getIntExtra(UpgradePageLauncher.EXTRA_SOURCE, 0))

        // Only one of the two activities is resumed at a time, as when switching between screens.
        home.pause()
        val page = Robolectric.buildActivity(ProductTradeActivity::class.java, upgrade).setup()
        // The order button is pressed only after the price page request has reached the server.
        waitFor { "pay/price_page.php" in server.requests }
        page.get().findViewById<View>(R.id.trade_order)!!.performClick()
        // Escapes the formatted unpaid text and turns the "#" placeholder into a word group. If
        // the text read "Order # unpaid", a status of "Order ab12 unpaid" would yield ab12 as the
        // order id.
        val unpaid = Regex(Regex.escape(app.getString(R.string.trade_order_unpaid, "#")).replace("#", "\\E(\\w+)\\Q"))
        waitFor { unpaid.matches(status(page.get()).text) }
        val orderId = unpaid.find(status(page.get()).text)!!.groupValues[1]
        // Even after a fresh auth, the order is still unpaid, so the next sound starts one upgrade
        // page again.
        WelderexAppRequestApi.auth()
        page.pause()
        home.resume()
        home.get().playSound(null, sound)
        assertEquals(1, upgradePages(home.get()).size)

        // Once the server marks the order paid, the page is resumed and polled until its status
        // shows the paid text with the same order id.
        server.pay(orderId)
        home.pause()
        page.resume()
        waitFor { status(page.get()).text.toString() == app.getString(R.string.trade_order_paid, orderId) }
        page.pause()
        home.resume()
        val icon = FontImageView(home.get())
        // Now the sound plays: the icon is selected, and no upgrade page is started.
        home.get().playSound(icon, sound)
        ShadowLooper.idleMainLooper()
        assertTrue(icon.isSelected)
        assertTrue(upgradePages(home.get()).isEmpty())
    }

    @Test
    fun thePromotionPageClaimsItsCouponThenShowsTheListPageWithThePersonalData() {
        // The promotion activity is loaded by name rather than by a class reference.
        @Suppress("UNCHECKED_CAST")
        val promotion = Class.forName("com.welderex.framework.repo.operation.widget.AppPromotionPageActivity") as Class<Activity>
        // The coupon page is registered under key 1, and offer 7 under its id; coupon_get with
        // notice id 7 claims that offer.
        server.purchase.pages["1"] = PurchaseApi.Page("<html>coupons</html>", "https://pages.test/coupon/")
        server.purchase.offers["7"] = "Five off"
        val list = { start(promotion, Intent().putExtra("extra_action", "coupon_list")) }

        // Before any claim, the list shows its empty icon.
        val empty = list()
        waitFor { empty.findViewById<View>(R.id.iv_empty_icon)!!.visibility == View.VISIBLE }

        start(promotion, Intent().putExtra("extra_action", "coupon_get").putExtra("extra_notice_id", "7"))
        // takeLast(1) requires personal_data.php to be the latest request, and a toast must also
        // have appeared.
        waitFor { "pay/personal_data.php" in server.requests.takeLast(1) && ShadowToast.getLatestToast() != null }
        assertEquals(app.getString(R.string.promotion_coupon_get_success, null), ShadowToast.getTextOfLatestToast())

        val page = list()
        // After the claim, the list loads PromotionJsBridge.PAGE_URL with a PromotionJsBridge
        // attached as "webBridge".
        waitFor { shadowOf(webView(page)).lastLoadedUrl == PromotionJsBridge.PAGE_URL }
        assertTrue(shadowOf(webView(page)).getJavascriptInterface("webBridge") is PromotionJsBridge)
        // The activity is its own load listener: onRequest for the page address returns the
        // registered HTML, and onPageFinished leads to a setPersonalData(...) script whose text
        // contains the claimed offer's name.
        val listener = page as OnWelderexWebLoadListener
        assertEquals("<html>coupons</html>", listener.onRequest(PromotionJsBridge.PAGE_URL)!!.readBytes().toString(Charsets.UTF_8))
        listener.onPageFinished(PromotionJsBridge.PAGE_URL)
        waitFor { shadowOf(webView(page)).lastEvaluatedJavascript?.startsWith("setPersonalData(") == true }
        assertTrue(shadowOf(webView(page)).lastEvaluatedJavascript.contains("Five off"))
    }

    @Test
    fun theWebPageLoadsItsAddressServesStoredFilesAndPassesPageRequestsToTheServer() {
        val url = "https://pages.test/help.html"
        // Stores a script for the page address under the atype id. On request, the quoted marker
        // is replaced whole: "var env='##BASEOPTENVPARAM##';" comes back as "var
        // env={\"isLogin\":false};".
        AppResourceStore.putString(WelderexAppEnvApi.atypeId.toString(), url, "var env='##BASEOPTENVPARAM##';", null)
        server.appConfig.put("help", "1")
        val page = start(AppWebPageActivity::class.java, Intent().putExtra(AppWebPageActivity.EXTRA_SHOW_URL, url))
        assertEquals(url, shadowOf(webView(page)).lastLoadedUrl)
        assertTrue(shadowOf(webView(page)).getJavascriptInterface("webBridge") is DictJsBridge)

        val listener = page as OnWelderexWebLoadListener
        assertEquals("var env={\"isLogin\":false};", listener.onRequest(url)!!.readBytes().toString(Charsets.UTF_8))
        // A request for the update address is passed to the server, and its reply carries the help
        // value set in the app config.
        val reply = listener.onRequest("https://datacenter.welderex.test/update.php")!!.readBytes().toString(Charsets.UTF_8)
        assertEquals("1", org.json.JSONObject(reply).getJSONObject("app").getString("help"))
    }

    @Test
    fun anUnactivatedEducationDeviceGetsTheRetryDialogUntilTheServerActivatesIt() {
        // Sets the channel metadata to cdsp, grants the phone-state and storage permissions and
        // fixes the serial, so the device check runs for serial SN0001.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString("UMENG_CHANNEL", "cdsp") }
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowBuild.setSerial("SN0001")
        val activity = home()
        var activated = false
        // The callback only sets the flag, which must stay false while the server does not know
        // the serial.
        WelderexAppLaunchApi.educationalDeviceAuth(activity, { activated = true })
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.device_not_activated), shadowOf(dialog).message.toString())
        assertFalse(activated)

        // After the server activates SN0001, the dialog's positive button repeats the check; the
        // check then calls back and records the auth success.
        server.purchase.activate("SN0001")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { activated }
        assertTrue(WelderexAppEnvApi.isEducationalDevicesAuthSuccess)
    }

    @Test
    fun theMarketPromptOpensTheMarketOrTheFeedbackPage() {
        installViewer("market")
        val home = home()
        // Each call creates and shows a fresh prompt, then idles so that its view exists.
        val prompt = { DialogMarketSupport.create().also { it.show(home.supportFragmentManager, "market"); ShadowLooper.idleMainLooper() } }
        val first = prompt()
        val content = first.requireView().findViewById<TextView>(R.id.market_support_content)!!
        assertEquals(app.getString(R.string.support_market_content, app.getString(R.string.app_name)), content.text.toString())
        // The sure button leads through the launcher's confirmation to a market VIEW intent and
        // removes the prompt.
        first.requireView().findViewById<View>(R.id.market_support_sure_btn)!!.performClick()
        confirmLaunch()
        val market = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, market.action)
        assertTrue(market.dataString!!.startsWith("market://details"))
        assertFalse(first.isAdded)

        // A second prompt's cancel button opens the feedback page with no confirmation step.
        prompt().requireView().findViewById<View>(R.id.market_support_cancel_btn)!!.performClick()
        assertEquals(UserFeedBackActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun theRecommendedAppDialogOpensTheAppsPage() {
        installViewer("https")
        val home = home()
        val dialog = RecommendDialog(home)
        // bindInfo fills the dialog; its name row shows the label string followed by the app's
        // name.
        dialog.bindInfo(RecommendInfo().apply { url = "https://apps.test/reader"; name = "Reader"; developer = "Dev"; size = "3 MB"; detail = "Reads aloud" })
        dialog.show()
        assertEquals(app.getString(R.string.recommend_download_dialog_name) + "Reader",
            dialog.findViewById<TextView>(R.id.recommend_download_dialog_name)!!.text.toString())
        // The yes button goes through the launcher's confirmation to a VIEW intent for the app's
        // address and closes the dialog.
        dialog.findViewById<View>(R.id.recommend_download_dialog_yes)!!.performClick()
        confirmLaunch()
        val opened = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://apps.test/reader", opened.dataString)
        assertFalse(dialog.isShowing)
    }
}

