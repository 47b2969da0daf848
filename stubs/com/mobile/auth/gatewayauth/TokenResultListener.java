// Stand-in for the carrier one-key login SDK (com.mobile.auth.gatewayauth), which no registry serves
// here: the listener the SDK reports its results to, each as a JSON text with "code" and "msg".
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
