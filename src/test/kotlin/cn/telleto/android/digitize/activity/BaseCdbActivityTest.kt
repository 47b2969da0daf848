/*
 * Checks that a BaseCdbActivity subclass reports its load results on the main thread and loads
 * again after pause and resume. The test polls the main looper until the expected number of
 * finished events appears.
 */
package cn.telleto.android.digitize.activity

import android.os.Looper
import cn.telleto.android.digitize.sw_scjscd_10033.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BaseCdbActivityTest {
    /** A word screen: records the load results and whether they came on the main thread. */
    class WordScreen : BaseCdbActivity() {
        val events = mutableListOf<String>()
        override fun getLayoutId() = R.layout.dialog_cdb_error
        override fun initView() {}
        override fun initData() {}
        /**
         * An event from any other thread is recorded with an off main suffix, so the equality
         * asserts also check the thread.
         */
        private fun record(name: String) { events += if (Looper.myLooper() == Looper.getMainLooper()) name else "$name off main" }
        override fun onCdbLoadSuccess() = record("success")
        override fun onCdbLoadFailed() = record("failed")
        override fun onCdbLoadFinished() = record("finished")
    }

    private fun WordScreen.awaitLoads(count: Int) {
        // The loop makes up to 200 passes 10 ms apart, about 2 s, and then returns silently; a
        // timeout shows up as a failing assertEquals.
        for (i in 0 until 200) {
            ShadowLooper.idleMainLooper()
            if (events.count { it.startsWith("finished") } >= count) return
            Thread.sleep(10)
        }
    }

    @Test
    fun eachResumeLoadsTheWordDatabaseAgainOnceTheLastLoadHasEnded() {
        val controller = Robolectric.buildActivity(WordScreen::class.java).setup()
        val screen = controller.get()
        screen.awaitLoads(1)
        assertEquals(listOf("success", "finished"), screen.events)

        // After resume the test expects exactly one more success and finished pair, with no failed
        // event.
        controller.pause().resume()
        screen.awaitLoads(2)
        assertEquals(listOf("success", "finished", "success", "finished"), screen.events)
    }
}
