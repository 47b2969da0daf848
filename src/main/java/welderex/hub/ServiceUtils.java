package welderex.hub;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Service state queries.
 */
public class ServiceUtils {

    /**
     * Whether a service with this class name is running in this app. Since API 26 the system
     * reports only the caller's own services, which are the ones asked about here.
     */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : services) {
            if (info.service != null && className.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
