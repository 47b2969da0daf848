/*
 * Static network checks backed by WelderexRequestClient and the application context, plus a
 * factory for per-task NetHelper objects.
 */
package welderex.hub;

import com.welderex.framework.base.AppBaseApplication;
import com.welderex.request.api.WelderexRequestClient;

import java.io.IOException;

/**
 * 网络状态。
 */
public class NetworkState {

    /** 每次返回新的 {@link NetHelper}，各下载任务取消时互不影响。 */
    public static NetHelper getHelper() {
        return new NetHelper();
    }

    public static boolean isAvailable() {
        return WelderexRequestClient.Companion.isNetworkAvailable(AppBaseApplication.Companion.getApplication());
    }

    /** 没有可用网络时抛出 IOException。 */
    public static void checkNetwork() throws IOException {
        // Lets download code handle a missing network through its ordinary IOException path.
        if (!isAvailable()) {
            throw new IOException("network unavailable");
        }
    }
}
