/*
 * Keeps one task's open connections in a set, together with a cancelled flag, both guarded by the
 * set's own lock so that prepare and cancel cannot race. A connection registered after cancel is
 * disconnected at once instead of kept.
 */
package welderex.hub;

import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Set;

/**
 * 跟踪一个下载任务打开的连接，{@link #cancel()} 时全部断开，使阻塞中的读取结束。
 */
public class NetHelper {
    private final Set<HttpURLConnection> connections = new HashSet<HttpURLConnection>();
    private boolean cancelled = false;

    /** 登记新连接；已取消时立即断开它。 */
    public void prepare(HttpURLConnection conn) {
        synchronized (connections) {
            if (!cancelled) {
                connections.add(conn);
                return;
            }
        }
        conn.disconnect();
    }

    /** 断开并注销连接；conn 为 null 时什么也不做。 */
    public void disconnect(HttpURLConnection conn) {
        if (conn == null) {
            return;
        }
        synchronized (connections) {
            connections.remove(conn);
        }
        conn.disconnect();
    }

    public void cancel() {
        HttpURLConnection[] open;
        synchronized (connections) {
            cancelled = true;
            // Copies and then clears the set, so the disconnecting runs after the lock is
            // released; cancelled is never reset, so the helper stays cancelled.
            open = connections.toArray(new HttpURLConnection[0]);
            connections.clear();
        }
        for (HttpURLConnection conn : open) {
            conn.disconnect();
        }
    }
}
