/*
 * Triggers an app data sync, but when a callback is supplied, only if the logged-in user still
 * matches the login result.
 */
package com.welderex.account.repo.network.api

import com.welderex.account.repo.network.pojo.AccountLoginBean
import com.welderex.framework.api.WelderexAppAccountApi
import com.welderex.framework.api.WelderexAppRequestApi
import welderex.hub.LoginCallback

class SyncAppDataAction(private val callback: LoginCallback?, private val loginBean: AccountLoginBean) : () -> Unit {

    override fun invoke() {
        if (callback != null) {
            // A missing user in the bean makes the right side of this comparison null.
            if (WelderexAppAccountApi.getCurrentLoginUserUid() != loginBean.user?.uid) {
                return
            }
        }
        WelderexAppRequestApi.appDataSync()
    }
}
