/*
 * Starts each page and dialog through WelderexUserPolicyApi from an AppCompatActivity host, then
 * builds the started activity from the intent the host fired. Legal documents open in
 * UserPolicyWebActivity. Its reader is exercised with small pages written under filesDir/doc: its
 * own back history, a retry after a failed load, and refusal of foreign links, non-GET or
 * out-of-folder requests and sources outside the app's files. AppWebShowActivity is checked for
 * server pages, for asset and inline HTML answered through its WebViewClient, and for its script
 * bridge. The help, contact-us and account-cancellation flows follow. Loads that finish off the
 * main thread are awaited by polling the main looper.
 */
package com.welderex.policy.api

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.repo.network.constant.AppUrlConstant
import com.welderex.policy.listener.OnWelderexAccountCancellationListener
import com.welderex.policy.ui.AppWebShowActivity
import com.welderex.policy.ui.ContactCustomerServiceDialog
import com.welderex.policy.ui.ContactUsDialog
import com.welderex.policy.ui.HelpAndFeedbackActivity
import com.welderex.policy.ui.UserAccountCancellationActivity
import com.welderex.policy.ui.UserFeedBackActivity
import com.welderex.policy.ui.UserPolicyWebActivity
import com.welderex.policy.ui.WebImageShowActivity
import com.welderex.web.view.WelderexWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import welderex.hub.R
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Builds a main-frame request with a gesture, no redirect and no headers; the method defaults to
 * GET, so only the 403 check passes another one.
 */
private fun get(url: String, method: String = "GET") = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = method
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Each job as the app starts it: through WelderexUserPolicyApi from a host activity. */
@RunWith(RobolectricTestRunner::class)
class WelderexUserPolicyApiTest {
    private val host: FragmentActivity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    /**
     * Each call takes the next started intent off the shadow's queue, so calls must match the
     * order in which activities were started.
     */
    private fun started(): Intent = shadowOf(host).nextStartedActivity!!

