package com.welderex.policy.listener

/**
 * 账号注销回调
 */
interface OnWelderexAccountCancellationListener {
    /**
     * 用户在注销页确认注销账号, 由宿主执行注销
     */
    fun onConfirmAccountCancellation()
}
