package welderex.hub

import android.content.Context
import com.welderex.log.api.WelderexLogApi
import java.io.File

/**
 * Creates the app's storage folders under the files directory at start-up (the folders that
 * WelderexAppFileApi.getFileStoragePath hands out), so later writers find them in place.
 */
object AppFileStore {

    private val folders = listOf("database", "download", "ciku", "wordlist", "hdb", "vectors", "image")

    fun prepareFiles(context: Context) {
        for (folder in folders) {
            val dir = File(context.filesDir, folder)
            if (!dir.isDirectory && !dir.mkdirs()) {
                WelderexLogApi.eLog("prepareFiles() mkdirs failed path=${dir.absolutePath}")
            }
        }
    }
}
