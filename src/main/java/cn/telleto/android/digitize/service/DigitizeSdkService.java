/*
 * Stays alive while start commands keep arriving and stops itself after five minutes without one.
 * The first start creates a watchdog thread. Each later start only refreshes lastActiveTime, which
 * the thread checks every 500 ms.
 */
package cn.telleto.android.digitize.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import welderex.hub.Logger;

/**
 * 空闲超时后自动停止的服务
 */
public class DigitizeSdkService extends Service {
    /** log tag */
    private static final String TAG = DigitizeSdkService.class.getSimpleName();

    private static final long IDLE_TIMEOUT_MS = 300 * 1000L; // 5分钟

    /**
     * Volatile because the main thread writes it and the watchdog thread reads it.
     */
    private volatile long lastActiveTime = 0L;
    private Thread worker = null;

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "onDestroy()");

        if (worker != null) {
            // Interrupting the sleeping watchdog makes it leave its loop without calling stopSelf.
            worker.interrupt();
        }
        worker = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug(TAG, "onStartCommand()");

        startWatchdog();

        return Service.START_NOT_STICKY;
    }

    private void startWatchdog() {
        if (worker == null) {
            worker = new Thread() {
                public void run() {
                    while (true) {
                        // This is time since the last start command. Example: started at time T
                        // with no further starts, the check at T+300000 ms reaches the timeout and
                        // stops the service.
                        long run = System.currentTimeMillis() - lastActiveTime;
                        Logger.debug(TAG, "内部线程已运行时间：" + run + "ms");

                        if (run >= IDLE_TIMEOUT_MS) {
                            stopSelf();
                            break;
                        } else {
                            try {
                                sleep(500);
                            } catch (InterruptedException e) {
                                break;
                            }
                        }
                    }
                }

            };
            // Set before the thread starts so the first check does not see the initial 0 and stop
            // at once.
            lastActiveTime = System.currentTimeMillis();
            worker.start();
        } else {
            lastActiveTime = System.currentTimeMillis();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
