package com.welderex.framework.repo.network.api

/**
 * A singleton with no state that only calls AppRequestApi.appDataSync when invoked.
 */
internal object ResetCompanionAction : () -> Unit {
    override fun invoke() {
        AppRequestApi.appDataSync()
    }
}
