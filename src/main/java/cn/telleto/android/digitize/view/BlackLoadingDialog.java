package cn.telleto.android.digitize.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.telleto.android.digitize.sw_scjscd_10033.R;

/**
 * Loading box on a dark rounded panel. Whether back or an outside touch closes it is fixed when
 * the dialog is built.
 */
public class BlackLoadingDialog extends Dialog {

    private final String message;

    public BlackLoadingDialog(Context context, int theme, boolean cancelable, String message) {
        super(context, theme);
        this.message = message;
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_black_loading);
        TextView textView = findViewById(R.id.loading_text);
        if (TextUtils.isEmpty(message)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(message);
        }
    }

    public void showDialog() {
        Context context = getContext();
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        if (!isShowing()) {
            show();
        }
    }

    public void dismissDialog() {
        if (isShowing()) {
            dismiss();
        }
    }
}
