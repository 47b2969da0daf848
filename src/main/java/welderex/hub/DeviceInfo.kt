package welderex.hub

import android.os.Build
import com.welderex.framework.api.WelderexAppEnvApi

/**
 * Device facts that web pages are given: model, device id, advertising id and system version.
 */
class DeviceInfo private constructor() {

    companion object {
        private val shared by lazy { DeviceInfo() }

        @JvmStatic
        fun getInstance(): DeviceInfo = shared
    }

    fun getModel(): String? = Build.MODEL

    /** The app's own device id, made once and kept. */
    fun getMachineId(): String = WelderexAppEnvApi.getWelderexDeviceUUID()

    /** The open anonymous device id (OAID); empty until the system has given one. */
    fun getAdId(): String? = WelderexAppEnvApi.appOaid

    fun getOsVersion(): String? = Build.VERSION.RELEASE
}
