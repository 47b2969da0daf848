/*
 * Runs the app's home screen. onCreate picks one home fragment from the home type that
 * DownloadManager2 reports and attaches a sliding side menu with its own fragment. Once
 * authorized, it loads the account, syncs user data on a worker thread and starts background work.
 * The home fragment reports user actions through OnMainActionListener, and this class routes them
 * to voice search, camera lookup, the alphabetical index or a word-detail view. onResume refreshes
 * the menu and, while online and at most once per thirty minutes, re-authenticates. The back key
 * closes loading or the menu first, then runs a two-press exit that may show a rating prompt
 * instead.
 */
package cn.telleto.android.digitize.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.telleto.android.digitize.app.DigitizeApplication;
import cn.telleto.android.digitize.dictionary.LocalDictSearch;
import cn.telleto.android.digitize.enumeration.HomeButtonStatus;
import cn.telleto.android.digitize.fragment.BaseMainFragment;
import cn.telleto.android.digitize.fragment.MainDesignFragment;
import cn.telleto.android.digitize.fragment.MainV1Fragment;
import cn.telleto.android.digitize.fragment.MainV2Fragment;
import cn.telleto.android.digitize.fragment.MainV3Fragment;
import cn.telleto.android.digitize.fragment.MainV4Fragment;
import cn.telleto.android.digitize.fragment.MainV5Fragment;
import cn.telleto.android.digitize.fragment.MainV6Fragment;
import cn.telleto.android.digitize.fragment.MainV7Fragment;
import cn.telleto.android.digitize.fragment.SlidingMenuFragment;
import cn.telleto.android.digitize.service.DictService;
import cn.telleto.android.digitize.slidingmenu.SlidingMenu;
import cn.telleto.android.digitize.sw_scjscd_10033.R;

import com.welderex.account.api.WelderexAccountModuleApi;
import com.welderex.framework.api.WelderexAppAccountApi;
import com.welderex.framework.api.WelderexAppEnvApi;
import com.welderex.framework.api.WelderexAppPermissionApi;
import com.welderex.framework.api.WelderexAppRequestApi;
import com.welderex.framework.api.WelderexAppThreadApi;
import com.welderex.framework.repo.system.AppExternalLaunchResult;
import com.welderex.log.api.WelderexLogApi;

