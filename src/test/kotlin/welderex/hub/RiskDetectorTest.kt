package welderex.hub

import cn.telleto.android.digitize.activity.StartActivity
import cn.telleto.android.digitize.exitsDuring
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.base.AppBaseApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * The risk check runs while the app starts, with the emulator settings the server stored. The
 * test device reports "robolectric" in its build properties.
 */
@RunWith(RobolectricTestRunner::class)
class RiskDetectorTest {
    private fun killCount() = PreferenceDelegate.getPreferences().getInt("00701", 0)

    @Test
    fun anEmulatorTheSettingsRuleOutEndsTheAppAtStartThreeTimesThenIsOnlyReported() {
        AppBaseApplication.application.getDatabaseForInit()
        StringPreferenceKey.put(0, "1106", false)
        StringPreferenceKey.put(0, "1107", "[\"Robolectric \", \"xy\"]")
        WelderexAppEnvApi.doAgreeWelderexProtocol()

        val endedAtStart = exitsDuring {
            Robolectric.buildActivity(StartActivity::class.java).setup()
            // The start data, and the check with it, load on a worker thread.
            repeat(400) {
                ShadowLooper.idleMainLooper()
                Thread.sleep(25)
            }
        }
        assertTrue(endedAtStart)
        assertEquals(1, killCount())

        repeat(2) {
            assertTrue(exitsDuring { RiskDetector.detectRisk(true); ShadowLooper.idleMainLooper() })
        }
        assertEquals(3, killCount())
        assertFalse(exitsDuring { RiskDetector.detectRisk(true); ShadowLooper.idleMainLooper() })
    }
}
