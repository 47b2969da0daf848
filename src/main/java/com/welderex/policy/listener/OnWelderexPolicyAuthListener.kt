package com.welderex.policy.listener

/**
 * 用户协议确认回调
 */
interface OnWelderexPolicyAuthListener {
    /**
     * 已同意协议
     * @param cancelable true 本次弹出了协议框(或教育设备静默同意), false 之前已同意
     */
    fun onAgreeProtocol(cancelable: Boolean)

    /**
     * 拒绝协议
     * @return true 由调用方处理(只关闭协议框), false 结束应用
     */
    fun onRejectProtocol(): Boolean
}
