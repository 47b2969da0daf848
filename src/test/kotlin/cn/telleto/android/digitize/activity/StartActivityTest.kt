/*
 * Starts the app from StartActivity and checks the user agreement dialog: agreeing stores the
 * agreement and leads through the guide to the home, later starts skip the dialog, and disagreeing
 * exits the app. Screens start after background loading, so nextActivity polls for the next
 * started intent. The agree path saves a PNG of each screen through shot.
 */
package cn.telleto.android.digitize.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import cn.telleto.android.digitize.exitsDuring
import cn.telleto.android.digitize.sw_scjscd_10033.R
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.policy.ui.UserPolicyAgreeDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import standin.StandInServerRule
import welderex.hub.PreferenceDelegate
import java.io.File

/**
 * The program from its launcher. The agree path also walks on through the guide to the home
 * screen and saves a picture of each screen under target/screens. The app's online jobs reach the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartActivityTest {
    @get:Rule
    val server = StandInServerRule()

    private fun start() = Robolectric.buildActivity(StartActivity::class.java).setup().get().also { ShadowLooper.idleMainLooper() }

    /**
     * singleOrNull gives null when there is no agreement dialog, and also when there is more than
     * one.
     */
    private fun agreeDialog(activity: StartActivity) =
        activity.supportFragmentManager.fragments.filterIsInstance<UserPolicyAgreeDialog>().singleOrNull()

    /** Data loads on the IO scheduler; the next screen is started back on the main thread. */
    private fun nextActivity(activity: Activity): Intent {
        // The loop makes up to 400 polls 50 ms apart, about 20 s, before the test fails.
        repeat(400) {
            ShadowLooper.idleMainLooper()
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("no activity started")
    }

    private fun shot(view: View, name: String) {
        // Width and height are raised to at least 1, because Bitmap.createBitmap throws for a zero
        // size, such as a view that has not been laid out.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screens").mkdirs()
        // The path is relative to the working directory, and each run overwrites the previous
        // pictures.
        File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun agreeingStoresTheAgreementThenTheGuideLeadsHome() {
        val activity = start()
        val dialog = agreeDialog(activity)!!
        shot(dialog.dialog!!.window!!.decorView, "1-agreement")
        dialog.dialog!!.findViewById<View>(R.id.policy_agree_agree)!!.performClick()
        // The click stores the agreement at once, before any next screen starts.
        assertTrue(WelderexAppEnvApi.isAgreeWelderexProtocol())

        val guideIntent = nextActivity(activity)
        assertEquals(UserGuidanceActivity::class.java.name, guideIntent.component!!.className)
        // StartActivity finishes itself once it has started the guide.
        assertTrue(activity.isFinishing)
        val guide = Robolectric.buildActivity(UserGuidanceActivity::class.java, guideIntent).setup().get()
        ShadowLooper.idleMainLooper()
        shot(guide.window.decorView, "2-guide")
        guide.findViewById<View>(R.id.guide_start)!!.performClick()

        val homeIntent = shadowOf(guide).nextStartedActivity
        assertEquals(MainActivity::class.java.name, homeIntent.component!!.className)
        val home = Robolectric.buildActivity(MainActivity::class.java, homeIntent).setup().get()
        ShadowLooper.idleMainLooper()
        shot(home.window.decorView, "3-home")
    }

    @Test
    fun laterStartsSkipTheDialogAndGoHomeOnceTheGuideLimitIsReached() {
        WelderexAppEnvApi.doAgreeWelderexProtocol()
        // With the agreement stored and the preference 0012 set to 5, start skips the guide.
        PreferenceDelegate.put("0012", 5)
        val activity = start()
        assertEquals(null, agreeDialog(activity))
        val intent = nextActivity(activity)
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra("extra_for_home", false))
    }

    @Test
    fun disagreeingEndsTheAppWithoutStoringTheAgreement() {
        val activity = start()
        val disagree = agreeDialog(activity)!!.dialog!!.findViewById<View>(R.id.policy_agree_disagree)!!
        // The disagree button calls System.exit, which exitsDuring catches as a thrown exception.
        assertTrue(exitsDuring { disagree.performClick() })
        assertTrue(activity.isFinishing)
        // After disagreeing, no agreement is stored.
        assertFalse(WelderexAppEnvApi.isAgreeWelderexProtocol())
    }
}
