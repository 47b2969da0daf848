package cn.telleto.android.digitize.view;

import android.content.Context;

import cn.telleto.android.digitize.sw_scjscd_10033.R;

/**
 * Loading box on a dark rounded panel. Whether back or an outside touch closes it is fixed when
 * the dialog is built.
 */
public class BlackLoadingDialog extends LoadingDialog {

    public BlackLoadingDialog(Context context, int theme, boolean cancelable, String message) {
        super(context, theme, message, R.layout.dialog_black_loading);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
    }
}
