package com.welderex.framework.api

import com.welderex.framework.base.AppBaseApplication
import com.welderex.log.api.WelderexLogApi
import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * App storage paths, asset text and small file helpers.
 */
class WelderexAppFileApi {
    companion object {
        private const val TAG = "WelderexAppFileApi"

        /**
         * The folder sub (e.g. "database/") under the app's files directory, created when missing;
         * the result ends with a separator, so file names can be appended directly.
         */
        fun getFileStoragePath(sub: String): String {
            val dir = File(AppBaseApplication.application.filesDir, sub)
            if (!dir.isDirectory && !dir.mkdirs()) {
                WelderexLogApi.eLog("$TAG->getFileStoragePath() mkdirs failed path=${dir.absolutePath}")
            }
            return dir.absolutePath + File.separator
        }

        /** The asset's text (UTF-8), or null when it cannot be read. */
        fun getAssetFileText(assetPath: String): String? {
            return try {
                AppBaseApplication.application.assets.open(assetPath).use { it.readBytes().toString(Charsets.UTF_8) }
            } catch (e: Exception) {
                WelderexLogApi.wLog("$TAG->getAssetFileText() failed path=$assetPath e=${e.message}")
                null
            }
        }

        fun getFileName(path: String?): String? {
            if (path.isNullOrEmpty()) return null
            return File(path).name
        }

        /** bitmap encoded in format at full quality; recycle frees the bitmap afterwards. */
        fun getBitmapBytes(bitmap: Bitmap, format: Bitmap.CompressFormat, recycle: Boolean): ByteArray {
            val bytes = ByteArrayOutputStream().use {
                bitmap.compress(format, 100, it)
                it.toByteArray()
            }
            if (recycle) bitmap.recycle()
            return bytes
        }

        fun isFileExist(path: String?): Boolean {
            return !path.isNullOrEmpty() && File(path).isFile
        }

        /** Writes data to path (replacing the file) and returns path, or null when writing failed. */
        fun saveFile(path: String, data: ByteArray): String? {
            return try {
                val file = File(path)
                file.parentFile?.mkdirs()
                file.writeBytes(data)
                path
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
                null
            }
        }

        /**
         * The pre-installed data package dataPackageId on an educational device: the first of the
         * system / product partition folders (resource arrays) that holds it, or null.
         */
        fun getEducationalDevicesPreBuildInDataPath(dataPackageId: String): String? {
            val folders = (WelderexAppEnvApi.cdspSystemPartDataAppArray ?: emptyArray()) +
                    (WelderexAppEnvApi.cdspProductPartDataAppArray ?: emptyArray())
            return folders.map { File(it, dataPackageId) }.firstOrNull { it.exists() }?.absolutePath
        }
    }
}
