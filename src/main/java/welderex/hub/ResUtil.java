package welderex.hub;

import android.content.Context;

import com.welderex.framework.base.AppBaseApplication;

/**
 * Looks up the app's array resources by name, for arrays that only some builds ship.
 */
public class ResUtil {

    /**
     * The id of the array resource with this name, or 0 when the build has none.
     */
    public static int getResourceId(String name) {
        Context context = AppBaseApplication.Companion.getApplication();
        return context.getResources().getIdentifier(name, "array", context.getPackageName());
    }
}
