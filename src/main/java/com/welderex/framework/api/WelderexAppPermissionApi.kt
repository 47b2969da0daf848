package com.welderex.framework.api

import android.app.Activity
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.welderex.log.api.WelderexLogApi

/**
 * Runs an action that needs runtime permissions: at once when they are all granted, otherwise
 * after asking the user.
 */
class WelderexAppPermissionApi {
    companion object {

        fun doSomethingWithCheckPermissionInActivity(
            activity: Activity,
            permission: String,
            requestCode: Int,
            onGranted: () -> Unit,
            onDenied: (() -> Unit)?
        ) {
            doSomethingWithCheckPermissionsInActivity(activity, arrayOf(permission), requestCode, onGranted, onDenied)
        }

        /**
         * onGranted runs only when every permission is granted; a refusal of any of them (or a
         * request that ends without an answer) runs onDenied. The answer is received through the
         * activity's result registry, so it works at any point of the activity's life; an activity
         * without one only gets the system request.
         */
        fun doSomethingWithCheckPermissionsInActivity(
            activity: Activity,
            permissions: Array<String>,
            requestCode: Int,
            onGranted: () -> Unit,
            onDenied: (() -> Unit)?
        ) {
            val missing = permissions.filter {
                ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
            }
            if (missing.isEmpty()) {
                onGranted()
                return
            }
            WelderexLogApi.nLog("[permission] request=$requestCode missing=$missing")
            if (activity is ComponentActivity) {
                var launcher: ActivityResultLauncher<Array<String>>? = null
                launcher = activity.activityResultRegistry.register(
                    "welderex_permission_$requestCode",
                    ActivityResultContracts.RequestMultiplePermissions()
                ) { result ->
                    launcher?.unregister()
                    if (result.isNotEmpty() && missing.all { result[it] == true }) {
                        onGranted()
                    } else {
                        onDenied?.invoke()
                    }
                }
                launcher.launch(missing.toTypedArray())
            } else {
                ActivityCompat.requestPermissions(activity, missing.toTypedArray(), requestCode)
            }
        }
    }
}
