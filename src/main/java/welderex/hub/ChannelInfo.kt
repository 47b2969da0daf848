package welderex.hub

import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Build
import com.welderex.framework.base.AppBaseApplication
import com.welderex.log.api.WelderexLogApi
import java.net.NetworkInterface

/**
 * Channel and device identity: manifest meta-data, system properties, the device serial number
 * and the Wi-Fi MAC address.
 */
object ChannelInfo {

    private const val TAG = "ChannelInfo"

    /** The application meta-data value under key as text, or "" when absent. */
    @JvmStatic
    fun getMetaData(key: String): String {
        return try {
            val app = AppBaseApplication.application
            app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
                .metaData?.get(key)?.toString() ?: ""
        } catch (e: Exception) {
            WelderexLogApi.exception(TAG, e)
            ""
        }
    }

    /** Whether this channel offers the review plan: the manifest meta-data SUPPORT_REVIEW_PLAN is "true". */
    @JvmStatic
    fun supportsReviewPlan(): Boolean = getMetaData("SUPPORT_REVIEW_PLAN").toBoolean()

    /** Whether this channel offers the courses: the manifest meta-data SUPPORT_COURSE is "true". */
    @JvmStatic
    fun supportsCourse(): Boolean = getMetaData("SUPPORT_COURSE").toBoolean()

    /** Reads android.os.SystemProperties; defaultValue when the property is unset or unreadable. */
    @JvmStatic
    @SuppressLint("PrivateApi")
    fun getSystemProperty(key: String, defaultValue: String): String? {
        return try {
            Class.forName("android.os.SystemProperties")
                .getMethod("get", String::class.java, String::class.java)
                .invoke(null, key, defaultValue) as? String
        } catch (e: Exception) {
            WelderexLogApi.exception(TAG, e)
            defaultValue
        }
    }

    /**
     * The hardware serial number. Build.getSerial needs READ_PHONE_STATE; without it (or when the
     * system hides it) "ro.serialno" is tried. "unknown" counts as no serial, so "" is returned.
     */
    @SuppressLint("HardwareIds", "MissingPermission")
    fun deviceSn(): String {
        var sn: String? = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Build.getSerial() else @Suppress("DEPRECATION") Build.SERIAL
        } catch (e: SecurityException) {
            WelderexLogApi.wLog("$TAG->deviceSn() ${e.message}")
            null
        }
        if (sn.isNullOrEmpty() || Build.UNKNOWN.equals(sn, ignoreCase = true)) {
            sn = getSystemProperty("ro.serialno", "")
        }
        return if (sn.isNullOrEmpty() || Build.UNKNOWN.equals(sn, ignoreCase = true)) "" else sn
    }

    /** The MAC address of wlan0 as "aa:bb:cc:dd:ee:ff", or null when the system does not expose it. */
    fun macAddress(): String? {
        return try {
            NetworkInterface.getNetworkInterfaces()?.toList()
                ?.firstOrNull { it.name.equals("wlan0", ignoreCase = true) }
                ?.hardwareAddress
                ?.takeIf { it.isNotEmpty() }
                ?.joinToString(":") { String.format("%02x", it) }
        } catch (e: Exception) {
            WelderexLogApi.exception(TAG, e)
            null
        }
    }
}
