package welderex.hub;

import android.content.Context;

import com.welderex.framework.api.WelderexAppEnvApi;

/**
 * Runs once the user has answered the privacy agreement. Called on a worker thread before the
 * app's data is loaded.
 */
public class PolicyHelper {

    private static final String TAG = "PolicyHelper";

    /**
     * @param agreed whether the agreement was accepted; when false nothing is done, so no
     *               consent-bound work starts
     */
    public static void init(Context context, boolean agreed) {
        if (!agreed) {
            return;
        }
        // The agreement dialog normally stores the consent before this runs; it is stored here
        // too, so consent-bound code never sees an accepted but unrecorded agreement.
        if (!WelderexAppEnvApi.Companion.isAgreeWelderexProtocol()) {
            WelderexAppEnvApi.Companion.doAgreeWelderexProtocol();
        }
        Logger.d(TAG, "privacy agreement accepted, package=" + context.getPackageName());
    }
}
