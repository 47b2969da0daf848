/*
 * Runs the account auth request through WelderexAppRequestApi.
 */
package com.welderex.framework.ui.activity

import com.welderex.framework.api.WelderexAppRequestApi

internal object AuthRequestAction : () -> Unit {
    override fun invoke() {
        WelderexAppRequestApi.auth()
    }
}
