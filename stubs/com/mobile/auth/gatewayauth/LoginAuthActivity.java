// Stand-in for the carrier one-key login SDK (com.mobile.auth.gatewayauth, the number-verification
// SDK), which no registry serves here: the SDK's authorization page. It is never started, since the
// stand-in SDK never finds a carrier.
package com.mobile.auth.gatewayauth;

import android.app.Activity;

public class LoginAuthActivity extends Activity {
}
