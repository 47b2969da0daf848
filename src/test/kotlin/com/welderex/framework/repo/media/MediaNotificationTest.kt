/*
 * Posts the media notification through MediaNotification and inflates its expanded RemoteViews
 * into a FrameLayout, so the title, subtitle and button icons can be read as ordinary views. A
 * progress call makes it re-post with the play button turned to pause. The test then clicks the
 * inflated buttons; their broadcasts reach a receiver registered for the four media actions, and
 * the actions are recorded in click order. Showing with all arguments null removes the
 * notification.
 */
package com.welderex.framework.repo.media

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.welderex.framework.repo.media.pojo.AppMediaInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import welderex.hub.AppResources

@RunWith(RobolectricTestRunner::class)
class MediaNotificationTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Test
    fun showsTheLessonAndItsButtonsSendTheirActions() {
        // Actions are appended in arrival order, which is compared with the click order below.
        val received = mutableListOf<String>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                received += intent.action!!
            }
        }
        // All four action strings share the same prefix; the receiver listens to every one, not
        // only the three clicked.
        val filter = IntentFilter().apply {
            listOf("previous", "next", "play_pause", "stop").forEach { addAction("com.welderex.media.action.$it") }
        }
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)

        val notification = MediaNotification(context)
        notification.show(AppMediaInfo("Lesson 3", "Greetings"), AppMediaInfo("Lesson 2"), null)

        // The test reads the notification the manager holds under id 2561, and it must be posted
        // on the media service's channel.
        val posted = shadowOf(manager).getNotification(2561)
        assertEquals(AppMediaService.getChannelId(), posted.channelId)
        // RemoteViews.apply inflates the expanded layout so its views can be looked up.
        val view = posted.bigContentView.apply(context, FrameLayout(context))
        assertEquals("Lesson 3", view.findViewById<TextView>(AppResources.IdRes.expandTitle)!!.text)
        assertEquals("Greetings", view.findViewById<TextView>(AppResources.IdRes.expandSubtitle)!!.text)
        // Playback starting turns the play button into pause.
        notification.onProgress(100L, 1L)
        // The notification is read again from the manager, because the icon change only shows in
        // the re-posted RemoteViews.
        val playing = shadowOf(manager).getNotification(2561).bigContentView.apply(context, FrameLayout(context))
        val playPause = playing.findViewById<ImageView>(AppResources.IdRes.expandPlayPause)!!
        // createdFromResId confirms the image came from the pause drawable resource.
        assertEquals(AppResources.DrawableResIds.pause, shadowOf(playPause.drawable).createdFromResId)

        playPause.performClick()
        playing.findViewById<ImageView>(AppResources.IdRes.expandPrevious)!!.performClick()
        playing.findViewById<ImageView>(AppResources.IdRes.expandStop)!!.performClick()
        // Idling delivers the broadcasts sent by the clicks before the list is checked.
        ShadowLooper.idleMainLooper()
        assertEquals(
            listOf("com.welderex.media.action.play_pause", "com.welderex.media.action.previous", "com.welderex.media.action.stop"),
            received
        )

        // With all arguments null the notification is cancelled, so the manager no longer holds id
        // 2561.
        notification.show(null, null, null)
        assertNull(shadowOf(manager).getNotification(2561))
    }
}
