package welderex.hub

import java.io.IOException

/** Handles HTTP authentication. */
fun interface Authenticator {
    /**
     * Returns the request to send in reply to [response], or null if none should be sent.
     */
    @Throws(IOException::class)
    fun authenticate(route: Route?, response: Response2): Request?

    companion object {
        /** An authenticator that never authenticates. */
        @JvmField val NONE: Authenticator = NoneAuthenticator()

        @JvmField val DEFAULT: Authenticator = DefaultAuthenticator()

        // Returning null for every response means no reply request is ever sent, whatever the
        // route.
        private class NoneAuthenticator : Authenticator {
            override fun authenticate(route: Route?, response: Response2): Request? = null
        }
    }
}
