/*
 * Fills a single label from Build with the manufacturer and model joined by a space; initData
 * loads nothing, so the page never changes once shown.
 */
package com.welderex.account.ui

import android.os.Build
import android.widget.TextView
import com.welderex.framework.base.AppBaseActivity
import welderex.hub.R

/**
 * 我的设备: the device this account is used on.
 */
class WelderexDevicesActivity : AppBaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_welderex_devices

    override fun initView() {
        requireViewById<TextView>(R.id.tv_device_name).text = "${Build.MANUFACTURER} ${Build.MODEL}"
    }

    override fun initData() {
    }
}
