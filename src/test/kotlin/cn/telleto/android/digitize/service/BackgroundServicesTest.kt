/*
 * Opens the home screen with the extra_for_home flag and checks, by component class name, that
 * DigitizeSdkService is among the services the shadow application recorded as started. The test
 * needs no running service, only the recorded start intents.
 */
package cn.telleto.android.digitize.service

import android.content.Intent
import cn.telleto.android.digitize.activity.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundServicesTest {
    @Test
    fun theHomeScreenStartsTheIdleService() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("extra_for_home", true)).setup()
        assertTrue(shadowOf(app).allStartedServices.any { it.component?.className == DigitizeSdkService::class.java.name })
    }
}
