/*
 * File helpers for the request module and the shared OkHttp setup. writeFile creates any missing
 * parent folders before writing, and applyClientConfig gives a client builder a disk HTTP cache
 * inside the app's cache directory.
 */
package welderex.hub

import com.welderex.framework.base.AppBaseApplication
import okhttp3.Cache
import okhttp3.OkHttpClient
import java.io.File

/**
 * 请求模块用到的文件读写与 OkHttp 客户端配置
 */
object HubUtils {

    private const val HTTP_CACHE_DIR = "welderex_request"
    /**
     * This is 10 × 1024 × 1024 = 10,485,760 bytes, the cap OkHttp keeps the cache folder under.
     */
    private const val HTTP_CACHE_SIZE = 10L * 1024 * 1024

    fun isFileExists(path: String): Boolean = File(path).exists()

    fun deleteFile(path: String) {
        File(path).delete()
    }

    fun writeFile(path: String, data: ByteArray) {
        val file = File(path)
        file.parentFile?.mkdirs()
        file.writeBytes(data)
    }

    /**
     * 请求客户端共用的配置：应用缓存目录下的 HTTP 缓存（由 WelderexRequestClient.shutdown() 关闭）
     */
    fun applyClientConfig(builder: OkHttpClient.Builder) {
        builder.cache(Cache(File(AppBaseApplication.application.cacheDir, HTTP_CACHE_DIR), HTTP_CACHE_SIZE))
    }
}
