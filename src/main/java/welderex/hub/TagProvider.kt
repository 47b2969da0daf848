/*
 * Returns the simple class name of WelderexRequestClient as a string.
 */
package welderex.hub

import com.welderex.request.api.WelderexRequestClient

internal object TagProvider : () -> String {
    override fun invoke(): String = WelderexRequestClient::class.java.simpleName
}
