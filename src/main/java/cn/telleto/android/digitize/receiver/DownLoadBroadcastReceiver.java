/*
 * Handles a cancel broadcast: when the intent's ID extra matches, it raises the shared downloading
 * flag and stops DictService.
 */
package cn.telleto.android.digitize.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.telleto.android.digitize.service.DictService;

import welderex.hub.UserSettings;

/**
 * 收到取消下载广播后，标记下载状态并停止下载服务
 */
public class DownLoadBroadcastReceiver extends BroadcastReceiver {

	public static final String EXTRA_ID_KEY = "sw_scjscd_ID";
	@Override
	public void onReceive(Context context, Intent intent) {

		if ("sw_scjscd_service_id".equals(intent.getStringExtra(EXTRA_ID_KEY))) {
			Intent downloadIntent = new Intent(context, DictService.class);
			// Must be set before stopService, because DictService.onDestroy checks this flag to
			// clear it and delete the partial APK.
			UserSettings.getInstance().setDownloading(true);
			context.stopService(downloadIntent);
		}
	}

}
