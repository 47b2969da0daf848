/*
 * Returns AccountRequestApi's simple class name each time it is invoked.
 */
package com.welderex.account.repo.network.api

internal object AccountRequestApiTag : () -> String? {
    override fun invoke(): String? {
        return AccountRequestApi::class.simpleName
    }
}
