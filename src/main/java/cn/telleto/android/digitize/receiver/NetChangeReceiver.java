/*
 * Reacts to connectivity broadcasts. With no active network, or when the broadcast reports no
 * connectivity, it stops all CikuDownloadManager downloads and, if a top activity exists and
 * ConnectionPolicy allows it, shows the network settings dialog. Otherwise it dismisses the shared
 * dialog. Nothing runs when the connectivity service is missing or the educational free app
 * environment is active.
 */
package cn.telleto.android.digitize.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.welderex.framework.api.WelderexAppEnvApi;

import welderex.hub.ActivityRegistry;
import welderex.hub.AppDialogManager;
import welderex.hub.CikuDownloadManager;
import welderex.hub.ConnectionPolicy;
import welderex.hub.Logger;

/**
 * 监听网络变化
 */
public class NetChangeReceiver extends BroadcastReceiver {
    public static final String TAG = BroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(TAG, "onReceive");
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (manager == null || WelderexAppEnvApi.Companion.isEducationalDevicesFreeApp()) {
            return;
        }

        boolean isConnectSuccess = manager.getActiveNetworkInfo() != null;
        // Either signal alone counts as offline, so an active network with EXTRA_NO_CONNECTIVITY
        // set to true still takes the offline branch.
        boolean noconnect = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

        // 没有网络
        if (!isConnectSuccess || noconnect) {
            resetNetworkFlag();
            final Activity activity = ActivityRegistry.getInstance().getTopActivity();
            if (activity == null) {
                return;
            }

            if (ConnectionPolicy.isDialogAllowed()) {
                AppDialogManager.getInstance().showNetworkSettingDialog(activity);
            }
        } else {
            AppDialogManager.getInstance().dismissDialog();
        }
    }

    private void resetNetworkFlag() {
	    CikuDownloadManager.getInstance().stopAll(false);
    }
}
