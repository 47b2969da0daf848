/*
 * Each test starts MainActivity in home mode (extra_for_home true) and follows one lookup: typed
 * search, voice search, the letter index, the camera permission, and the detail page's script
 * bridge. Started screens are read from the shadow's next started intent, and where the test goes
 * on they are built from that same intent. The assertions depend on the words the app's dictionary
 * data returns, such as apple, fruit and banana, and on qwertyx being absent.
 */
package cn.telleto.android.digitize.activity

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.speech.RecognizerIntent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import cn.telleto.android.digitize.sw_scjscd_10033.R
import cn.telleto.android.webview.DictWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import welderex.hub.UserSettings

/** The dictionary lookups, each started from the home screen. */
@RunWith(RobolectricTestRunner::class)
class DictionaryLookupTest {
    /**
     * A getter, because Robolectric creates a fresh application for each test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun home(): MainActivity {
        val intent = Intent(app, MainActivity::class.java).putExtra("extra_for_home", true)
        // Idling runs work posted during setup, so the home is ready before any click.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { ShadowLooper.idleMainLooper() }
    }

    private fun <T : Activity> open(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent).setup().get().also { ShadowLooper.idleMainLooper() }

    private fun search(activity: MainActivity, key: String): Intent? {
        activity.findViewById<EditText>(R.id.main_search_edit)!!.setText(key)
        activity.findViewById<View>(R.id.main_search_btn)!!.performClick()
        // This is null when the click started nothing. Reading the intent consumes it, so each
        // search sees only its own start.
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * A start with no component fails here with a null-pointer error.
     */
    private fun Intent.opens(type: Class<*>) = assertEquals(type.name, component!!.className)

    @Test
    fun typedSearchOpensAFoundWordAndToastsAnUnknownOne() {
        val activity = home()
        // The typed text reaches the detail page as given, capital letter included.
        search(activity, "Apple")!!.run {
            opens(WordDetailActivity::class.java)
            assertEquals("Apple", getStringExtra("extra_search_text"))
        }
        assertNull(search(activity, "qwertyx"))
        assertEquals(app.getString(R.string.home_no_word), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun voiceSearchOffersTheCandidatesOrTheRecognizerDownload() {
        val activity = home()
        // With no activity able to handle ACTION_RECOGNIZE_SPEECH, the click shows a dialog with
        // the home_voice_msg text.
        activity.findViewById<View>(R.id.main_voice_btn)!!.performClick()
        assertEquals(app.getString(R.string.home_voice_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        val recognizer = ComponentName("org.example.recognizer", "org.example.recognizer.RecognizeActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(recognizer)
        // The filter needs CATEGORY_DEFAULT, or the implicit speech intent does not resolve to the
        // added activity.
        shadowOf(app.packageManager).addIntentFilterForActivity(recognizer,
            IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        activity.findViewById<View>(R.id.main_voice_btn)!!.performClick()
        // Once a recognizer is found, the dialog's positive button starts recognition for a
        // result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.action)
        // The recognizer's answer is delivered as if it had returned two phrases.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("maple", "apple")))
        val candidates = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(listOf("maple", "apple"), candidates.items.map { it.toString() })
        // Item 1 is apple, because the candidates are listed in the order the results came.
        candidates.clickOnItem(1)
        shadowOf(activity).nextStartedActivity.run {
            opens(WordDetailActivity::class.java)
            assertEquals("apple", getStringExtra("extra_search_text"))
        }
    }

    @Test
    fun theIndexListsTheWordsOfTheStoredTypeByLetter() {
        val activity = home()
        activity.findViewById<View>(R.id.main_index_btn)!!.performClick()
        val started = shadowOf(activity).nextStartedActivity
        started.opens(WordIndexActivity::class.java)
        // The index button stores the search type in UserSettings and also passes it as
        // extra_type.
        assertEquals("ec", started.getStringExtra("extra_type"))
        assertEquals("ec", UserSettings.getInstance().abcSearchType)

        val index = open(WordIndexActivity::class.java, started)
        val list = index.findViewById<ListView>(R.id.word_index_list)!!
        fun words() = (0 until list.adapter.count).map { list.adapter.getItem(it) }
        assertEquals(listOf("animal", "answer", "apple", "ask"), words())
        val letters = index.findViewById<GridView>(R.id.word_index_letters)!!
        // Position and id 25 pick the 26th cell of the letter grid, which leaves only zoo in the
        // list.
        letters.performItemClick(null, 25, 25)
        assertEquals(listOf("zoo"), words())
    }

    @Test
    fun cameraLookupAsksForThePermissionThenOpensTheCameraPage() {
        val activity = home()
        activity.findViewById<View>(R.id.main_camera_btn)!!.performClick()
        // In Robolectric the request also starts an ACTION_REQUEST_PERMISSIONS intent. Reading it
        // on the next line clears it, so the later read sees the camera page.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivity.action)

        // The permission is granted before the callback runs, so any check the activity makes
        // afterwards sees it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The callback is invoked by hand with the request's own code and permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(activity).nextStartedActivity.opens(CameraTessActivity::class.java)
    }

    @Test
    fun theDetailPageShowsTheEntryAndItsBridgeCallsReachTheirHandlers() {
        val detail = open(WordDetailActivity::class.java, search(home(), "apple")!!)
        val web = detail.findViewById<WebView>(R.id.word_detail_web)!!
        // The entry is loaded with loadDataWithBaseURL, so page() reads the latest load's data
        // again on each call.
        fun page() = shadowOf(web).lastLoadDataWithBaseURL.data
        assertTrue(page(), page().contains("<h2>apple</h2>") && page().contains("苹果；苹果树") && page().contains("/ˈæpl/"))
        // The expected text contains &quot; entities, as the page markup holds the bridge call.
        assertTrue(page(), page().contains("telleto.detailJump(JSON.stringify({uwid:&quot;fruit&quot;}))"))
        // Calling the object registered as telleto directly stands for page script calling the
        // bridge.
        val telleto = shadowOf(web).getJavascriptInterface("telleto") as DictWebView

        // A uwid jump opens a new detail page for that word.
        telleto.detailJump("""{"uwid":"fruit"}""")
        shadowOf(detail).nextStartedActivity.run {
            opens(WordDetailActivity::class.java)
            assertEquals("fruit", getStringExtra("extra_search_text"))
        }

        // searchText refills the same web view instead of starting an activity; the new page is
        // checked only after the main looper has run.
        telleto.searchText("""{"text":"banana"}""")
        ShadowLooper.idleMainLooper()
        assertTrue(page(), page().contains("香蕉"))

        val sound = "https://media.example/apple.mp3"
        // MediaInfo gives a 1000 ms duration and no preparation delay, so the shadow player can
        // prepare this source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), ShadowMediaPlayer.MediaInfo(1000, 0))
        detail.audioPlayer.setAuthorization(true)
        telleto.playSound("""{"url":"$sound","startCallback":"onPlayStart"}""")
        ShadowLooper.idleMainLooper()
        // The start callback arrives as a javascript: URL that calls the named function with an
        // object whose first field is key.
        assertTrue(shadowOf(web).lastLoadedUrl, shadowOf(web).lastLoadedUrl.startsWith("javascript:onPlayStart({\"key\":"))
    }
}
