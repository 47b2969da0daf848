package standin

import com.welderex.framework.repo.network.api.AppUrlHelper
import org.junit.rules.ExternalResource

/** Starts the stand-in server on a free localhost port and points the app at it for one test. */
class StandInServerRule : ExternalResource() {
    lateinit var server: AppServer

    override fun before() {
        server = AppServer.start()
        System.setProperty(AppUrlHelper.SERVER_URL_PROPERTY, server.url)
    }

    override fun after() {
        server.stop()
        System.clearProperty(AppUrlHelper.SERVER_URL_PROPERTY)
    }
}
