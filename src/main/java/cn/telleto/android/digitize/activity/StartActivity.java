/*
 * Runs the launch screen. It waits for the user to accept the policy terms, loads data off the
 * main thread and then opens the next screen. onCreate shows the policy dialog, and only its agree
 * callback starts prepareData. prepareData runs loadData on an io thread, then back on the main
 * thread runs runStartTasks and checkEducationalAuth. The `preparing` flag keeps the data load
 * from starting twice, and `launched` keeps more than one next screen from opening.
 * startMainActivity picks the guide or the main screen by comparing the stored launch count with a
 * threshold, then finishes this activity.
 */
package cn.telleto.android.digitize.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import butterknife.ButterKnife;

import cn.telleto.android.digitize.app.DigitizeApplication;
import cn.telleto.android.digitize.sw_scjscd_10033.R;

import com.welderex.framework.api.WelderexAppEnvApi;
import com.welderex.framework.api.WelderexAppLaunchApi;
import com.welderex.policy.api.WelderexUserPolicyApi;
import com.welderex.policy.listener.OnWelderexPolicyAuthListener;
import com.welderex.request.repo.AppRequestNativeApi;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import kotlin.Unit;

import welderex.hub.AppVersion;
import welderex.hub.Logger;
import welderex.hub.PolicyHelper;
import welderex.hub.ThemeInitializer;
import welderex.hub.UserSettings;

public class StartActivity extends BaseActivity {

    public static final String TAG = "StartActivity";
    private Disposable disposable;
    /**
     * Both are read in onCreate and compared in startMainActivity to decide whether the guide is
     * shown.
     */
    private int launchCount = 0;
    private int guideThreshold = 0;
    /**
     * Set when loading starts and cleared only in onError, so after a failure a later agreement
     * can start loading again.
     */
    private boolean preparing;
    /**
     * Set on the first successful start so repeated callbacks cannot open the next screen twice.
     */
    private boolean launched;

    private void prepareData() {
        if (preparing) {
            return;
        }
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Loading needs prior agreement to the protocol; without it the call does nothing.
        if (!WelderexAppEnvApi.Companion.isAgreeWelderexProtocol()) {
            return;
        }
        preparing = true;
        // loadData runs on the io scheduler and the observer runs on the main thread, where views
        // and activity starts are allowed.
        Completable.create(this::loadData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onComplete() {
                        // The activity may have finished while loading ran in the background.
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        Logger.d(TAG, "准备数据结束");
                        // Components and the theme are set up before checkEducationalAuth can
                        // start the next screen.
                        runStartTasks();
                        checkEducationalAuth();
                    }

                    @Override
                    public void onSubscribe(@NonNull Disposable p) {
                        // Kept so onDestroy can dispose a load that is still running.
                        disposable = p;
                        Logger.d(TAG, "开始准备数据");
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        preparing = false;
                    }
                });
    }

    private void loadData(CompletableEmitter nt1) throws Exception {
        PolicyHelper.init(this, true);
        DigitizeApplication.getInstance().loadInitialData();
        nt1.onComplete();
    }

    /**
     * Returns null because the Kotlin callback expects Unit; it hides the dialog shown in
     * checkEducationalAuth before starting the next screen.
     */
    private Unit startMainAfterAuth() {
        hideLoadingDialog();
        startMainActivity();
        return null;
    }

    private void runStartTasks() {
        Logger.d(TAG, "prepareStart");
        DigitizeApplication.getInstance().initComponents();
        DigitizeApplication.getInstance().initDeferredComponents();
        ThemeInitializer.apply(getApplicationContext(), UserSettings.getInstance().getThemeMode());
    }

    private void checkEducationalAuth() {
        // Only the educational free build goes through device authorisation; every other build
        // goes straight on.
        if (!WelderexAppEnvApi.Companion.isEducationalDevicesFreeApp()) {
            startMainActivity();
            return;
        }
        showLoadingDialog(getString(R.string.activating), false);

        WelderexAppLaunchApi.Companion.educationalDeviceAuth(this, () -> {
            startMainAfterAuth();
            return null;
        }, null);
    }

    private void startMainActivity() {
        if (launched) {
            return;
        }
        if (isFinishing() || isDestroyed()) {
            return;
        }
        launched = true;
        Logger.d(TAG, "startMainActivity");
        Logger.d(TAG, "startMainActivity getApkId" + AppRequestNativeApi.getApkId() + "startMainActivity getSoftId" + AppRequestNativeApi.getSoftId());
        Intent intent = new Intent();
        // 新手引导：非教育设备且启动次数未达阈值时显示
        if (!WelderexAppEnvApi.Companion.isEducationalDevices() && launchCount < guideThreshold) {
            // Example: with launchCount 2 and guideThreshold 3 the guide opens; with launchCount 3
            // the main screen opens.
            intent.putExtra("showImage", true);
            intent.setClass(StartActivity.this, UserGuidanceActivity.class);
        } else {
            // CLEAR_TOP removes activities above an existing MainActivity in the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("extra_for_home", true);
            intent.setClass(StartActivity.this, MainActivity.class);
        }
        startActivity(intent);
        // Finishing keeps the launch screen off the back stack.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start);
        ButterKnife.bind(StartActivity.this);
        this.launchCount = WelderexAppEnvApi.Companion.getAppLaunchCount();
        this.guideThreshold = AppVersion.getGuideLaunchLimit();
        // prepareData is started only from the agree callback, so nothing loads before the user
        // accepts.
        WelderexUserPolicyApi.Companion.showUserPolicyTermsConfirmDialog(this, String.valueOf(10033), null, new OnWelderexPolicyAuthListener() {
            @Override
            public void onAgreeProtocol(boolean cancelable) {
                prepareData();
            }

            @Override
            public boolean onRejectProtocol() {
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops a background load that is still in progress when the activity is destroyed.
        if (disposable != null) {
            disposable.dispose();
        }
        super.onDestroy();
    }

}
