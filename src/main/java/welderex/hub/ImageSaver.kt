package welderex.hub

import android.graphics.Bitmap
import com.welderex.framework.api.WelderexAppFileApi
import java.io.ByteArrayOutputStream

/**
 * Saves pictures for the share paths, which hand the platforms a file.
 */
object ImageSaver {

    /** Writes bitmap to path as PNG, replacing the file; false when there is no bitmap or writing failed. */
    fun save(bitmap: Bitmap?, path: String): Boolean {
        if (bitmap == null) return false
        val bytes = ByteArrayOutputStream().use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            it.toByteArray()
        }
        return WelderexAppFileApi.saveFile(path, bytes) != null
    }
}
