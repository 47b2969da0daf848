package com.welderex.framework.repo.network.api

import com.welderex.log.api.WelderexLogApi
import welderex.hub.RequestCall
import kotlin.jvm.internal.Ref

internal class CancelStreamRequest(
    private val requestCall: Ref.ObjectRef<RequestCall?>
) : () -> Unit {
    override fun invoke() {
        runCatching {
            requestCall.element?.cancel()
        }.onFailure {
            // Cancel failures are only logged, never rethrown; a null element is a no-op.
            WelderexLogApi.exception(
                AppRequestApi.tag,
                it,
                "aiStreamRequest() requestCall?.cancel()"
            )
        }
    }
}
