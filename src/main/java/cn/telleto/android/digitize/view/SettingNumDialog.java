/*
 * Looks up its fields and buttons once in the constructor. onClick handles both buttons, and parse
 * turns unreadable text into -1, so one range check rejects it along with out-of-range numbers.
 */
package cn.telleto.android.digitize.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import java.util.Locale;

import cn.telleto.android.digitize.sw_scjscd_10033.R;

/**
 * Picks a time of day as hour and minute numbers. Confirm hands on "HH:mm" and closes; numbers out
 * of range (or missing) report an error and leave the dialog open.
 */
public class SettingNumDialog extends Dialog implements View.OnClickListener {

    public interface OnNumSetListener {
        void onError();

        void onCancel();

        void onConfirm(String time);
    }

    private final EditText hourEdit;
    private final EditText minuteEdit;
    private OnNumSetListener listener;

    public SettingNumDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_setting_num);
        hourEdit = (EditText) findViewById(R.id.setting_num_hour);
        minuteEdit = (EditText) findViewById(R.id.setting_num_minute);
        findViewById(R.id.setting_num_cancel).setOnClickListener(this);
        findViewById(R.id.setting_num_confirm).setOnClickListener(this);
    }

    /**
     * Fills the fields from "HH:mm".
     */
    public void setTime(String time) {
        // "9:5" fills 9 and 5. Text without a colon fills only the hour and clears the minute, and
        // null clears both.
        String[] parts = time == null ? new String[0] : time.split(":");
        hourEdit.setText(parts.length > 0 ? parts[0] : "");
        minuteEdit.setText(parts.length > 1 ? parts[1] : "");
    }

    public void setOnNumSetListener(OnNumSetListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Any click that is not on cancel is taken as confirm.
        if (v.getId() == R.id.setting_num_cancel) {
            // The dialog closes before onCancel runs, as it does before onConfirm below.
            dismiss();
            if (listener != null) {
                listener.onCancel();
            }
            return;
        }
        int hour = parse(hourEdit);
        int minute = parse(minuteEdit);
        // For example, 24 or an empty field (-1) fails here and calls onError.
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
            if (listener != null) {
                listener.onError();
            }
            return;
        }
        dismiss();
        if (listener != null) {
            // 7 and 5 become "07:05"; Locale.US keeps the digits ASCII.
            listener.onConfirm(String.format(Locale.US, "%02d:%02d", hour, minute));
        }
    }

    private static int parse(EditText edit) {
        try {
            // trim lets surrounding spaces pass.
            return Integer.parseInt(edit.getText().toString().trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
