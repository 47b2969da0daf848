/*
 * Base for the app's screens: it holds the logged-in account fields, an audio and image loader and
 * a sync helper, and it offers shared helpers for loading dialogs, a share sheet, the soft
 * keyboard and intents that open the question, word-detail, upgrade and purchase screens. onCreate
 * builds the DigitAudio and DigitSync objects and fills uid, auth and loggedIn through
 * refreshAccount. onResume then gives the audio player its authorization and this activity as its
 * listener, and registers the activity in ActivityRegistry, which onDestroy undoes. Sync starts in
 * syncData and reports back through the OnSyncListener callbacks, which show and dismiss the
 * loading dialog. Each share button requires login and routes to one channel method, and every
 * such method closes the share dialog first.
 */
package cn.telleto.android.digitize.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import cn.telleto.android.digitize.app.DigitizeApplication;
import cn.telleto.android.digitize.audio.DigitAudio;
import cn.telleto.android.digitize.fragment.MainV5Fragment;
import cn.telleto.android.digitize.memo.DigitSync;
import cn.telleto.android.digitize.sw_scjscd_10033.R;
import cn.telleto.android.digitize.view.BlackLoadingDialog;
import cn.telleto.android.digitize.view.FontImageView;
import cn.telleto.android.digitize.view.LoadingDialog;

import com.welderex.framework.api.WelderexAppAccountApi;
import com.welderex.framework.api.WelderexAppAuthApi;
import com.welderex.framework.api.WelderexAppEnvApi;
import com.welderex.framework.api.WelderexAppFileApi;
import com.welderex.framework.api.WelderexAppRequestApi;
import com.welderex.framework.api.WelderexAppShareApi;
import com.welderex.framework.base.AppBaseActivity;
import com.welderex.framework.repo.db.pojo.AppAccountInfo;
import com.welderex.log.api.WelderexLogApi;

