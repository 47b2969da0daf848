package welderex.hub

import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppFileApi
import com.welderex.framework.base.AppBaseApplication
import com.welderex.log.api.WelderexLogApi
import java.io.File
import java.io.InputStream
import java.util.zip.GZIPInputStream

/**
 * Installs and finds lexicons and the other data files that ship in the assets or are downloaded.
 *
 * A lexicon package "<name>.adgz" is gzip-compressed; installing it decompresses it to
 * "ciku/<name>" (or "wordlist/<name>" for word lists) in app storage, which [LexiconDict] opens.
 * Packages come from the download folder (where module updates are saved) or from the assets.
 * hdb and vector files are copied as they are.
 */
object LexiconLoader {

    private const val TAG = "LexiconLoader"
    const val CIKU_DIR = "ciku/"
    const val WORDLIST_DIR = "wordlist/"
    const val HDB_DIR = "hdb/"
    const val VECTORS_DIR = "vectors/"
    const val DOWNLOAD_DIR = "download/"
    private const val PACKAGE_SUFFIX = ".adgz"

    fun decompressAssetsVectors(progress: ((Int, Int) -> Unit)?) {
        copyAssetFolder(VECTORS_DIR, VECTORS_DIR, progress)
    }

    fun decompressAssetsHdbs(assetsDir: String, progress: ((Int, Int) -> Unit)?) {
        copyAssetFolder(assetsDir, HDB_DIR, progress)
    }

    /** Installs every package in the assets folder (default "ciku/"); progress gets (done, total). */
    fun decompressAssetsLexicons(lexiconFolderName: String?, progress: ((Int, Int) -> Unit)?) {
        val folder = folderName(lexiconFolderName ?: CIKU_DIR)
        val packages = listAssets(folder).filter { it.endsWith(PACKAGE_SUFFIX) }
        packages.forEachIndexed { index, name ->
            installFromAsset("$folder$name", File(storageDir(CIKU_DIR), name.removeSuffix(PACKAGE_SUFFIX)))
            progress?.invoke(index + 1, packages.size)
        }
    }

    /**
     * Makes the lexicon lexiconPath available: true when it is installed already or could be
     * installed from its downloaded package or, for a free lexicon, from the assets ("ciku/").
     */
    fun decompressLexicon(
        isGaokao: Boolean, lexiconMd5: String?, lexiconPath: String?, isFreeInstall: Boolean, isWordlist: Boolean
    ): Boolean {
        if (lexiconPath.isNullOrEmpty()) return false
        WelderexLogApi.dLog("$TAG->decompressLexicon() path=$lexiconPath md5=$lexiconMd5 isGaokao=$isGaokao free=$isFreeInstall wordlist=$isWordlist")
        val target = File(storageDir(if (isWordlist) WORDLIST_DIR else CIKU_DIR), lexiconPath)
        if (target.isFile) return true
        val downloaded = downloadedPackage(lexiconPath)
        return when {
            downloaded.isFile -> install(downloaded.inputStream(), target)
            isFreeInstall -> installFromAsset("$CIKU_DIR$lexiconPath$PACKAGE_SUFFIX", target)
            else -> false
        }
    }

    /** True when the lexicon is gone afterwards (also when it was never installed). */
    fun deleteInstalledLexicon(uwid: String?): Boolean {
        if (uwid.isNullOrEmpty()) return false
        return listOf(CIKU_DIR, WORDLIST_DIR).all { deleteFile(File(storageDir(it), uwid)) }
    }

    fun deleteInstalledHdb(hn: String?): Boolean {
        if (hn.isNullOrEmpty()) return false
        return deleteFile(File(storageDir(HDB_DIR), hn))
    }

    fun isLexiconHasInstall(uwid: String?): Boolean {
        if (uwid.isNullOrEmpty()) return false
        return File(storageDir(CIKU_DIR), uwid).isFile || File(storageDir(WORDLIST_DIR), uwid).isFile
    }

    fun isHdbHasInstall(hn: String?): Boolean {
        if (hn.isNullOrEmpty()) return false
        return File(storageDir(HDB_DIR), hn).isFile
    }

    /** The app's script lexicon "<atypeName>.lua". */
    fun getLuaLexicon(): LexiconDict? =
        LexiconResourceManager.getInstance().getADict("${WelderexAppEnvApi.atypeName}.lua", CIKU_DIR)

    /** The app's content-chunk lexicon "<atypeName>.chunk". */
    fun getChunkLexicon(): LexiconDict? =
        LexiconResourceManager.getInstance().getADict("${WelderexAppEnvApi.atypeName}.chunk", CIKU_DIR)

    /** The shared UI resource lexicon "base.uires". */
    fun getBaseUiResLexicon(): LexiconDict? =
        LexiconResourceManager.getInstance().getADict("base.uires", CIKU_DIR)

    /**
     * Copies again the files of the assets folder whose installed copy is missing or older than
     * the app's last update (the assets may have changed with it).
     */
    fun assetsFileUpdateCheck(assetsDir: String) {
        val folder = folderName(assetsDir)
        for (name in listAssets(folder)) {
            val target = File(storageDir(folder), name)
            if (isOutdated(target)) {
                copyAsset("$folder$name", target)
            }
        }
    }

