/*
 * Runs the update download end to end. The test server serves the app's resource package as an
 * APK, and the service is started with its URL; notification 0x11 must exist straight after the
 * start call. The test then polls until the install dialog appears, compares the saved file byte
 * for byte, confirms, and checks the VIEW intent the home screen starts. The download runs off the
 * main thread, so the wait loop sleeps and idles the main looper in turn to let posted results
 * reach the UI.
 */
package cn.telleto.android.digitize.service

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import cn.telleto.android.digitize.activity.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
import welderex.hub.AppLauncher
import welderex.hub.CacheCleaner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DictServiceTest {
    @get:Rule
    val rule = StandInServerRule()

    @Test
    fun theServiceDownloadsTheUpdateUnderAProgressNotificationAndHandsItToTheInstaller() {
        // The update is an APK: the app's own resource package as the build links it.
        val apk = File("target/resources.ap_").readBytes()
        rule.server.files.put("app.apk", apk)
        val app = RuntimeEnvironment.getApplication()
        // The install asks first, over the screen on top: the home screen, which offers updates.
        val home = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("extra_for_home", true)).setup().get()
        val intent = Intent(app, DictService::class.java).putExtra(DictService.EXTRA_APK_URL, rule.server.url + "files/app.apk")
        // startCommand(0, 1) passes no flags and start id 1; the notification is read straight
        // after, with no looper idling in between.
        Robolectric.buildService(DictService::class.java, intent).create().startCommand(0, 1)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertNotNull(notifications.getNotification(0x11))

        val file = File(CacheCleaner.getApkDir() + "sw_scjscd.apk")
        // Ten seconds of wall time bound the wait; each pass sleeps 20 ms and then idles the main
        // looper.
        val end = System.currentTimeMillis() + 10_000
        while (AppLauncher.getCurrentDialog() == null) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
        // The file is compared only once the dialog is up, so the dialog's appearance is taken as
        // the sign that the download has been written out.
        assertArrayEquals(apk, file.readBytes())
        // Once confirmed, the installer views the file through the app's FileProvider.
        (AppLauncher.getCurrentDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val install = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The URI is built from the provider authority, the apk path segment and the same file
        // name, so a change to the provider's authority or paths shows up here.
        assertEquals("content://cn.telleto.android.digitize.sw_scjscd_10033.provider/apk/sw_scjscd.apk", install.data.toString())
        // Reading the URI back through the content resolver proves the provider maps it to the
        // downloaded bytes.
        assertArrayEquals(apk, app.contentResolver.openInputStream(install.data!!)!!.readBytes())
    }
}
