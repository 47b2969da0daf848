/*
 * The constructor parses the page's JSON. onCreate builds one input per setting, and inputs maps
 * each setting key to its view. On confirm, commit walks inputs, rebuilds parameterSetting in the
 * types it arrived in, and passes it together with the callback name to
 * DictWebView.commitStudySettings. Invalid JSON is logged and treated as empty, which gives a
 * panel with only the two buttons.
 */
package cn.telleto.android.digitize.lesson;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.telleto.android.digitize.activity.NavbarActivity;
import cn.telleto.android.digitize.sw_scjscd_10033.R;
import cn.telleto.android.webview.DictWebView;

import welderex.hub.Logger;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The study settings panel a page opens: one row per entry of the page's "parameterSetting", a
 * check box for on/off values ("1"/"0" or true/false) and a text field for the others. Confirming
 * sends the edited settings back to the page's "successCallback".
 */
public class StudySettingDialog extends Dialog {

    private static final String TAG = "StudySettingDialog";

    private final DictWebView webView;
    /**
     * Never null after the constructor.
     */
    private JSONObject data;
    /**
     * A LinkedHashMap keeps the rows in the order they were added, so commit visits them in the
     * same order. Keys are unique because JSON keys are.
     */
    private final Map<String, View> inputs = new LinkedHashMap<>();

    public StudySettingDialog(NavbarActivity activity, String json, DictWebView webView) {
        super(activity);
        this.webView = webView;
        try {
            data = new JSONObject(json);
        } catch (Exception e) {
            Logger.error(TAG, e);
            data = new JSONObject();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.study_setting_title);
        // 16dp turned into pixels: at a density of 2.0 that is 32px.
        int padding = (int) (16 * getContext().getResources().getDisplayMetrics().density);
        LinearLayout rows = new LinearLayout(getContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setPadding(padding, padding, padding, padding);

        JSONObject settings = data.optJSONObject("parameterSetting");
        if (settings != null) {
            Iterator<String> keys = settings.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = settings.opt(key);
                // Examples: "1" or true gives a checked box and "0" an unchecked one. "2" gives a
                // text field. The integer 1 is not a switch, because "1".equals(1) is false, so it
                // gets a numeric field.
                if (isSwitch(value)) {
                    CheckBox checkBox = new CheckBox(getContext());
                    checkBox.setText(key);
                    checkBox.setChecked(Boolean.TRUE.equals(value) || "1".equals(value));
                    rows.addView(checkBox);
                    inputs.put(key, checkBox);
                } else {
                    TextView label = new TextView(getContext());
                    label.setText(key);
                    rows.addView(label);
                    EditText field = new EditText(getContext());
                    // A JSON null comes back from opt as JSONObject.NULL, which shows as the text
                    // "null".
                    field.setText(String.valueOf(value));
                    if (value instanceof Number) {
                        field.setInputType(InputType.TYPE_CLASS_NUMBER);
                    }
                    rows.addView(field);
                    inputs.put(key, field);
                }
            }
        }

        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancel = new Button(getContext());
        cancel.setText(R.string.cancel_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Button confirm = new Button(getContext());
        confirm.setText(R.string.confirm_button);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit catches its own exceptions, so dismiss always runs after it.
                commit();
                dismiss();
            }
        });
        // A width of 0 with weight 1 on each button splits the row into equal halves.
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(confirm, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        rows.addView(buttons);

        ScrollView scrollView = new ScrollView(getContext());
        scrollView.addView(rows);
        setContentView(scrollView);
    }

    private static boolean isSwitch(Object value) {
        return value instanceof Boolean || "0".equals(value) || "1".equals(value);
    }

    /**
     * Each value goes back in the form it came in: a boolean as a boolean, "1"/"0" as text, a
     * number as a number when the field still holds one.
     */
    private void commit() {
        try {
            // Non-null whenever inputs has entries, because inputs is filled only from this
            // object. When inputs is empty the loop never reads it.
            JSONObject original = data.optJSONObject("parameterSetting");
            JSONObject settings = new JSONObject();
            for (Map.Entry<String, View> input : inputs.entrySet()) {
                Object value = original.opt(input.getKey());
                if (input.getValue() instanceof CheckBox) {
                    boolean checked = ((CheckBox) input.getValue()).isChecked();
                    // Example: an original "0" that is now checked goes back as "1"; an original
                    // false that is now checked goes back as true.
                    settings.put(input.getKey(), value instanceof Boolean ? (Object) checked : (checked ? "1" : "0"));
                } else {
                    String text = ((EditText) input.getValue()).getText().toString();
                    Object edited = text;
                    if (value instanceof Number) {
                        try {
                            // Example: an original 3 with the text "12" gives 12L, and any integer
                            // type becomes a Long. An original 2.5 with the text "3" gives 3.0.
                            // Text that does not parse, such as "abc", is sent as a string.
                            edited = value instanceof Double || value instanceof Float
                                    ? (Object) Double.parseDouble(text) : (Object) Long.parseLong(text);
                        } catch (NumberFormatException e) {
                            edited = text;
                        }
                    }
                    settings.put(input.getKey(), edited);
                }
            }
            JSONObject result = new JSONObject();
            // optString gives "" when the key is missing, so the page always receives the key.
            result.put("successCallback", data.optString("successCallback"));
            result.put("parameterSetting", settings);
            webView.commitStudySettings(result.toString());
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Nothing is shown once the page's activity is finishing.
     */
    public void showDialog() {
        // Without an owner activity the dialog is shown anyway.
        if (getOwnerActivity() != null && getOwnerActivity().isFinishing()) {
            return;
        }
        // Repeated calls while the dialog is up do not show it a second time.
        if (!isShowing()) {
            show();
        }
    }
}
