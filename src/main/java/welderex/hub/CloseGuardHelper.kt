/*
 * Looks up CloseGuard's methods once in create. Callers then obtain a guard via open and later
 * report it via warnIfOpen, passing back the instance that open returned.
 */
package welderex.hub

import java.lang.reflect.Method

/**
 * Reflective wrapper over `dalvik.system.CloseGuard`'s `get`/`open`/`warnIfOpen`.
 * When the class or one of its methods is missing, every call is a no-op.
 */
internal class CloseGuardHelper(
    private val getMethod: Method?,
    private val openMethod: Method?,
    private val warnIfOpenMethod: Method?,
) {
    fun open(closer: String): Any? {
        val get = getMethod ?: return null
        return try {
            // get is static, hence the null receiver; the guard it returns is opened with closer,
            // and any reflective failure yields null.
            get.invoke(null).also { openMethod!!.invoke(it, closer) }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * True only when the warn call went through; a null instance, which open returns on failure,
     * gives false.
     */
    fun warnIfOpen(closeGuardInstance: Any?): Boolean =
        if (closeGuardInstance == null) {
            false
        } else {
            try {
                warnIfOpenMethod!!.invoke(closeGuardInstance)
                true
            } catch (_: Exception) {
                false
            }
        }

    companion object {
        fun create(): CloseGuardHelper {
            var get: Method? = null
            var open: Method? = null
            var warnIfOpen: Method? = null
            // A failed lookup leaves later methods null and the catch clears earlier ones, so a
            // non-null get implies the other two are set.
            try {
                val closeGuardClass = Class.forName("dalvik.system.CloseGuard")
                get = closeGuardClass.getMethod("get")
                open = closeGuardClass.getMethod("open", String::class.java)
                warnIfOpen = closeGuardClass.getMethod("warnIfOpen")
            } catch (_: Exception) {
                // CloseGuard is unavailable; every method stays null
                get = null
                open = null
            }
            return CloseGuardHelper(get, open, warnIfOpen)
        }
    }
}
