package welderex.hub

import com.welderex.framework.api.WelderexAppEnvApi

/**
 * The app identity that requests carry: app type id, version name and channel.
 */
object AppConfigStore {

    /** A snapshot taken now; later changes of the environment are not reflected in it. */
    fun currentConfig(): Map<String, String> = linkedMapOf(
        "atype" to WelderexAppEnvApi.atypeId.toString(),
        "ver" to WelderexAppEnvApi.version,
        "chnid" to WelderexAppEnvApi.channel.orEmpty()
    )
}
