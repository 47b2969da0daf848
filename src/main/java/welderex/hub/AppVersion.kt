package welderex.hub

import android.content.pm.PackageManager
import androidx.core.content.pm.PackageInfoCompat
import com.welderex.framework.base.AppBaseApplication

/**
 * Version of this app and of other installed apps, and comparison of dotted version names.
 */
object AppVersion {

    fun versionCode(): Long = otherAppVersionCode(AppBaseApplication.application.packageName) ?: 0L

    fun versionName(): String = otherAppVersion(AppBaseApplication.application.packageName) ?: ""

    /** Null when the package is not installed. */
    fun otherAppVersion(packageName: String?): String? {
        if (packageName.isNullOrEmpty()) return null
        return try {
            AppBaseApplication.application.packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    /** Null when the package is not installed. */
    fun otherAppVersionCode(packageName: String?): Long? {
        if (packageName.isNullOrEmpty()) return null
        return try {
            PackageInfoCompat.getLongVersionCode(
                AppBaseApplication.application.packageManager.getPackageInfo(packageName, 0)
            )
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    /**
     * StartActivity shows the guide while the launch count it reads is below this. The count is
     * read before the framework adds the current launch and reads 1 until a launch is stored, so
     * 2 shows the guide on the first two starts.
     */
    @JvmStatic
    fun getGuideLaunchLimit(): Int = 2

    /**
     * Compares part by part as numbers: 1 when version1 is newer, -1 when older, 0 when equal.
     * A missing or non-numeric part counts as 0, so "1.2" equals "1.2.0" and "1.10" is newer
     * than "1.9".
     */
    fun compare(version1: String, version2: String): Int {
        val parts1 = version1.split(".")
        val parts2 = version2.split(".")
        for (i in 0 until maxOf(parts1.size, parts2.size)) {
            val a = parts1.getOrNull(i)?.trim()?.toLongOrNull() ?: 0L
            val b = parts2.getOrNull(i)?.trim()?.toLongOrNull() ?: 0L
            if (a != b) return if (a > b) 1 else -1
        }
        return 0
    }
}
