package welderex.hub

import com.welderex.framework.api.WelderexAppLexiconApi

/**
 * Holds on to the application's loaded data until the application closes.
 */
class AppDataManager private constructor() {

    /**
     * Releases every lexicon dictionary still loaded.
     */
    fun release() {
        WelderexAppLexiconApi.releaseAllADict()
    }

    companion object {
        private val sharedInstance by lazy { AppDataManager() }

        fun getInstance(): AppDataManager = sharedInstance
    }
}
