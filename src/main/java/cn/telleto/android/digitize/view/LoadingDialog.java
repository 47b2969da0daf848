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
 * Small progress dialog with one line of text. The message is fixed when the dialog is built.
 */
public class LoadingDialog extends Dialog {

    private final String message;
    private final int layoutId;

    public LoadingDialog(Context context, int theme, String message) {
        this(context, theme, message, R.layout.dialog_loading);
    }

    /**
     * The same box in another layout, which holds a {@code loading_text} view.
     */
    protected LoadingDialog(Context context, int theme, String message, int layoutId) {
        super(context, theme);
        this.message = message;
        this.layoutId = layoutId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        TextView textView = findViewById(R.id.loading_text);
        // An empty message leaves only the spinner.
        if (TextUtils.isEmpty(message)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(message);
        }
    }

    /**
     * Nothing is shown once the owning activity is finishing, since the window would leak.
     */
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
