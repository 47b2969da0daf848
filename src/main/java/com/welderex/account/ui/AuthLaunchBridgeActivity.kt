/*
 * Acts as an intermediate activity that registers itself with AuthLaunchCallbacks while in the
 * foreground and intercepts launches of the gateway SDK's LoginAuthActivity. onResume attaches it,
 * and onStop and onDestroy detach it unless the login screen has already been started.
 * startActivityForResult moves a login launch onto the main thread and proceeds only if
 * claimLaunch returns true. After a successful claim, loginLaunched keeps the registration in
 * place.
 */
package com.welderex.account.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AppCompatActivity

import com.welderex.account.repo.system.AuthLaunchCallbacks
import com.mobile.auth.gatewayauth.LoginAuthActivity

class AuthLaunchBridgeActivity : AppCompatActivity() {
    private var resumed: Boolean = false
    private var loginLaunched: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If canHandle rejects this instance, it finishes at once; the isFinishing check in
        // onResume then skips attach.
        if (!AuthLaunchCallbacks.canHandle(this)) {
            finish()
        }
    }

    override fun onDestroy() {
        // After the login screen has launched, the registration survives destruction; otherwise
        // detach runs here as well as in onStop.
        if (!loginLaunched) {
            AuthLaunchCallbacks.detach(this)
        }
        super.onDestroy()
    }

    override fun onPause() {
        resumed = false
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        if (!isFinishing) {
            AuthLaunchCallbacks.attach(this)
        }
    }

    override fun onStop() {
        super.onStop()
        if (!loginLaunched) {
            AuthLaunchCallbacks.detach(this)
        }
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        // Only launches aimed at LoginAuthActivity are intercepted, and every other intent goes
        // straight to the superclass.
        if (intent.component?.className == LoginAuthActivity::class.java.name) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // Re-dispatch the login launch on the main thread with copies of the arguments.
                val launchIntent = Intent(intent)
                val launchOptions = options?.let { Bundle(it) }
                // The posted call re-enters this override on the main thread, so the claimLaunch
                // check runs there.
                Handler(Looper.getMainLooper()).post {
                    startActivityOnMainThread(launchIntent, requestCode, launchOptions)
                }
                return
            }
            // When the claim is refused, the launch is dropped without notice and loginLaunched
            // stays false.
            if (!AuthLaunchCallbacks.claimLaunch(this)) {
                return
            }
            loginLaunched = true
        }
        super.startActivityForResult(intent, requestCode, options)
    }

    private fun startActivityOnMainThread(
        intent: Intent,
        requestCode: Int,
        options: Bundle?,
    ) {
        @Suppress("DEPRECATION")
        startActivityForResult(intent, requestCode, options)
    }

    /**
     * Reads the attempt number passed in the starting intent, or -1 when the extra is absent.
     */
    val launchAttempt: Long
        get() = intent.getLongExtra(LAUNCH_ATTEMPT_EXTRA, -1L)

    /**
     * resumed is true only between onResume and onPause.
     */
    fun isInteractive(): Boolean = resumed && !isFinishing && !isDestroyed

    companion object {
        const val LAUNCH_ATTEMPT_EXTRA = "com.welderex.account.SDK_LAUNCH_ATTEMPT"
    }
}
