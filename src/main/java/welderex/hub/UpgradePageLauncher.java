package welderex.hub;

import android.app.Activity;
import android.content.Intent;

import cn.telleto.android.digitize.activity.ProductTradeActivity;

/**
 * Opens the upgrade (purchase) page. The source tells the page what led there, e.g. 2 for a sound
 * that needs authorization; the alternative form is the page's second layout.
 */
public class UpgradePageLauncher {

    public static final String EXTRA_SOURCE = "extra_source";
    public static final String EXTRA_LOGGED_IN = "extra_logged_in";
    public static final String EXTRA_ALT_LAYOUT = "extra_alt_layout";

    public static void launch(Activity activity, boolean loggedIn, int source) {
        start(activity, loggedIn, source, false);
    }

    public static void launchAlt(Activity activity, boolean loggedIn, int source) {
        start(activity, loggedIn, source, true);
    }

    private static void start(Activity activity, boolean loggedIn, int source, boolean altLayout) {
        Intent intent = new Intent(activity, ProductTradeActivity.class);
        intent.putExtra(EXTRA_SOURCE, source);
        intent.putExtra(EXTRA_LOGGED_IN, loggedIn);
        intent.putExtra(EXTRA_ALT_LAYOUT, altLayout);
        activity.startActivity(intent);
    }
}
