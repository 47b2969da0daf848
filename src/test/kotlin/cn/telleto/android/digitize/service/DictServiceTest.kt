package cn.telleto.android.digitize.service

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertArrayEquals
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
import welderex.hub.CacheCleaner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DictServiceTest {
    @get:Rule
    val rule = StandInServerRule()

    @Test
    fun theServiceDownloadsTheUpdateItIsStartedWithUnderAProgressNotification() {
        val apk = ByteArray(300_000) { (it % 97).toByte() }
        rule.server.files.put("app.apk", apk)
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, DictService::class.java).putExtra(DictService.EXTRA_APK_URL, rule.server.url + "files/app.apk")
        Robolectric.buildService(DictService::class.java, intent).create().startCommand(0, 1)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertNotNull(notifications.getNotification(0x11))

        val file = File(CacheCleaner.getApkDir() + "sw_scjscd.apk")
        val end = System.currentTimeMillis() + 10_000
        while (!(file.exists() && file.length() == apk.size.toLong())) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
        assertArrayEquals(apk, file.readBytes())
    }
}
