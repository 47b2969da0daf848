// Stand-in for the Weibo SDK (io.github.sinaweibosdk:core), which no registry serves here. Its
// client answers as the SDK does on a device without the Weibo app and without its web login
// page: every authorization reports the error "Weibo is not installed" to its listener.
package com.sina.weibo.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.common.UiError;

public final class WBAPIFactory {
    /** The SDK's code for "the Weibo client is not installed". */
    public static final int ERROR_NOT_INSTALLED = -1;

    private WBAPIFactory() {
    }

    public static IWBAPI createWBAPI(Context context) {
        return new IWBAPI() {
            @Override
            public void authorize(Activity activity, WbAuthListener listener) {
                if (listener != null) {
                    listener.onError(new UiError(ERROR_NOT_INSTALLED, "not install weibo client", ""));
                }
            }

            @Override
            public void authorizeCallback(Activity activity, int requestCode, int resultCode, Intent data) {
            }
        };
    }
}
