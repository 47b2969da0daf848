/*
 * Provides static entry points for unpacking bundled vector, hdb and lexicon assets, for
 * installing, deleting and checking lexicons and hdb files, and for loading or releasing
 * dictionaries. Most calls forward to LexiconLoader, but getADict, getHdb and the release methods
 * go through the LexiconResourceManager singleton, so lookups and releases by name reach the same
 * manager. The three @Synchronized methods share the companion-object lock, so unpacking bundled
 * vectors, unpacking bundled hdbs and loading the built-in lexicon never run at the same time.
 */
package com.welderex.framework.api

import com.welderex.framework.repo.lexicon.dao.DaoAppLocalHdb
import welderex.hub.LexiconDict
import welderex.hub.LexiconLoader
import welderex.hub.LexiconResourceManager

/**
 * 词库和词汇谱能力统一入口。
 */
class WelderexAppLexiconApi {
    companion object {
        /**
         * 解压程序内置的词汇谱文件资源文件夹中的单词
         */
        @Synchronized
        fun decompressAssetsVectors(nn: ((Int, Int) -> Unit)? = null) {
            // The optional callback is forwarded unchanged and may be null.
            LexiconLoader.decompressAssetsVectors(nn)
        }

        /**
         * 解压程序内置的hdb文件夹中的hdb
         *
         * @param assetsDir 资源中的 hdb 文件夹
         */
        @Synchronized
        fun decompressAssetsHdbs(assetsDir: String = "hdb/", nn: ((Int, Int) -> Unit)? = null) {
            // assetsDir defaults to "hdb/" with a trailing slash, and any other value is forwarded
            // exactly as given.
            LexiconLoader.decompressAssetsHdbs(assetsDir, nn)
        }

        /**
         * 解压程序内置的出厂本地词库
         *
         * @param lexiconFolderName 资源中的词库文件夹名称
         */
        @Deprecated("loadLexiconForAdgz() auto decompress adgz.")
        fun decompressAssetsLexicons(lexiconFolderName: String?, nn: ((Int, Int) -> Unit)? = null) {
            LexiconLoader.decompressAssetsLexicons(lexiconFolderName, nn)
        }

        /**
         * 解压或移动早期版本下的词库
         *
         * @param isGaokao      是否是高考词库
         * @param lexiconMd5    要解压的词库的MD5
         * @param lexiconPath   词库保存路径
         * @param isFreeInstall 是否是免费词库
         * @param isWordlist      是否是词汇谱
         * @return 解析正常返回true，出现解析错误返回false
         */
        fun decompressLexicon(
            isGaokao: Boolean, lexiconMd5: String?,
            lexiconPath: String?, isFreeInstall: Boolean, isWordlist: Boolean = false
        ): Boolean {
            // isWordlist defaults to false, so callers that handle a word list must pass true; the
            // Boolean result comes straight from the loader.
            return LexiconLoader.decompressLexicon(isGaokao, lexiconMd5, lexiconPath, isFreeInstall, isWordlist)
        }

        /**
         * 删除已安装的单词本 adgz 文件与数据库
         *
         * @param uwid 用户单词本 id
         * @return 是否删除成功
         */
        fun deleteInstalledLexicon(uwid: String?): Boolean {
            // A null uwid is forwarded as-is, and the loader alone decides the result.
            return LexiconLoader.deleteInstalledLexicon(uwid)
        }

        /**
         * 删除已安装的hdb文件
         *
         * @param hn hdb 名称
         * @return 是否删除成功
         */
        fun deleteInstalledHdb(hn: String?): Boolean {
            return LexiconLoader.deleteInstalledHdb(hn)
        }

        /**
         * 判断词库是否已经安装
         */
        fun isLexiconHasInstall(uwid: String?): Boolean {
            return LexiconLoader.isLexiconHasInstall(uwid)
        }

        /**
         * 判断hdb是否已经安装
         */
        fun isHdbHasInstall(hn: String?): Boolean {
            return LexiconLoader.isHdbHasInstall(hn)
        }

        /**
         * 获取加载到引擎内的单个词库词典文件对象
         *
         * @param fileName 词库文件名称
         * @param assetsDir 词库文件所在的资源文件夹名称
         * @return 词典对象
         */
        fun getADict(fileName: String?, assetsDir: String = "ciku/"): LexiconDict? {
            // Goes through the manager singleton rather than LexiconLoader; releaseADict and
            // releaseAllADict act on that same manager.
            return LexiconResourceManager.getInstance().getADict(fileName, assetsDir)
        }

        /**
         * 获取 Lua 词库
         */
        fun getLuaLexicon(): LexiconDict? {
            return LexiconLoader.getLuaLexicon()
        }

        /**
         * 获取 Chunk 词库
         */
        fun getChunkLexicon(): LexiconDict? {
            return LexiconLoader.getChunkLexicon()
        }

        /**
         * 获取基础 UI 资源词库
         */
        fun getBaseUiResLexicon(): LexiconDict? {
            return LexiconLoader.getBaseUiResLexicon()
        }

        /**
         * The directory is forwarded exactly as given, with no default here, unlike getADict and
         * loadLexiconForAdgz.
         */
        fun assetsFileUpdateCheck(assetsDir: String) {
            LexiconLoader.assetsFileUpdateCheck(assetsDir)
        }

        /**
         * 检查词库是否需要更新
         */
        fun checkLexiconUpdateToDate(assetPath: String) {
            LexiconLoader.checkLexiconUpdateToDate(assetPath)
        }

        /**
         * 加载内置词库
         */
        @Synchronized
        fun loadFreeInstallLexicon(folderName: String?): LexiconDict? {
            // Runs under the companion lock, so concurrent callers load one at a time; a null from
            // the loader is returned unchanged.
            val lexiconCiku: LexiconDict? = LexiconLoader.loadFreeInstallLexicon(folderName)
            return lexiconCiku
        }

        /**
         * 加载压缩加密的adgz词库
         *
         * @param lexiconFileName 文件名称
         * @param assetsDir 词库文件所在的资源文件夹名称
         */
        fun loadLexiconForAdgz(lexiconFileName: String?, assetsDir: String = "ciku/"): LexiconDict? {
            // Not synchronized, unlike loadFreeInstallLexicon, so concurrent calls reach the
            // loader without waiting; assetsDir defaults to "ciku/", matching getADict.
            return LexiconLoader.loadLexiconForAdgz(lexiconFileName, assetsDir)
        }

        /**
         * 获取数据库hdb
         *
         * @param hdbName 名称
         * @return 数据工具
         */
        fun getHdb(hdbName: String?): DaoAppLocalHdb? {
            // Fetched from the same manager that releaseHdb calls, by name.
            return LexiconResourceManager.getInstance()
                .getHdb(hdbName)
        }

        /**
         * 释放hdb
         *
         * @param hdbFileName 名称
         */
        fun releaseHdb(hdbFileName: String) {
            LexiconResourceManager.getInstance()
                .releaseHdb(hdbFileName)
        }

        /**
         * 释放dict
         *
         * @param cikuName 文件名称
         */
        fun releaseADict(cikuName: String) {
            LexiconResourceManager.getInstance().releaseADict(cikuName)
        }

        /**
         * 释放所有dict
         */
        internal fun releaseAllADict() {
            // Being internal, this is callable only within the module, so callers outside it
            // release dictionaries one at a time through releaseADict.
            LexiconResourceManager.getInstance().releaseAllADict()
        }

        /**
         * 下载安装安装词库
         * @param uwid 单词本ID
         */
        fun downloadAndInstallCiku(uwid: String?) {
            LexiconLoader.downloadAndInstallCiku(uwid)
        }

        /**
         * 检测词库是否已经下载
         * @param uwid 单词本ID
         * @param isWordList 是否是词汇谱
         */
        fun isLexiconHasDownload(uwid: String?, isWordList: Boolean): Boolean {
            // isWordList has no default here, unlike decompressLexicon's isWordlist.
            return LexiconLoader.isLexiconHasDownload(uwid, isWordList)
        }
    }
}
