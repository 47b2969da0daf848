/*
 * Adds loading of the word-library package to the base word screen. Each onResume posts
 * startCdbLoad through a Handler. startCdbLoad starts a CdbLoadThread only if none is in flight
 * and forwards the thread's callbacks to the subclass hooks. Success and failure clear the field,
 * so a later resume starts a new load.
 */
package cn.telleto.android.digitize.activity;

import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import cn.telleto.android.digitize.audio.DigitAudio;
import cn.telleto.android.digitize.sw_scjscd_10033.R;

import welderex.hub.CdbLoadThread;
import welderex.hub.Logger;

public abstract class BaseCdbActivity extends BaseWordActivity {

    private static final String logTag = "BaseCdbActivity";

    /**
     * Non-null while a load is in flight; it stops a second thread from starting.
     */
    private CdbLoadThread cdbLoadThread;

    @Override
    protected void onDestroy() {
        dismissLoading();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        postCdbLoad();
    }

    private void startCdbLoad() {
        // Repeated resumes during a load do nothing; only success and failure clear the field,
        // onCdbLoadFinished does not.
        if (this.cdbLoadThread == null) {

            Logger.debug(logTag, "加载词库包线程启动");
            this.cdbLoadThread = new CdbLoadThread();
            this.cdbLoadThread.setCallback(new CdbLoadThread.Callback() {
                @Override
                public void onCdbLoadSuccess() {
                    cdbLoadThread = null;
                    BaseCdbActivity.this.onCdbLoadSuccess();

                    cdbLoadThread = null;

                    Logger.debug(logTag, "加载词库包线程结束");
                }

                @Override
                public void onCdbLoadProgress() {
                    Logger.debug(logTag, "加载词库包线程正在努力做事...");
                    BaseCdbActivity.this.onCdbLoadProgress();
                }

                @Override
                public void onCdbLoadFailed() {
                    cdbLoadThread = null;
                    BaseCdbActivity.this.onCdbLoadFailed();
                    Logger.debug(logTag, "加载词库包线程异常");
                }

                @Override
                public void onCdbLoadFinished() {
                    BaseCdbActivity.this.onCdbLoadFinished();
                }
            });
            this.cdbLoadThread.start();

            Logger.debug(logTag, "cdbLoadThread start");
        }
    }

    private void showCdbErrorDialog() {
        final Dialog dialog = new Dialog(this, R.style.MyDialog);
        View view = View.inflate(this, R.layout.dialog_cdb_error, null);
        TextView contentText = view.findViewById(R.id.dialog_content_text);
        TextView titleText = view.findViewById(R.id.dialog_title_text);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        titleText.setText(R.string.cdb_load_error_title);
        contentText.setText(R.string.cdb_load_error_content);
        // The confirm button dismisses the non-cancelable dialog and then runs the subclass
        // failure hook.
        view.findViewById(R.id.sureBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                onCdbLoadFailed();
            }
        });
        dialog.show();
    }

    public abstract void onCdbLoadSuccess();

    // 词库包加载中，刷新音频授权状态
    public void onCdbLoadProgress() {
        // Copies the field to a local before the null check; the player is null after onDestroy.
        DigitAudio audio = audioPlayer;
        if (audio != null) {
            audio.setAuthorization(isAuthorization2());
        }
    }

    public abstract void onCdbLoadFailed();

    public abstract void onCdbLoadFinished();

    public void postCdbLoad() {
        // The no-argument Handler binds to the calling thread's looper, and a 0 ms delay still
        // runs startCdbLoad as a later message, after onResume finishes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startCdbLoad();
            }
        }, 0);
    }

}
