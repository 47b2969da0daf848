package welderex.hub;

import android.content.Context;
import android.content.SharedPreferences;

import com.welderex.framework.base.AppBaseApplication;

/**
 * Settings of the installed content package, stored when the package config is loaded: the home
 * screen layout, the word-detail footer and the package switches. Until then the defaults hold.
 */
public class DownloadManager2 {

    private static final String PREFS_NAME = "digitize_package_config";

    static final String KEY_HOME_TYPE = "home_type";
    static final String KEY_SHOW_FOOT = "show_foot";
    static final String KEY_ACTIVE = "active";
    static final String KEY_ENABLED = "enabled";
    static final String KEY_PACKAGE_COUNT = "package_count";

    /**
     * The plain dictionary home, MainV1Fragment.
     */
    private static final String DEFAULT_HOME_TYPE = "1";

    private static SharedPreferences preferences() {
        return AppBaseApplication.Companion.getApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * "1" to "7" pick the home fragment versions, "99" the designed home.
     */
    public static String getHomeType() {
        return preferences().getString(KEY_HOME_TYPE, DEFAULT_HOME_TYPE);
    }

    /**
     * Whether word detail shows its footer bar.
     */
    public static boolean isShowFoot() {
        return preferences().getBoolean(KEY_SHOW_FOOT, true);
    }

    /**
     * Whether the package is activated, so study progress is kept in the package's own records.
     */
    public static boolean isActive() {
        return preferences().getBoolean(KEY_ACTIVE, false);
    }

    /**
     * Whether the package's own lookup service is on, which needs no client id.
     */
    public static boolean isEnabled() {
        return preferences().getBoolean(KEY_ENABLED, false);
    }

    /**
     * How many lesson packages the package offers for download; 0 hides the download page.
     */
    public static int getPackageCount() {
        return preferences().getInt(KEY_PACKAGE_COUNT, 0);
    }
}
