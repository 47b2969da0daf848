/*
 * Cancels the OkHttp Call held in a shared reference. The reference is read at invocation time, so
 * a Call stored after construction is still reached. A null element does nothing, and exceptions
 * from cancel are logged rather than rethrown.
 */
package com.welderex.framework.repo.network.api

import com.welderex.log.api.WelderexLogApi
import okhttp3.Call
import kotlin.jvm.internal.Ref

internal class CancelStreamRequest(
    private val requestCall: Ref.ObjectRef<Call?>
) : () -> Unit {
    override fun invoke() {
        runCatching {
            requestCall.element?.cancel()
        }.onFailure {
            WelderexLogApi.exception(
                AppRequestApi.tag,
                it,
                "aiStreamRequest() requestCall?.cancel()"
            )
        }
    }
}
