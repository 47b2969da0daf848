package cn.telleto.android.digitize

import java.security.Permission

/** Runs [block] with System.exit turned into an exception; returns whether the app asked to exit. */
@Suppress("DEPRECATION", "removal")
fun exitsDuring(block: () -> Unit): Boolean {
    class ExitCalled : SecurityException()
    val previous = System.getSecurityManager()
    System.setSecurityManager(object : SecurityManager() {
        override fun checkPermission(perm: Permission) {}
        override fun checkExit(status: Int) = throw ExitCalled()
    })
    return try {
        block()
        false
    } catch (e: ExitCalled) {
        true
    } finally {
        System.setSecurityManager(previous)
    }
}
