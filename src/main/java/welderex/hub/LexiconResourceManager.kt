package welderex.hub

import com.welderex.framework.api.WelderexAppFileApi
import com.welderex.framework.repo.lexicon.dao.DaoAppLocalHdb
import com.welderex.log.api.WelderexLogApi
import java.io.File

/**
 * Keeps the lexicons and hdb files in use open, one handle per name, until they are released.
 */
class LexiconResourceManager private constructor() {

    companion object {
        private const val TAG = "LexiconResourceManager"
        private val sharedInstance by lazy { LexiconResourceManager() }

        @JvmStatic
        fun getInstance(): LexiconResourceManager = sharedInstance
    }

    private val dicts = HashMap<String, LexiconDict>()
    private val hdbs = HashMap<String, DaoAppLocalHdb>()

    /** Installs the lexicon from assetsDir first when needed (see LexiconLoader.loadLexiconForAdgz). */
    @Synchronized
    fun getADict(fileName: String?, assetsDir: String): LexiconDict? {
        if (fileName.isNullOrEmpty()) return null
        dicts[fileName]?.let { return it }
        return LexiconLoader.loadLexiconForAdgz(fileName, assetsDir)?.also { dicts[fileName] = it }
    }

    @Synchronized
    fun getHdb(hdbName: String?): DaoAppLocalHdb? {
        if (hdbName.isNullOrEmpty()) return null
        hdbs[hdbName]?.let { return it }
        val file = File(WelderexAppFileApi.getFileStoragePath(LexiconLoader.HDB_DIR), hdbName)
        if (!file.isFile) return null
        return try {
            DaoAppLocalHdb(file.absolutePath).also { hdbs[hdbName] = it }
        } catch (e: Exception) {
            WelderexLogApi.exception(TAG, e)
            null
        }
    }

    /**
     * A data package archive at path (such as one built into an educational device), kept open
     * under id; null when it cannot be opened.
     */
    @Synchronized
    fun openPackage(id: String, path: String): LexiconDict? {
        dicts[id]?.let { return it }
        return try {
            LexiconDict(File(path)).also { dicts[id] = it }
        } catch (e: Exception) {
            WelderexLogApi.exception(TAG, e)
            null
        }
    }

    @Synchronized
    fun releaseHdb(hdbFileName: String) {
        hdbs.remove(hdbFileName)?.close()
    }

    @Synchronized
    fun releaseADict(cikuName: String) {
        dicts.remove(cikuName)?.close()
    }

    @Synchronized
    fun releaseAllADict() {
        dicts.values.forEach { it.close() }
        dicts.clear()
    }
}
