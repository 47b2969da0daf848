package com.welderex.framework.constant

/**
 * Kind of device the app runs on; value is what is stored under "0065" and sent to the server.
 */
enum class AppDeviceType(val value: Int) {
    DEVICE_TYPE_PHONE(0),
    DEVICE_TYPE_TABLET(1),
    DEVICE_TYPE_WEAR(2)
}