    /**
     * Checks that the intent names the expected class before building the activity, then idles the
     * looper so work posted during setup has run.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent = started()): T {
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get().also { ShadowLooper.idleMainLooper() }
    }

    /** The reader loads on its own thread and hands the page back to the main thread. */
    private fun until(check: () -> Boolean) {
        // Polling covers 250 rounds of 20 ms, about 5 seconds. It throws if the check never holds,
        // so a test cannot pass silently on a timeout.
        repeat(250) {
            ShadowLooper.idleMainLooper()
            if (check()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /**
     * The page's WebView is taken as the first child of the container, so it must be added there
     * before anything else.
     */
    private fun webViewOf(page: AppWebShowActivity) = page.binding.flContainer.getChildAt(0) as WelderexWebView

    /**
     * Asks the page's WebViewClient to intercept a GET for the url and reads the body as text. It
     * returns null when the client lets the request through.
     */
    private fun served(page: AppWebShowActivity, url: String): String? {
        val view = webViewOf(page)
        return shadowOf(view).webViewClient.shouldInterceptRequest(view, get(url))?.data?.reader()?.readText()
    }

    @Test
    fun eachLegalDocumentOpensInTheReaderUnderItsTitle() {
        // Each entry pairs an API call with the URL it must pass under "policy_source" and the
        // title resource the reader must show.
        val documents = listOf(
            Triple(WelderexUserPolicyApi::showUserPrivacyPolicy, AppUrlConstant.privacyUrl("10033"), R.string.protocol_app_sdk_info_catalogue_title_9),
            Triple(WelderexUserPolicyApi::showUserPrivacyPolicySummary, AppUrlConstant.privacySimpleUrl("10033"), R.string.protocol_app_sdk_info_catalogue_title_10),
            Triple(WelderexUserPolicyApi::showUserServicesAgreement, AppUrlConstant.termsUrl("10033"), R.string.protocol_app_sdk_info_catalogue_title_11),
            Triple(WelderexUserPolicyApi::showThirdPartyInfoSharingList, AppUrlConstant.thirdPartyUrl("10033"), R.string.protocol_app_sdk_info_catalogue_title_12),
            Triple(WelderexUserPolicyApi::showPersonalInfoCollectionList, AppUrlConstant.personalListUrl("10033"), R.string.protocol_app_sdk_info_catalogue_title_13),
        )
        for ((show, url, title) in documents) {
            show(host, "10033")
            // Each pass consumes its own started intent, so every document is checked against the
            // activity it actually opened.
            val intent = started()
            assertEquals(url, intent.getStringExtra("policy_source"))
            val reader = open(UserPolicyWebActivity::class.java, intent)
            assertEquals(host.getString(title), reader.findViewById<TextView>(R.id.policy_reader_title)!!.text.toString())
        }
    }

    /**
     * Writes a minimal HTML page under filesDir/doc, creating the folder if needed, with the file
     * name as its title.
     */
    private fun page(name: String, body: String) =
        File(host.filesDir, "doc/$name").apply { parentFile!!.mkdirs(); writeText("<html><head><title>$name</title></head><body>$body</body></html>") }

    private class Reader(val activity: UserPolicyWebActivity) {
        val view: WebView = activity.findViewById(R.id.policy_reader_webview)!!
        val error: View = activity.findViewById(R.id.policy_reader_error)!!
        /**
         * The reader loads pages with loadDataWithBaseURL, so the base URL of the last such call
         * tells which page is on screen; it is null before any load.
         */
        val shown: String? get() = shadowOf(view).lastLoadDataWithBaseURL?.baseUrl
        /**
         * Returns what the client's shouldOverrideUrlLoading answers; true means the reader
         * handled or swallowed the link instead of the WebView.
         */
        fun click(url: String) = shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, get(url))
    }

    private fun reader(source: String): Reader {
        WelderexUserPolicyApi.showNativeWebPage(host, source, "Doc")
        return Reader(open(UserPolicyWebActivity::class.java))
    }

    /**
     * Files under filesDir/doc are shown under this base URL prefix, so a.html becomes the prefix
     * followed by a.html.
     */
    private val local = "https://policy-local.invalid/files/doc/"

    @Test
    fun theReaderKeepsItsOwnHistoryAndGoesBackThroughIt() {
        val first = page("a.html", "<a href=\"b.html\">b</a>")
        page("b.html", "second")
        val reader = reader(first.path)
        until { reader.shown == "${local}a.html" }
        // The security policy goes right after <head>.
        assertTrue(shadowOf(reader.view).lastLoadDataWithBaseURL.data.startsWith("<html><head><meta http-equiv=\"Content-Security-Policy\""))
        // A link inside the same folder is taken over by the reader, which loads b.html itself, so
        // the call returns true.
        assertTrue(reader.click("${local}b.html"))
        until { reader.shown == "${local}b.html" }
        // The first back press returns to a.html from the reader's own history and keeps the
        // activity open; the second, with no history left, finishes it.
        reader.activity.onBackPressed()
        until { reader.shown == "${local}a.html" }
        assertFalse(reader.activity.isFinishing)
        reader.activity.onBackPressed()
        assertTrue(reader.activity.isFinishing)
    }

    @Test
    fun theReaderRetriesAPageThatFailedToLoad() {
        val reader = reader(page("a.html", "").path)
        until { reader.shown == "${local}a.html" }
        // late.html does not exist yet, so the load fails and the error view appears. The file is
        // written only after that, so the retry succeeds and hides the error.
        reader.click("${local}late.html")
        until { reader.error.visibility == View.VISIBLE }
        page("late.html", "now here")
        reader.activity.findViewById<View>(R.id.policy_reader_retry)!!.performClick()
        until { reader.shown == "${local}late.html" }
        assertEquals(View.GONE, reader.error.visibility)
    }

    @Test
    fun theReaderRefusesUrisItsPolicyForbids() {
        val reader = reader(page("a.html", "").path)
        until { reader.shown == "${local}a.html" }
        val client = shadowOf(reader.view).webViewClient
        // A foreign link is swallowed and nothing else is loaded.
        assertTrue(reader.click("https://elsewhere.example/a.html"))
        assertTrue(reader.click("http://policy-local.invalid/files/doc/a.html"))
        ShadowLooper.idleMainLooper()
        assertEquals("${local}a.html", reader.shown)
        // Sub-resources outside the page's folder, and every non-GET request, get a 403.
        assertEquals(403, client.shouldInterceptRequest(reader.view, get("https://elsewhere.example/x.css"))!!.statusCode)
        // A ".." segment climbs out of the page's folder, so it is refused like a foreign host.
        assertEquals(403, client.shouldInterceptRequest(reader.view, get("${local}../x.css"))!!.statusCode)
        assertEquals(403, client.shouldInterceptRequest(reader.view, get("${local}a.html", "POST"))!!.statusCode)
        // A source outside the app's files is never opened.
        val outside = reader(File(host.filesDir.parentFile, "x.html").apply { writeText("<html/>") }.path)
        assertEquals(View.VISIBLE, outside.error.visibility)
        assertNull(outside.shown)
    }

    @Test
    fun theAboutAndFaqPagesLoadTheirServerPages() {
        WelderexUserPolicyApi.showAppAboutPage(host)
        val about = open(AppWebShowActivity::class.java)
        // The about page URL is built from the environment's atypeId, not from a passed id.
        assertEquals(AppUrlConstant.appIntroUrl(WelderexAppEnvApi.atypeId.toString()), shadowOf(webViewOf(about)).lastLoadedUrl)
        // The about page has no toolbar, only its own close icon.
        assertEquals(View.GONE, about.binding.llToolbar.visibility)
        about.binding.ivClose.performClick()
        assertTrue(about.isFinishing)

        WelderexUserPolicyApi.showUserCommonQuestion(host, "10033")
        val faq = open(AppWebShowActivity::class.java)
        val view = webViewOf(faq)
        assertEquals(AppUrlConstant.helpUrl("10033"), shadowOf(view).lastLoadedUrl)
        assertEquals(View.VISIBLE, faq.binding.llToolbar.visibility)
        // A title reported by the page through the chrome client replaces the toolbar title.
        shadowOf(view).webChromeClient.onReceivedTitle(view, "FAQ")
        assertEquals("FAQ", faq.binding.tvTitle.text.toString())
    }

    @Test
    fun anyUrlABundledAssetPageOrInlineHtmlIsShown() {
        WelderexAppEnvApi.doAgreeWelderexProtocol()
        val url = "https://example.com/help/index.html"
        WelderexUserPolicyApi.showWebPage(host, url, null, "10033")
        assertEquals(url, shadowOf(webViewOf(open(AppWebShowActivity::class.java))).lastLoadedUrl)

        // The bundled page answers the request for the page's own address.
        val asset = "html/welderex_error_html.html"
        val bundled = host.assets.open(asset).reader().readText()
        WelderexUserPolicyApi.showWebPage(host, url, asset, "10033")
        // With both an address and an asset, a request for the address is answered with the
        // asset's text.
        assertEquals(bundled, served(open(AppWebShowActivity::class.java), url))
        // Given without an address, it is loaded from the app's assets.
        WelderexUserPolicyApi.showWebPage(host, null, asset, "10033")
        val assetOnly = open(AppWebShowActivity::class.java)
        // Without an address, the page loads an address of its own, and the interceptor answers
        // that address with the asset.
        assertEquals(bundled, served(assetOnly, shadowOf(webViewOf(assetOnly)).lastLoadedUrl!!))

        val html = "<html><body>inline</body></html>"
        WelderexUserPolicyApi.showWebPageWithData(host, url, html, "10033")
        // Inline HTML is served the same way: for the given address, or for the view's own loaded
        // address when none is given.
        assertEquals(html, served(open(AppWebShowActivity::class.java), url))
        WelderexUserPolicyApi.showWebPageWithData(host, null, html, "10033")
        val htmlOnly = open(AppWebShowActivity::class.java)
        assertEquals(html, served(htmlOnly, shadowOf(webViewOf(htmlOnly)).lastLoadedUrl!!))
    }

    private fun webPage(): AppWebShowActivity {
        WelderexUserPolicyApi.showWebPage(host, "https://example.com/a.html", null, "10033")
        return open(AppWebShowActivity::class.java)
    }

    /** What page scripts reach under the bridge's name: the activity's @JavascriptInterface methods. */
    private fun script(page: AppWebShowActivity) = shadowOf(webViewOf(page)).getJavascriptInterface("webBridge") as AppWebShowActivity

    @Test
    fun thePageAsksForAReloadAndRepeatsWithin800MsAreDropped() {
        val page = webPage()
        val view = webViewOf(page)
        // The view is moved to b.html first, so a reload that works shows up as a return to
        // a.html, the page the activity was opened with.
        view.loadUrl("https://example.com/b.html")
        script(page).reload()
        ShadowLooper.idleMainLooper()
        assertEquals("https://example.com/a.html", shadowOf(view).lastLoadedUrl)
        view.loadUrl("https://example.com/b.html")
        // This second reload comes within 800 ms of the first and is dropped, so b.html stays.
        // Once the clock advances 800 ms, the next reload is accepted again.
        script(page).reload()
        ShadowLooper.idleMainLooper()
        assertEquals("https://example.com/b.html", shadowOf(view).lastLoadedUrl)
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS)
        script(page).reload()
        ShadowLooper.idleMainLooper()
        assertEquals("https://example.com/a.html", shadowOf(view).lastLoadedUrl)
    }

    @Test
    fun thePageOpensItsImagesFullScreenAtTheOneTapped() {
        val page = webPage()
        // showName matches the second of three URLs, so the viewer starts at position 1
        // (zero-based) and shows "2/3".
        script(page).viewBigImg("""{"name":["https://example.com/1.png","https://example.com/2.png","https://example.com/3.png"],"showName":"https://example.com/2.png"}""")
        val intent = shadowOf(page).nextStartedActivity!!
        assertEquals(1, intent.getIntExtra("extra_postion", -1))
        val viewer = open(WebImageShowActivity::class.java, intent)
        assertEquals("2/3", viewer.findViewById<TextView>(R.id.web_image_index)!!.text.toString())
        val shown = shadowOf(viewer.findViewById<WebView>(R.id.web_image_webview)!!).lastLoadDataWithBaseURL.data
        // The viewer shows the chosen image as an img src inside data loaded into its own WebView.
        assertTrue(shown.contains("src=\"https://example.com/2.png\""))
    }

    @Test
    fun thePageOpensContactUsOnlyForHelp() {
        val page = webPage()
        // A "share" type opens no dialog; only "help" shows ContactUsDialog.
        script(page).jumpCommonModule("""{"type":"share"}""")
        ShadowLooper.idleMainLooper()
        assertNull(page.supportFragmentManager.findFragmentByTag("ContactUsDialog"))
        script(page).jumpCommonModule("""{"type":"help"}""")
        ShadowLooper.idleMainLooper()
        assertTrue(page.supportFragmentManager.findFragmentByTag("ContactUsDialog") is ContactUsDialog)
    }

    @Test
    fun theHelpPageLeadsToTheFaqFeedbackAndCustomerService() {
        WelderexUserPolicyApi.showUserHelpAndFeedbackPage(host, "10033")
        val help = open(HelpAndFeedbackActivity::class.java)
        help.findViewById<View>(R.id.help_common_question)!!.performClick()
        // The FAQ entry starts a page with extra_key_page set to 1003.
        assertEquals(1003, shadowOf(help).nextStartedActivity!!.getIntExtra("extra_key_page", -1))
        help.findViewById<View>(R.id.help_feedback)!!.performClick()
        assertEquals(UserFeedBackActivity::class.java.name, shadowOf(help).nextStartedActivity!!.component!!.className)
        help.findViewById<View>(R.id.help_contact_customer_service)!!.performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(help.supportFragmentManager.findFragmentByTag("ContactCustomerServiceDialog") is ContactCustomerServiceDialog)
    }

    @Test
    fun contactUsLeadsToCustomerServiceWhichLeadsToFeedback() {
        WelderexUserPolicyApi.showContactUsDialog(host)
        ShadowLooper.idleMainLooper()
        val contactUs = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog lists two entries. Clicking the second (index 1) opens the customer-service
        // dialog, and that dialog's positive button starts the feedback page.
        assertEquals(2, contactUs.listView.adapter.count)
        contactUs.listView.performItemClick(null, 1, 1)
        ShadowLooper.idleMainLooper()
        val service = host.supportFragmentManager.findFragmentByTag("ContactCustomerServiceDialog") as ContactCustomerServiceDialog
        (service.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(UserFeedBackActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun accountCancellationNeedsTheConfirmationThenCallsTheListener() {
        var confirmed = 0
        WelderexUserPolicyApi.showAppAccountCancellationPage(host, object : OnWelderexAccountCancellationListener {
            override fun onConfirmAccountCancellation() { confirmed++ }
        })
        val page = open(UserAccountCancellationActivity::class.java)
        val submit = page.findViewById<View>(R.id.cancellation_submit)!!
        // Submit stays disabled until the confirmation box is checked. After that, one click calls
        // the listener once and finishes the page.
        assertFalse(submit.isEnabled)
        page.findViewById<CheckBox>(R.id.cancellation_confirm_check)!!.isChecked = true
        submit.performClick()
        assertEquals(1, confirmed)
        assertTrue(page.isFinishing)
    }
}