import welderex.hub.ActivityRegistry;
import welderex.hub.AppDialogManager;
import welderex.hub.DownloadManager2;
import welderex.hub.ExternalAppLauncher2;
import welderex.hub.Logger;
import welderex.hub.ResUtil;
import welderex.hub.ShareUtil;
import welderex.hub.StringUtils;
import welderex.hub.UpgradePageLauncher;
import welderex.hub.UserSettings;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseActivity extends AppBaseActivity implements DigitAudio.OnAudioPlayListener, DigitSync.OnSyncListener {

    /**
     * Static, so it is shared by every activity: each onCreate overwrites it with that subclass's
     * simple name, and log lines that read it report the most recently created activity.
     */
    public static String activityName = "BaseActivity";
    /**
     * Set to this in onCreate; the share dialog's click listeners pass it to the login prompt.
     */
    public BaseActivity activity;

    protected AppAccountInfo accountInfo;
    /**
     * uid and auth stay null until refreshAccount runs with a network. After that, uid is "0" and
     * auth is empty when no account is found, and syncData treats "0" as logged out.
     */
    protected String uid = null;
    protected String auth = null;
    protected boolean loggedIn = false;
    /**
     * True between onResume and onPause.
     */
    public Boolean resumed = false;

    protected DigitAudio audioPlayer;
    protected DigitSync digitSync;

    /**
     * Selects the alternate upgrade page in openUpgradePage; onCreate resets it to false, so a
     * subclass must set it after super.onCreate.
     */
    protected boolean useAltLayout = false;

    private Dialog shareDialog = null;
    private LoadingDialog loadingDialog;
    private BlackLoadingDialog blackLoadingDialog;
    private AlertDialog permissionDialog;

    /**
     * Shares a web page on the "qq" channel with the app name, share URL, recommendation text and
     * an image from getSharePicture(true), which returns the remote image when QQ is not
     * installed.
     */
    private void shareQq() {
        dismissShareDialog();
        String appName = getAppName();
        String recommendText = getRecommendText();
        String sharePic = getSharePicture(true);
        String shareUrl = getShareUrl();
        WelderexAppShareApi.Companion.shareWebPage(
                "qq",
                this,
                appName,
                shareUrl,
                recommendText,
                sharePic
        );
    }

    /**
     * Same payload as shareQq, under the "qq_zone" channel key.
     */
    private void shareQzone() {
        dismissShareDialog();
        String appName = getAppName();
        String recommendText = getRecommendText();
        String sharePic = getSharePicture(true);
        String shareUrl = getShareUrl();
        WelderexAppShareApi.Companion.shareWebPage(
                "qq_zone",
                this,
                appName,
                shareUrl,
                recommendText,
                sharePic
        );
    }

    /**
     * Stops when the recommendation text is empty; otherwise shares with the app_name string
     * resource as the title and an empty image path.
     */
    private void shareSinaWeibo() {
        dismissShareDialog();
        String recommendText = getRecommendText();
        String sharePic = getSharePicture(false);
        String shareUrl = getShareUrl();
        if (TextUtils.isEmpty(recommendText)) {
            return;
        }

        WelderexAppShareApi.Companion.shareWebPage(
                "sina_weibo",
                this,
                getString(R.string.app_name),
                shareUrl,
                recommendText,
                ""
        );
    }

    /**
     * Shares plain text made of the app name, a newline and the recommendation text, only when
     * both the app name and the share URL are non-empty; the URL itself is not part of the text.
     */
    private void shareText() {
        dismissShareDialog();
        String appName = getAppName();
        String recommendText = getRecommendText();
        String shareUrl = getShareUrl();
        if (!TextUtils.isEmpty(appName) && !TextUtils.isEmpty(shareUrl)) {
            ShareUtil.shareText(this, appName + "\n" + recommendText);
        }
    }

    /**
     * The WeChat channels pass getSharePicture(false), so the image is the local share_picture.png
     * when it exists, else null.
     */
    private void shareWechatFriends() {
        dismissShareDialog();
        String shareUrl = getShareUrl();
        String appName = getAppName();
        String recommendText = getRecommendText();
        String sharePic = getSharePicture(false);

        WelderexAppShareApi.Companion.shareWebPage(
                "wechat_friends",
                this,
                appName,
                shareUrl,
                recommendText,
                sharePic);
    }

    /**
     * Same payload as shareWechatFriends, under the "wechat_moments" key.
     */
    private void shareWechatMoments() {
        dismissShareDialog();
        String shareUrl = getShareUrl();
        String appName = getAppName();
        String recommendText = getRecommendText();
        String sharePic = getSharePicture(false);
        WelderexAppShareApi.Companion.shareWebPage(
                "wechat_moments",
                this,
                appName,
                shareUrl,
                recommendText,
                sharePic
                );
    }

    /**
     * Clears the field only when the dialog was showing; a dialog that was created but is hidden
     * is kept and reused by showBlackLoading.
     */
    public void dismissBlackLoading() {
        if (blackLoadingDialog != null && blackLoadingDialog.isShowing()) {
            blackLoadingDialog.dismissDialog();
            blackLoadingDialog = null;
        }
    }

    /**
     * Always nulls the field, even when the dialog was hidden, so the next showLoading builds a
     * new dialog.
     */
    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismissDialog();
        }
        loadingDialog = null;
    }

    /**
     * Without a network it returns at once and leaves accountInfo, uid, auth and loggedIn as they
     * were. Otherwise it resets uid to "0" and auth to "", copies both from the account when one
     * exists, and reads the login flag separately from the account API.
     */
    public void refreshAccount() {
        if (! WelderexAppRequestApi.Companion.isNetworkAvailable(this)) {
            return;
        }
        accountInfo = WelderexAppAccountApi.Companion.getLoginUserInfo();
        uid = "0";
        auth = "";
        if (accountInfo != null) {
            uid = accountInfo.getUid();
            auth = accountInfo.getAuth();
        }
        loggedIn = WelderexAppAccountApi.Companion.isLogin();
    }

    /**
     * Reads the logged-in account off the main thread, then reports on the main thread whether
     * one was found. The fields are left to refreshAccount.
     */
    protected void loadAccountInfo(final Function1<? super Boolean, Unit> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean found = WelderexAppAccountApi.Companion.getLoginUserInfo() != null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the callback when the activity is finishing or destroyed by the
                        // time the background read returns.
                        if (!isFinishing() && !isDestroyed()) {
                            callback.invoke(found);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Returns false offline without asking the auth API; online it checks the app grant, with
     * false as the second argument, and logs the result.
     */
    public boolean isAuthorization2() {
        if (!WelderexAppRequestApi.Companion.isNetworkAvailable(this)) {
            return false;
        }
        boolean authorize = WelderexAppAuthApi.Companion.isAuthorize(WelderexAppEnvApi.Companion.getAppGrant(), false);
        WelderexLogApi.INSTANCE.dLog(activityName + "->isAuthorization() authorization=" + authorize);
        return authorize;
    }

    // 系统内打开问答
    public void openQuestion(String content, String lessonKey, String lessonName, String id) {
        // Builds the QuestionActivity intent with text, title and id, then picks the answer type
        // from two parallel string-array resources, click_key and click_type, which are looked up
        // by name.
        Intent question = new Intent();
        question.putExtra(MainV5Fragment.EXTRA_TEXT, content);
        question.putExtra(MainV5Fragment.EXTRA_TITLE, lessonName);
        question.putExtra(MainV5Fragment.EXTRA_ID, id);

        String q_type;
        int clickTypeRes = ResUtil.getResourceId("click_type");
        int clickKeyRes = ResUtil.getResourceId("click_key");
        // Both resources must exist (ids above 0), otherwise the type defaults to 2. The arrays
        // are read in parallel, so type_list must be at least as long as key_list.
        if (clickTypeRes > 0 && clickKeyRes > 0) {
            String[] type_list = DigitizeApplication.getInstance().getResources().getStringArray(clickTypeRes);
            String[] key_list = DigitizeApplication.getInstance().getResources().getStringArray(clickKeyRes);
            for (int i=0; i<key_list.length; i++) {
                if (key_list[i].equals(lessonKey)) {
                    q_type = type_list[i];
                    // "1" maps to EXTRA_TYPE 3, and "2" or any unknown value maps to 2. "6" sets
                    // answer_html_type 6 and no EXTRA_TYPE. For example, lessonKey equal to
                    // key_list[4] with type_list[4] = "1" yields EXTRA_TYPE 3. If lessonKey
                    // matches no key, no type extra is added at all.
                    if (q_type.equals("1")) {
                        question.putExtra(MainV5Fragment.EXTRA_TYPE, 3);
                    } else if (q_type.equals("2")) {
                        question.putExtra(MainV5Fragment.EXTRA_TYPE, 2);
                    } else if(q_type.equals("6")){
                        question.putExtra("answer_html_type", 6);
                    } else {
                        question.putExtra(MainV5Fragment.EXTRA_TYPE, 2);
                    }
                    // Stops at the first matching key, so a duplicate key later in the array is
                    // ignored.
                    break;
                }
            }
        } else {
            question.putExtra(MainV5Fragment.EXTRA_TYPE, 2);
        }

        question.setClass(this, QuestionActivity.class);
        startActivity(question);
    }
    /**
     * Same type lookup as openQuestion, plus an answer_postion extra holding the position to open.
     */
    public void openQuestionAtPosition(String content, String lessonKey, String lessonName, String id,int answer_postion) {
        Intent question = new Intent();
        question.putExtra(MainV5Fragment.EXTRA_TEXT, content);
        question.putExtra(MainV5Fragment.EXTRA_TITLE, lessonName);
        question.putExtra(MainV5Fragment.EXTRA_ID, id);
        question.putExtra("answer_postion",answer_postion);

        String q_type;
        int clickTypeRes = ResUtil.getResourceId("click_type");
        int clickKeyRes = ResUtil.getResourceId("click_key");
        if (clickTypeRes > 0 && clickKeyRes > 0) {
            String[] type_list = DigitizeApplication.getInstance().getResources().getStringArray(clickTypeRes);
            String[] key_list = DigitizeApplication.getInstance().getResources().getStringArray(clickKeyRes);
            for (int i=0; i<key_list.length; i++) {
                if (key_list[i].equals(lessonKey)) {
                    q_type = type_list[i];
                    if (q_type.equals("1")) {
                        question.putExtra(MainV5Fragment.EXTRA_TYPE, 3);
                    } else if (q_type.equals("2")) {
                        question.putExtra(MainV5Fragment.EXTRA_TYPE, 2);
                    } else if(q_type.equals("6")){
                        question.putExtra("answer_html_type", 6);
                    } else {
                        question.putExtra(MainV5Fragment.EXTRA_TYPE, 2);
                    }
                    break;
                }
            }
        } else {
            question.putExtra(MainV5Fragment.EXTRA_TYPE, 2);
        }

        question.setClass(this, QuestionActivity.class);
        startActivity(question);
    }

    // 系统内打开关联课
    public void openWordDetailWithLesson(String wdc_lessonName, String lessonKey) {
        // Opens WordDetailActivity in single-word mode (extra_mode false), searching for the
        // lesson name under lessonKey.
        Intent wdc = new Intent();
        wdc.putExtra("extra_mode", false);
        wdc.putExtra("extra_search_text", wdc_lessonName);
        wdc.putExtra("extra_show_search_title", false);
        wdc.putExtra("extra_quick_search", false);
        wdc.putExtra("extra_lesson_key", lessonKey);
        // The foot flag is added only when the name and key are equal and non-empty; otherwise the
        // extra is absent. openWordDetailByKey passes a null name, so it never sets the flag.
        if (!StringUtils.isEmpty(wdc_lessonName) && wdc_lessonName.equals(lessonKey)) {
            wdc.putExtra("extra_show_foot", false);
        }
        wdc.setClass(this, WordDetailActivity.class);
        this.startActivity(wdc);
    }
    /**
     * Sets every display flag explicitly, unlike openWordDetailWithLesson.
     */
    public void openWordDetailWithOptions(String word, boolean showSearchTitle, boolean quickSearch, boolean showFoot) {
        Intent wdc = new Intent();
        wdc.putExtra("extra_mode", false);
        wdc.putExtra("extra_search_text", word);
        wdc.putExtra("extra_show_search_title", showSearchTitle);
        wdc.putExtra("extra_quick_search", quickSearch);
        wdc.putExtra("extra_show_foot", showFoot);
        wdc.setClass(this, WordDetailActivity.class);
        startActivity(wdc);
    }
    /**
     * List mode: extra_mode is true, and the index, title and pageable flag are packed into a
     * nested Bundle under extra_bundle rather than sent as top-level extras.
     */
    public void openWordList(int index, String lessonName, boolean pageable) {
        Intent wdc = new Intent();
        wdc.putExtra("extra_mode", true);
        Bundle bundle = new Bundle();
        bundle.putInt("extra_index", index);
        bundle.putString("extra_title", lessonName);
        bundle.putBoolean("extra_pageable", pageable);
        wdc.putExtra("extra_bundle", bundle);
        wdc.setClass(this, WordDetailActivity.class);
        this.startActivity(wdc);
    }

    @Override
    public void OnSyncFailed(String outMsg) {
        // Closes the loading dialog opened by onSyncStart and shows the sync helper's message;
        // unlike onSyncSuccess, it does not call onSyncFinished.
        dismissLoading();
        AppDialogManager.getInstance().showToastText(getApplicationContext(), outMsg, 1000);
    }

    /**
     * Passes the uwid as extra_auto_uwid, hides the foot, and uses lessonName for both the search
     * text and the lesson key.
     */
    public void openWordDetailAutoUwid(String uwid, String lessonName) {
        Intent wdc = new Intent();
        wdc.putExtra("extra_mode", false);
        wdc.putExtra("extra_auto_uwid", uwid);
        wdc.putExtra("extra_search_text", lessonName);
        wdc.putExtra("extra_show_search_title", false);
        wdc.putExtra("extra_quick_search", false);
        wdc.putExtra("extra_show_foot", false);
        wdc.putExtra("extra_lesson_key", lessonName);
        wdc.setClass(this, WordDetailActivity.class);
        this.startActivity(wdc);
    }

    /**
     * Lesson mode: extra_search_text receives lessonKey and extra_lesson_key receives lessonName,
     * the reverse of how openWordDetailWithLesson fills them.
     */
    public void openLessonDetail(String lessonKey, String lessonName) {
        Intent wdc = new Intent();
        wdc.putExtra("extra_mode", false);
        wdc.putExtra("extra_lesson_mode", true);
        wdc.putExtra("extra_search_text", lessonKey);
        wdc.putExtra("extra_show_search_title", false);
        wdc.putExtra("extra_quick_search", false);
        wdc.putExtra("extra_lesson_key", lessonName);
        wdc.setClass(this, WordDetailActivity.class);
        this.startActivity(wdc);
    }

    /**
     * Passes the cached loggedIn flag, which is only as fresh as the last refreshAccount; source
     * identifies the caller, for example 2 from onAudioUnauthorized.
     */
    public void openUpgradePage(int source) {
        if (useAltLayout) {
            UpgradePageLauncher.launchAlt(this, loggedIn, source);
        } else {
            UpgradePageLauncher.launch(this, loggedIn, source);
        }
    }

    /**
     * Null-safe; placing the selection at the text length puts the cursor after the last
     * character.
     */
    public void moveCursorToEnd(EditText editText) {
        if (editText == null) return;
        Editable editable = editText.getText();
        if (editable == null) return;
        editText.setSelection(editable.length());
    }

    /**
     * A new Timer per call waits 300 ms, then cancels itself and runs the work on the main thread.
     * It targets whatever view holds focus at that moment.
     */
    public void showKeyboardDelayed() {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling inside the task ends the Timer's background thread after this single
                // run. The UI work is posted to the main thread because Timer tasks run off it.
                timer.cancel();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (null != imm) {
                            View view = getCurrentFocus();
                            if (null != view) {
                                // SHOW_FORCED keeps the keyboard open until it is hidden
                                // explicitly.
                                imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
                            }
                        }
                    }
                });
            }
        }, 300);
    }

    // 显示分享弹窗
    public void showShareDialog() {
        // Each call builds a new dialog and replaces the field, so dismissShareDialog only closes
        // the one stored last.
        shareDialog = new Dialog(this, R.style.MyDialog);
        View view = View.inflate(this, R.layout.dialog_share, null);

        ImageView shareCloseBtn = view.findViewById(R.id.shareCloseBtn);
        shareCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDialog.dismiss();
            }
        });

        view.findViewById(R.id.share_by_weixin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each share button checks login live against the account API rather than the
                // cached loggedIn field. Without a login, the login prompt opens and the share
                // dialog stays open.
                if (!WelderexAppAccountApi.Companion.isLogin()) {
                    AppDialogManager.getInstance().showLoginRequired(activity);
                    return;
                }

                shareWechatFriends();
            }
        });

        view.findViewById(R.id.share_by_friends).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!WelderexAppAccountApi.Companion.isLogin()) {
                    AppDialogManager.getInstance().showLoginRequired(activity);
                    return;
                }

                shareWechatMoments();
            }
        });

        // 移除新浪相关的了
        view.findViewById(R.id.share_by_sina).setVisibility(View.GONE);

        view.findViewById(R.id.share_by_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!WelderexAppAccountApi.Companion.isLogin()) {
                    AppDialogManager.getInstance().showLoginRequired(activity);
                    return;
                }

                shareQq();
            }
        });

        view.findViewById(R.id.share_by_qzone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!WelderexAppAccountApi.Companion.isLogin()) {
                    AppDialogManager.getInstance().showLoginRequired(activity);
                    return;
                }

                shareQzone();
            }
        });

        view.findViewById(R.id.share_by_sms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Tapping outside closes the dialog without nulling shareDialog.
        shareDialog.setCanceledOnTouchOutside(true);
        shareDialog.setContentView(view);
        shareDialog.show();
    }

    // 显示加载黑框子
    public void showBlackLoading(String msg) {
        // Reuses an existing dialog, so msg takes effect only when the dialog is first created.
        if (blackLoadingDialog == null) {
            blackLoadingDialog = new BlackLoadingDialog(this, R.style.MyDialog, true, msg);
        }
        blackLoadingDialog.showDialog();
    }

    public void hideInputMethod(View paramEditText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // paramEditText must be non-null because its window token is read; HIDE_NOT_ALWAYS leaves
        // open a keyboard that was forced open, such as the one from showKeyboardDelayed.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(paramEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void openProductTrade() {
        Intent activityIntent = new Intent();
        activityIntent.setClass(this, ProductTradeActivity.class);
        this.startActivity(activityIntent);
    }

    @Override
    public void onAudioUnauthorized() {
        // An audio request refused for lack of authorization sends the user to the upgrade page
        // with source 2.
        openUpgradePage(2);
    }

    /**
     * 是否已登录
     */
    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * 加载提示是否显示
     * @return true = 显示
     */
    public boolean isBlackLoadingShowing() {
        return blackLoadingDialog != null && blackLoadingDialog.isShowing();
    }

    /**
     * 加载提示是否显示
     * @return true = 显示
     */
    public boolean isLoadingShowing() {
        return loadingDialog != null && loadingDialog.isShowing();
    }

    /**
     * 打开词详情
     * @param key 词
     */
    public void openWordDetailByKey(String key) {
        openWordDetailWithLesson(null, key);
    }

    /**
     * @param key 词
     */
    public void openWordDetailNoBar(String key, boolean quickSearch) {
        openWordDetailDefault(key, false, quickSearch);
    }

    /**
     * @param key 词
     */
    public void openWordDetailDefault(String key, boolean showBar, boolean quickSearch) {
        // The foot flag comes from DownloadManager2.isShowFoot() at call time.
        openWordDetailWithOptions(key, showBar, quickSearch, DownloadManager2.isShowFoot());
    }

    /**
     * 播放音频
     * @param icon 发音按钮
     * @param audio 音频URL
     */
    public void playSound(FontImageView icon, String audio) {
        // audioPlayer is null after onDestroy, so these media helpers must run only while the
        // activity is alive.
        audioPlayer.playSound(icon, audio);
    }

    public void loadImage(String url) {
        audioPlayer.load(url).into();
    }

    public void loadImageInto(String url, FontImageView imageView) {
        audioPlayer.load(url).into(imageView);
    }

    public void loadWordMedia(String imgUrl, String key, String mediaType, String audioEnglish, String audioAmerica, String audioAll) {
        // Delegates with a null target view.
        loadWordMediaInto(imgUrl, key, mediaType, audioEnglish, audioAmerica, audioAll, null);
    }

    public void loadWordMediaInto(String imgUrl, String key, String mediaType, String audioEnglish, String audioAmerica, String audioAll, FontImageView imageView) {
        audioPlayer.load(imgUrl, key, mediaType, audioEnglish, audioAmerica, audioAll).into(imageView);
    }

    /**
     * 同步数据结束回调，子类可实现
     */
    public void onSyncFinished() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;
        activityName = getClass().getSimpleName();
        useAltLayout = false;

        // The two lookup counters are logged only when a network is available.
        if (WelderexAppRequestApi.Companion.isNetworkAvailable(this)) {
            Logger.info("TAG", "有效期内查词次数:" + UserSettings.getInstance().getInDateWordCount());
            Logger.info("TAG", "有效期外查词次数:" + UserSettings.getInstance().getOutDateWordCount());
        }

        // Both helpers are created here, before refreshAccount and before onResume, which
        // dereferences audioPlayer without a null check.
        audioPlayer = new DigitAudio(this);
        digitSync = new DigitSync(this);

        refreshAccount();
    }

    @Override
    protected void onDestroy() {

        // Unregisters under the same local class name that onResume registers, so the registry
        // entry lasts from resume to destroy.
        ActivityRegistry.getInstance().unregister(getLocalClassName());

        dismissLoading();
        audioPlayer = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        resumed = false;

        if (audioPlayer != null) {
            // The player is released but kept, so onResume can configure it again.
            audioPlayer.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Authorization is recomputed on every resume and is false while offline.
        audioPlayer.setAuthorization(isAuthorization2());
        audioPlayer.setOnAudioPlayListener(this);

        ActivityRegistry.getInstance().register(getLocalClassName(), this);
        resumed = true;
    }

    private void clearLogCache() {
        ActivityRegistry.getInstance().clear();
    }

    private long startTime = 0;

    @Override
    protected void onStart() {
        super.onStart();
        WelderexLogApi.INSTANCE.nLog("进入:" + activityName);
        // Start stamp for the dwell time, in milliseconds, that onStop logs.
        startTime = System.currentTimeMillis();
    }

    @Override
    protected void onStop() {
        super.onStop();
        long endTime = System.currentTimeMillis() - startTime;
        // Uses this class's own name because the static activityName may already hold another
        // activity's name. For example, started at 1000 and stopped at 6500, it logs 5500.
        WelderexLogApi.INSTANCE.nLog("退出:" + getClass().getSimpleName() + " 停留:" + endTime);
    }

    @Override
    public void onSyncSuccess(String outMsg) {
        // Closes the loading dialog, toasts the message with the duration argument 1000, and then
        // lets subclasses react through onSyncFinished.
        dismissLoading();
        AppDialogManager.getInstance().showToastText(getApplicationContext(), outMsg, 1000);
        onSyncFinished();
    }

    public AlertDialog getPermissionDialog(DialogInterface.OnDismissListener listener) {
        // The dialog is created once and cached. The positive button and the message are reset on
        // every call, and a null listener keeps whatever dismiss listener was set before.
        if (permissionDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.permission_ask_title);
            permissionDialog = builder.create();
        }
        permissionDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.permission_ask_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent localIntent = new Intent();
                // The positive button opens this app's system details screen, addressed by a
                // package: URI.
                localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                localIntent.setData(Uri.parse("package:" + getPackageName()));
                ExternalAppLauncher2.launch(BaseActivity.this, localIntent);
            }
        });
        permissionDialog.setMessage(getString(R.string.permission_ask_message));
        if (listener != null) {
            permissionDialog.setOnDismissListener(listener);
        }
        return permissionDialog;
    }

    public void showInputMethod(View editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is a softer request than the SHOW_FORCED used by showKeyboardDelayed, and
        // the view needs to hold focus for the keyboard to appear.
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * With checkQQ set and QQ not installed, this returns the remote image URL. Otherwise it
     * returns the local share_picture.png in the app's files directory if it exists, else null.
     */
    public String getSharePicture(boolean checkQQ) {
        String shareIcon = null;
        if (checkQQ && !WelderexAppShareApi.Companion.isQQInstalled()) {
            shareIcon = "https://cdn.assets.example/images/share_pic.png";
        } else if (WelderexAppFileApi.Companion.isFileExist(WelderexAppFileApi.Companion.getFileStoragePath("") + "share_picture.png")) {
            shareIcon = WelderexAppFileApi.Companion.getFileStoragePath("") + "share_picture.png";
        }
        return shareIcon;
    }

    // 加载框子
    public void showLoading(String msg)
    {
        // dismissLoading always nulls the field, so the null check below always passes and each
        // call builds a new, non-cancelable dialog showing the given msg.
        dismissLoading();
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this, R.style.MyDialog, msg);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.showDialog();
    }

    public void showLoadingRes(int res)
    {
        showLoading(getString(res));
    }

    public void syncData(DigitSync.SyncType type) {
        // A null, empty or "0" uid counts as logged out. Logged-out users see the login tip,
        // except on educational devices, where nothing happens.
        if (!StringUtils.isEmpty(uid) && !"0".equals(uid)) {
            if (digitSync != null) {
                digitSync.setSyncType(type);
                // Registering this activity routes onSyncStart, onSyncSuccess and OnSyncFailed
                // back here, and those callbacks show and dismiss the loading dialog.
                digitSync.setSyncListener(this);
                digitSync.startSync(uid, auth);
            }
        } else if (!WelderexAppEnvApi.Companion.isEducationalDevices()){
            DigitizeApplication.getInstance().showLoginTip(this, getString(R.string.login_sync_plan_tip));
        }
    }

    @Override
    public void onSyncStart() {
        // The loading text is a string resource id supplied by the sync helper.
        showLoadingRes(digitSync.getLoadingText());
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (null != imm) {
            // Acts only on the focused view; with no focus, nothing is hidden.
            View view = getCurrentFocus();
            if (null != view) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    public void dismissShareDialog() {
        // Closes and forgets the dialog only if it is showing; every share method calls this
        // first.
        if (shareDialog != null && shareDialog.isShowing()) {
            shareDialog.dismiss();
            shareDialog = null;
        }
    }


    @Override
    public void initData() {
    }

    @Override
    public int getLayoutId() {
        // 0 is the default layout id, and the hooks around it are empty defaults.
        return 0;
    }

    @Override
    public void initView() {
    }

    /**
     * 获取用户登录的auth
     */
    public String getAuth() {
        return auth;
    }

    public DigitAudio getAudioPlayer() {
        return audioPlayer;
    }

    public String getRecommendText() {
        // The share texts come from string resources and the share URL is fixed; subclasses may
        // override any of these public getters.
        return getString(R.string.share_recomment_friend);
    }

    public String getAppName() {
        return getString(R.string.app_name);
    }

    public String getShareUrl() {
        return "https://share.example/d/10033/?f=share";
    }

    public String getUid() {
        return uid;
    }

    public AppAccountInfo getAccountInfo() {
        return accountInfo;
    }
}
