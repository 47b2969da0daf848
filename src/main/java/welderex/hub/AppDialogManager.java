/*
 * Builds and shows the app's dialogs and toasts from one lazily created shared instance. Each
 * dialog is built fresh by inflating a layout and wiring its buttons to dismiss it and act. Only
 * the network-setting dialog is stored in the dialog field, which both its already-showing check
 * and dismissDialog use. The market dialog hands its store intent to ExternalAppLauncher2 and
 * turns a FAILED result into a toast. releaseResources shuts down dictionary, download,
 * application and cache state on a background thread.
 */
package welderex.hub;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.telleto.android.digitize.activity.NetworkSettingActivity;
import cn.telleto.android.digitize.activity.ProductTradeActivity;
import cn.telleto.android.digitize.app.DigitizeApplication;
import cn.telleto.android.digitize.dictionary.LocalDictSearch;
import cn.telleto.android.digitize.sw_scjscd_10033.R;

import com.welderex.framework.api.WelderexAppEnvApi;
import com.welderex.framework.api.WelderexAppShareApi;
import com.welderex.framework.repo.system.AppExternalLaunchResult;
import com.welderex.policy.api.WelderexUserPolicyApi;

public class AppDialogManager {
    private static AppDialogManager instance;

    /**
     * Creates the shared instance on the first call and returns that same object on later calls.
     */
    public static AppDialogManager getInstance() {
        if (instance == null) {
            instance = new AppDialogManager();
        }
        return instance;
    }

