/*
 * Stores two preference values only when the order's state is 1 and WelderexAppAuthApi.isAuthorize
 * accepts it with true; otherwise invoke does nothing.
 */
package com.welderex.account.repo.network.api

import com.welderex.framework.api.WelderexAppAuthApi
import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.repo.db.pojo.AppOrderInfo
import welderex.hub.PreferenceDelegate

class AuthorizedOrderReporter(private val info: AppOrderInfo) : Function0<Unit> {

    override fun invoke() {
        // The && short-circuits, so isAuthorize is only called for orders whose state is 1.
        val authOrderState = (1 == info.state)
                && WelderexAppAuthApi.isAuthorize(info, true)
        if (authOrderState) {
            PreferenceDelegate.put(
                "00592",
                WelderexAppEnvApi.getZeroTime()
            )
            PreferenceDelegate.put(
                "00591", info.uid ?: ""
            )
        }
    }
}
