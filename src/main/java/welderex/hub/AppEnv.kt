package welderex.hub

import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppFileApi

/**
 * Names and folders of the app's own data.
 */
object AppEnv {

    /**
     * Put after the app name to name its data package: "_" and the app type id, e.g.
     * "sw_scjscd" + "_10033".
     */
    @JvmStatic
    fun getDataSuffix(): String = "_${WelderexAppEnvApi.atypeId}"

    /**
     * The folder for files taken out of the data package; it ends with a separator.
     */
    @JvmStatic
    fun getDataDir(): String = WelderexAppFileApi.getFileStoragePath("data/")
}