    /**
     * Asks before clearing one kind of cache. messageId is the string resource for the body, while
     * the title is fixed. On confirm, clearType picks the cache: 0 sound, 1 pictures, 2 history, 3
     * everything, each followed by its own success toast. Any other value just closes the dialog
     * with nothing cleared and no toast.
     */
    public void showClearCacheDialog(final Context context, final int clearType,
                                     int messageId) {
        final Dialog dialog = new Dialog(context, R.style.RecommendDialogTheme);
        View dialogView = View.inflate(context, R.layout.dialog_text, null);

        final TextView dialogTitleText = dialogView
                .findViewById(R.id.dialog_title_text);
        dialogTitleText.setText(R.string.clear_cache);

        final TextView textView = dialogView.findViewById(R.id.dialog_content_text);
        textView.setText(context.getString(messageId));
        final Button mSureBtn = dialogView.findViewById(R.id.sureBtn);
        mSureBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                switch (clearType) {
                    case 0:
                        CacheCleaner.clearSoundCache();
                        AppDialogManager.getInstance().showToast(context,
                                R.string.clear_cache_sound_success, 1000);
                        break;
                    case 1:
                        CacheCleaner.clearPictureCache();
                        AppDialogManager.getInstance().showToast(context,
                                R.string.clear_cache_pic_success, 1000);
                        break;
                    case 2:
                        CacheCleaner.clearHistoryCache();
                        AppDialogManager.getInstance().showToast(
                                context, R.string.clear_cache_history_success,
                                1000);
                        break;
                    case 3:
                        CacheCleaner.clearAllCache();
                        AppDialogManager.getInstance().showToast(
                                context, R.string.clear_cache_all_success,
                                1000);
                        break;
                    default:
                        break;
                }
            }
        });
        final Button mCancelBtn = dialogView.findViewById(R.id.cancelBtn);
        mCancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        dialog.setContentView(dialogView);
    }

    /**
     * Assigned only by showNetworkSettingDialog; every other show method keeps its dialog in a
     * local variable, so dismissDialog cannot close those.
     */
    private Dialog dialog;

    /**
     * Does nothing if no network dialog has been shown yet or the last one is already closed.
     */
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Shows a prompt to follow on WeChat, using the text from UserSettings or the default string
     * when that text is empty. Both buttons finish the host activity, so context must be a
     * ProductTradeActivity, or a click throws ClassCastException.
     */
    public void showFollowWeixinDialog(final Context context) {
        final Dialog dialog = new Dialog(context, R.style.MyDialog);
        View dialogView = View.inflate(context, R.layout.dialog_text, null);
        final TextView dialogTitleText = dialogView
                .findViewById(R.id.dialog_content_text);
        final ImageView dialogTitleImage = dialogView
                .findViewById(R.id.dialog_content_image);

        String text = UserSettings.getInstance().getFollowWeixinText();
        dialogTitleText.setText(StringUtils.isEmpty(text) ? context.getString(R.string.attention_weixin) : text);
        dialogTitleImage.setVisibility(View.GONE);
        dialogTitleImage.setImageResource(R.drawable.app_icon_new);
        Button mSureBtn = dialogView.findViewById(R.id.sureBtn);
        mSureBtn.setText("前往关注");
        mSureBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // If WeChat is installed, its launcher activity is started as a new task;
                // otherwise a long toast asks the user to install it. Either way the host activity
                // is finished afterwards.
                if (WelderexAppShareApi.Companion.isWechatInstalled()) {
                    Intent intent = new Intent();
                    ComponentName cmpName = new ComponentName(
                            "com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                    intent.setAction("android.intent.action.MAIN");
                    intent.addCategory("android.intent.category.LAUNCHER");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setComponent(cmpName);
                    context.startActivity(intent);
                } else {
                    AppDialogManager.getInstance().showToast(context,
                            R.string.install_weixin, Toast.LENGTH_LONG);
                }
                ((ProductTradeActivity) context).finish();
            }
        });
        Button mCancelBtn = dialogView.findViewById(R.id.cancelBtn);
        mCancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ((ProductTradeActivity) context).finish();
            }
        });
        dialog.setContentView(dialogView);
        // Back and outside taps cannot close it, so the user has to pick one of the two buttons,
        // and both end the activity.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * The releases run on a new thread in the order shown, so this method returns before any of
     * them has finished.
     */
    public void releaseResources() {
        new Thread() {
            @Override
            public void run() {
                LocalDictSearch.getInstance().closeLocalDict();
                LexiconResourceManager.getInstance().releaseAllADict();
                CikuDownloadManager.getInstance().stopAll(false);
                DigitizeApplication.getInstance().release();
                CacheReleaser.release();
                TempStorage.clear();
            }
        }.start();
    }

    /**
     * Shows at most one network prompt: a null or finishing activity, or a prompt that is already
     * showing, makes it return at once. The sure button opens NetworkSettingActivity and then
     * closes the prompt; the close image only closes it.
     */
    public void showNetworkSettingDialog(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        // Kept in the field so a later call can see that this dialog is showing and dismissDialog
        // can close it.
        dialog = new Dialog(activity, R.style.MyDialog);
        View dialogView = View.inflate(activity,
                R.layout.dialog_setting_netword, null);
        dialog.setContentView(dialogView);
        dialog.setCancelable(true);
        final Button sureBtn = dialogView.findViewById(R.id.sureBtn);
        final ImageView closeBtn = dialogView
                .findViewById(R.id.setting_network_close);
        sureBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent mNetworkIntent = new Intent(activity,
                        NetworkSettingActivity.class);
                activity.startActivity(mNetworkIntent);
                dialog.dismiss();
            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The caller's listener receives the sure click with this dialog stored as the button's tag.
     * That listener must fetch the dialog through getTag and dismiss it itself, because only the
     * cancel button closes it here.
     */
    public void showConfirmDialog(final Context context, String confirm,
                                  View.OnClickListener confirmOnclickListener) {
        final Dialog dialog = new Dialog(context, R.style.MyDialog);
        View dialogView = View.inflate(context, R.layout.dialog_text, null);
        TextView dialogTitleText = dialogView
                .findViewById(R.id.dialog_content_text);
        ImageView dialogTitleImage = dialogView
                .findViewById(R.id.dialog_content_image);
        dialogTitleText.setText(confirm);
        dialogTitleImage.setVisibility(View.GONE);
        Button mSureBtn = dialogView.findViewById(R.id.sureBtn);
        mSureBtn.setTag(dialog);
        mSureBtn.setOnClickListener(confirmOnclickListener);
        Button mCancelBtn = dialogView.findViewById(R.id.cancelBtn);
        mCancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        dialog.setContentView(dialogView);
    }

    /**
     * The app is not authorized on this device. The dialog cannot be cancelled; its only button
     * closes the activity.
     */
    public void showAuthorizationDialog(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final Dialog dialog = new Dialog(activity, R.style.MyDialog);
        View dialogView = View.inflate(activity, R.layout.dialog_text, null);
        TextView dialogTitleText = dialogView.findViewById(R.id.dialog_content_text);
        ImageView dialogTitleImage = dialogView.findViewById(R.id.dialog_content_image);
        dialogTitleText.setText(R.string.authorization_failed_tip);
        dialogTitleImage.setVisibility(View.GONE);
        Button mSureBtn = dialogView.findViewById(R.id.sureBtn);
        mSureBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                activity.finish();
            }
        });
        dialogView.findViewById(R.id.cancelBtn).setVisibility(View.GONE);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Sharing needs a logged-in user; this shows the app's login tip.
     */
    public void showLoginRequired(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        DigitizeApplication.getInstance().showLoginTip(activity,
                activity.getString(R.string.share_login_required));
    }

    /**
     * Looks up resId as a string and shows it; a null context makes the call return with no toast.
     */
    public void showToast(Context context, int resId, int duration) {
        if (context == null) {
            return;
        }
        String msg = context.getString(resId);
        Toast.makeText(context, msg, duration).show();
    }

    public void showToastText(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    /**
     * Returns without showing anything on educational devices. The sure button opens this
     * package's store page through ExternalAppLauncher2; cancel opens the feedback page and then
     * closes the dialog.
     */
    public void showMarketDialog(final Activity activity) {
        if (WelderexAppEnvApi.Companion.isEducationalDevices()) {
            return;
        }
        final Dialog dialog = new Dialog(activity, R.style.MyDialog);
        View dialogView = View.inflate(activity,
                R.layout.dialog_support_market, null);

        Button mSureBtn = dialogView.findViewById(R.id.sureBtn);
        mSureBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // An exception while building or launching the store intent also ends in the
                // no-market toast, after it is logged.
                try {
                    Uri gpUri = Uri.parse("market://details?id="
                            + activity.getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, gpUri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ExternalAppLauncher2.launchWithCallback(
                            activity,
                            intent,
                            result -> onLaunchResult(activity, result)
                    );
                } catch (Exception e) {
                    Logger.error("showShareDialog", e);
                    AppDialogManager.getInstance().showToast(activity, R.string.ping_fen_no_market, 1000);
                }
            }

            // Only a FAILED result gets the no-market toast; any other launch result shows nothing
            // here.
            private static void onLaunchResult(
                    Activity activity,
                    AppExternalLaunchResult result) {
                if (result == AppExternalLaunchResult.FAILED) {
                    AppDialogManager
                            .getInstance()
                            .showToast(activity, R.string.ping_fen_no_market, 1000);
                }
            }
        });

        Button mCancelBtn = dialogView.findViewById(R.id.cancelBtn);
        mCancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                WelderexUserPolicyApi.Companion.showFeedbackPage(activity, null);
                dialog.dismiss();
            }
        });

        // Cancellable, so back or an outside tap closes it without opening either the store or the
        // feedback page.
        dialog.setCancelable(true);
        dialog.show();
        dialog.setContentView(dialogView);
    }
}