    /**
     * Installs the packaged lexicon assetPath (e.g. "ciku/x.adgz") again when its installed copy
     * is missing or older than the app's last update; an open handle on it is released first.
     */
    fun checkLexiconUpdateToDate(assetPath: String) {
        val name = assetPath.substringAfterLast('/').removeSuffix(PACKAGE_SUFFIX)
        val target = File(storageDir(CIKU_DIR), name)
        if (isOutdated(target)) {
            LexiconResourceManager.getInstance().releaseADict(name)
            installFromAsset(assetPath, target)
        }
    }

    /** The first package found in the assets folder folderName. */
    fun loadFreeInstallLexicon(folderName: String?): LexiconDict? {
        if (folderName.isNullOrEmpty()) return null
        val folder = folderName(folderName)
        val name = listAssets(folder).firstOrNull { it.endsWith(PACKAGE_SUFFIX) } ?: return null
        return LexiconResourceManager.getInstance().getADict(name.removeSuffix(PACKAGE_SUFFIX), folder)
    }

    /**
     * Opens the lexicon, installing it first when needed from its downloaded package or from
     * "<assetsDir><name>.adgz". The caller owns (and closes) the returned handle.
     */
    fun loadLexiconForAdgz(lexiconFileName: String?, assetsDir: String): LexiconDict? {
        if (lexiconFileName.isNullOrEmpty()) return null
        val target = File(storageDir(CIKU_DIR), lexiconFileName)
        if (!target.isFile) {
            val downloaded = downloadedPackage(lexiconFileName)
            val installed = if (downloaded.isFile) {
                install(downloaded.inputStream(), target)
            } else {
                installFromAsset("${folderName(assetsDir)}$lexiconFileName$PACKAGE_SUFFIX", target)
            }
            if (!installed) return null
        }
        return try {
            LexiconDict(target)
        } catch (e: Exception) {
            WelderexLogApi.exception(TAG, e)
            null
        }
    }

    /** Installs the downloaded package of uwid, replacing the installed lexicon. */
    fun downloadAndInstallCiku(uwid: String?) {
        if (uwid.isNullOrEmpty()) return
        val downloaded = downloadedPackage(uwid)
        if (!downloaded.isFile) {
            WelderexLogApi.wLog("$TAG->downloadAndInstallCiku() no downloaded package uwid=$uwid")
            return
        }
        LexiconResourceManager.getInstance().releaseADict(uwid)
        install(downloaded.inputStream(), File(storageDir(CIKU_DIR), uwid))
    }

    fun isLexiconHasDownload(uwid: String?, isWordList: Boolean): Boolean {
        if (uwid.isNullOrEmpty()) return false
        return downloadedPackage(uwid).isFile
    }

    private fun storageDir(sub: String) = File(WelderexAppFileApi.getFileStoragePath(sub))

    private fun downloadedPackage(name: String) = File(storageDir(DOWNLOAD_DIR), "$name$PACKAGE_SUFFIX")

    private fun folderName(dir: String) = if (dir.endsWith("/")) dir else "$dir/"

    private fun listAssets(folder: String): List<String> {
        return try {
            AppBaseApplication.application.assets.list(folder.removeSuffix("/"))?.toList() ?: emptyList()
        } catch (e: Exception) {
            WelderexLogApi.exception(TAG, e)
            emptyList()
        }
    }

    private fun copyAssetFolder(assetsDir: String, storageSub: String, progress: ((Int, Int) -> Unit)?) {
        val folder = folderName(assetsDir)
        val names = listAssets(folder)
        names.forEachIndexed { index, name ->
            copyAsset("$folder$name", File(storageDir(storageSub), name))
            progress?.invoke(index + 1, names.size)
        }
    }

    private fun copyAsset(assetPath: String, target: File): Boolean {
        return try {
            AppBaseApplication.application.assets.open(assetPath).use { writeAtomically(it, target) }
            true
        } catch (e: Exception) {
            WelderexLogApi.wLog("$TAG->copyAsset() failed asset=$assetPath e=${e.message}")
            false
        }
    }

    private fun installFromAsset(assetPath: String, target: File): Boolean {
        return try {
            install(AppBaseApplication.application.assets.open(assetPath), target)
        } catch (e: Exception) {
            WelderexLogApi.wLog("$TAG->installFromAsset() failed asset=$assetPath e=${e.message}")
            false
        }
    }

    /** Decompresses the gzip package into target; the input is closed. */
    private fun install(input: InputStream, target: File): Boolean {
        return try {
            GZIPInputStream(input).use { writeAtomically(it, target) }
            true
        } catch (e: Exception) {
            WelderexLogApi.exception(TAG, e)
            false
        } finally {
            input.close()
        }
    }

    /** Writes to a temporary file first, so a failed write never leaves a partial target. */
    private fun writeAtomically(input: InputStream, target: File) {
        target.parentFile?.mkdirs()
        val temp = File(target.parentFile, target.name + ".tmp")
        temp.outputStream().use { input.copyTo(it) }
        if (target.exists()) target.delete()
        if (!temp.renameTo(target)) {
            temp.delete()
            throw java.io.IOException("rename failed ${target.absolutePath}")
        }
    }

    private fun deleteFile(file: File): Boolean = !file.exists() || file.delete()

    private fun isOutdated(target: File): Boolean {
        if (!target.isFile) return true
        val app = AppBaseApplication.application
        val lastUpdate = try {
            app.packageManager.getPackageInfo(app.packageName, 0).lastUpdateTime
        } catch (e: Exception) {
            0L
        }
        return target.lastModified() < lastUpdate
    }
}
