/*
 * Downloads one APK while showing its progress in a notification, then asks the user to install
 * it. onStartCommand reads the URL extra and calls startDownload, which posts the notification and
 * starts two threads. One thread runs ApkDownloader into a fixed cache path; the other polls its
 * progress and sends messages to progressHandler on the main thread. The handler updates the
 * notification and, at 100, hands the file to the market API's install confirmation, stopping the
 * service when that returns. The volatile downloading flag links these steps, and onDestroy or
 * onCancel tear down the download and remove the partial file.
 */
package cn.telleto.android.digitize.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import cn.telleto.android.digitize.sw_scjscd_10033.R;

import com.welderex.framework.api.WelderexAppMarketApi;
import com.welderex.framework.api.WelderexAppRequestApi;
import com.welderex.framework.repo.system.AppExternalLaunchResult;

import welderex.hub.ApkDownloader;
import welderex.hub.CacheCleaner;
import welderex.hub.DownloadCallback;
import welderex.hub.Logger;
import welderex.hub.StringUtils;
import welderex.hub.UserSettings;

import kotlin.Unit;

public class DictService extends Service implements DownloadCallback {

    /** log tag */
    private static final String TAG = "DictService";
	private static final int NOTIFICATION_ID = 0x11;

    private NotificationManager notificationManager = null;
    private Notification notification = null;

    private ApkDownloader downloader = null;
    /**
     * Written on the main thread and read by the monitor thread, hence volatile; clearing it ends
     * the monitor loop and makes progressHandler drop messages.
     */
    private volatile boolean downloading = false;

    public static final String EXTRA_APK_URL = "extra_apk_url";

    /**
     * Once true it stays true for this instance, so later start commands are ignored until the
     * service is recreated.
     */
    private boolean downloadFinished;

    private String apkPath = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        Logger.debug(TAG, "onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "onDestroy()");
        // Cleared first so the monitor loop and any queued progress messages stop updating the
        // notification cancelled below.
        downloading = false;
        UserSettings settings = UserSettings.getInstance();
        // The shared flag is raised by the cancel broadcast receiver; when it is set, the partial
        // APK is deleted and the flag is reset.
        if (settings.isDownloading()) {
            settings.setDownloading(false);
            CacheCleaner.deleteFile(apkPath);
        }

        if (downloader != null) {
            downloader.cancel();
            downloader = null;
        }

        notificationManager.cancel(NOTIFICATION_ID);

        notificationManager = null;
        notification = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Start commands during or after a download return NOT_STICKY without starting anything; a
        // null intent or no network stops the service.
        if (!downloading && !downloadFinished) {
            if (intent == null || !WelderexAppRequestApi.Companion.isNetworkAvailable(this)) {
                stopSelf();
                return Service.START_NOT_STICKY;
            }

            Logger.debug(TAG, "onStartCommand()");


            String apkUrl = intent.getStringExtra(EXTRA_APK_URL);

            if (!StringUtils.isEmpty(apkUrl)) {
                // The path is fixed, so every download uses the same file name in the APK cache
                // directory.
                apkPath = CacheCleaner.getApkDir() + "sw_scjscd.apk";
                startDownload(apkUrl);
            } else {
                stopSelf();
                return Service.START_NOT_STICKY;
            }

            return super.onStartCommand(intent, flags, startId);
        } else {
            return Service.START_NOT_STICKY;
        }

    }

    @Override
	public void onCancel() {
        CacheCleaner.deleteFile(apkPath);
        stopSelf();
    }

    @Override
	public void onFinish() {
    }

    private void startDownload(final String url) {
        Logger.debug(TAG, "downLoad_Dict()");
        downloading = true;

        notification = new Notification(R.drawable.app_icon_new, getString(R.string.notification_download_start),
                System.currentTimeMillis());
        notification.icon = R.drawable.app_icon_new;
        // FLAG_NO_CLEAR stops the user from swiping the progress notification away.
        notification.flags |= Notification.FLAG_NO_CLEAR;

        RemoteViews contentView = new RemoteViews(getApplication().getPackageName(), R.layout.dict_download_view);
        notification.contentView = contentView;
        // 修改自定义View中的显示内容
        contentView.setTextViewText(R.id.progressTextView, getString(R.string.download_progress_text, 0));
        // 在Notification上显示自定义的View
        notificationManager.notify(NOTIFICATION_ID, notification);

        downloader = new ApkDownloader();
        // Held in a final local so the monitor thread keeps polling the same downloader after
        // onDestroy sets the field to null.
        final ApkDownloader monitoredDownloader = downloader;

        // Download file
        new Thread(new Runnable() {
            public void run() {
		        // clean old apk files
		        CacheCleaner.deleteFile(apkPath);
                downloader.download(DictService.this, url, CacheCleaner.getApkDir(),
		                "sw_scjscd.apk");
            }
        }).start();

        // Monitor
        new Thread(new Runnable() {
            public void run() {
                int lastProgress = 0;
                int progress = 0;
                do {
                    progress = monitoredDownloader.getProgress();
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        Logger.error(TAG, e);
                    }

                    // A message is sent only when progress has grown by more than 2 since the last
                    // one sent, or has reached 100. From lastProgress 10, a reading of 12 is
                    // skipped and 13 is sent. The loop exits at 100 or when downloading is
                    // cleared.
                    if (lastProgress + 2 < progress || progress == 100) {// 减少发送消息次数
                        Message msg = new Message();
                        msg.what = 0;
                        msg.arg1 = progress;
                        progressHandler.sendMessage(msg);
                        lastProgress = progress;
                    }
                } while (progress < 100 && downloading);
            }
        }).start();
    }

	private final Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
	        if (!downloading) {
                return;
            }
	        if (msg.what == 0) {
                try {
                    notification.contentView.setTextViewText(R.id.progressTextView,
                            getString(R.string.download_progress_text, msg.arg1));
                    notificationManager.notify(NOTIFICATION_ID, notification);
                    // The download is marked done before installation, so repeated 100 messages
                    // are dropped by the check above; the service stops only in the install
                    // confirmation callback.
                    if (msg.arg1 == 100) {
                        downloading = false;
                        downloadFinished = true;
	                    WelderexAppMarketApi.Companion.installApkWithConfirmation(apkPath, (AppExternalLaunchResult result) -> {
		                    stopSelf();
		                    return Unit.INSTANCE;
	                    });
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
        }

    };
}
