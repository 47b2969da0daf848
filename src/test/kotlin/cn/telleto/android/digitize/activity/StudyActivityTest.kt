/*
 * Drives StudyActivity under Robolectric with package files served by the rule's server. It checks
 * which fragment each study mode shows, how tapped packages queue and download one after another,
 * and how a package with no file on the server ends. Each test builds the screen through study(),
 * which packs the extras and idles the main looper, then reads the package list through packages()
 * and row text through state() or shown(). Progress is observed through local broadcasts collected
 * by stats(). Downloads run off the main thread, so waitFor() polls while idling the main looper
 * until their results reach receivers and views.
 */
package cn.telleto.android.digitize.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import cn.telleto.android.digitize.downloadnew.OffLineCiku
import cn.telleto.android.digitize.fragment.StudyFragment
import cn.telleto.android.digitize.fragment.SubLessonFragment
import cn.telleto.android.digitize.sw_scjscd_10033.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
import welderex.hub.CacheCleaner
import welderex.hub.CikuDownloadManager
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** The study screen and the package downloads started from it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class StudyActivityTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own rule and server;
     * only files put into rule.server.files can be fetched from the addresses that ciku() builds.
     */
    @get:Rule
    val rule = StandInServerRule()

    /**
     * A getter rather than a stored value, so every access returns the application of the test
     * that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Uses one name for the id, the download key and the package name, so the server file
     * "<name>.zip" and the path later checked with CacheCleaner.buildFilePath(name, "zip", false)
     * line up; ciku("ec") downloads the server's ec.zip.
     */
    private fun ciku(name: String) = OffLineCiku().apply {
        id = name
        downLoadKey = name
        package_name = name
        extension = "zip"
        durl = rule.server.url + "files/" + name + ".zip"
    }

    /**
     * The study id, name and mode travel as intent extras; the packages are spread into an
     * ArrayList extra, so a call with no packages passes an empty list rather than none.
     */
    private fun study(mode: String, vararg cikus: OffLineCiku): StudyActivity {
        val intent = Intent(app, StudyActivity::class.java)
            .putExtra(StudyActivity.EXTRA_STUDY_ID, "book1")
            .putExtra(StudyActivity.EXTRA_STUDY_NAME, "Book one")
            .putExtra(StudyActivity.EXTRA_STUDY_MODE, mode)
            .putExtra(StudyActivity.EXTRA_STUDY_CIKU, arrayListOf(*cikus))
        // setup() carries the activity through create, start and resume; idling afterwards runs
        // whatever it posted meanwhile, before the test reads any view.
        return Robolectric.buildActivity(StudyActivity::class.java, intent).setup().get().also { ShadowLooper.idleMainLooper() }
    }

    /** The download broadcasts' stats, in the order the app sends them. */
    private fun stats(): MutableList<Int> {
        // A copy-on-write list, so the receiver can append while the test is still running count,
        // take or indexOf over it.
        val stats = CopyOnWriteArrayList<Int>()
        // Because the filter names a data scheme, only download broadcasts whose data uses the
        // package scheme match; an intent with the action but no data is not received.
        val filter = IntentFilter(CikuDownloadManager.ACTION_DOWNLOAD_CIKU).apply { addDataScheme("package") }
        // Callers register before building the activity, so the first broadcast of a download is
        // not missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A broadcast that lacks the stat extra is recorded as -1.
                stats.add(intent.getIntExtra(CikuDownloadManager.EXTRA_STAT, -1))
            }
        }, filter)
        return stats
    }

    /**
     * Polls every 20 ms for up to 10 seconds, idling the main looper each round so results posted
     * from download threads are delivered. A condition that is already true returns at once; one
     * still false at the deadline fails with "timed out".
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
    }

    /**
     * Expects the container's fragment to have a ListView as its root view; the cast fails
     * otherwise.
     */
    private fun packages(activity: StudyActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.requireView() as ListView

    /**
     * Binds a fresh row view from the adapter, so it reports the state the adapter holds now, even
     * for a row that is not laid out.
     */
    private fun state(list: ListView, position: Int) =
        (list.adapter.getView(position, null, list).findViewById<TextView>(R.id.package_state))!!.text.toString()

    /** The state the row on screen shows. */
    private fun shown(list: ListView, position: Int) =
        list.getChildAt(position - list.firstVisiblePosition).findViewById<TextView>(R.id.package_state)!!.text.toString()

    /**
     * The badge counts pending downloads; the tests check both its text and its visibility.
     */
    private fun badge(activity: StudyActivity) = activity.findViewById<TextView>(R.id.navbar_badge)!!

    @Test
    fun theModeChoosesTheFragmentAndOnlyTheNormalModeOffersDownloads() {
        // Normal mode puts StudyFragment in the container and shows the navigation bar's right
        // button.
        val normal = study(StudyActivity.EXTRA_MODE_NORMAL)
        assertTrue(normal.supportFragmentManager.findFragmentById(R.id.fragment_container) is StudyFragment)
        assertEquals("Book one", normal.findViewById<TextView>(R.id.title_view)!!.text.toString())
        assertEquals(View.VISIBLE, normal.findViewById<View>(R.id.navbar_right_button)!!.visibility)
        // The dictionary holds no study "book1", so its download button has no lesson to open.
        normal.findViewById<View>(R.id.navbar_right_button)!!.performClick()
        assertNull(shadowOf(normal).nextStartedActivity)

        val lesson = study(StudyActivity.EXTRA_MODE_LESSON)
        assertTrue(lesson.supportFragmentManager.findFragmentById(R.id.fragment_container) is SubLessonFragment)
        assertEquals(View.GONE, lesson.findViewById<View>(R.id.navbar_right_button)!!.visibility)
    }

    @Test
    fun tappedPackagesQueueDownloadOneByOneAndTheBadgeCountsThem() {
        // The first file is four times larger than the second and uses a different fill pattern,
        // so the byte checks cannot pass if the two files are swapped.
        val first = ByteArray(200_000) { (it % 251).toByte() }
        val second = ByteArray(50_000) { (it % 13).toByte() }
        rule.server.files.put("ec.zip", first)
        rule.server.files.put("ce.zip", second)
        val stats = stats()
        val activity = study(StudyActivity.EXTRA_MODE_NORMAL, ciku("ec"), ciku("ce"))
        val list = packages(activity)
        // With a null view, performItemClick still calls the list's item listener, once for row 0
        // and then for row 1; row 1 is tapped while row 0 is in hand, so it shows the waiting
        // text.
        list.performItemClick(null, 0, 0)
        list.performItemClick(null, 1, 1)
        // Idling runs the posted UI updates, so the badge already counts both packages.
        ShadowLooper.idleMainLooper()
        assertEquals("2", badge(activity).text.toString())
        assertEquals(activity.getString(R.string.study_package_waiting), state(list, 1))

        // Waits until stat 1 has arrived twice, once per package, before the files are read from
        // disk.
        waitFor { stats.count { it == 1 } == 2 }
        assertArrayEquals(first, File(CacheCleaner.buildFilePath("ec", "zip", false)).readBytes())
        assertArrayEquals(second, File(CacheCleaner.buildFilePath("ce", "zip", false)).readBytes())
        // Started, progressed, finished, and the second waited while the first ran.
        assertEquals(listOf(0, 8), stats.take(2))
        // indexOf finds the first match. For stats 0, 8, 2, 8, 1, 0, 8, 1 the first 2 is at index
        // 2, which lies in 1 until 4, so the second package was put to wait before the first
        // finished.
        assertTrue(stats.indexOf(2) in 1 until stats.indexOf(1))
        // Once no download remains, the badge is hidden.
        assertEquals(View.GONE, badge(activity).visibility)
        assertEquals(activity.getString(R.string.study_package_downloaded), state(list, 0))
        assertEquals(activity.getString(R.string.study_package_downloaded), state(list, 1))
    }

    @Test
    fun aPackageTheServerLacksEndsWithTheNetworkError() {
        // Keeps only the message extras of broadcasts whose stat is 4; a missing message would
        // show as -1.
        val messages = CopyOnWriteArrayList<Int>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.getIntExtra(CikuDownloadManager.EXTRA_STAT, -1) == 4) {
                    messages.add(intent.getIntExtra(CikuDownloadManager.EXTRA_MSG, -1))
                }
            }
        }, IntentFilter(CikuDownloadManager.ACTION_DOWNLOAD_CIKU).apply { addDataScheme("package") })
        // No missing.zip is put on the server, so the request for it fails.
        val activity = study(StudyActivity.EXTRA_MODE_NORMAL, ciku("missing"))
        val list = packages(activity)
        list.performItemClick(null, 0, 0)
        // Read right after the tap, before the download thread answers, the row already shows the
        // downloading text.
        assertEquals(activity.getString(R.string.study_package_downloading), state(list, 0))

        waitFor { messages.isNotEmpty() }
        // Exactly one stat 4 broadcast arrives, and it carries the network error string id.
        assertEquals(listOf(R.string.ciku_down_networdk_erro), messages)
        assertEquals(View.GONE, badge(activity).visibility)
        // The manager singleton holds no task once the failure is handled.
        assertEquals(0, CikuDownloadManager.getInstance().taskCount)
        // Reads the laid-out row through shown(), which must be back on the download text.
        assertEquals(activity.getString(R.string.study_package_download), shown(list, 0))
    }
}
