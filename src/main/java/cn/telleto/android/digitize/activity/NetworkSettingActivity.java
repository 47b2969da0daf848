/*
 * Opens the system wireless settings, or the general settings screen when that fails, and finishes
 * at once so none of its own screen stays.
 */
package cn.telleto.android.digitize.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

/**
 * 网络设置入口：打开系统的无线和网络设置，然后关闭自己。没有该设置页的设备打开系统设置首页。
 */
public class NetworkSettingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        } catch (ActivityNotFoundException e) {
            try {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            } catch (ActivityNotFoundException ignored) {
            }
        }
        // finish runs even when neither settings screen could be opened.
        finish();
    }
}
