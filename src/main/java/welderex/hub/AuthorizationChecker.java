package welderex.hub;

import com.welderex.framework.api.WelderexAppEnvApi;

/**
 * Whether this device may use the app. Ordinary devices need no device authorization; on an
 * education device the device must have been activated and the activation must still be valid.
 */
public class AuthorizationChecker {

    public static boolean isAuthorized() {
        if (!WelderexAppEnvApi.Companion.isEducationalDevices()) {
            return true;
        }
        return WelderexAppEnvApi.Companion.isEducationalDevicesAuthSuccess();
    }
}
