/*
 * Keeps one Gson instance, created on first use and shared by the whole process.
 */
package welderex.hub

import com.google.gson.Gson

/**
 * 进程内共享的服务实例。
 */
class AppServices private constructor() {
    val gson: Gson = Gson()

    companion object {
        private val shared by lazy { AppServices() }

        fun instance(): AppServices = shared
    }
}
