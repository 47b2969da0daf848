package welderex.hub

import android.net.ConnectivityManager
import android.net.Network
import com.welderex.framework.base.AppBaseApplication
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Default-network callback (Android N and above). A network becoming available resumes the
 * application's network work; every change is passed on to the added callbacks.
 */
class AppNetworkCallback : ConnectivityManager.NetworkCallback() {
    private val callbacks = CopyOnWriteArrayList<NetChangeCallback>()

    /**
     * A callback added twice is told once.
     */
    fun addCallback(callback: NetChangeCallback) {
        callbacks.addIfAbsent(callback)
    }

    override fun onAvailable(network: Network) {
        AppBaseApplication.application.onNetworkResume()
        callbacks.forEach { it.onNetworkChanged(true) }
    }

    override fun onLost(network: Network) {
        callbacks.forEach { it.onNetworkChanged(false) }
    }
}
