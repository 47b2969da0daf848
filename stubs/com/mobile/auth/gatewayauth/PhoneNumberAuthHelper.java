// Stand-in for the carrier one-key login SDK (com.mobile.auth.gatewayauth), which no registry serves
// here. It answers as the SDK does on a device with no carrier and no mobile data: the environment
// check and every token request fail with code 600008 ("mobile data not enabled"), so no token is
// ever issued and the app falls back to its ordinary login.
package com.mobile.auth.gatewayauth;

import android.content.Context;

public final class PhoneNumberAuthHelper {
    /** Service type of the one-key login. */
    public static final int SERVICE_TYPE_LOGIN = 2;

    private static final String NO_MOBILE_NETWORK =
            "{\"code\":\"600008\",\"msg\":\"mobile data not enabled\"}";

    private final TokenResultListener listener;

    private PhoneNumberAuthHelper(TokenResultListener listener) {
        this.listener = listener;
    }

    public static PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        return new PhoneNumberAuthHelper(listener);
    }

    public void checkEnvAvailable(int type) {
        listener.onTokenFailed(NO_MOBILE_NETWORK);
    }

    public void getLoginToken(Context context, int timeout) {
        listener.onTokenFailed(NO_MOBILE_NETWORK);
    }
}