import welderex.hub.AppDialogManager;
import welderex.hub.AppLaunchHelper;
import welderex.hub.AuthorizationChecker;
import welderex.hub.DictConfig;
import welderex.hub.DownloadManager2;
import welderex.hub.ExternalAppLauncher2;
import welderex.hub.GuestDataDao;
import welderex.hub.Logger;
import welderex.hub.MarketRateHelper;
import welderex.hub.MemoDao;
import welderex.hub.NoteDao;
import welderex.hub.PromotionManager;
import welderex.hub.RecordDao;
import welderex.hub.ServiceUtils;
import welderex.hub.StringUtils;
import welderex.hub.UserSettings;
import welderex.hub.WordBookDao;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MainActivity extends BaseActivity implements BaseMainFragment.OnMainActionListener {
    private static final String TAG = "MainActivity";

    public static String ACTION_CHECK_ROLE_END = "action_check_role_end";

    /**
     * Boolean extra read in onNewIntent; when it is absent or false, the incoming intent is
     * forwarded to AccountManagerActivity instead of staying on the home screen.
     */
    public static final String EXTRA_FOR_HOME = "extra_for_home";
    /**
     * Boolean extra read in onNewIntent; when true, it shows the bind-account tip and skips the
     * EXTRA_FOR_HOME handling.
     */
    public static final String EXTRA_SHOW_BIND_DIALOG = "show_bind_dialog";
    /**
     * Request code that ties the speech recognizer launched in startVoiceSearch to its result in
     * onActivityResult.
     */
    private static final int REQUEST_VOICE = 1;

    /**
     * Created in initSlidingMenu during onCreate; setSlidingMenuIgnore and closeSlidingMenu use it
     * without a null check, so they assume onCreate has run.
     */
    public SlidingMenu slidingMenu = null;
    private BaseMainFragment mainFragment;
    private SlidingMenuFragment slidingMenuFragment;
    /**
     * Set by the first back press in clearLogCache and cleared by the delayed handler message,
     * onPause or onResume; a second press while it is true exits the app.
     */
    private boolean exitPending = false;

    private Dialog bindTipDialog;
    /**
     * Selects which home fragment createMainFragment builds; onCreate overwrites this default with
     * DownloadManager2.getHomeType() before the fragment is created.
     */
    private String homeType = "1";
    /**
     * Time of the last throttled refresh in onResume; starting at 0 makes the first online resume
     * pass the thirty-minute check.
     */
    private long lastResumeTime = 0L;

    /**
     * Turns the recognizer's candidate phrases into a pick list; choosing one runs searchWord on
     * that phrase, and an empty list only shows a toast.
     */
    private void handleVoiceResult(Intent intent) {
        ArrayList<String> resultList = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

        if (resultList.isEmpty()) {
            AppDialogManager.getInstance().showToast(this, R.string.home_novoice_data, 1000);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.home_voice);

            int itemCount = resultList.size();
            final String[] items = new String[itemCount];

            for (int i = 0; i < itemCount; i++) {
                items[i] = resultList.get(i);
            }

            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The index from the dialog is checked against the array bounds before use, so
                    // an out-of-range value only dismisses the dialog.
                    if (which >= 0 && which < items.length) {
                        String item = items[which];

                        MainActivity.this.searchWord(item);
                    }

                    dialog.dismiss();
                }
            });

            builder.create().show();
        }
    }

    // Clears the pending-exit flag once the double-back timeout has passed
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Only message code 0 is handled; clearLogCache posts it 2000 ms after the first back
            // press, closing the exit window.
            if (msg.what == 0) {
                exitPending = false;
            }
        }

    };

    @Override

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored, so dismissing the recognizer does nothing; only
        // REQUEST_VOICE is routed.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_VOICE:

                    handleVoiceResult(data);
                    break;
            }
        }
    }

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        // The home type must be read before createMainFragment is first called, because the
        // fragment is built once and cached from this value.
        homeType = DownloadManager2.getHomeType();

        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, createMainFragment()).commit();

        initSlidingMenu();

        // Without authorization, and outside the educational-devices free build, only the
        // authorization dialog is shown; account loading, sync and background services start only
        // in the else branch.
        if (!AuthorizationChecker.isAuthorized() && !WelderexAppEnvApi.Companion.isEducationalDevicesFreeApp()) {
            AppDialogManager.getInstance().showAuthorizationDialog(this);
        } else {
            DigitizeApplication.getInstance().onAuthorized();

            // The bind tip appears only for a non-free build that is not logged in and where
            // isAuthorization2() holds.
            if (!WelderexAppEnvApi.Companion.isEducationalDevicesFreeApp() && !WelderexAppAccountApi.Companion.isLogin()
                    && isAuthorization2()) {
                showBindAccountDialog();
            }

            // onAccountReady runs as the callback once loadAccountInfo finishes; it refreshes the
            // account, updates the menu and starts the data sync thread.
            loadAccountInfo(tr -> this.onAccountReady(tr));

            DigitizeApplication.getInstance().onMainCreated();
            DigitizeApplication.getInstance().startBackgroundServices();

            // onAppStart is handed to the framework thread executor rather than run inline in
            // onCreate.
            WelderexAppThreadApi.Companion.executeTask(() -> onAppStart());
        }
    }

    /**
     * Kotlin callbacks typed to return Unit are satisfied from Java by returning null; this one is
     * the do-nothing branch for a denied camera permission.
     */
    private static Unit emptyResult() {
        return null;
    }

    private Unit startCameraActivity() {
        Intent intent = new Intent();

        intent.setClass(this, CameraTessActivity.class);

        startActivity(intent);

        return null;
    }

    /**
     * The Boolean from loadAccountInfo is not inspected; syncUserData itself decides between the
     * logged-in and guest sync paths.
     */
    private Unit onAccountReady(Boolean truth) {
        refreshAccount();

        updateSlidingMenuFragment();

        new Thread(() -> syncUserData()).start();

        return null;
    }

    /**
     * Asks the system speech recognizer for free-form en-US input with a prompt; the result comes
     * back through onActivityResult under REQUEST_VOICE.
     */
    private void startVoiceSearch() {
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.home_start_voice));
            intent.putExtra(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES, "en-US");
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");

            // Both failure paths lead to the install dialog: a thrown ActivityNotFoundException,
            // or a FAILED result passed to onVoiceLaunchResult.
            ExternalAppLauncher2.launchForResult(this, intent, REQUEST_VOICE, (result) -> onVoiceLaunchResult(result));
        } catch (ActivityNotFoundException e) {
            showVoiceInstallDialog();
        }
    }

    private void onVoiceLaunchResult(AppExternalLaunchResult result) {
        if (result == AppExternalLaunchResult.FAILED) {
            showVoiceInstallDialog();
        }
    }

    /**
     * Each call creates a new dialog and stores it in bindTipDialog, so the field refers to the
     * latest one; both the got-it button and the close icon only dismiss it.
     */
    private void showBindAccountDialog() {
        bindTipDialog = new Dialog(this, R.style.MyDialog);
        View dialogView = View.inflate(this, R.layout.dialog_bind_account_tip, null);
        bindTipDialog.setContentView(dialogView);
        bindTipDialog.setCancelable(true);
        Button buttonGotIt = (Button) dialogView.findViewById(R.id.got_it);
        buttonGotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindTipDialog.dismiss();
            }
        });
        ImageView buttonClose = (ImageView) dialogView.findViewById(R.id.dialog_close);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindTipDialog.dismiss();
            }
        });
        bindTipDialog.show();
    }

    // Shows the new-version dialog; confirming hands the apk url to DictService for download
    private void showUpdateDialog(String version, final String apkUrl, List<String> updateContents) {
        // The update prompt is skipped while the side menu is open or while DictService is already
        // running, which avoids a second download.
        if (isSlidingMenuOpen()) {
            return;
        }

        if (ServiceUtils.isServiceRunning(this, "cn.telleto.android.digitize.service.DictService")) {
            return;
        }

        try {
            StringBuffer buffer = new StringBuffer();
            buffer.append(getString(R.string.update_find_new_version));
            buffer.append(version);
            buffer.append("<br>");

            // Release notes are numbered from 1; for example ["a", "b"] appends "1:a<br>2:b<br>"
            // after the version line.
            if (updateContents != null && updateContents.size() > 0) {
                buffer.append(getString(R.string.update_content));
                buffer.append("<br>");

                for (int i = 0; i < updateContents.size(); i++) {
                    buffer.append((i + 1) + ":");
                    buffer.append(updateContents.get(i));
                    buffer.append("<br>");
                }
            }

            String content = StringUtils.formatHtml(buffer.append("<br>")
                    .append(getString(R.string.update_tip01))
                    .append("<a href='https://m.vendor.example'>https://m.vendor.example</a>").append("<br>")
                    .append(getString(R.string.update_tip02)).toString());

            final Dialog updateDialog = new Dialog(this, R.style.MyDialog);
            View dialogView = View.inflate(this, R.layout.update_dialog, null);
            TextView contentText = (TextView) dialogView.findViewById(R.id.update_dialog_content_text);
            contentText.setGravity(Gravity.LEFT);
            // The text is HTML and LinkMovementMethod makes its anchor tappable inside the dialog.
            contentText.setText(Html.fromHtml(content));
            contentText.setMovementMethod(LinkMovementMethod.getInstance());

            Button buttonSure = (Button) dialogView.findViewById(R.id.update_dialog_sure);
            buttonSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The download runs in DictService, with the apk URL passed under the
                    // "extra_apk_url" key.
                    Intent intent = new Intent(getApplicationContext(), DictService.class);
                    intent.putExtra("extra_apk_url", apkUrl);
                    startService(intent);
                    updateDialog.dismiss();
                }
            });

            Button buttonCancel = (Button) dialogView.findViewById(R.id.update_dialog_cancel);
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateDialog.dismiss();
                }
            });

            updateDialog.setContentView(dialogView);
            updateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });
            updateDialog.show();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    private void searchWord(String word) {
        openWordDetailNoBar(word, false);
    }

    /**
     * Passes the Boolean straight to the current home fragment; mainFragment must already have
     * been created in onCreate.
     */
    public void onEvent(Boolean isTure) {
        this.mainFragment.onEvent(isTure);
    }

    @Override

    public void onHomeButtonClick(HomeButtonStatus status) {
        switch (status) {
            case VOICE:
                startVoiceSearch();

                break;
            case CAMERA:
                // Request code 1003 identifies the camera permission request; when it is granted
                // startCameraActivity opens CameraTessActivity, and when it is denied emptyResult
                // does nothing.
                WelderexAppPermissionApi.Companion.doSomethingWithCheckPermissionInActivity(
                        this,
                        Manifest.permission.CAMERA,
                        1003,
                        () -> startCameraActivity(),
                        () -> emptyResult()
                );


                break;
            case INDEX:
                Intent intent = new Intent();
                // An empty stored search type falls back to the first entry in DictConfig's
                // supported list; if that list is also empty, the empty type is still passed to
                // WordIndexActivity.
                String type = UserSettings.getInstance().getAbcSearchType();

                if (StringUtils.isEmpty(type)) {
                    List<String> supportedAbcSearchTypeList = DictConfig.getSupportedAbcSearchTypes();

                    if (!StringUtils.isListEmpty(supportedAbcSearchTypeList)) {
                        type = supportedAbcSearchTypeList.get(0);

                        // 设置一下字母顺序查词默认条典
                        UserSettings.getInstance().setAbcSearchType(type);
                    }
                }

                intent.setClass(this, WordIndexActivity.class);
                intent.putExtra("extra_type", type);

                startActivity(intent);

                break;
            default:

                break;
        }
    }

    @Override
    public void onSearchWord(String key) {
        if (StringUtils.isEmpty(key)) {
            searchWord(key);
        } else {
            if (LocalDictSearch.getInstance().searchByKey(key) != null) {
                searchWord(key);
            } else {
                AppDialogManager.getInstance().showToast(this, R.string.home_no_word, 1000);
            }
        }
    }

    /**
     * Offers to fetch a voice-search app: "yes" opens the download address through
     * ExternalAppLauncher2 as an ACTION_VIEW intent, "no" has an empty handler and only closes the
     * dialog.
     */
    private void showVoiceInstallDialog() {
        try {
            AlertDialog dialogBuilder = new AlertDialog.Builder(this).create();

            dialogBuilder.setTitle(getString(R.string.tip));
            dialogBuilder.setMessage(getString(R.string.home_voice_msg));
            dialogBuilder.setButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Uri uri = Uri.parse("https://vendor.example/phone/files/Voice_Search.apk");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    ExternalAppLauncher2.launch(MainActivity.this, intent);
                }
            });
            dialogBuilder.setButton2(getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            dialogBuilder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.debug(TAG, "onNewIntent");

        super.onNewIntent(intent);

        // The bind-dialog extra takes priority; when it is set, the method returns before
        // EXTRA_FOR_HOME is checked.
        boolean showBindAccountDialog = intent.getBooleanExtra(EXTRA_SHOW_BIND_DIALOG, false);

        if (showBindAccountDialog) {
            showBindAccountDialog();

            return;
        }

        boolean homeFeature = intent.getBooleanExtra(EXTRA_FOR_HOME, false);
        if (!homeFeature) {
            // The same intent object is retargeted, so any extras it carries reach
            // AccountManagerActivity.
            intent.setClass(this, AccountManagerActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Resetting here means a back press before pausing does not count toward the two-press
        // exit after the user returns.
        exitPending = false;

        // The default EventBus is unregistered only for home types other than "1".
        if (!"1".equals(homeType)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        WelderexLogApi.INSTANCE.info(TAG, "onResume()->updateSlidingMenuFragment()");
        updateSlidingMenuFragment();
        exitPending = false;

        if (WelderexAppRequestApi.Companion.isNetworkAvailable(this)) {
            long currTime = System.currentTimeMillis();

            // The refresh runs when more than 1,800,000 ms (30 min) have passed since the last
            // one; for example, resuming 10 minutes after a refresh skips it.
            if (currTime - lastResumeTime > 1000 * 60 * 30) {
                lastResumeTime = currTime;

                new Thread(new Runnable() {
                    public void run() {

                        // Network availability is checked again on the worker thread, because it
                        // may have changed after the check on the UI thread.
                        if (!WelderexAppRequestApi.Companion.isNetworkAvailable(MainActivity.this)) {
                            return;
                        }

                        WelderexAppRequestApi.Companion requestApi = WelderexAppRequestApi.Companion;
                        requestApi.auth(WelderexAppEnvApi.Companion.getAppGrant());

                        runOnUiThread(new Runnable() {
                            public void run() {
                                // createMainFragment returns the cached fragment here rather than
                                // a new one, and its onResume is called on the UI thread after
                                // auth.
                                BaseMainFragment fragment = createMainFragment();

                                fragment.onResume();
                            }
                        });

                        if (WelderexAppRequestApi.Companion.isNetworkAvailable(MainActivity.this)) {
                            requestApi.feedback(null, null);
                        }
                    }
                }).start();

                // The account status check runs on the UI thread under the same thirty-minute
                // throttle, without waiting for the worker thread.
                WelderexAccountModuleApi.Companion.checkAccountStatus(this);
            }
        }
    }

    @Override
    public void onMenuToggleClick() {
        if (isSlidingMenuOpen()) {
            setSlidingMenuOpen(false);
        } else {
            setSlidingMenuOpen(true);
        }
    }

    @Override
    public void onDictFeatureClick() {
        Intent intent = new Intent();

        intent.setClass(this, DictFeatureActivity.class);

        startActivity(intent);
    }

    /**
     * Every back press is consumed: it dismisses loading first, then closes an open side menu, and
     * otherwise runs the exit logic in clearLogCache. Other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isLoadingShowing()) {
                dismissLoading();

                return true;
            }

            if (isSlidingMenuOpen()) {
                setSlidingMenuOpen(false);

                return true;
            } else {
                clearLogCache();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    private boolean isSlidingMenuOpen() {
        return (slidingMenu != null && slidingMenu.isMenuShowing());
    }

    /**
     * Does nothing when the menu is already in the requested state; the close branch needs no null
     * check because isSlidingMenuOpen already returns false for a null menu.
     */
    private void setSlidingMenuOpen(boolean open) {
        if (open) {
            if (!isSlidingMenuOpen()) {
                if (slidingMenu != null) {
                    slidingMenu.showMenu();
                }
            }
        } else {
            if (isSlidingMenuOpen()) {
                slidingMenu.showContent();
            }
        }
    }

    // Back key on the home screen: rating prompt, or press twice to exit
    private void clearLogCache() {
        // A pending rating prompt takes the place of the exit toast, and saveLaunchState records
        // that it was shown, so no exit happens on that press.
        if (MarketRateHelper.shouldShowDialog()) {
            AppDialogManager.getInstance().showMarketDialog(this);

            MarketRateHelper.saveLaunchState();
        } else if (exitPending == false) {
            exitPending = true;

            AppDialogManager.getInstance().showToast(this, R.string.exit_tip, 2000);
            // The 2000 ms delay matches the toast duration; a second back press inside that window
            // reaches the exit branch.
            handler.sendEmptyMessageDelayed(0, 2000);
        } else {
            // Before exiting, the launch state is saved, the session start time is reset to 0, and
            // dialog resources are released.
            MarketRateHelper.saveLaunchState();
            UserSettings.getInstance().setSessionStartTime(0L);

            AppDialogManager.getInstance().releaseResources();

            DigitizeApplication app = DigitizeApplication.getInstance();

            app.exitApp();
        }
    }

    /**
     * Lazily creates the menu fragment once; later calls return the same instance, which
     * updateSlidingMenuFragment and onAppStart reuse.
     */
    public SlidingMenuFragment getSlidingMenuFragment() {
        if (slidingMenuFragment == null) {
            slidingMenuFragment = SlidingMenuFragment.newInstance();
        }

        return slidingMenuFragment;
    }

    /**
     * Builds the side menu with a 0.35 fade and an 18-pixel shadow, attaches it to this activity,
     * and then places the menu fragment into the menu_main container from the inflated menu
     * layout.
     */
    private void initSlidingMenu() {
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(0);
        slidingMenu.setTouchModeAbove(1);
        slidingMenu.setBehindOffsetRes(R.dimen.sliding_menu_offset);
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.attachToActivity(this, 1);
        slidingMenu.setMenu(R.layout.menu_main);
        slidingMenu.setShadowDrawable(R.drawable.shadow);
        slidingMenu.setShadowWidth(18);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.menu_main, getSlidingMenuFragment()).commit();
    }

    /**
     * Safe to call before the menu exists: with no fragment yet, the call only logs.
     */
    public void updateSlidingMenuFragment() {
        WelderexLogApi.INSTANCE.info(TAG, "updateSlidingMenuFragment()");

        SlidingMenuFragment fragment = slidingMenuFragment;

        if (fragment != null) {
            fragment.updateView();
        }
    }

    public void setSlidingMenuIgnore(View ignoreView){
        slidingMenu.addIgnoredView(ignoreView);
    }

    public void closeSlidingMenu(){
        slidingMenu.showContent();
    }

    /**
     * Builds the home fragment once from homeType and caches it. Types "1" to "4" use no argument,
     * "5", "6", "7" and "99" pass "kc", and any other value leaves mainFragment null.
     */
    private BaseMainFragment createMainFragment() {
        if (mainFragment == null) {
            if ("1".equals(homeType)) {
                mainFragment = MainV1Fragment.newInstance();
            } else if ("2".equals(homeType)) {
                mainFragment = MainV2Fragment.newInstance();
            } else if ("3".equals(homeType)) {
                mainFragment = MainV3Fragment.newInstance();
            } else if ("4".equals(homeType)) {
                mainFragment = MainV4Fragment.newInstance();
            } else if ("5".equals(homeType)) {
                mainFragment = MainV5Fragment.newInstance("kc");
            } else if ("6".equals(homeType)) {
                mainFragment = MainV6Fragment.newInstance("kc");
            } else if ("7".equals(homeType)) {
                mainFragment = MainV7Fragment.newInstance("kc");
            } else if ("99".equals(homeType)) {
                mainFragment = MainDesignFragment.newInstance("kc");
            }
        }

        return mainFragment;
    }

    /**
     * Runs on the thread started in onAccountReady. For a logged-in user it syncs memos, records,
     * notes and word books under the account uid, uploading local changes before downloading for
     * memos and word books; otherwise only guest data is synced.
     */
    private void syncUserData() {
        if (loggedIn) {
            MemoDao.uploadChanges(accountInfo.getUid());
            MemoDao.downloadChanges(accountInfo.getUid());
            RecordDao.sync(accountInfo.getUid());
            NoteDao.sync(accountInfo.getUid());
            WordBookDao.uploadChanges(accountInfo.getUid());
            WordBookDao.downloadChanges(accountInfo.getUid());
        } else {
            GuestDataDao.sync();
        }
    }

    /**
     * Runs on the executor thread from onCreate: it refreshes promotions, reports the launch, and
     * reloads the side-menu data if the menu fragment exists.
     */
    private Unit onAppStart() {
        PromotionManager.INSTANCE.refresh();

        AppLaunchHelper.INSTANCE.onLaunch(this, null);
        if (slidingMenuFragment != null) {
            slidingMenuFragment.reloadData();
        }

        return null;
    }
}
