/*
 * Listens for connectivity broadcasts and fans the new state out to the registered callbacks. On
 * each CONNECTIVITY_ACTION it checks whether the active network is connected. When it is, it
 * schedules the application's network-resume work off the main thread, and it then tells every
 * callback the result.
 */
package com.welderex.framework.repo.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import com.welderex.framework.api.WelderexAppThreadApi
import com.welderex.framework.base.AppBaseApplication
import java.util.concurrent.CopyOnWriteArrayList
import welderex.hub.NetChangeCallback

/**
 * CONNECTIVITY_ACTION receiver for versions below Android N, doing the job of AppNetworkCallback
 * there.
 */
class AppNetworkChangeReceiver : BroadcastReceiver() {
    private val callbacks = CopyOnWriteArrayList<NetChangeCallback>()

    fun addCallback(callback: NetChangeCallback) {
        // addIfAbsent keeps one entry per callback, so registering the same callback again does
        // not double its notifications.
        callbacks.addIfAbsent(callback)
    }

    @Suppress("DEPRECATION")
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ConnectivityManager.CONNECTIVITY_ACTION) {
            return
        }
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // A missing manager and the lack of an active network both count as unavailable.
        val available = manager?.activeNetworkInfo?.isConnected == true
        if (available) {
            // Receivers run on the main thread, and resuming may reach the network.
            WelderexAppThreadApi.executeTask {
                AppBaseApplication.application.onNetworkResume()
            }
        }
        callbacks.forEach { it.onNetworkChanged(available) }
    }
}
