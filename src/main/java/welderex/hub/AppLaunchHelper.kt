package welderex.hub

import android.app.Activity
import androidx.annotation.WorkerThread
import com.welderex.log.api.WelderexLogApi

/**
 * Work done each time the home screen starts for an authorized user.
 */
object AppLaunchHelper {
    private const val TAG = "AppLaunchHelper"

    /**
     * Runs on a worker thread. Starts the use session: its start time is stored until the user
     * exits the app, which sets it back to 0. Then calls onFinished, if given, on the same thread.
     */
    @WorkerThread
    fun onLaunch(activity: Activity, onFinished: (() -> Unit)?) {
        val now = System.currentTimeMillis()
        UserSettings.getInstance().setSessionStartTime(now)
        WelderexLogApi.info(TAG, "onLaunch() ${activity.javaClass.simpleName} session start=$now")
        onFinished?.invoke()
    }
}
