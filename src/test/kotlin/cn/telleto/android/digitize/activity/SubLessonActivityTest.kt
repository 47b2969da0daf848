/*
 * Tests SubLessonActivity opening a lesson. When the lesson is not installed, the screen fetches a
 * zip whose address is stored in the offline_lesson_install preferences under the lesson id. It
 * shows a loading state, unpacks the zip into the lesson directory and then puts SubV5Fragment in
 * the container. freePackage() builds the zip in memory and writes that preference, and open()
 * starts the activity with the extras the lesson list uses. The install runs off the main thread,
 * so idleFor() polls while idling the main looper.
 */
package cn.telleto.android.digitize.activity

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.KeyEvent
import cn.telleto.android.digitize.fragment.MainV5Fragment
import cn.telleto.android.digitize.fragment.SubV5Fragment
import cn.telleto.android.digitize.lesson.QuestionTool
import cn.telleto.android.digitize.sw_scjscd_10033.R
import com.welderex.framework.api.WelderexAppEnvApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowLooper
import standin.StandInServerRule
import welderex.hub.CacheCleaner
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The sub-lesson screen installing a lesson's free package from the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SubLessonActivityTest {
    /**
     * A new rule, and so a new server, for every test; its files map decides which lesson zips can
     * be fetched.
     */
    @get:Rule
    val rule = StandInServerRule()

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test, so every lesson is opened after the agreement is recorded.
     */
    @Before
    fun agreed() {
        WelderexAppEnvApi.doAgreeWelderexProtocol()
    }

    /** The lesson's free package, "<name>.zip" holding "<name>.dict", at its address on the server. */
    private fun freePackage(lessonId: String, name: String, onServer: Boolean = true) {
        // The zip has one entry, "<name>.dict", whose text the install test later reads back from
        // the lesson directory.
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use {
            it.putNextEntry(ZipEntry("$name.dict"))
            it.write("lesson data".toByteArray())
            it.closeEntry()
        }
        // With onServer false, only the preference is written, so the stored address names a file
        // the server does not hold.
        if (onServer) rule.server.files.put("$name.zip", zip.toByteArray())
        // commit() writes synchronously, so the address is stored before the activity looks it up.
        app.getSharedPreferences("offline_lesson_install", Context.MODE_PRIVATE)
            .edit().putString(lessonId, rule.server.url + "files/$name.zip").commit()
    }

    /** Opened as the lesson list of the study screen opens it. */
    private fun open(lessonId: String): SubLessonActivity {
        val intent = Intent(app, SubLessonActivity::class.java)
            .putExtra(MainV5Fragment.EXTRA_LESSON_ID, lessonId)
            .putExtra(MainV5Fragment.EXTRA_LESSON_NAME, lessonId)
        // No idling after setup, so the tests can see the loading state before any posted work
        // runs.
        return Robolectric.buildActivity(SubLessonActivity::class.java, intent).setup().get()
    }

    private fun content(activity: SubLessonActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    /**
     * Unlike a failing wait, this returns quietly when time runs out. The default condition never
     * holds, so idleFor(3_000) simply runs the main looper for three seconds.
     */
    private fun idleFor(millis: Long, until: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + millis
        while (!until() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
    }

    @Test
    fun aLessonNotYetInstalledGetsItsFreePackageThenShowsItsPage() {
        freePackage("unit1", "unit1")
        val activity = open("unit1")
        assertTrue(activity.isLoadingShowing)
        assertNull(content(activity))

        // Returns as soon as a fragment appears, or after 10 seconds; the checks below fail if
        // none did.
        idleFor(10_000) { content(activity) != null }
        assertTrue(content(activity) is SubV5Fragment)
        assertFalse(activity.isLoadingShowing)
        assertTrue(QuestionTool.hasInstall("unit1"))
        // The install unpacks into CacheCleaner.getLessonDir() plus "<id>/", so the zip entry's
        // text can be read back there unchanged.
        assertEquals("lesson data", File(CacheCleaner.getLessonDir() + "unit1/unit1.dict").readText())

        // Installed, the page shows at once.
        assertTrue(content(open("unit1").also { ShadowLooper.idleMainLooper() }) is SubV5Fragment)
    }

    @Test
    fun anInstallThatCannotRunClosesTheDialogAndShowsThePageWithoutThePackage() {
        // Offline no request is made: the error comes through the main looper.
        freePackage("unit2", "unit2")
        // The current network info is kept so the second half can restore it; a null active
        // network makes the shadow report the device as offline.
        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val network = (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        val offline = open("unit2")
        // Per the comment above, a single idle is enough here, with no polling.
        ShadowLooper.idleMainLooper()
        assertFalse(offline.isLoadingShowing)
        assertTrue(content(offline) is SubV5Fragment)
        assertFalse(QuestionTool.hasInstall("unit2"))

        // A package the server does not hold.
        connectivity.setActiveNetworkInfo(network)
        // Back online, the stored address names a zip the server lacks, so the fetch fails, and
        // the loading closes without an install.
        freePackage("unit3", "unit3", onServer = false)
        val missing = open("unit3")
        idleFor(10_000) { !missing.isLoadingShowing }
        assertFalse(missing.isLoadingShowing)
        assertTrue(content(missing) is SubV5Fragment)
        assertFalse(QuestionTool.hasInstall("unit3"))
    }

    @Test
    fun backDuringTheInstallCancelsItAndNoPageFollows() {
        freePackage("unit4", "unit4")
        val activity = open("unit4")
        // onKeyDown returns true, so back is consumed: the loading closes but the activity does
        // not finish.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertFalse(activity.isLoadingShowing)
        assertFalse(activity.isFinishing)

        // Gives the cancelled install three seconds in which it could have shown a page; the
        // container must still be empty.
        idleFor(3_000)
        assertNull(content(activity))
    }
}
