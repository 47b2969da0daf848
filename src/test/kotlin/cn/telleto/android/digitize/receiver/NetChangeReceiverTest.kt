/*
 * Takes the study screen through a lost connection and then a restored one. Each step sets the
 * shadow connectivity manager's active network, sends the connectivity broadcast from the
 * activity, and idles the main looper so the receiver's queued work runs before the dialog is
 * read. The same dialog object is checked both times. So the second broadcast has to close the
 * dialog the first one opened, rather than show a new one.
 */
package cn.telleto.android.digitize.receiver

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import cn.telleto.android.digitize.activity.StudyActivity
import cn.telleto.android.digitize.sw_scjscd_10033.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class NetChangeReceiverTest {

    @Test
    fun losingTheNetworkOffersTheSettingsOnTheTopScreenAndReconnectingClosesTheOffer() {
        val app = RuntimeEnvironment.getApplication()
        // The looper is idled right after setup so that anything the screen queued while starting
        // has run before the network changes.
        val activity = Robolectric.buildActivity(StudyActivity::class.java, Intent(app, StudyActivity::class.java))
            .setup().get().also { ShadowLooper.idleMainLooper() }
        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val connected = ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)

        // A null active network is the disconnected case the receiver must react to.
        connectivity.setActiveNetworkInfo(null)
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Idling runs the receiver's queued work; only then is the latest dialog the one this
        // broadcast opened.
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Finding the close button's id proves the dialog on top is the network-settings one and
        // not some other dialog.
        assertNotNull(dialog.findViewById(R.id.setting_network_close))

        connectivity.setActiveNetworkInfo(connected)
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        ShadowLooper.idleMainLooper()
        assertFalse(dialog.isShowing)
    }
}
